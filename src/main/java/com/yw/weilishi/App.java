/*
 * Set up in onCreate, which Android runs before any screen or service, so the static accessors
 * rely on instance being set there. listItems is static and outlives screens: onLoginSuccess
 * refills it with the root row, and resetData empties it along with the tables. Screens register
 * through addActivity, and clearSession finishes them all.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;

import com.yw.db.UserDao;
import com.yw.model.ListItem;
import com.yw.util.AppPrefs;
import com.yw.util.NavStyle;
import com.yw.weilishi.broadcastreceiver.NetBroadcastReceiver;
import com.yw.weilishi.service.MService;

import java.util.ArrayList;

/**
 * The application: the shared instance, the local database (devices, users, last locations), the
 * device tree's rows, the open screens and the skin.
 */
public class App extends Application {
	/**
	 * Null until onCreate runs, so the static accessors need the application to be created first.
	 */
	private static App instance;
	/**
	 * The device tree as a flat list of rows, shared by the screens that show it.
	 */
	private static ArrayList<ListItem> listItems = new ArrayList<ListItem>();
	/**
	 * Holds strong references to each added screen until clearSession empties it.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	private NavStyle skin = new NavStyle(0);
	private SQLiteOpenHelper dbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		dbHelper = new DbHelper(this);
		// Registered for the whole life of the process, so connectivity changes reach
		// NetBroadcastReceiver while any part of the app runs.
		registerReceiver(new NetBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static App getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * The local database, for the stores in com.yw.db.
	 */
	public static SQLiteDatabase getDatabase() {
		// The first call opens or creates weilishi.db, running DbHelper.onCreate if the file is
		// new; later calls reuse the helper's open database.
		return instance.dbHelper.getWritableDatabase();
	}

	/**
	 * Tracks a screen so that clearSession can close it.
	 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public NavStyle getSkin() {
		return skin;
	}

	/**
	 * Empties the device, user and location tables.
	 */
	public static void clearDatabase() {
		SQLiteDatabase db = getDatabase();
		// A null where clause deletes every row; the tables themselves stay.
		db.delete("devices", null, null);
		db.delete("users", null, null);
		db.delete("locations", null, null);
	}

	public void startPushService() {
		// If MService is already running, Android passes the intent to it instead of starting a
		// second one.
		startService(new Intent(this, MService.class));
	}

	/**
	 * Makes the logged-in account's stored user the tree's only (root) row. Without a stored
	 * user the tree stays empty.
	 */
	public void onLoginSuccess() {
		// Cleared first, so a repeat login never leaves rows from the last account.
		listItems.clear();
		UserDao userDao = new UserDao();
		int userId = AppPrefs.getInstance().getInt("SelectUserID");
		if (userDao.contains(userId)) {
			listItems.add(userDao.getItem(userId));
		}
	}

	public static ArrayList<ListItem> getListItems() {
		return listItems;
	}

	/**
	 * Closes the tracked screens.
	 */
	public void clearSession() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Cleared after the loop so the finished screens are no longer held.
		activities.clear();
	}

	/**
	 * Empties the device tree and the local database.
	 */
	public static void resetData() {
		listItems.clear();
		clearDatabase();
	}

	/**
	 * Creates the tables with the columns that are read back.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "weilishi.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IsSelected and Level have defaults, so rows inserted without them read back '0' and
			// 0.
			db.execSQL("CREATE TABLE devices (DeviceID INTEGER PRIMARY KEY, DeviceName TEXT, ModelName TEXT,"
					+ " Model INTEGER DEFAULT 0, ShowDW INTEGER DEFAULT 0, CarNowStatus TEXT, Status TEXT,"
					+ " ParentId TEXT, IsSelected TEXT DEFAULT '0', Level INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE users (UserID INTEGER PRIMARY KEY, UserName TEXT, ParentID TEXT,"
					+ " IsSelected TEXT DEFAULT '0', Level INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE locations (DeviceID INTEGER PRIMARY KEY, DeviceUtcDate TEXT,"
					+ " Latitude REAL, Longitude REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
