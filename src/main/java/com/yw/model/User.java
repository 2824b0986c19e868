/*
 * Holds one tree node's account data as private fields behind setters, and no method validates or
 * converts a value. Several fields, such as loginName and the alarm switches like isSOS, have
 * setters but no getters. The switches are text, not booleans, so their meaning rests on the
 * strings stored.
 */
package com.yw.model;

/**
 * An account or group of the device tree, as the server describes it and the user table
 * stores it.
 */
public class User {
	/**
	 * A numeric id, while parentId and isSelected are text. Matching a child to its parent
	 * therefore needs a conversion, as in the users table, where UserID is an INTEGER and ParentID
	 * is TEXT.
	 */
	private int id;
	private String name;
	private String loginName;
	private String headImg;
	private String firstName;
	private String cellPhone;
	private String primaryEmail;
	private String address;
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
	private String parentId;
	/**
	 * Text, not a boolean; the users table's IsSelected column defaults to the string '0' when a
	 * row is inserted without it.
	 */
	private String isSelected;
	private int type;
	/**
	 * Matches the users table's Level column, which defaults to 0 when a row omits it.
	 */
	private int level;
	/**
	 * Starts false in every new object; only setLoaded changes it.
	 */
	private boolean loaded;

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

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/** Whether the group's children were fetched from the server. */
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
