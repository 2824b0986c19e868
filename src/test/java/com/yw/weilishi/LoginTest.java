/*
 * Walks the login screens end to end: LoginMode's buttons open Login, Login's fields start
 * Loading, and Loading signs in. Loading then starts Main or falls back to LoginMode. Each test
 * resets TestEnv, then either taps through logIn or stores a login and runs Loading directly.
 * Results are read from the started-activity queue, toasts and AppPrefs. awaitStarted and app()
 * are shared with FunctionReportTest, and homeOf rebuilds Main from its intent to see which home
 * tab it picked for the login.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.yw.TestEnv;
import com.yw.db.CommandStore;
import com.yw.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * LoginMode, Login, Loading and Main's home tab against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() {
		TestEnv.reset();
	}

	@Test
	public void accountLoginOpensMainWithUserHomeAndNextStartLogsInBySelf() {
		// The second Loading runs with no form filled, so reaching MainUser again shows the
		// account login was kept for auto login.
		logIn(R.id.btn_user_login, "demo", "123456");
		assertEquals(MainUser.class.getName(), homeOf(awaitStarted(Main.class)));
		Robolectric.buildActivity(Loading.class).setup();
		assertEquals(MainUser.class.getName(), homeOf(awaitStarted(Main.class)));
	}

	@Test
	public void imeiAndPlateLoginsOpenMainWithDeviceHomeAndStoreTheDevice() {
		// IMEI login stores the device it logged into, here device 2 named Car 2.
		logIn(R.id.btn_IMEI_login, "358000000000002", "654321");
		assertEquals(MainDevice.class.getName(), homeOf(awaitStarted(Main.class)));
		assertEquals("Car 2", new CommandStore().getDevice(2).getName());

		// Clearing the database first shows that the plate login stores device 1 itself.
		App.clearDatabase();
		logIn(R.id.btn_car_plate_login, "A12345", "123456");
		assertEquals(MainDevice.class.getName(), homeOf(awaitStarted(Main.class)));
		assertEquals("Car 1", new CommandStore().getDevice(1).getName());
	}

	@Test
	public void wrongPasswordToastsAndGoesBackToLoginMode() {
		// A wrong password returns to LoginMode with a failure toast and leaves LoginAuto false,
		// so the next start does not sign in by itself.
		logIn(R.id.btn_user_login, "demo", "wrong");
		assertNotNull(awaitStarted(LoginMode.class));
		assertEquals(app().getString(R.string.get_user_info_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(AppPrefs.getInstance().getBoolean("LoginAuto"));
	}

	@Test
	public void autoLoginMatchesWholeIdsAndLeavesTheSplashOnAReplyItCannotRead() throws Exception {
		// Car 1 comes with no Status; the stored selection holds ids inside other ids
		TestEnv.server().data.getJSONArray("devices").getJSONObject(0).remove("Status");
		TestEnv.login(2);
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "3,12,121");
		// SelectDeviceID 2 matches no entry, although "2" occurs inside "12" and "121"; a
		// substring match would have kept it.
		AppPrefs.getInstance().putInt("SelectDeviceID", 2);
		Robolectric.buildActivity(Loading.class).setup();
		awaitStarted(Main.class);
		// 2 stands only inside 12, so the last entry is chosen; the account has neither 12 nor 121
		assertEquals(121, AppPrefs.getInstance().getInt("SelectDeviceID"));
		// Dropping 12 and 121 leaves "3" as the stored selection.
		assertEquals("3", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));
		// 1 stands only inside 121; with all of them gone, none is left
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "12,121");
		AppPrefs.getInstance().putInt("SelectDeviceID", 1);
		Robolectric.buildActivity(Loading.class).setup();
		awaitStarted(Main.class);
		// SelectDeviceID reads 121, the last entry, although the list it came from is now empty.
		assertEquals(121, AppPrefs.getInstance().getInt("SelectDeviceID"));
		assertEquals("", AppPrefs.getInstance().getIndexedString("SelectDevices", 100));

		// Without UserName the users reply cannot be read, so Loading toasts get_data_fail and
		// returns to LoginMode instead of opening Main.
		TestEnv.server().data.getJSONArray("users").getJSONObject(0).remove("UserName");
		Robolectric.buildActivity(Loading.class).setup();
		awaitStarted(LoginMode.class);
		assertEquals(app().getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldToastsAndSendsNothing() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.et_name)).setText("demo");
		// With the password empty, the no_null toast appears, no screen starts and LoginAuto stays
		// false.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(app().getString(R.string.no_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(AppPrefs.getInstance().getBoolean("LoginAuto"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void zhPrivacyDialogUntilAgreedAndDisagreeCloses() {
		// Under the zh qualifier LoginMode shows the privacy dialog, and its negative button
		// finishes the screen.
		LoginMode first = Robolectric.buildActivity(LoginMode.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(TestEnv.await(first::isFinishing));

		// The reset makes getLatestAlertDialog report only dialogs from the next LoginMode.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginMode.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Agreeing stores Privacy true, so a later LoginMode shows no dialog.
		assertTrue(TestEnv.await(() -> AppPrefs.getInstance().getBoolean("Privacy")));
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginMode.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainBroadcastHidesTabsAndSwitchesAndBackAsksBeforeLeaving() {
		// On the com.fw.gps.device broadcast, isShowTab 0 hides the tab bar and goToActivity 2
		// switches to tab 2.
		Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("loginMode", 2)).setup().get();
		TabHost tabs = main.getTabHost();
		app().sendBroadcast(new Intent("com.fw.gps.device").putExtra("isShowTab", 0).putExtra("goToActivity", 2));
		assertTrue(TestEnv.await(() -> tabs.getCurrentTab() == 2));
		assertEquals(View.GONE, tabs.getTabWidget().getVisibility());

		// Volume and other keys go on to the system; Back asks first
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The return value of Back is not checked; the sure_to_exit dialog it raises is read next.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.sure_to_exit), shadowOf(exit).getMessage());
		// The positive button kills the process; ShadowProcess records the kill instead of ending
		// the test JVM.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.await(() -> ShadowProcess.wasKilled(Process.myPid())));
	}

	/** LoginMode's button, then Login's fields and button, then Loading as Login opens it. */
	private void logIn(int button, String name, String pwd) {
		// Each screen is built from the intent the previous one started, so extras such as the
		// login mode carry along.
		Robolectric.buildActivity(LoginMode.class).setup().get().findViewById(button).performClick();
		Login login = Robolectric.buildActivity(Login.class, awaitStarted(Login.class)).setup().get();
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		// Loading is built but not awaited; callers wait for Main or LoginMode themselves.
		Robolectric.buildActivity(Loading.class, awaitStarted(Loading.class)).setup();
	}

	/** The class of the home tab that Main builds from the given intent. */
	private static String homeOf(Intent mainIntent) {
		Main main = Robolectric.buildActivity(Main.class, mainIntent).setup().get();
		// getSpecByTag finds the home tab, and its content intent names the class the tab hosts.
		TabHost.TabSpec home = shadowOf(main.getTabHost()).getSpecByTag("tab_home");
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(home)).getContentAsIntent().getComponent().getClassName();
	}

	/** Waits until the given screen is started; its intent. */
	static Intent awaitStarted(Class<?> screen) {
		Intent[] found = new Intent[1];
		assertTrue(screen.getSimpleName(), TestEnv.await(() -> {
			// Each poll drains the started queue until an intent names the screen, discarding the
			// others and skipping intents without a component; the assertion message is the
			// screen's simple name.
			for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
