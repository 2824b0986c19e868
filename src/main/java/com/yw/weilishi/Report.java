/*
 * Shows three report tabs (mileage summary, parking summary and ACC running summary) for one
 * device, with start and end date buttons and a search button, and fetches the chosen report from
 * the server. Tab clicks only restyle the headers and set selectedTab. The date buttons open
 * CalendarView and store its answer in startDate and endDate. Search checks the range and sends
 * one of three requests, each tagged with its tab constant as request code. onResponse routes by
 * that code: on Code 1 it forwards the raw JSON to ReportView or AccRunReport, on 2 it shows a
 * no-data toast, and on anything else a failure toast.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.db.CommandStore;
import com.yw.util.AppPrefs;
import com.yw.util.CommonUtils;
import com.yw.util.HttpRequest;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表首页。可根据选择的日期查看行驶里程汇总报表、停车汇总报表和ACC行驶报表。 <br>
 * 默认选中的是“行驶里程汇总报表”。 <br>
 * 报表的具体数据从服务器获取。 <br>
 * 
 */
public class Report extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener {

	// 当前Activity
	private Activity activity;
	// 里程汇总报表
	private final int mileageTab = 0;
	// 停车汇总报表
	private final int parkingTab = 1;
	// ACC行驶汇总报表
	private final int accRunTab = 2;
	// 选中的tab 0:里程汇总 1:停车汇总 2:ACC行驶汇总
	private int selectedTab = mileageTab;
	// 开始日期按钮
	private Button startButton;
	// 结束日期按钮
	private Button endButton;
	// 里程汇总视图
	private View mileageBar;
	// 停车汇总视图
	private View parkingBar;
	/**
	 * Coloured bar under the ACC running tab; it is highlighted together with accRunText.
	 */
	private View accRunBar;
	// 里程汇总文本
	private TextView mileageText;
	// 停车汇总文本
	private TextView parkingText;
	// ACC行驶汇总文本
	private TextView accRunText;
	// 开始日期
	private String startDate;
	// 结束日期
	private String endDate;
	// 设备ID
	private int deviceId;

	/**
	 * Wires up the buttons and sets both dates to the same default day. It resolves the device id,
	 * taking it from the "DeviceID" extra first and from the stored selection second.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);

		App.getInstance().addActivity(this);

		// Kept so the listeners and request builders can use the Activity as a Context without
		// writing Report.this.
		activity = this;

		// 获取到选中的设备ID
		deviceId = getIntent().getIntExtra("DeviceID", -1);

		// 设置监听
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.rl_mileage_count).setOnClickListener(this);
		findViewById(R.id.rl_parking).setOnClickListener(this);
		findViewById(R.id.rl_acc_run_report).setOnClickListener(this);
		findViewById(R.id.btn_start).setOnClickListener(this);
		findViewById(R.id.btn_end).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);

		// 初始化界面控件
		mileageText = (TextView) findViewById(R.id.tv_mileage_count);
		parkingText = (TextView) findViewById(R.id.tv_parking);
		accRunText = (TextView) findViewById(R.id.tv_acc_run_report);
		mileageBar = findViewById(R.id.v_mileage_count);
		parkingBar = findViewById(R.id.v_parking);
		accRunBar = findViewById(R.id.v_acc_run_report);
		startButton = (Button) findViewById(R.id.btn_start);
		endButton = (Button) findViewById(R.id.btn_end);

		// 设置默认的开始日期、结束日期
		startButton.setText(CommonUtils.getDateString(-2));
		// The buttons and the startDate and endDate fields must hold the same text, because search
		// reads the fields. Both dates get the same value, so a search made without picking dates
		// covers one day.
		endButton.setText(CommonUtils.getDateString(-2));
		startDate = CommonUtils.getDateString(-2);
		endDate = CommonUtils.getDateString(-2);

		// -1 is the default given to getIntExtra just above, so a missing extra falls back to the
		// device saved under "SelectDeviceID".
		if (deviceId == -1) {
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		}
		applyTheme();
		
		new CommandStore().getDevice(deviceId);
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getSkin().getTopLineBackground());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// Each tab case paints its own text and bar blue_light and the other two black_t and
		// grey_t, so exactly one tab looks selected. selectedTab is read only when search is
		// pressed.
		case R.id.rl_mileage_count:
			// 当点击里程汇总的TAB，设置视图效果、选中项为里程汇总
			mileageText.setTextColor(getResources().getColor(R.color.blue_light));
			mileageBar.setBackgroundColor(getResources().getColor(R.color.blue_light));

			parkingText.setTextColor(getResources().getColor(R.color.black_t));
			parkingBar.setBackgroundColor(getResources().getColor(R.color.grey_t));

			accRunText.setTextColor(getResources().getColor(R.color.black_t));
			accRunBar.setBackgroundColor(getResources().getColor(R.color.grey_t));
			selectedTab = mileageTab;
			break;
		case R.id.rl_parking:
			// 当点击停车汇总的TAB，设置视图效果，选中项为停车汇总

			mileageText.setTextColor(getResources().getColor(R.color.black_t));
			mileageBar.setBackgroundColor(getResources().getColor(R.color.grey_t));

			accRunText.setTextColor(getResources().getColor(R.color.black_t));
			accRunBar.setBackgroundColor(getResources().getColor(R.color.grey_t));

			parkingText.setTextColor(getResources().getColor(R.color.blue_light));
			parkingBar.setBackgroundColor(getResources().getColor(R.color.blue_light));
			selectedTab = parkingTab;
			break;
		case R.id.rl_acc_run_report:
			mileageText.setTextColor(getResources().getColor(R.color.black_t));
			mileageBar.setBackgroundColor(getResources().getColor(R.color.grey_t));

			parkingText.setTextColor(getResources().getColor(R.color.black_t));
			parkingBar.setBackgroundColor(getResources().getColor(R.color.grey_t));

			accRunText.setTextColor(getResources().getColor(R.color.blue_light));
			accRunBar.setBackgroundColor(getResources().getColor(R.color.blue_light));
			selectedTab = accRunTab;
			break;
		case R.id.btn_start:

			// 点击开始日期，弹出日历View
			Intent startIntent = new Intent(activity, CalendarView.class);
			// "limit" gets the same -2 used for the default dates. Request code 0 marks the start
			// date for onActivityResult.
			startIntent.putExtra("limit", -2);
			startActivityForResult(startIntent, 0);
			break;
		case R.id.btn_end:

			// 点击结束日期，弹出日历View
			Intent endIntent = new Intent(activity, CalendarView.class);
			endIntent.putExtra("limit", -2);
			// Request code 1 routes the picked day into endDate in onActivityResult.
			startActivityForResult(endIntent, 1);

			break;
		case R.id.btn_search:

			// 点击搜索按钮，请求相应的报表数据

			// 如果起始日期和结束时间相符,则通过网络请求报表
			if (CommonUtils.isDateRangeValid(startDate, endDate)) {
				// Reached only when isDateRangeValid accepts the pair. Otherwise a toast asks for
				// a correct time and nothing is sent.
				if (selectedTab == mileageTab) {
					// 获取里程汇总
					requestMileageReport();
				} else if (parkingTab == selectedTab) {
					// 获取停车汇总
					requestStopReport();
				} else if (accRunTab == selectedTab) {
					// 获取ACC行驶汇总
					requestAccReport();
				}
			} else {
				// 日期选择错误，提示
				ToastUtil.makeText(R.string.select_right_time).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取里程汇总报表
	 */
	private void requestMileageReport() {
		// The second argument (the report's tab) comes back as requestCode in onResponse and
		// selects the branch that handles the reply.
		HttpRequest request = new HttpRequest(activity, mileageTab, false,
				"GetReport");
 
		// Credentials and login type are read from AppPrefs on every request, so a changed login
		// is picked up without restarting the screen.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("deviceId",deviceId);
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		// The mileage request sends minutes only, while the other two requests add seconds. A
		// picked day D goes out as "D 00:00" to "D 23:59", covering the whole day.
		map.put("StartDates", startDate + " 00:00");
		map.put("EndDates", endDate + " 23:59");
		String gmt = CommonUtils.getGmtOffset();
		// The server gets the offset without the prefix. For a value like GMT+08:00 the "GMT+" is
		// cut and 08:00 is sent. For GMT-05:00 only "GMT" is cut, so the sign stays and -05:00 is
		// sent.
		if (gmt.contains("+")) {
			map.put("GMT", gmt.replace("GMT+", ""));
		} else {
			map.put("GMT", gmt.replace("GMT", ""));
		}
 
		// The listener must be set before execute so the reply reaches onResponse.
		request.setResponseListener(this);
		request.execute(map);
	}

	/**
	 * 获取停车汇总报表
	 */
	private void requestStopReport() {
		// Same parameters as the mileage request, but the dates carry seconds ("D 00:00:00" to "D
		// 23:59:59") and the request code is parkingTab.
		HttpRequest request = new HttpRequest(activity, parkingTab, false,
				"GetStopReport");

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		map.put("StartDates", startDate + " 00:00:00");
		map.put("EndDates", endDate + " 23:59:59");
		String gmt = CommonUtils.getGmtOffset();
		if (gmt.contains("+")) {
			map.put("GMT", gmt.replace("GMT+", ""));
		} else {
			map.put("GMT", gmt.replace("GMT", ""));
		}

 
		request.setResponseListener(this);
		request.execute(map);
	}

	/**
	 * 获取按ACC行驶汇总报表
	 */
	private void requestAccReport() {
		// Request code accRunTab sends a successful reply to AccRunReport instead of ReportView.
		HttpRequest request = new HttpRequest(activity, accRunTab, false,
				"GetAccReport");

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		map.put("StartDates", startDate + " 00:00:00");
		map.put("EndDates", endDate + " 23:59:59");
		String gmt = CommonUtils.getGmtOffset();
		if (gmt.contains("+")) {
			map.put("GMT", gmt.replace("GMT+", ""));
		} else {
			map.put("GMT", gmt.replace("GMT", ""));
		}

 
		request.setResponseListener(this);
		request.execute(map);
	}

	/**
	 * requestCode is the tab constant given to HttpRequest, so the reply is handled by the report
	 * that was requested. The whole result string is passed on, and the receiver parses it again.
	 */
	@Override
	public void onResponse(String tag, int requestCode, String result) {
		try {
			// A body that is not JSON, or lacks "Code", throws here and is only printed in the
			// catch. The user sees no toast.
			JSONObject json = new JSONObject(result);
			if (requestCode == mileageTab) {
				int code = json.getInt("Code");
				if (code == 1) {
					Intent intent = new Intent(activity, ReportView.class);
					intent.putExtra("DeviceID", deviceId);
					intent.putExtra("reports", result);
					// The report asked for, even if another tab was picked while it loaded.
					intent.putExtra("TF", mileageTab);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (code == 2) {
					ToastUtil.makeText(R.string.NoHistoryData).show();
				} else {
					ToastUtil.makeText(R.string.get_device_info_fail).show();
				}

			} else if (requestCode == parkingTab) {
				int code = json.getInt("Code");
				if (code == 1) {
					Intent intent = new Intent(activity, ReportView.class);
					intent.putExtra("DeviceID", deviceId);
					intent.putExtra("reports", result);
					intent.putExtra("TF", parkingTab);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (code == 2) {
					ToastUtil.makeText(R.string.NoHistoryData).show();
				} else {
					ToastUtil.makeText(R.string.get_device_info_fail).show();
				}
			} else if (requestCode == accRunTab) {
				int code = json.getInt("Code");
				if (code == 1) {
					// ACC reports use their own screen, AccRunReport, rather than ReportView.
					Intent intent = new Intent(activity, AccRunReport.class);
					intent.putExtra("DeviceID", deviceId);
					intent.putExtra("reports", result);
					intent.putExtra("TF", selectedTab);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (code == 2) {
					ToastUtil.makeText(R.string.NoHistoryData).show();
				} else {
					ToastUtil.makeText(R.string.get_device_info_fail).show();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Request codes 0 and 1 come from the start and end date buttons. A result other than
	 * RESULT_OK, such as leaving the calendar with back, keeps the previous date.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				startDate = data.getStringExtra("Date");
				startButton.setText(startDate);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				endDate = data.getStringExtra("Date");
				endButton.setText(endDate);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Back uses the same slide-out animation as the title's left button and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in,
					R.anim.push_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
