/*
 * Tests Choosing, which sets a start and end date and time and opens AudioFilter with DeviceID,
 * StartTime and EndTime extras. It also tests AudioFilter, which pages a device's voice records
 * from the server, deletes the checked records or all of them in edit mode, and plays a record on
 * tap. voices() opens AudioFilter directly for one device and a whole day, and keeps its list in
 * the list field, which rows(), row() and footer() read. The adapter's last row is always the
 * load-more footer, so rows() subtracts one. stored() counts the server's records for a device,
 * which shows that a delete reached the server and not only the list.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.audio.VoiceRecord;
import com.yw.views.LJListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The date range (Choosing) and the voice record list (AudioFilter) against the stand-in,
 * whose Car 1 has 35 records and Car 2 has 3, all made today.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordsTest {
	/**
	 * Same yyyy-MM-dd form as the time extras; taken when the test instance is made.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private LJListView list;

	@Before
	public void setUp() {
		TestEnv.reset();
		TestEnv.login(2);
	}

	private Choosing choosing() {
		return Robolectric.buildActivity(Choosing.class, new Intent().putExtra("DeviceID", 1)).setup().get();
	}

	private AudioFilter voices(int deviceId, String day) {
		Intent intent = new Intent().putExtra("DeviceID", deviceId)
				.putExtra("StartTime", day + " 00:00:00").putExtra("EndTime", day + " 23:59:59");
		AudioFilter screen = Robolectric.buildActivity(AudioFilter.class, intent).setup().get();
		list = screen.findViewById(R.id.lstViewVoice);
		return screen;
	}

	private int rows() {
		// The adapter counts the footer row, so a count of 1 means no records.
		return list.getAdapter().getCount() - 1;
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private TextView footer() {
		ListAdapter adapter = list.getAdapter();
		// The footer row is a ViewGroup whose first child is the TextView checked for visibility
		// and clicked.
		return (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
	}

	private int stored(int deviceId) throws JSONException {
		JSONArray all = TestEnv.server().data.getJSONArray("voices");
		int n = 0;
		for (int i = 0; i < all.length(); i++) {
			n += all.getJSONObject(i).getInt("DeviceID") == deviceId ? 1 : 0;
		}
		return n;
	}

	@Test
	public void choosingStartsOnTodayAndOpensTheRange() {
		Choosing screen = choosing();
		// The screen shows dates as yyyy/MM/dd, while the extras it sends use yyyy-MM-dd.
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(day, ((TextView) screen.findViewById(R.id.startDate)).getText().toString());
		assertEquals("00:00", ((TextView) screen.findViewById(R.id.startTime)).getText().toString());
		assertEquals(day, ((TextView) screen.findViewById(R.id.endDate)).getText().toString());
		screen.findViewById(R.id.btnQuery).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AudioFilter.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("DeviceID", -1));
		assertEquals(today + " 00:00:00", intent.getStringExtra("StartTime"));
		// Only the seconds of the end time are fixed, at 59.
		assertTrue(intent.getStringExtra("EndTime").matches(today + " \\d\\d:\\d\\d:59"));
	}

	@Test
	public void choosingRefusesAStartAfterTheEnd() {
		Choosing screen = choosing();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Picking the start day moves the end to it; the end is then set back to today
		pickDate(screen, R.id.startDate, tomorrow);
		pickDate(screen, R.id.endDate, Calendar.getInstance());
		screen.findViewById(R.id.btnQuery).performClick();
		// A start after the end brings an alert titled start_more_than_end and starts nothing.
		assertEquals(screen.getString(R.string.start_more_than_end), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void choosingKeepsTheShownTimeWhenOnlyTheDayChangesAfterAQuery() {
		Choosing screen = choosing();
		screen.findViewById(R.id.startTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.findViewById(R.id.btnQuery).performClick();
		// Picking 08:30 gives a StartTime of today 08:30:00.
		assertEquals(today + " 08:30:00", shadowOf(screen).getNextStartedActivity().getStringExtra("StartTime"));
		// Picking the same day again must not reset the start time to 00:00.
		pickDate(screen, R.id.startDate, Calendar.getInstance());
		screen.findViewById(R.id.btnQuery).performClick();
		assertEquals(today + " 08:30:00", shadowOf(screen).getNextStartedActivity().getStringExtra("StartTime"));
	}

	private void pickDate(Choosing screen, int field, Calendar day) {
		screen.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months and DatePickerDialog months are both zero-based, so the value passes
		// through as is.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the picked date is applied before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fullPageShowsTheFooterWhichLoadsTheNextPage() {
		voices(1, today);
		// Car 1's 35 records fill a first page of 30, so the footer shows; clicking it loads the
		// last 5 and hides it.
		assertTrue(TestEnv.await(() -> rows() == 30));
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		assertTrue(TestEnv.await(() -> rows() == 35));
		assertEquals(View.GONE, footer().getVisibility());
	}

	@Test
	public void editModeDeletesTheCheckedRecordsThenAll() throws JSONException {
		AudioFilter screen = voices(2, today);
		assertTrue(TestEnv.await(() -> rows() == 3));
		// The check boxes stay hidden until btnMgr turns on edit mode.
		assertEquals(View.GONE, row(0).findViewById(R.id.cb_select).getVisibility());
		screen.findViewById(R.id.btnMgr).performClick();
		CheckBox box = row(0).findViewById(R.id.cb_select);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);
		// Deleting the one checked record leaves 2 rows in the list and 2 records on the server.
		screen.findViewById(R.id.btnDel).performClick();
		assertTrue(TestEnv.await(() -> rows() == 2));
		assertEquals(2, stored(2));
		// btnAll then removes the remaining 2 from both the list and the server.
		screen.findViewById(R.id.btnAll).performClick();
		assertTrue(TestEnv.await(() -> rows() == 0));
		assertEquals(0, stored(2));
	}

	@Test
	public void tapPlaysTheRecord() {
		voices(2, today);
		assertTrue(TestEnv.await(() -> rows() == 3));
		// The record's path is a URL; Robolectric's media player rejects a source it has no
		// MediaInfo for, so one with a 5000 ms duration and no preparation delay is registered.
		DataSource source = DataSource.toDataSource(((VoiceRecord) list.getAdapter().getItem(0)).getPath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Captures the shadow of the player the screen creates, so its state and source can be
		// checked.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		row(0).performClick();
		assertTrue(TestEnv.await(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(source, player[0].getDataSource());
	}

	@Test
	public void emptyRangeShowsNoRows() {
		voices(1, "2000-01-01");
		LJListView empty = list;
		// Requests run one after another, so the first is answered once the second is
		voices(2, today);
		assertTrue(TestEnv.await(() -> rows() == 3));
		// Only the footer row is left, since 2000-01-01 has no records.
		assertEquals(1, empty.getAdapter().getCount());
	}
}
