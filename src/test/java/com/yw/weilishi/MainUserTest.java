package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yw.TestEnv;
import com.yw.maputils.YWMap;
import com.yw.model.ListItem;
import com.yw.util.AppPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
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
 * Issue 6: the account's map screen against the stand-in, after Loading's auto login.
 */
@RunWith(RobolectricTestRunner.class)
public class MainUserTest {
	private MainUser activity;
	private ListView tree;
	private YWMap map;

	@Before
	public void setUp() {
		TestEnv.reset();
		TestEnv.login(2);
		Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
		assertTrue(TestEnv.await(() -> shadowOf(loading).peekNextStartedActivity() != null));
		assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	private void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = Robolectric.buildActivity(MainUser.class).setup().get();
		tree = activity.findViewById(R.id.lv);
		map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tap(int row, int rowsAfter) {
		tree.performItemClick(null, row, row);
		assertTrue(TestEnv.await(() -> App.getListItems().size() == rowsAfter));
	}

	private String name(int row) {
		ListItem item = App.getListItems().get(row);
		return item.type == 0 ? item.user.getName() : item.device.getName();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void treeExpandsAndSelectsDevices() {
		start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
		assertEquals("Demo Fleet", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals("Demo Fleet", name(0));
		tap(0, 4);
		// The subgroup expands from the server below itself, collapses, then expands from the store
		tap(1, 6);
		assertEquals("Van 3", name(2));
		assertEquals("Old Truck", name(3));
		assertEquals(2, App.getListItems().get(3).level);
		tap(1, 4);
		tap(1, 6);

		tap(3, 6);
		assertEquals("The device is not installed", toast());
		assertFalse(App.getListItems().get(3).selected);
		tap(2, 6);
		assertTrue(App.getListItems().get(2).selected);
		assertTrue(App.getListItems().get(1).selected);
		assertTrue(App.getListItems().get(0).selected);
		assertEquals("3", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
	}
}
