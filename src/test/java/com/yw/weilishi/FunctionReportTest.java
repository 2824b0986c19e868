/*
 * Checks Function's rows and the screens they open for each login mode, and Function's refresh of
 * the stored device. It also covers Report's date buttons, the searches that open the mileage,
 * parking and ACC run reports, and the instruction viewer. autoLogin stores a login, runs Loading
 * and waits for Main, after which Function reads the chosen device. Report is built directly for
 * device 1, and its dates are changed through pick, which plays out the CalendarView result round
 * trip by hand. Started screens are found with LoginTest.awaitStarted and rebuilt from their
 * intents so their rows can be read.
 */
package com.yw.weilishi;

import static com.yw.weilishi.LoginTest.app;
import static com.yw.weilishi.LoginTest.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.db.CommandStore;
import com.yw.util.AppPrefs;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Function's rows and device refresh, Report with its calendar and three reports, and
 * the instruction document, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionReportTest {
	/**
	 * Expected dates are offsets from this day, for example today.minusDays(2) for Report's
	 * defaults.
	 */
	private final LocalDate today = LocalDate.now();

	@Before
	public void setUp() {
		TestEnv.reset();
	}

	@Test
	public void functionRowsPerLoginModeOpenTheirScreensWithTheDevice() {
		// After a mode 1 login, Function titles Car 1 and hides the message centre and tracking
		// rows.
		autoLogin(1);
		Function function = Robolectric.buildActivity(Function.class).setup().get();
		assertEquals("Car 1", text(function, R.id.tv_title));
		assertEquals(View.GONE, function.findViewById(R.id.rl_msg_center).getVisibility());
		assertEquals(View.GONE, function.findViewById(R.id.rl_tracking).getVisibility());
		int[] rows = {R.id.rl_fence, R.id.rl_device_info, R.id.rl_instructions, R.id.rl_report, R.id.rl_command};
		Class<?>[] screens = {Fence.class, DeviceInfo.class, InstructionsPDF.class, Report.class, Communication.class};
		// Each row must start its own screen with DeviceID 1, the device auto login chose.
		for (int i = 0; i < rows.length; i++) {
			assertEquals(1, open(function, rows[i], screens[i]).getIntExtra("DeviceID", -1));
		}
		// Only the target of the history row is checked; its extras are not read.
		open(function, R.id.rl_history, HistoryTrack.class);

		// An account login also has the message centre and tracking rows
		TestEnv.login(2);
		// SelectDeviceID is set by hand because no auto login runs for this second login.
		AppPrefs.getInstance().putInt("SelectDeviceID", 1);
		function = Robolectric.buildActivity(Function.class).setup().get();
		assertEquals(1, open(function, R.id.rl_msg_center, MsgCenter.class).getIntExtra("DeviceID", -1));
		open(function, R.id.rl_tracking, MainDevice.class);
	}

	@Test
	public void resumeStoresTheServersDeviceAndItsSwitchesForADeviceLogin() throws Exception {
		autoLogin(1);
		// The server now reports a new name and IsSound "0", and Function's refresh on resume
		// stores both.
		TestEnv.server().data.getJSONArray("devices").getJSONObject(0).put("DeviceName", "Car One").put("IsSound", "0");
		Robolectric.buildActivity(Function.class).setup();
		assertTrue(TestEnv.await(() -> "Car One".equals(new CommandStore().getDevice(1).getName())));
		// IsNoti ends up true while IsSound "0" leaves IsNotiSound false.
		assertTrue(AppPrefs.getInstance().getBoolean("IsNoti"));
		assertFalse(AppPrefs.getInstance().getBoolean("IsNotiSound"));
	}

	@Test
	public void reportDatesChangeByCalendarUpToItsLimitAndAReversedRangeToasts() {
		Report report = report();
		// Both Start and End begin at today - 2.
		String twoDaysBack = today.minusDays(2).toString();
		assertEquals(twoDaysBack, text(report, R.id.btn_start));
		assertEquals(twoDaysBack, text(report, R.id.btn_end));
		// The calendar stops at today - 2 (Report's limit)
		assertEquals(twoDaysBack, pick(report, R.id.btn_start, today));
		// A day earlier than the limit is accepted as chosen, so End becomes today - 5.
		assertEquals(today.minusDays(5).toString(), pick(report, R.id.btn_end, today.minusDays(5)));
		assertEquals(today.minusDays(5).toString(), text(report, R.id.btn_end));
		// Start at today - 3 lies after End at today - 5, so Search refuses the range with
		// select_right_time.
		pick(report, R.id.btn_start, today.minusDays(3));
		assertEquals(today.minusDays(3).toString(), text(report, R.id.btn_start));
		report.findViewById(R.id.btn_search).performClick();
		assertEquals(app().getString(R.string.select_right_time), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mileageAndParkingReportsShowTheServersRows() {
		TestEnv.login(1);
		Report report = report();
		// Search with the default dates opens ReportView for mileage, and awaitStarted supplies
		// the intent to rebuild it from.
		report.findViewById(R.id.btn_search).performClick();
		Activity mileage = Robolectric.buildActivity(ReportView.class, awaitStarted(ReportView.class)).setup().get();
		assertEquals("35.2", text(mileage, R.id.tv_accumulated_mileage));
		assertEquals(1, ((ListView) mileage.findViewById(R.id.listView)).getCount());

		// rl_parking switches the report type, so the next search opens ReportView with parking
		// rows.
		report.findViewById(R.id.rl_parking).performClick();
		report.findViewById(R.id.btn_search).performClick();
		Activity parking = Robolectric.buildActivity(ReportView.class, awaitStarted(ReportView.class)).setup().get();
		ListView list = parking.findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		assertEquals("1 h 30 min", text(row(list, 0), R.id.tv_parkingTime));
		assertEquals("3 Park Lane", text(row(list, 1), R.id.tv_detailed_address_show));
		// Row 0's address button asks the server for an address and fills the row only when the
		// answer comes back, hence the wait.
		row(list, 0).findViewById(R.id.bt_detailed_address).performClick();
		assertTrue(TestEnv.await(() -> "8 Shennan Road".equals(text(row(list, 0), R.id.tv_detailed_address_show))));
	}

	@Test
	public void accReportShowsItsRowsAndAnEmptyRangeToastsNoData() {
		TestEnv.login(1);
		Report report = report();
		report.findViewById(R.id.rl_acc_run_report).performClick();
		report.findViewById(R.id.btn_search).performClick();
		Activity acc = Robolectric.buildActivity(AccRunReport.class, awaitStarted(AccRunReport.class)).setup().get();
		ListView list = acc.findViewById(R.id.listView);
		assertEquals(1, list.getCount());
		// Both times fall on today - 2, and the duration is end minus start: 08:10 - 07:30 = 40
		// min.
		assertEquals(today.minusDays(2) + " 07:30:00", text(row(list, 0), R.id.tv_startTime));
		assertEquals(today.minusDays(2) + " 08:10:00", text(row(list, 0), R.id.tv_endTime));
		assertEquals("40 min", text(row(list, 0), R.id.tv_time));

		// A single day ten days back is a valid range but holds no ACC rows, so only the
		// NoHistoryData toast appears.
		pick(report, R.id.btn_start, today.minusDays(10));
		pick(report, R.id.btn_end, today.minusDays(10));
		report.findViewById(R.id.btn_search).performClick();
		String noData = app().getString(R.string.NoHistoryData);
		assertTrue(TestEnv.await(() -> noData.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void instructionsLoadTheViewerWithTheDocumentsAddressEncoded() throws Exception {
		WebView web = Robolectric.buildActivity(InstructionsPDF.class).setup().get().findViewById(R.id.view_web);
		// The viewer takes the document address Base64-encoded in its file parameter, so the
		// expected URL is built the same way.
		String file = Base64.getEncoder().encodeToString("http://gps.example/app/sysm/1.pdf".getBytes(StandardCharsets.UTF_8));
		assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=" + file, shadowOf(web).getLastLoadedUrl());
		// The file page reads no other files or origins
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		// Opening the asset shows the viewer page is packaged, since AssetManager.open throws when
		// the file is absent.
		assertNotNull(app().getAssets().open("pdfjs/web/viewer.html"));
	}

	/** Stores a login and runs Loading's auto login until it opens Main. */
	private static void autoLogin(int mode) {
		TestEnv.login(mode);
		Robolectric.buildActivity(Loading.class).setup();
		// Waiting for Main lets the login's stores settle before the caller builds a screen.
		awaitStarted(Main.class);
	}

	private static Report report() {
		// Report reads its device from the DeviceID extra; 1 is Car 1's id.
		return Robolectric.buildActivity(Report.class, new Intent().putExtra("DeviceID", 1)).setup().get();
	}

	/** Taps a row of Function; the intent of the screen it opened. */
	private static Intent open(Activity function, int row, Class<?> screen) {
		function.findViewById(row).performClick();
		// The intent is taken from the activity's own shadow and its class is checked, then the
		// intent is returned so callers can read its extras.
		Intent next = shadowOf(function).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Taps a date button of Report, sets the day on the calendar it opens, OK; the returned Date. */
	private static String pick(Report report, int button, LocalDate day) {
		report.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(report).getNextStartedActivityForResult();
		// CalendarView is built from the request's intent, so it starts with whatever Report
		// passed in it.
		CalendarView calendar = Robolectric.buildActivity(CalendarView.class, request.intent).setup().get();
		((DatePicker) calendar.findViewById(R.id.dp_date)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		calendar.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		// Handing the calendar's result back to Report by hand is what updates the button text.
		shadowOf(report).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		// Returns the Date extra the calendar sent, which can differ from the day picked: today
		// asked at Start comes back as today - 2.
		return shadowOf(calendar).getResultIntent().getStringExtra("Date");
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Both overloads read a TextView by id, one from an activity and one from a list row.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
