/*
 * Covers the work around Loading. Stored data is wiped when the installed versionCode changes,
 * auto login is sent again when connectivity returns until Loading has finished, and MService's
 * message polling raises the unread badges on MainUser and Communication and posts a notification.
 * Network state is faked by giving ConnectivityManager's shadow new Wi-Fi and mobile info and
 * broadcasting CONNECTIVITY_ACTION. started() drains the application's queue of started
 * activities, so each call counts only what began since the last one.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.db.CommandStore;
import com.yw.model.Device;
import com.yw.util.AppPrefs;
import com.yw.weilishi.broadcastreceiver.NetBroadcastReceiver;
import com.yw.weilishi.service.MService;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Clearing data on a first start or upgrade, re-sending auto login when the network returns
 * (only until Loading opens Main), and new messages raising the unread badges
 * and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupMessagesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestEnv.reset();
		// listeners is static, so screens from an earlier test would otherwise still hear this
		// test's network broadcasts.
		NetBroadcastReceiver.listeners.clear();
	}

	@Test
	public void firstStartAndUpgradeClearStoredData() throws Exception {
		// The first start at versionCode 1 clears, a second start at 1 keeps the data, and moving
		// to 2 clears again.
		assertTrue(startClears(1));
		assertFalse(startClears(1));
		assertTrue(startClears(2));
	}

	@Test
	public void networkReturnResendsAutoLogin() {
		TestEnv.login(2);
		Robolectric.buildActivity(Loading.class).setup();
		setNetwork(false);
		assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
		setNetwork(true);
		// The first requests and the re-sent ones each open Main
		int[] mains = {0};
		// started() consumes the queue, so mains keeps the running total: one Main from the first
		// login and one from the re-sent login make 2.
		assertTrue(TestEnv.await(() -> (mains[0] += started(Main.class)) == 2));
	}

	@Test
	public void loadingFinishesOnLoginSoNetworkChangesLogInNoMore() {
		TestEnv.login(2);
		ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
		assertTrue(TestEnv.await(() -> started(Main.class) == 1));
		assertTrue(loading.get().isFinishing());
		// The system destroys a finished screen
		loading.destroy();
		setNetwork(false);
		setNetwork(true);
		int[] idles = {0};
		// A bounded wait only: the condition becomes true on its 51st check, which gives any
		// re-sent login that long to start a screen.
		TestEnv.await(() -> ++idles[0] > 50);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newMessagesRaiseBadgesAndNotify() throws Exception {
		TestEnv.login(2);
		Robolectric.buildActivity(Loading.class).setup();
		assertTrue(TestEnv.await(() -> started(Main.class) == 1));
		AppPrefs prefs = AppPrefs.getInstance();
		// With IsNotiVibrate false, the notification below comes on a channel without vibration.
		prefs.putInt("SelectDeviceID", 1);
		prefs.putBoolean("IsNotiVibrate", false);
		Activity mainUser = Robolectric.buildActivity(MainUser.class).setup().get();
		Activity communication = Robolectric.buildActivity(Communication.class).setup().get();

		Robolectric.buildService(MService.class).create();
		// The service's first poll finds one message, shown as 1 on both screens' badges.
		assertTrue(TestEnv.await(() -> "1".equals(badge(mainUser)) && "1".equals(badge(communication))));
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("ANZN-hasSound-noVibration", notification.getChannelId());
		// Tapping it opens MainUser with the message type, which opens the message centre
		started(MsgCenter.class);
		Robolectric.buildActivity(MainUser.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		assertEquals(1, started(MsgCenter.class));

		// The next poll counts only the new message; above 99 the badges show 99+
		prefs.putLoginModeInt("UnReadMsg", 100, 99);
		TestEnv.server().data.getJSONArray("messages").put(new JSONObject().put("MsgId", 2)
				.put("Title", "Low battery").put("Content", "Car 1 battery low").put("Type", 2));
		// 60 s of main looper time brings the next poll due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(TestEnv.await(() -> "99+".equals(badge(mainUser)) && "99+".equals(badge(communication))));
		// The stored 99 plus the one new message makes 100, which is kept exactly while the badges
		// cap their text at "99+".
		assertEquals(100, prefs.getLoginModeInt("UnReadMsg", 100));

		mainUser.findViewById(R.id.btn_right).performClick();
		// The right-hand button resets the stored unread count to 0.
		assertEquals(0, prefs.getLoginModeInt("UnReadMsg", 100));
	}

	/**
	 * Starts Loading (no auto login) at the given versionCode with a stored device and file;
	 * whether they were cleared.
	 */
	private boolean startClears(int versionCode) throws Exception {
		// Patches the versionCode the package manager reports for the app, which Loading then
		// stores as the old install code.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
		Device device = new Device();
		device.setId(1);
		device.setName("Car 1");
		// A stored device and a file in the files dir, so a clearing start removes both; the check
		// below requires that they go together.
		new CommandStore().save(device);
		File file = new File(app.getFilesDir(), "old");
		file.createNewFile();
		// After 1.5 s Loading hands over to LoginMode
		Robolectric.buildActivity(Loading.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(versionCode, AppPrefs.getInstance().getOldInstallCode());
		assertEquals(file.exists(), new CommandStore().getDevice(1) != null);
		return !file.exists();
	}

	/** How many of the screens started since the last look were the given one. */
	private int started(Class<?> screen) {
		int count = 0;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			count += new ComponentName(app, screen).equals(next.getComponent()) ? 1 : 0;
		}
		return count;
	}

	private void setNetwork(boolean up) {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// Wi-Fi follows up while mobile is always down, so the app sees a connection only when up
		// is true.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String badge(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tv_unread_msg)).getText().toString();
	}
}
