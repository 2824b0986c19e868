/*
 * Keeps one TrackingServer for the whole JVM and puts each test on fresh app preferences that
 * point at it. reset must come first. login then copies credentials from the server's data into
 * the preferences, and await pumps the main looper until a condition met through background work
 * holds.
 */
package com.yw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yw.stubs.TrackingServer;
import com.yw.util.AppPrefs;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared test support: one tracking-server stand-in per JVM, fresh preferences pointing the app at
 * it, the stored logins of its account or devices, and a bounded wait on the main looper.
 */
public class TestEnv {
	/**
	 * Static, so it lives across tests in the same JVM; only reset assigns it.
	 */
	private static TrackingServer server;

	/**
	 * Starts the stand-in once, reloads its data, makes a fresh AppPrefs for this test's
	 * Application and stores ServerPath. Call first in @Before, before anything touches AppConfig.
	 */
	public static void reset() {
		if (server == null) {
			server = new TrackingServer();
			server.start();
		} else {
			// Later calls keep the running server and only reload its data.
			server.reload();
		}
		try {
			Field instance = AppPrefs.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Nulls the static instance field of AppPrefs, so the next getInstance builds new
			// preferences.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		AppPrefs.getInstance().putString("ServerPath", server.getBaseUrl());
	}

	/**
	 * Stores the login as the Login screen would: mode 1 a device's IMEI (serial number), 2 the
	 * stand-in's account, 3 a device's car plate, each with its password.
	 */
	public static void login(int mode) {
		try {
			// Mode 2 takes the first user and any other mode the first device. A mode outside 1 to
			// 3 gets the device's LoginName.
			JSONObject who = mode == 2 ? server.data.getJSONArray("users").getJSONObject(0)
					: server.data.getJSONArray("devices").getJSONObject(0);
			String name = mode == 1 ? who.getString("SerialNumber")
					: mode == 3 ? who.getString("CarNum") : who.getString("LoginName");
			AppPrefs.getInstance().putString("LoginName", name);
			AppPrefs.getInstance().putString("LoginPwd", who.getString("Password"));
			AppPrefs.getInstance().putInt("LoginMode", mode);
			AppPrefs.getInstance().putBoolean("LoginAuto", true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Idles the main looper until cond holds, for about 10 seconds at most; returns cond's value.
	 */
	public static boolean await(BooleanSupplier cond) {
		// 1000 rounds of idle plus a 10 ms sleep give the bound of roughly 10 s.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and stops waiting; cond is still checked once more
				// below.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return cond.getAsBoolean();
	}

	/** The running stand-in: what it stored, and its data for a test to read or change. */
	public static TrackingServer server() {
		return server;
	}
}
