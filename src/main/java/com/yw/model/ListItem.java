/*
 * Public fields with no logic or checks; unset fields stay 0, null or false.
 */
package com.yw.model;

/**
 * A row of the flat device tree: a group (type 0, user set) or a device (type 1, device set).
 */
public class ListItem {
	public int type;
	public User user;
	public Device device;
	public int level;
	public int parentId;
	public boolean selected;
}
