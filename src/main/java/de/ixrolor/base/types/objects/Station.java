/*
 * Mutable station record behind IStation, with the station ID kept in the hafasID field.
 */
package de.ixrolor.base.types.objects;

public class Station implements IStation {

	private String hafasID;
	private String name;
	private Double latitude;
	private Double longitude; 

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setHafasID(String hafasID) {
		this.hafasID = hafasID;
	}
	
	/**
	 * Both ID setters write the same field that getId returns.
	 */
	public void setId(String id) {
		setHafasID(id);
	}

	@Override
	public String getId() {
		return hafasID;
	}

	@Override
	public Double getLatitude() {
		return latitude;
	}
	
	@Override
	public Double getLongitude() {
		return longitude;
	}

}
