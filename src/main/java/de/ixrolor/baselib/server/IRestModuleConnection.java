/*
 * Marker type for the connection module; IxroLorRest stores a RestModuleConnection under it.
 */
package de.ixrolor.baselib.server;

public interface IRestModuleConnection {
}
