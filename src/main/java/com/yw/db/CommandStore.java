/*
 * Saves devices in the devices table and reads them back, either as Device objects or as device
 * rows of the tree. save first tries an update by DeviceID and inserts only when no row matched.
 * query maps every column of the matching rows in insertion order, and getChildItems turns those
 * rows into tree items. Every call goes through the database from App.getDatabase().
 */
package com.yw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.model.Device;
import com.yw.model.ListItem;
import com.yw.weilishi.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The device table: devices saved from the server's replies, read back for titles, commands and
 * the device tree.
 */
public class CommandStore {
	private static final String TABLE = "devices";

	/**
	 * Stores the device: a new id is inserted, a known one has its set fields replaced, so a
	 * device saved without tree fields keeps its group and selection.
	 */
	public void save(Device device) {
		// Only non-null fields are put, so an update leaves the columns the device did not set
		// untouched. For example, a stored device saved with just a name changes DeviceName only.
		ContentValues values = new ContentValues();
		if (device.getName() != null) values.put("DeviceName", device.getName());
		if (device.getModelName() != null) values.put("ModelName", device.getModelName());
		if (device.getModel() != null) values.put("Model", device.getModel());
		if (device.getShowDW() != null) values.put("ShowDW", device.getShowDW());
		if (device.getCarNowStatus() != null) values.put("CarNowStatus", device.getCarNowStatus());
		if (device.getStatus() != null) values.put("Status", device.getStatus());
		if (device.getParentId() != null) values.put("ParentId", device.getParentId());
		if (device.getIsSelected() != null) values.put("IsSelected", device.getIsSelected());
		if (device.getLevel() != null) values.put("Level", device.getLevel());
		// update returns the number of rows changed. Zero means the id is new, and only then is
		// DeviceID added, so the key is written on insert alone.
		if (update(device.getId(), values) == 0) {
			values.put("DeviceID", device.getId());
			App.getDatabase().insert(TABLE, null, values);
		}
	}

	public int update(int deviceId, ContentValues values) {
		return App.getDatabase().update(TABLE, values, "DeviceID=?", new String[] { String.valueOf(deviceId) });
	}

	/**
	 * The stored device, or null for an unknown id.
	 */
	public Device getDevice(int deviceId) {
		// The first matching row in insertion order is returned.
		List<Device> devices = query("DeviceID=?", String.valueOf(deviceId));
		return devices.isEmpty() ? null : devices.get(0);
	}

	/**
	 * The tree rows (type 1) of the devices in the given group, in stored order.
	 */
	public List<ListItem> getChildItems(int parentId) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (Device device : query("ParentId=?", String.valueOf(parentId))) {
			ListItem item = new ListItem();
			// 1 marks a device row; UserDao builds group rows with type 0.
			item.type = 1;
			item.device = device;
			item.level = device.getLevel();
			item.parentId = parentId;
			// A null value, or any value other than "1", reads as not selected.
			item.selected = "1".equals(device.getIsSelected());
			items.add(item);
		}
		return items;
	}

	public void delete(int deviceId) {
		App.getDatabase().delete(TABLE, "DeviceID=?", new String[] { String.valueOf(deviceId) });
	}

	public void deleteByParent(int parentId) {
		App.getDatabase().delete(TABLE, "ParentId=?", new String[] { String.valueOf(parentId) });
	}

	public void deleteAll() {
		App.getDatabase().delete(TABLE, null, null);
	}

	private List<Device> query(String selection, String arg) {
		List<Device> devices = new ArrayList<Device>();
		SQLiteDatabase db = App.getDatabase();
		// Ordering by rowid follows insertion order, and the single argument fills the ? in the
		// selection.
		Cursor cursor = db.query(TABLE, null, selection, new String[] { arg }, null, null, "rowid");
		while (cursor.moveToNext()) {
			Device device = new Device();
			device.setId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
			device.setName(cursor.getString(cursor.getColumnIndex("DeviceName")));
			device.setModelName(cursor.getString(cursor.getColumnIndex("ModelName")));
			device.setModel(cursor.getInt(cursor.getColumnIndex("Model")));
			device.setShowDW(cursor.getInt(cursor.getColumnIndex("ShowDW")));
			device.setCarNowStatus(cursor.getString(cursor.getColumnIndex("CarNowStatus")));
			device.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
			device.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
			device.setIsSelected(cursor.getString(cursor.getColumnIndex("IsSelected")));
			device.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
			devices.add(device);
		}
		cursor.close();
		return devices;
	}
}
