/*
 * Carries one device's reported state as plain fields with getters and setters. Nothing here
 * parses, converts or checks a value, so every String is stored exactly as given and every number
 * starts at 0.
 */
package com.yw.model;

/**
 * A device's last location as the server reports it.
 */
public class DeviceInfo {
	private int id;
	private String name;
	private String deviceUtcDate;
	private double lat;
	private double lng;
	/**
	 * A second coordinate pair, independent of lat and lng: setting one pair never changes the
	 * other, and no conversion between them happens here.
	 */
	private double oLat;
	private double oLng;
	/**
	 * Course and speed are kept as text, not numbers, so any arithmetic on them needs a parse
	 * first.
	 */
	private String course;
	private String speed;
	private String carNowStatus;
	private String status;
	private String carStopTime;
	private String address;
	/**
	 * Kept apart from address and false until set; changing address does not touch this flag, nor
	 * the reverse.
	 */
	private boolean addressRequested;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceUtcDate() {
		return deviceUtcDate;
	}

	public void setDeviceUtcDate(String deviceUtcDate) {
		this.deviceUtcDate = deviceUtcDate;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getOLat() {
		return oLat;
	}

	public void setOLat(double oLat) {
		this.oLat = oLat;
	}

	public double getOLng() {
		return oLng;
	}

	public void setOLng(double oLng) {
		this.oLng = oLng;
	}

	public String getCourse() {
		return course;
	}

	public void setCourse(String course) {
		this.course = course;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getCarNowStatus() {
		return carNowStatus;
	}

	public void setCarNowStatus(String carNowStatus) {
		this.carNowStatus = carNowStatus;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCarStopTime() {
		return carStopTime;
	}

	public void setCarStopTime(String carStopTime) {
		this.carStopTime = carStopTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isAddressRequested() {
		return addressRequested;
	}

	public void setAddressRequested(boolean addressRequested) {
		this.addressRequested = addressRequested;
	}
}
