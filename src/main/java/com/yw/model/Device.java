/*
 * Carries one device between the server replies, CommandStore and the device tree. model, showDW
 * and level are Integer so that null can mean unset, and CommandStore.save uses that to leave
 * stored columns alone. Their setters take int, so once set they never go back to null. The String
 * fields, flags included, keep the text the caller gives.
 */
package com.yw.model;

/**
 * A tracked device as the server describes it and the device table stores it. A field left
 * unset is null, and saving does not write it over a stored value.
 */
public class Device {
	/**
	 * An int, so an unset id is 0; CommandStore saves the device under it as DeviceID.
	 */
	private int id;
	private String name;
	private String cellPhone;
	private String serialNumber;
	private String carNum;
	private String hireExpireDate;
	private String modelName;
	/**
	 * CommandStore writes it to the Model column only when it is not null.
	 */
	private Integer model;
	private Integer showDW;
	private String phoneNum;
	private String carUserName;
	private String isSOS;
	private String isVibrate;
	private String isOffLine;
	private String isLowbat;
	private String isPowerOff;
	private String isEnter;
	private String isExit;
	private String isExpired;
	private String isOpen;
	private String isSound;
	private String isShake;
	/**
	 * Saved to and read back from the CarNowStatus column by CommandStore.
	 */
	private String carNowStatus;
	private String status;
	/**
	 * Kept as text; CommandStore.getChildItems finds a group's devices through this column.
	 */
	private String parentId;
	/**
	 * CommandStore reads a device as selected only when this is "1".
	 */
	private String isSelected;
	/**
	 * A plain int, and CommandStore does not write it to the device table.
	 */
	private int type;
	/**
	 * Read back from the Level column; CommandStore.getChildItems copies it into the tree row's
	 * level.
	 */
	private Integer level;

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

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

	public void setHireExpireDate(String hireExpireDate) {
		this.hireExpireDate = hireExpireDate;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Integer getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public Integer getShowDW() {
		return showDW;
	}

	public void setShowDW(int showDW) {
		this.showDW = showDW;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setCarUserName(String carUserName) {
		this.carUserName = carUserName;
	}

	public void setIsSOS(String isSOS) {
		this.isSOS = isSOS;
	}

	public void setIsVibrate(String isVibrate) {
		this.isVibrate = isVibrate;
	}

	public void setIsOffLine(String isOffLine) {
		this.isOffLine = isOffLine;
	}

	public void setIsLowbat(String isLowbat) {
		this.isLowbat = isLowbat;
	}

	public void setIsPowerOff(String isPowerOff) {
		this.isPowerOff = isPowerOff;
	}

	public void setIsEnter(String isEnter) {
		this.isEnter = isEnter;
	}

	public void setIsExit(String isExit) {
		this.isExit = isExit;
	}

	public void setIsExpired(String isExpired) {
		this.isExpired = isExpired;
	}

	public String getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}

	public String getIsSound() {
		return isSound;
	}

	public void setIsSound(String isSound) {
		this.isSound = isSound;
	}

	public String getIsShake() {
		return isShake;
	}

	public void setIsShake(String isShake) {
		this.isShake = isShake;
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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(String isSelected) {
		this.isSelected = isSelected;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
