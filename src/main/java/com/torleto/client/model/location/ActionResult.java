/*
 * Stores one location fix as a latitude, a longitude and a time. Several getter and setter names
 * alias these same three fields, so a write through any name is seen through all of them.
 */
package com.torleto.client.model.location;

/**
 * 一次定位结果：经纬度与定位时间
 */
public class ActionResult {
	private double latitude;
	private double longitude;
	//定位时间
	private long timestamp;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Writes the same timestamp field that setTimeValue and setTime write.
	 */
	public void setLbsAt(long timestamp) {
		this.timestamp = timestamp;
	}

	//LocationTable 与地图页使用的读写名；未定位时经纬度为 200.0
	public double getFirstValue() {
		return latitude;
	}

	public void setFirstValue(double latitude) {
		this.latitude = latitude;
	}

	public double getSecondValue() {
		return longitude;
	}

	public void setSecondValue(double longitude) {
		this.longitude = longitude;
	}

	public long getTimeValue() {
		return timestamp;
	}

	public void setTimeValue(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * getTime, getTimeValue and getTimestamp all return the same field.
	 */
	public long getTime() {
		return timestamp;
	}

	public void setTime(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * These two return the latitude and the longitude, not any separate error value.
	 */
	public double getErrorCodeA() {
		return latitude;
	}

	public double getErrorCodeB() {
		return longitude;
	}
}
