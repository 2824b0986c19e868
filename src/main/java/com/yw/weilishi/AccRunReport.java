/*
 * Parses the extra once in onCreate into rows of three strings. A SimpleAdapter then binds the
 * keys startTime, endTime and duration to the three text views of acc_run_item, in that order.
 */
package com.yw.weilishi;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.yw.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACC report. Lists the "reports" rows of the GetAccReport reply that Report passes on: start,
 * end and how long the ACC was on ("timediffMinute", in minutes).
 */
public class AccRunReport extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);
		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.acc_run_report);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// A JSONException stops the loop but keeps the rows already parsed, so the list shows
		// those; the error is logged and the screen still opens.
		try {
			JSONArray reports = new JSONObject(getIntent().getStringExtra("reports")).getJSONArray("reports");
			for (int i = 0; i < reports.length(); i++) {
				JSONObject report = reports.getJSONObject(i);
				Map<String, String> row = new HashMap<String, String>();
				row.put("startTime", report.getString("startTime"));
				row.put("endTime", report.getString("endTime"));
				// timediffMinute arrives as text: 90.5 parses to 90.5, and formatDuration shows 1
				// hour 30 minutes.
				row.put("duration", CommonUtils.formatDuration(Double.parseDouble(report.getString("timediffMinute"))));
				rows.add(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, rows, R.layout.acc_run_item,
				new String[] { "startTime", "endTime", "duration" },
				new int[] { R.id.tv_startTime, R.id.tv_endTime, R.id.tv_time }));
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired here, so any click closes the screen with the right-push
		// transition.
		finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
	}
}
