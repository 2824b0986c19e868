/*
 * Drives MainUser, the screen reached after Loading's auto login, under Robolectric. It covers the
 * group and device tree in the drawer, the YWMap fragment's markers, info window and buttons, the
 * device search result, the back key and the refresh countdown. setUp waits for Loading to start
 * Main, so each test's start() opens MainUser already logged in, and fixes the default zone at
 * GMT+8, on which the shown times depend. Rows are read from App.getListItems() and picked ids
 * from the comma-separated "SelectDevices" preference at index 100. Several helpers read private
 * fields of YWMap and MainUser by name, so renaming those fields breaks these tests.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yw.TestEnv;
import com.yw.maputils.YWMap;
import com.yw.model.ListItem;
import com.yw.util.AppPrefs;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account's map screen against the stand-in, after Loading's auto login.
 */
@RunWith(RobolectricTestRunner.class)
public class MainUserTest {
	private MainUser activity;
	private ListView tree;
	/**
	 * The fragment in content_frame; window() and marker() read its private infoWindow,
	 * viewMarkers and iconMarkers fields.
	 */
	private YWMap map;

	/**
	 * Captured when the test instance is made, before setUp changes it, so tearDown can restore
	 * the JVM-wide default for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void setUp() {
		// The displayed times depend on this: the markers test sets a server UTC time of 09:00 and
		// expects 17:00 on screen.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		TestEnv.reset();
		TestEnv.login(2);
		Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
		// peekNextStartedActivity leaves the intent queued, so the next line can still take it
		// with getNextStartedActivity.
		assertTrue(TestEnv.await(() -> shadowOf(loading).peekNextStartedActivity() != null));
		assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	private void start() {
		// Granted before the activity is built, so it starts already holding fine location
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = Robolectric.buildActivity(MainUser.class).setup().get();
		tree = activity.findViewById(R.id.lv);
		map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tap(int row, int rowsAfter) {
		// Clicks by position, with the position also passed as the row id and no row view.
		tree.performItemClick(null, row, row);
		// Expanding loads rows asynchronously, so this waits for the expected count; for device
		// taps rowsAfter is the unchanged count, so the lines after check what the tap did.
		assertTrue(TestEnv.await(() -> App.getListItems().size() == rowsAfter));
	}

	private String name(int row) {
		ListItem item = App.getListItems().get(row);
		// Rows of type 0 are groups, named by their user; every other row is a device.
		return item.type == 0 ? item.user.getName() : item.device.getName();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void treeExpandsAndSelectsDevices() {
		start();
		// The account, ellipsized to 8, in the title and the tree's root row
		assertEquals("Demo Fle…", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals("Demo Fle…", name(0));
		// The root expands to 4 rows: the root, the subgroup at row 1 and the root's two devices
		// at rows 2 and 3.
		tap(0, 4);
		// The subgroup expands from the server below itself, collapses, then expands from the store
		tap(1, 6);
		assertEquals("Van 3", name(2));
		assertEquals("Old Truck", name(3));
		assertEquals(2, App.getListItems().get(3).level);
		tap(1, 4);
		tap(1, 6);

		// Old Truck is not installed, so tapping it only shows the toast and leaves it unchecked.
		tap(3, 6);
		assertEquals("The device is not installed", toast());
		assertFalse(App.getListItems().get(3).selected);
		// Picking Van 3 also checks the subgroup and root rows above it and stores its id, 3, as
		// the only picked id.
		tap(2, 6);
		assertTrue(App.getListItems().get(2).selected);
		assertTrue(App.getListItems().get(1).selected);
		assertTrue(App.getListItems().get(0).selected);
		assertEquals("3", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
		// Once located and centred, a second tap drops it and the group boxes follow
		assertTrue(TestEnv.await(() -> map.isCentered(22.6001, 114.1203, null)));
		tap(2, 6);
		assertFalse(App.getListItems().get(1).selected);
		assertFalse(App.getListItems().get(0).selected);
		// With 50 picked, the 51st is refused
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "3" + ",9".repeat(49));
		tap(4, 6);
		assertEquals("At most 50 devices can be selected", toast());
		assertFalse(App.getListItems().get(4).selected);
		tap(2, 6);
		// Clear selection empties the stored ids and unchecks every row, groups included.
		activity.findViewById(R.id.tv_clear_select).performClick();
		assertEquals("", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
		for (ListItem item : App.getListItems()) {
			assertFalse(item.selected);
		}
	}

	@Test
	public void markersInfoWindowAndMapButtons() throws Exception {
		start();
		// A phone fix for My location and the distance line, fed in through the location manager's
		// shadow.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.6431);
		fix.setLongitude(114.0579);
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		// Expand the root, then pick Car 1 (row 2, id "1"); its name marker appears once its
		// location has loaded.
		tap(0, 4);
		tap(2, 4);
		assertTrue(TestEnv.await(() -> marker("viewMarkers", "1") != null));
		// Picking Car 2 as well moves the info window to Car 2, the newest pick.
		tap(3, 4);
		assertTrue(TestEnv.await(() -> "Car 2".equals(window(R.id.tv_content))));
		// Each picked device has its name marker on the map and its direction icon
		assertEquals(map.getView(), marker("viewMarkers", "2").getParent());
		assertEquals(map.getView(), marker("iconMarkers", "2").getParent());
		assertEquals("Status: Stopped(2 h 5 min)", window(R.id.tv_state));
		assertEquals("Time: 2024-05-01 15:00:00\nDirection: Southwest\nAddress: No data", window(R.id.tv_lower_part));
		// A tap on Car 1's marker selects it and opens its window
		marker("viewMarkers", "1").performClick();
		assertEquals("Car 1", window(R.id.tv_content));
		assertEquals("ACC on\nTime: 2024-05-01 16:00:00\nSpeed: 36.5km/h\nDirection: North\nAddress: No data",
				window(R.id.tv_lower_part));
		// 10 s later a fresh location, and the geocoder's address
		JSONObject at = TestEnv.server().data.getJSONArray("devices").getJSONObject(0).getJSONObject("Location");
		at.put("DeviceUtcDate", "2024-05-01 09:00:00");
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "8 Shennan Road");
		// The map's private geocoder is reached by name; its Robolectric shadow returns this one
		// address, which replaces "No data" in the window.
		shadowOf((Geocoder) ReflectionHelpers.getField(map, "geocoder"))
				.setFromLocation(Collections.singletonList(address));
		// Runs 10 s of main looper time so the screen's timed refresh comes due.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(TestEnv.await(() -> window(R.id.tv_lower_part).endsWith("Address: 8 Shennan Road")));
		assertTrue(window(R.id.tv_lower_part).contains("Time: 2024-05-01 17:00:00"));

		// My location centres on the phone; a long press locks it, a press unlocks
		click(R.id.btn_location_me);
		assertTrue(map.isCentered(22.6431, 114.0579, null));
		activity.findViewById(R.id.btn_location_me).performLongClick();
		// A long press locks the map on the phone, which shows as gesturesEnabled turning false; a
		// plain press clears the lock.
		assertFalse(ReflectionHelpers.<Boolean>getField(map, "gesturesEnabled"));
		click(R.id.btn_location_me);
		assertTrue(ReflectionHelpers.<Boolean>getField(map, "gesturesEnabled"));
		activity.findViewById(R.id.btn_location_device).performLongClick();
		assertTrue(map.isCentered(22.5431, 114.0579, null));
		// The distance toggle: the line and the label
		click(R.id.btn_location_md);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_distance).getVisibility());
		assertEquals("Distance: 11km", ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());
		assertTrue(ReflectionHelpers.getField(map, "connectionLine") != null);
		float zoom = map.getZoom();
		click(R.id.btn_zoom_out);
		// Zooming out one step lowers the zoom by exactly one level, hence the zero delta.
		assertEquals(zoom - 1, map.getZoom(), 0);
		click(R.id.cb_map_type);
		// The map type box and the traffic button are checked through the map's private satellite
		// and traffic flags.
		assertTrue(ReflectionHelpers.<Boolean>getField(map, "satellite"));
		click(R.id.ib_traffic);
		assertTrue(ReflectionHelpers.<Boolean>getField(map, "traffic"));
		assertEquals("Traffic shown", toast());
		click(R.id.btn_navi);
		// Navigation starts an activity whose data is a geo: URI for the device's point; the
		// shadow records it without launching anything.
		assertEquals("geo:22.5401,114.0529", shadowOf(activity).getNextStartedActivity().getDataString());
		// Request location sends CR to the device and shows the answer
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_request_location).getVisibility());
		click(R.id.btn_request_location);
		assertTrue(TestEnv.await(() -> "Command sent".equals(toast())));
		// The server's SendCommand stores the command type as a key in the device's Commands,
		// which proves the request reached Car 1, the first device in the data.
		assertTrue(TestEnv.server().data.getJSONArray("devices").getJSONObject(0).getJSONObject("Commands").has("CR"));
	}

	@Test
	public void deviceSearchAndUnreadBadge() {
		// Set before start(), so the badge shows the stored count, 7, as soon as the screen opens.
		AppPrefs.getInstance().putLoginModeInt("UnReadMsg", 100, 7);
		start();
		assertEquals("7", ((TextView) activity.findViewById(R.id.tv_unread_msg)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_unread_msg).getVisibility());

		// The search screen is built from the same intent MainUser started, so its result can be
		// handed back with receiveResult below.
		click(R.id.ll_search_device);
		Intent search = shadowOf(activity).getNextStartedActivity();
		SearchDevice searchDevice = Robolectric.buildActivity(SearchDevice.class, search).setup().get();
		((EditText) searchDevice.findViewById(R.id.et_search)).setText("2");
		ListView found = searchDevice.findViewById(R.id.lv);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(searchDevice).getResultCode());
		// The pick is stored as the selected ids before MainUser sees the result.
		assertEquals("2", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
		// The tree reloads from the root with the device checked, and the map centres on it
		shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(searchDevice).getResultIntent());
		assertTrue(TestEnv.await(() -> App.getListItems().size() == 4 && map.isCentered(22.5302, 114.0402, null)));
		assertEquals("Car 2", name(3));
		assertTrue(App.getListItems().get(3).selected);
	}

	@Test
	public void backClosesTheStartDrawerBeforeTheExitHint() {
		start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		View left = activity.findViewById(R.id.left_drawer);
		// With nothing picked, the drawer slides open once the map has loaded
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(left));
		// The first back only closes the open drawer, so no exit toast has been shown yet.
		back();
		assertNull(toast());
		// Lets the closing slide finish before the check.
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(left));
		// With the drawer shut, back shows the exit hint instead of leaving.
		back();
		assertEquals("Press back again to exit", toast());
	}

	@Test
	public void refreshKeepsOneCountdown() {
		start();
		// Tapping the timer refreshes by hand; restarting the countdown leaves one pending
		// message, whereas adding a new one would leave 2.
		assertEquals(1, countdowns());
		click(R.id.tv_timer);
		assertEquals(1, countdowns());
	}

	@Test
	public void selectedIdsWithNoLocationOrRemovedLeaveTheOthers() {
		// Devices the account doesn't have are never located: the locate button moves nowhere
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "12,121");
		start();
		// Neither id is ever located, so there is nothing to centre on; the click only has to pass
		// without error.
		click(R.id.btn_location_device);
		// An address for a device that is not on the map is dropped
		activity.onResponse("GetAddress", 3, "{\"Code\":1,\"DeviceID\":12,\"Address\":\"1 Harbour Road\"}");
		// Expanding the root drops the ids the account no longer has, and only those
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "3,12,121");
		// The server's GetDeviceList2 reply lists 12 and 121 in RemoveDevices because the account
		// lacks them, so only 3 stays stored.
		tap(0, 4);
		assertEquals("3", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
	}

	/** The refresh timer's pending countdown messages. */
	private int countdowns() {
		// mHandler is the handler inside the screen's refreshTimer, reached by field name.
		Handler timer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "refreshTimer"), "mHandler");
		int count = 0;
		// Walks the main looper's queued messages that have not yet run, through MessageQueue's
		// private mMessages head and each message's next link.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
				m = ReflectionHelpers.getField(m, "next")) {
			count += m.getTarget() == timer ? 1 : 0;
		}
		return count;
	}

	/** Runs a drawer's slide frame by frame, as drawing the screen would (Robolectric draws none). */
	private static void slide(DrawerLayout drawer) {
		// 60 steps of 16 ms cover about 0.96 s; each computeScroll call moves the drawer one step
		// toward its target, as a redraw would.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	private void back() {
		// Calls onKeyDown directly, so only the activity's own back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Null when the map has no info window open.
	 */
	private String window(int id) {
		View window = ReflectionHelpers.getField(map, "infoWindow");
		return window == null ? null : ((TextView) window.findViewById(id)).getText().toString();
	}

	/**
	 * kind is the map field's name, viewMarkers or iconMarkers; each maps a device id string to
	 * that device's marker view.
	 */
	private View marker(String kind, String id) {
		return ReflectionHelpers.<Map<String, View>>getField(map, kind).get(id);
	}
}
