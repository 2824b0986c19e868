/*
 * Lets the user pick a start and end date and time, checks that the start is not after the end,
 * and opens AudioFilter with the range and the caller's DeviceID. Each field opens a picker dialog
 * that writes into startCalendar or endCalendar, then copies that calendar's time into startDate
 * or endDate and into the field text. Both ends begin on today, the start at 00:00:00 and the end
 * at the current hour and minute with 59 seconds. Picking a start date also moves the end to that
 * day at 23:59. The range travels as "yyyy-MM-dd HH:mm:ss" strings.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Choosing extends Activity {
	private Date startDate;
	private Date endDate;
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	private EditText startDateEdit;
	private EditText endDateEdit;
	private EditText startTimeEdit;
	private EditText endTimeEdit;
	private Button queryButton;
	/**
	 * Today's year, month and day, used once in onCreate to put both calendars on the same day.
	 */
	int startYear;
	int startMonth;
	int startDay;
	/**
	 * sdf fills the date fields, stf the 24-hour time fields, and stamp_sdf the intent extras.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
	SimpleDateFormat stamp_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private void applyTheme() {
		findViewById(R.id.layoutHead)
				.setBackgroundResource(App.getInstance().getSkin()
						.getTitleBackground());
		findViewById(R.id.layoutFoot)
				.setBackgroundResource(App.getInstance().getSkin()
						.getTitleBackground());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_date_time_choose);
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		queryButton = (Button) findViewById(R.id.btnQuery);
		startDateEdit = (EditText) findViewById(R.id.startDate);
		endDateEdit = (EditText) findViewById(R.id.endDate);
		startTimeEdit = (EditText) findViewById(R.id.startTime);
		endTimeEdit = (EditText) findViewById(R.id.endTime);
		// With focus off, a tap goes straight to the click listener that opens a picker, instead
		// of bringing up a keyboard.
		startDateEdit.setCursorVisible(false);
		startDateEdit.setFocusable(false);
		startDateEdit.setFocusableInTouchMode(false);
		startTimeEdit.setCursorVisible(false);
		startTimeEdit.setFocusable(false);
		startTimeEdit.setFocusableInTouchMode(false);
		endDateEdit.setCursorVisible(false);
		endDateEdit.setFocusable(false);
		endDateEdit.setFocusableInTouchMode(false);
		endTimeEdit.setCursorVisible(false);
		endTimeEdit.setFocusable(false);
		endTimeEdit.setFocusableInTouchMode(false);

		// 开始时间
		startDateEdit.setOnClickListener(new View.OnClickListener(
				) {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						Choosing.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The picker's month is zero-based, the same as Calendar.MONTH, so
								// it is stored unchanged.
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, monthOfYear);
								startCalendar
										.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								startDate = startCalendar.getTime();
								startDateEdit.setText(sdf.format(startDate));


								// Picking a start date moves the end to the same day at 23:59,
								// ready as a one-day range. The end seconds keep their earlier
								// value.
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar
										.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								endCalendar.set(Calendar.HOUR_OF_DAY, 23);
								endCalendar.set(Calendar.MINUTE, 59);

								endDate = endCalendar.getTime();
								endDateEdit.setText(sdf.format(endDate));

								endTimeEdit.setText(stf.format(endDate));

							}
						}, startCalendar.get(Calendar.YEAR),
						startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.show();
			}

		});

		startTimeEdit.setOnClickListener(new View.OnClickListener(
				) {

			@Override
			public void onClick(View v) {
				TimePickerDialog tpd = new TimePickerDialog(Choosing.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker picker,
									int hourOfDay, int minute) {
								// Only hour and minute change, so the start's date and seconds
								// stay as they were.
								startCalendar.set(Calendar.HOUR_OF_DAY,
										hourOfDay);
								startCalendar.set(Calendar.MINUTE, minute);
								startDate = startCalendar.getTime();
								startTimeEdit.setText(stf.format(startDate));
							}
						}, startCalendar.get(Calendar.HOUR_OF_DAY),
						startCalendar.get(Calendar.MINUTE), true);
				tpd.show();
			}
		});

		// 结束时间
		endDateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						Choosing.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The end date picker changes only the day and keeps the end time
								// chosen before.
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								endDate = endCalendar.getTime();
								endDateEdit.setText(sdf.format(endDate));
							}
						}, endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.show();
			}

		});

		endTimeEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog tpd = new TimePickerDialog(Choosing.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker picker,
									int hourOfDay, int minute) {
								endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								endCalendar.set(Calendar.MINUTE, minute);
								endDate = endCalendar.getTime();
								endTimeEdit.setText(stf.format(endDate));
							}
						}, endCalendar.get(Calendar.HOUR_OF_DAY),
						endCalendar.get(Calendar.MINUTE), true);
				tpd.show();
			}
		});

		// Start is today at 00:00:00 in local time, with the current milliseconds. End is the
		// current moment with its seconds set to 59.
		startDate = new Date();
		endDate = new Date();
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);

		endDate.setSeconds(59);
		startCalendar.setTime(startDate);
		endCalendar.setTime(endDate);

		// Both calendars get the day read from endCalendar, so start and end fall on the same day,
		// and the dates are re-read from them.
		startYear = endCalendar.get(Calendar.YEAR);
		startMonth = endCalendar.get(Calendar.MONTH);
		startDay = endCalendar.get(Calendar.DAY_OF_MONTH);
		startCalendar.set(Calendar.YEAR, startYear);
		startCalendar.set(Calendar.MONTH, startMonth);
		startCalendar.set(Calendar.DAY_OF_MONTH, startDay);
		startDate = startCalendar.getTime();

		endCalendar.set(Calendar.YEAR, startYear);
		endCalendar.set(Calendar.MONTH, startMonth);
		endCalendar.set(Calendar.DAY_OF_MONTH, startDay);

		endDate = endCalendar.getTime();
		startCalendar.setTime(startDate);
		endCalendar.setTime(endDate);
		startDateEdit.setText(sdf.format(startDate));
		endDateEdit.setText(sdf.format(endDate));
		startTimeEdit.setText(stf.format(startDate));
		endTimeEdit.setText(stf.format(endDate));

		// 查询
		queryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check compares the dates rather than the calendars, so it uses exactly what
				// the fields show, times included.
				if (startDate.after(endDate)) {
					AlertDialog ad = new AlertDialog.Builder(Choosing.this)
							.setTitle(R.string.start_more_than_end)
							.setMessage(R.string.reset_query_time)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dlg) {
											dlg.dismiss();
										}
									}).create();
					ad.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dlg,
										int which) {
									dlg.dismiss();
								}
							});
					ad.show();
				} else {
					Intent intent = new Intent();
					// DeviceID is passed on unchanged. It is -1 when this screen got none, and
					// AudioFilter then uses the saved device.
					intent.putExtra("DeviceID", getIntent().getIntExtra(
							"DeviceID", -1));

					startCalendar.set(Calendar.HOUR_OF_DAY,0);
					startCalendar.set(Calendar.MINUTE, 0);
					startCalendar.set(Calendar.SECOND, 0);
					startCalendar.set(Calendar.MILLISECOND, 0);

					// StartTime is formatted from startDate, so it carries the time in the start
					// field: a start of 08:30 gives "... 08:30:00".
					intent.putExtra("StartTime", stamp_sdf
							.format(startDate.getTime()));

					endCalendar.set(Calendar.HOUR_OF_DAY, 23);
					endCalendar.set(Calendar.MINUTE, 59);
					endCalendar.set(Calendar.SECOND, 59);
					endCalendar.set(Calendar.MILLISECOND, 999);
					// EndTime is formatted from endDate, whose seconds are 59: an end of 17:45
					// gives "... 17:45:59".
					intent.putExtra("EndTime", stamp_sdf.format(endDate.getTime()));
					// The calendars hold the shown times again, so a later pick of a date alone
					// keeps the time in its field.
					startCalendar.setTime(startDate);
					endCalendar.setTime(endDate);
					intent.setClass(Choosing.this, AudioFilter.class);
					startActivity(intent);
				}
			}
		});

		// Only the head and foot backgrounds are themed here. There is no edit mode to reset.
		applyTheme();
	}
}
