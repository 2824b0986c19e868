/*
 * Shows one mileage or parking report as a list, built from the JSON string Report passes in the
 * "reports" extra. The "TF" extra picks the layout: 1 gives the parking list, and any other value
 * gives the mileage list plus a total of all "distance" values. Both adapters read the shared
 * reports array. In the parking list, a row's button asks the server for the address of that row's
 * coordinates. The reply is written into the row's JSON as "address" and the list is redrawn, so
 * the row then shows the text instead of the button.
 */
package com.yw.weilishi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.util.AppPrefs;
import com.yw.util.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表详情页。接收Report类传递过来的具体选中的报表类型和数据。
 * 
 */
public class ReportView extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener {
	private ListView listView;
	private MileageAdapter mileageAdapter;
	private ParkingAdapter parkingAdapter;// 停车汇总
	/**
	 * One holder shared by the parking adapter, reassigned on each getView call. It points at the
	 * row being bound only during that call.
	 */
	ParkingHolder parkingHolder;
	/**
	 * The "reports" array from the extra. It supplies both adapters' row counts, and parking rows
	 * gain an "address" key in place when a lookup succeeds.
	 */
	JSONArray reports;
	// 总里程
	private double totalMileage = 0;
	private TextView titleView;
	private TextView accumulatedMileageView; // 累计里程
	private LinearLayout accumulatedMileageLayout;
	/**
	 * The "TF" value that selects the parking list; it matches Report's parkingTab, which is 1.
	 */
	private final int parkingMode = 1;
	// 报表类型
	private int reportType;
	SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Position of the last row whose address button was tapped, or -1 before any tap. onResponse
	 * writes the address into this row.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.report_view);
		findViewById(R.id.btn_left).setOnClickListener(this);

		// With no "TF" extra, reportType stays 0 and the mileage layout is used.
		reportType = getIntent().getIntExtra("TF", reportType);

		try {
			JSONObject report = new JSONObject(getIntent().getStringExtra(
					"reports"));
			// Only the "reports" array is kept; other keys of the reply, such as "Code", are
			// dropped.
			reports = report.getJSONArray("reports");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		accumulatedMileageLayout = (LinearLayout) findViewById(R.id.ll_accumulated_mileage);
		accumulatedMileageView = (TextView) findViewById(R.id.tv_accumulated_mileage);
		listView = (ListView) findViewById(R.id.listView);
		titleView = (TextView) findViewById(R.id.tv_title);
		// 里程汇总
		mileageAdapter = new MileageAdapter(this);
		parkingAdapter = new ParkingAdapter(this);// 停车汇总

		// 累计里程
		for (int i = 0; i < reports.length(); i++) {
			// Rows with a missing or empty "distance" add nothing. For distances "12.5", "" and
			// "7.5" the total is 20.0.
			try {
				JSONObject jb = (JSONObject) reports.get(i);
				if (jb.has("distance")) {
					if (!TextUtils.isEmpty(jb.getString("distance"))) {
						totalMileage += Double.parseDouble(jb.getString("distance"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (reportType == parkingMode) {
			// 停车汇总
			titleView.setText(R.string.parking);
			listView.setAdapter(parkingAdapter);
		} else {
			titleView.setText(R.string.mileage_count);
			listView.setAdapter(mileageAdapter);
			accumulatedMileageLayout.setVisibility(View.VISIBLE);
			// Shown through Double's string form, so the 20.0 total appears as "20.0", with no
			// unit.
			accumulatedMileageView.setText(totalMileage+"");
		}
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		parkingAdapter.setItemClickListener(new ItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				try {
					// Set before the request is sent so the asynchronous reply can find its row.
					selectedIndex = position;
					requestAddress(reports.getJSONObject(position).getString("latitude"), reports.getJSONObject(position).getString("longitude"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				parkingAdapter.notifyDataSetChanged();
			}
		});
		
		applyTheme();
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
		}
	}

	/**
	 * Request code 1 comes from requestAddress. Only Code 1 stores the "Address" value. Any other
	 * code, or any exception, leaves the row unchanged with its button still shown.
	 */
	@Override
	public void onResponse(String tag, int requestCode, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (requestCode == 1) {
				if (jsonObject.getInt("Code") == 1) {
					for (int i = 0; i < reports.length(); i++) {
						if (i == selectedIndex) {
							JSONObject jb = (JSONObject) reports.get(i);
							jb.put("address", jsonObject.getString("Address"));
						}
					}
					parkingAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the server to turn one latitude and longitude into an address. The device id comes from
	 * the "DeviceID" extra, with 0 if it is absent. The language is the default locale string,
	 * such as zh_CN.
	 */
	private void requestAddress(String lat, String lng) {
		HttpRequest request = new HttpRequest(this, 1, false,
				"GetAddress");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		map.put("deviceId", getIntent().getIntExtra("DeviceID", 0));
		map.put("lat", lat);
		map.put("lng", lng);
		
		map.put("mapType", AppPrefs.getInstance().getString("MapType"));
		map.put("language", Locale.getDefault().toString());

		request.setResponseListener(this);
		request.execute(map);
	}

	// 里程汇总
	private class MileageAdapter extends BaseAdapter {
		private Context context;

		public MileageAdapter(Context context) {
			this.context = context;
		}

		/**
		 * One list row per report entry. getItem and getItemId both return the position, and
		 * getView reads the entry straight from reports.
		 */
		@Override
		public int getCount() {
			return reports.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their MileageHolder in the view tag, so findViewById runs only when a
		 * new row is inflated.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MileageHolder mileageHolder;
			if (convertView == null) {
				mileageHolder = new MileageHolder();

				convertView = LayoutInflater.from(context).inflate(
						R.layout.mileage_count_item, parent, false);
				mileageHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				mileageHolder.mileageView = (TextView) convertView
						.findViewById(R.id.tv_mileage);
				mileageHolder.warnCountView = (TextView) convertView
						.findViewById(R.id.tv_warn_count);
				mileageHolder.stopCountView = (TextView) convertView
						.findViewById(R.id.tv_stop_count);
				mileageHolder.speedLimitCountView = (TextView) convertView
						.findViewById(R.id.tv_speed_limit_count);
				mileageHolder.timeView = (TextView) convertView
						.findViewById(R.id.tv_time);

				convertView.setTag(mileageHolder);
			} else {
				mileageHolder = (MileageHolder) convertView.getTag();
			}

			try {
				JSONObject jsonObject = reports.getJSONObject(position);
				mileageHolder.nameView.setText(jsonObject.getString("name"));// 名称

				// 里程汇总
				// 把公里数转换成带单位的字符串
				if (!TextUtils.isEmpty(jsonObject.getString("distance"))) {
					// An empty distance is shown as "0.0 km" rather than a bare unit.
					mileageHolder.mileageView.setText(jsonObject
							.getString("distance") + " km");
				} else {
					mileageHolder.mileageView.setText("0.0 km");
				}
				mileageHolder.warnCountView.setText(jsonObject
						.getString("warnCount")); // 告警次数
				mileageHolder.stopCountView.setText(jsonObject
						.getString("stopCount"));// 停车次数
				mileageHolder.speedLimitCountView.setText(jsonObject
						.getString("speedLimitCount"));// 超速
				mileageHolder.timeView.setText(jsonObject
						.getString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	// 停车汇总
	class ParkingHolder {
		TextView startTimeView;
		TextView endTimeView;
		TextView parkingTimeView;
		TextView addressView;
		TextView detailedAddressView;
		Button detailedAddressButton;
	}

	/**
	 * Implemented in onCreate, where it starts the address lookup for the tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}
	
	/**
	 * Binds parking rows: start and end time, parking length, the coordinates, and either the
	 * fetched address or a button to fetch it.
	 */
	private class ParkingAdapter extends BaseAdapter {
		private Context context;
		private ItemClickListener itemClickListener;

		public ParkingAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return reports.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			if (convertView == null) {
				parkingHolder = new ParkingHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.parking_item, parent, false);

				parkingHolder.startTimeView = (TextView) convertView
						.findViewById(R.id.tv_startTime);
				parkingHolder.endTimeView = (TextView) convertView
						.findViewById(R.id.tv_endTime);
				parkingHolder.parkingTimeView = (TextView) convertView
						.findViewById(R.id.tv_parkingTime);
				parkingHolder.addressView = (TextView) convertView
						.findViewById(R.id.tv_address);
				parkingHolder.detailedAddressButton = (Button) convertView
						.findViewById(R.id.bt_detailed_address);
				parkingHolder.detailedAddressView = (TextView) convertView
						.findViewById(R.id.tv_detailed_address_show);
				convertView.setTag(parkingHolder);
			} else {
				parkingHolder = (ParkingHolder) convertView.getTag();
			}
			// Set again on every bind because a recycled row's button would otherwise still report
			// the position it was first bound to.
			parkingHolder.detailedAddressButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(position);
				}
			});

			try {
				JSONObject jsonObject = reports.getJSONObject(position);
				parkingHolder.startTimeView.setText(jsonObject.getString("startTime")); // 开始时间
				parkingHolder.endTimeView.setText(jsonObject.getString("endTime")); // 结束时间
				// "timediffMinute" arrives as a string of whole minutes. A value that is not an
				// integer throws NumberFormatException, which this catch does not handle.
				int stopTime = Integer.parseInt(jsonObject.getString("timediffMinute"));
				int days = stopTime / 1440; // 天
				int hour = (stopTime - days * 24 * 60) / 60; // 小时
				int minute = stopTime - days * 24 * 60 - hour * 60; // 分钟
				// Days and hours appear only when they have a leading unit. 1565 minutes gives
				// days 1, hour 2 and minute 5, so "1 day 2 hours 5 minutes" is built. 45 gives
				// only "45 minutes". 1445 gives "1 day 0 hours 5 minutes", because hours are kept
				// whenever days is above 0.
				String parkingTime = ((days > 0) ? days + getResources().getString(R.string.day) : "")
						+ ((hour > 0 || days > 0) ? hour + getResources().getString(R.string.hours) : "") + minute
						+ getResources().getString(R.string.minute);

				parkingHolder.parkingTimeView.setText(parkingTime);// 停留时间
				// 显示经纬度
				parkingHolder.addressView.setText(getResources().getString(R.string.longitude) + ":" + jsonObject.getString("longitude") + "  "
						+ getResources().getString(R.string.latitude) + ":" + jsonObject.getString("latitude"));
				// A row that already has an address shows the text; a row without one shows the
				// button that fetches it.
				if (jsonObject.getString("address").length() > 0) {
					parkingHolder.detailedAddressButton.setVisibility(View.GONE);
					parkingHolder.detailedAddressView.setVisibility(View.VISIBLE);
					parkingHolder.detailedAddressView.setText(jsonObject.getString("address"));
				} else {
					parkingHolder.detailedAddressButton.setVisibility(View.VISIBLE);
					parkingHolder.detailedAddressView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		/**
		 * Must be called before any address button is tapped, because the click handler calls
		 * itemClickListener directly. onCreate sets it right after building the adapter.
		 */
		public void setItemClickListener(ItemClickListener itemClickListener) {
			this.itemClickListener = itemClickListener;
		}
	}

	class MileageHolder {
		TextView nameView;
		TextView mileageView;
		TextView warnCountView;
		TextView stopCountView;
		TextView speedLimitCountView;
		TextView timeView;
	}

	/**
	 * Back closes with the same slide animation as the title's left button.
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
