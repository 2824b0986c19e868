/*
 * Shows a DatePicker capped at today plus the "limit" extra, and on OK hands the chosen day back
 * to the caller as padded text and closes.
 */
package com.yw.weilishi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker screen. Days up to today plus the "limit" extra (in days) can be picked; OK returns
 * the day as "Date" (yyyy-MM-dd) with RESULT_OK.
 */
public class CalendarView extends BaseActivity implements View.OnClickListener {
	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view);

		datePicker = (DatePicker) findViewById(R.id.dp_date);
		Calendar maxDate = Calendar.getInstance();
		// With no "limit" extra the cap is today. Calendar.add carries over month ends, so 3 days
		// after day 30 of a 31-day month is day 2 of the next.
		maxDate.add(Calendar.DAY_OF_MONTH, getIntent().getIntExtra("limit", 0));
		datePicker.setMaxDate(maxDate.getTimeInMillis());
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		// getMonth is zero-based, hence the +1. Locale.US keeps the digits ASCII, and %02d turns
		// month index 0 into "01".
		data.putExtra("Date", String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
				datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
		setResult(RESULT_OK, data);
		finish();
	}
}
