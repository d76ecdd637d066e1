/*
 * Represents a route endpoint as a stop name, a station ID, coordinates or the device's current
 * location, and passes it between Android components as a Parcelable. It can be built empty,
 * copied from any IStation, or rebuilt from a Parcel through CREATOR. Each nullable field is
 * written as a presence byte followed by its value, and the Parcel constructor reads the fields
 * back in the order writeToParcel writes them. isValid decides whether the point holds enough data
 * to be used.
 */
package de.ixrolor.base.types.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ConnectionPoint implements Parcelable, Cloneable {

	private String name;
	private String stationId;
	private Double latitude;
	private Double longitude;
	private boolean currentLocation = false;

	public static final Parcelable.Creator<ConnectionPoint> CREATOR = new Parcelable.Creator<ConnectionPoint>() {
		@Override
		public ConnectionPoint createFromParcel(Parcel in) {
			return new ConnectionPoint(in);
		}

		@Override
		public ConnectionPoint[] newArray(int size) {
			return new ConnectionPoint[size];
		}
	};

	public ConnectionPoint() {
	}

	/**
	 * The field order must match writeToParcel exactly, because Parcel data carries no field
	 * names.
	 */
	private ConnectionPoint(Parcel in) {
		name = readOptString(in);
		stationId = readOptString(in);
		latitude = readOptDouble(in);
		longitude = readOptDouble(in);
		currentLocation = readBoolean(in);
	}

	public ConnectionPoint(IStation station) {
		name = station.getName();
		stationId = station.getId();
		latitude = station.getLatitude();
		longitude = station.getLongitude();
	}

	/**
	 * Shallow copy: the Strings and Doubles both copies share are immutable, so setting a field on
	 * one copy leaves the other unchanged.
	 */
	@Override
	public ConnectionPoint clone() {
		try {
			return (ConnectionPoint) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public boolean isCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Switching to the current location drops name and stationId but keeps the coordinates;
	 * passing false clears nothing.
	 */
	public void setCurrentLocation(boolean currentLocation) {
		this.currentLocation = currentLocation;
		if (currentLocation) {
			name = null;
			stationId = null;
		}
	}

	/**
	 * Example: with stationId null, name "Main St", latitude set and longitude null, the result is
	 * false. A current-location point is valid with every other field empty.
	 */
	public boolean isValid() {
		return currentLocation || !TextUtils.isEmpty(stationId)
				|| (!TextUtils.isEmpty(name) && latitude != null && longitude != null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeOptString(out, name);
		writeOptString(out, stationId);
		writeOptDouble(out, latitude);
		writeOptDouble(out, longitude);
		writeBoolean(out, currentLocation);
	}

	/**
	 * Writes a presence byte of 1 or 0, then the string only when it is non-null, so readOptString
	 * knows whether a value follows.
	 */
	private void writeOptString(Parcel out, String string) {
		writeBoolean(out, string != null);
		if(string != null){
			out.writeString(string);
		}
	}

	private String readOptString(Parcel in) {
		return readBoolean(in) ? in.readString() : null;
	}

	private void writeOptDouble(Parcel out, Double value) {
		writeBoolean(out, value != null);
		if(value != null){
			out.writeDouble(value);
		}
	}

	private Double readOptDouble(Parcel in) {
		return readBoolean(in) ? Double.valueOf(in.readDouble()) : null;
	}

	private void writeBoolean(Parcel out, boolean value) {
		out.writeByte((byte) (value ? 1 : 0));
	}

	/**
	 * Only byte 1 reads as true; any other byte reads as false.
	 */
	private boolean readBoolean(Parcel in) {
		return in.readByte() == 1;
	}

}
