/*
 * Writes a device's last reported position to the locations table.
 */
package com.yw.db;

import android.content.ContentValues;

import com.yw.model.DeviceInfo;
import com.yw.weilishi.App;

/**
 * The location table: each device's last reported position.
 */
public class DeviceInfoLoader {

	/**
	 * Stores the location, replacing the device's previous one.
	 */
	public void save(DeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("DeviceID", info.getId());
		values.put("DeviceUtcDate", info.getDeviceUtcDate());
		values.put("Latitude", info.getLat());
		values.put("Longitude", info.getLng());
		// replace inserts the row, first dropping any row it conflicts with on a key; all four
		// columns are written every time.
		App.getDatabase().replace("locations", null, values);
	}
}
