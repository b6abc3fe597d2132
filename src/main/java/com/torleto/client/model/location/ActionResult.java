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

	public void setLbsAt(long timestamp) {
		this.timestamp = timestamp;
	}
}
