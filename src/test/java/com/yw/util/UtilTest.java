/*
 * Tests small helpers, one per test: text cut-off, icon lookup with a fallback, network type read
 * through ConnectivityManager shadows, AppPrefs' composed keys, and a fade-in that runs once per
 * URL. Only the preferences test calls TestEnv.reset.
 */
package com.yw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.yw.TestEnv;
import com.yw.weilishi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The small util classes: Ellipsizer, IconResourceMap, NetworkUtils, AppPrefs and
 * FadeInImageListener.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void ellipsizeCutsAtTheLimitInclusive() {
		// With limit 3, text of three or more characters is cut to three and gets the ellipsis,
		// even "abc" itself.
		assertEquals("abc\u2026", Ellipsizer.ellipsize(3, "abcdef"));
		assertEquals("abc\u2026", Ellipsizer.ellipsize(3, "abc"));
		assertEquals("ab", Ellipsizer.ellipsize(3, "ab"));
		// Shorter text comes back as is, and null passes through.
		assertNull(Ellipsizer.ellipsize(3, null));
	}

	@Test
	public void iconResFallsBackToTheDefaultIcon() {
		IconResourceMap map = new IconResourceMap();
		assertEquals(R.drawable.sos_icon, map.getIconRes("sos_icon"));
		// "audio_icon" maps to ly_icon, so a name and its drawable need not match.
		assertEquals(R.drawable.ly_icon, map.getIconRes("audio_icon"));
		assertEquals(R.drawable.mr_icon, map.getIconRes("unknown_icon"));
		// Unknown and null names both fall back to mr_icon.
		assertEquals(R.drawable.mr_icon, map.getIconRes(null));
	}

	@Test
	public void networkTypePrefersWifiThenMobileElseNone() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		setState(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
		setState(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		// Wi-Fi that is only connecting still counts as Wi-Fi (1), ahead of a connected mobile
		// network.
		assertEquals(1, NetworkUtils.getNetworkType(context));
		setState(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		// With Wi-Fi down, a connected mobile network gives 2.
		assertEquals(2, NetworkUtils.getNetworkType(context));
		setState(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertEquals(3, NetworkUtils.getNetworkType(context));
		// A Wi-Fi-only tablet has no mobile network at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(3, NetworkUtils.getNetworkType(context));
	}

	/**
	 * Builds a NetworkInfo whose detailed state matches state, marks it available and installs it
	 * for the type.
	 */
	private static void setState(ConnectivityManager cm, int type, NetworkInfo.State state) {
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: state == NetworkInfo.State.CONNECTING ? NetworkInfo.DetailedState.CONNECTING
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	@Test
	public void prefsComposeTheirKeys() {
		TestEnv.reset();
		AppPrefs prefs = AppPrefs.getInstance();
		prefs.putIndexedString("SelectDevices", 7, "1,2");
		// An indexed key is the name, "ID" and the index.
		assertEquals("1,2", prefs.getString("SelectDevicesID7"));
		prefs.putPrefixedString("DeviceSet", "Model5Language", "{}");
		// A prefixed key is the prefix followed by the name.
		assertEquals("{}", prefs.getString("DeviceSetModel5Language"));

		// the unread count is kept per login mode
		prefs.putInt("LoginMode", 2);
		prefs.putLoginModeInt("UnReadMsg", 7, 4);
		// The current mode goes between name and index: UnReadMsg, LoginMode2, ID7.
		assertEquals(4, prefs.getInt("UnReadMsgLoginMode2ID7"));
		prefs.putInt("LoginMode", 1);
		// Under mode 1 the same call reads a different key and gets the default 0.
		assertEquals(0, prefs.getLoginModeInt("UnReadMsg", 7));
		prefs.putInt("LoginMode", 2);
		assertEquals(4, prefs.getLoginModeInt("UnReadMsg", 7));
	}

	@Test
	public void fadeInOnlyOnTheFirstLoadedDisplayOfAnUrl() {
		Context context = RuntimeEnvironment.getApplication();
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		String url = "http://images.example/fade.png";
		ImageView failed = new ImageView(context);
		new FadeInImageListener().onLoadingComplete(url, failed, null);
		// A failed load (null bitmap) starts no animation.
		assertNull(failed.getAnimation());

		ImageView first = new ImageView(context);
		new FadeInImageListener().onLoadingComplete(url, first, bitmap);
		assertNotNull(first.getAnimation());

		ImageView again = new ImageView(context);
		new FadeInImageListener().onLoadingComplete(url, again, bitmap);
		// A new listener for the same URL skips the fade, so the record of shown URLs outlives any
		// one listener.
		assertNull(again.getAnimation());
	}
}
