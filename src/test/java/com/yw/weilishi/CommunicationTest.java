/*
 * Drives Communication's command list for device 1 after an auto login with TestEnv.login(1). The
 * tests check how rows are listed, how each kind of command reacts to a tap, and that a send
 * reaches the Commands stored in the server data. setUp waits until Loading has stored the device
 * and the device-set format kept in AppPrefs under formatKey. It then clears the started
 * activities, so each test sees only what its own taps start. open() builds the screen and waits
 * out its progress dialog, after which small helpers read rows, form fields, toasts and the
 * server's stored commands.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.db.CommandStore;
import com.yw.model.CommandItem;
import com.yw.util.AppPrefs;
import com.yw.views.CommandParamView;
import com.yw.views.InputDialog;
import com.yw.views.OptionDialog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Communication's command list for Car 1 (model 182, IMEI login) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
	/**
	 * The key ends in Locale.getDefault(), so it changes with the locale the test runs in.
	 */
	private final String formatKey = "ModelGT182Language" + Locale.getDefault();
	private Application app;
	private Communication screen;
	private ListView list;

	@Before
	public void setUp() {
		TestEnv.reset();
		TestEnv.login(1);
		app = RuntimeEnvironment.getApplication();
		// Auto login stores the device and the device-set formats
		Robolectric.buildActivity(Loading.class).setup();
		// The await result is not asserted, so a store that never fills shows up only as later
		// failing counts.
		TestEnv.await(() -> new CommandStore().getDevice(1) != null
				&& !AppPrefs.getInstance().getPrefixedString("DeviceSet", formatKey).isEmpty());
		// Loading's hand-over to Main is dropped, so getNextStartedActivity in a test returns the
		// screen that test's own tap opened.
		shadowOf(app).clearNextStartedActivities();
	}

	/** Opens the screen and waits for its GetCommandSet (the one progress dialog) to answer. */
	private void open() {
		screen = Robolectric.buildActivity(Communication.class).setup().get();
		list = screen.findViewById(R.id.lv);
		// The dialog is taken straight after setup, before any tap can open another one.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(TestEnv.await(() -> !progress.isShowing()));
	}

	private View row(int i) {
		// A fresh view is built for position i with no convert view, so each call reflects the
		// adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	private View field(Dialog form, int i) {
		// R.id.ll holds one child whose children are the parameter rows; child 1 of each row is
		// the input (EditText or Spinner) that the tests read and set.
		ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(R.id.ll)).getChildAt(0);
		return ((ViewGroup) fields.getChildAt(i)).getChildAt(1);
	}

	private String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private boolean toasted(int res) {
		// This compares against the latest toast only, and it polls because most toasts here
		// follow a server reply.
		return TestEnv.await(() -> app.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	private String stored(String command) throws JSONException {
		// Reads what the server recorded under the command name in device 0's Commands; org.json's
		// getString throws JSONException if that command was never sent.
		return TestEnv.server().data.getJSONArray("devices").getJSONObject(0).getJSONObject("Commands").getString(command);
	}

	@Test
	public void listsServerCommandsWithIconsThenModelExtras() {
		open();
		assertEquals("Car 1", text(screen.findViewById(R.id.tv_title)));
		// There are five rows: the server's commands, then the model's extra rows, long audio at 3
		// and offline activation at 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Restart", text(row(1).findViewById(R.id.tv_name)));
		// The shadow records which drawable resource built the icon, so the icon is checked by
		// resource id.
		assertEquals(R.drawable.cf_icon, shadowOf(((ImageView) row(1).findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.long_audio), text(row(3).findViewById(R.id.tv_name)));
		assertEquals(R.drawable.ly_icon, shadowOf(((ImageView) row(3).findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.offline_activation), text(row(4).findViewById(R.id.tv_name)));
	}

	@Test
	public void confirmCommandAsksThenSendsAndToastsTheAnswer() throws JSONException {
		open();
		// Row 1 is Restart, which asks for confirmation instead of sending at once.
		shadowOf(list).performItemClick(1);
		OptionDialog dialog = (OptionDialog) ShadowDialog.getLatestDialog();
		assertEquals("Restart the device now?", text(dialog.messageView));
		// btn_b confirms; the server then stores RESTART with an empty parameter string, and the
		// success toast follows its reply.
		dialog.findViewById(R.id.btn_b).performClick();
		assertTrue(toasted(R.string.commandsendsuccess));
		assertEquals("", stored("RESTART"));
	}

	@Test
	public void formIsPrefilledChecksItsFieldsAndSendsJoinedValues() throws JSONException {
		open();
		shadowOf(list).performItemClick(2);
		Dialog form = ShadowDialog.getLatestDialog();
		// The form opens with TIMER's current values: 60 in field 0 and the phone number in field
		// 2.
		assertEquals("60", text(field(form, 0)));
		assertEquals("13800000000", text(field(form, 2)));
		((EditText) field(form, 0)).setText("5");
		form.findViewById(R.id.btn_b).performClick();
		assertTrue(toasted(R.string.entered_correctly_please));
		((EditText) field(form, 0)).setText("120");
		((EditText) field(form, 2)).setText(" ");
		form.findViewById(R.id.btn_b).performClick();
		assertTrue(toasted(R.string.no_null));
		assertTrue(form.isShowing());
		((EditText) field(form, 2)).setText("13911112222");
		((Spinner) field(form, 1)).setSelection(1);
		form.findViewById(R.id.btn_b).performClick();
		assertTrue(toasted(R.string.commandsendsuccess));
		assertEquals("120|off|13911112222", stored("TIMER"));

		// Reopening fills the form from the stored values: 120 in field 0 and spinner position 1.
		open();
		shadowOf(list).performItemClick(2);
		form = ShadowDialog.getLatestDialog();
		assertEquals("120", text(field(form, 0)));
		assertEquals(1, ((Spinner) field(form, 1)).getSelectedItemPosition());
	}

	@Test
	public void webCommandOpensItsUrl() {
		open();
		// Row 0 is a web command, so the tap starts CommandWeb rather than sending anything.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CommandWeb.class.getName(), intent.getComponent().getClassName());
		// CommandWeb is built from the started intent, so it loads the URL that intent carries.
		CommandWeb web = Robolectric.buildActivity(CommandWeb.class, intent).setup().get();
		assertEquals("https://gps.example/guide", shadowOf((WebView) web.findViewById(R.id.view_web)).getLastLoadedUrl());
	}

	@Test
	public void offlineActivationStoresTheNumberAndTextsIt() {
		open();
		// Row 4 is offline activation; confirming with the phone field empty toasts and sends no
		// SMS.
		shadowOf(list).performItemClick(4);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_b).performClick();
		assertTrue(toasted(R.string.input_phone_num));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		shadowOf(list).performItemClick(4);
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		// With a number entered, the number is saved under a key built from the device id and the
		// activation text is sent to it by SMS.
		dialog.inputView.setText("13700000000");
		dialog.findViewById(R.id.btn_b).performClick();
		assertEquals("13700000000", AppPrefs.getInstance().getString("ALAPhone DeviceID1"));
		assertEquals("13700000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("LMT,0#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void longAudioOpensTheDateRangeForTheDevice() {
		open();
		// Row 3 opens Choosing with the DeviceID extra instead of sending.
		shadowOf(list).performItemClick(3);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Choosing.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("DeviceID", -1));
	}

	@Test
	public void emptyStoredFormatIsFetchedOnce() throws JSONException {
		// An empty stored format makes the screen fetch the format before it can build the list.
		AppPrefs.getInstance().putPrefixedString("DeviceSet", formatKey, "");
		open();
		assertTrue(TestEnv.await(() -> list.getAdapter().getCount() == 5));

		// A reply without this model leaves the list empty and asks no more
		AppPrefs.getInstance().putPrefixedString("DeviceSet", formatKey, "");
		TestEnv.server().data.getJSONArray("devices").getJSONObject(0).put("ModelName", "GT999");
		// Counts the dialogs shown so far; after the reopen only its own progress dialog may be
		// added, so no second fetch is made.
		int shown = ShadowDialog.getShownDialogs().size();
		open();
		// The reply is stored under the new model's key even though it holds no format for that
		// model, so the key is no longer empty.
		assertFalse(AppPrefs.getInstance().getPrefixedString("DeviceSet", "ModelGT999Language" + Locale.getDefault()).isEmpty());
		// Uses a one-element array so the lambda can count; the condition turns true only on its
		// 51st evaluation, giving queued work that many rounds before the counts are read.
		int[] idles = {0};
		TestEnv.await(() -> ++idles[0] > 50);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void paramViewChecksNumbersInRangeAndTextNotBlank() {
		// The empty config lets the view be built with no parameters; only its check methods are
		// used.
		CommandItem item = new CommandItem();
		item.setConfig("");
		CommandParamView view = new CommandParamView(Robolectric.buildActivity(Choosing.class).get(), item);
		// checkFormat treats the bounds 10 and 3600 as inclusive, as the cases below show; empty
		// and non-numeric text fail.
		String format = "0-Interval-s-10-3600-";
		assertTrue(view.checkFormat(format, "10"));
		assertTrue(view.checkFormat(format, "3600"));
		assertFalse(view.checkFormat(format, "9"));
		assertFalse(view.checkFormat(format, "3601"));
		assertFalse(view.checkFormat(format, ""));
		assertFalse(view.checkFormat(format, "ten"));
		// checkNotNull counts whitespace-only text as empty, while "1" passes.
		assertTrue(view.checkNotNull("2-Phone-p-0-0-", "1"));
		assertFalse(view.checkNotNull("2-Phone-p-0-0-", " "));
	}
}
