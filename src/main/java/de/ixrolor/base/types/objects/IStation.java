/*
 * Read-only view of a stop's name, ID and boxed coordinates.
 */
package de.ixrolor.base.types.objects;

public interface IStation {

	public String getName();

	public String getId();

	public Double getLatitude();

	public Double getLongitude();

}
