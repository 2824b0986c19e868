/*
 * Runs Loading against the TrackingServer with logins set up by TestEnv. Each test checks which
 * screen Loading opens and what it leaves in the preferences. One test calls HttpRequest directly
 * with a method the server lacks.
 */
package com.yw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.yw.TestEnv;
import com.yw.weilishi.App;
import com.yw.weilishi.Loading;
import com.yw.weilishi.LoginMode;
import com.yw.weilishi.Main;
import com.yw.weilishi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's requests reach the server stand-in through HttpRequest and the screens act on what
 * it computed; wrong credentials are refused; a failed call shows the network toast only.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/**
	 * Kept so the refused-login test can check that Loading finishes itself.
	 */
	private Loading loading;

	@Before
	public void setUp() {
		TestEnv.reset();
	}

	@Test
	public void accountLoginWithReservedAndNonAsciiCharactersReachesTheServer() throws Exception {
		// '&', '=', '+', '%' and non-ASCII text survive the form encoding only when encoded as UTF-8
		TestEnv.server().data.getJSONArray("users").getJSONObject(0).put("LoginName", "演示 a&b=c").put("Password", "p+1 %2");
		TestEnv.login(2);
		// 99 is no device of the account: the server names it in RemoveDevices
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "1,99");

		Intent next = startLoading();
		// A good login goes on to Main, stores the account id 100 and drops 99 from the selection,
		// keeping "1".
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(100, AppPrefs.getInstance().getInt("SelectUserID"));
		assertEquals("1", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
	}

	@Test
	public void wrongPasswordIsRefused() {
		TestEnv.login(1);
		// Only the password changes, so the IMEI stays valid and the refusal comes from the
		// password alone.
		AppPrefs.getInstance().putString("LoginPwd", "wrong");

		Intent next = startLoading();
		assertEquals(LoginMode.class.getName(), next.getComponent().getClassName());
		assertEquals(App.getContext().getString(R.string.get_device_info_fail), ShadowToast.getTextOfLatestToast());
		// A refusal opens LoginMode with the device-info toast, clears LoginAuto and closes
		// Loading.
		assertFalse(AppPrefs.getInstance().getBoolean("LoginAuto"));
		assertTrue(loading.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failedCallShowsTheNetworkToastAndCallsNoListener() {
		List<String> calls = new ArrayList<>();
		HttpRequest request = new HttpRequest(App.getContext(), 7, false, "NoSuchMethod");
		request.setResponseListener((method, requestCode, body) -> calls.add(body));
		request.execute(new HashMap<String, Object>());

		// Waits up to about 10 s for the toast to appear.
		assertTrue(TestEnv.await(() -> ShadowToast.getLatestToast() != null));
		assertEquals(App.getContext().getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(calls.isEmpty());
	}

	/** Starts Loading with the stored login and waits for the screen it opens. */
	private Intent startLoading() {
		loading = Robolectric.buildActivity(Loading.class).setup().get();
		// The one-slot array lets the lambda keep the Intent. getNextStartedActivity hands each
		// Intent out once, so it is saved the moment it is seen.
		Intent[] next = new Intent[1];
		assertTrue(TestEnv.await(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null));
		return next[0];
	}
}
