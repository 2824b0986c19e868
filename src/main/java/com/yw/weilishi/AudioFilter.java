/*
 * Lists one device's voice recordings made between a start and end time given in the launching
 * intent. It loads them from the server page by page and lets the user select and delete them.
 * onCreate wires the buttons and the list, then loadVoices posts a paged query whose JSON reply
 * onResponse parses into voiceList, the same list the VoiceAdapter displays. Reaching the list
 * footer raises pageNo and requests the next page. In edit mode the adapter's selected-items map,
 * keyed by numeric voice id with the id string as value, feeds deleteVoices, whose callback drops
 * the matching records once the server reports success.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.yw.audio.VoiceAdapter;
import com.yw.audio.VoiceRecord;
import com.yw.util.AppPrefs;
import com.yw.util.CommonUtils;
import com.yw.util.HttpRequest;
import com.yw.views.LJListView;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioFilter extends BaseActivity implements HttpRequest.ResponseListener,
		View.OnClickListener {

	/**
	 * Taken from the "DeviceID" intent extra, or from the saved "SelectDeviceID" preference when
	 * the extra is missing (-1).
	 */
	private int deviceId;
	/**
	 * Shared with the adapter built in onCreate and changed in place, so each change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<VoiceRecord> voiceList = new ArrayList<VoiceRecord>();
	/**
	 * Set from the first record parsed while the list is still empty, or set to 0 when the first
	 * answer is state 2002 and it is still -1.
	 */
	private int latestVoiceId = -1;
	private LJListView listView;
	private VoiceAdapter adapter;
	private Activity activity;
	private Thread workerThread = null;

	// 录音列表页码
	private int pageNo = 1;

	/**
	 * Sends the comma-separated ids to "DelManyVoice" along with the stored login name, password
	 * and login mode. Records leave the list only after the server answers, so a failed request
	 * leaves every record on screen.
	 */
	private void deleteVoices(String voiceIds) {
		HttpRequest req = new HttpRequest(activity, 0, true, "DelManyVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("DeviceID", String.valueOf(deviceId));
		params.put("VoiceIDs", voiceIds);
		req.setResponseListener(new HttpRequest.ResponseListener() {

			@Override
			public void onResponse(String method, int token, String rspText) {
				// The reply is read as a bare integer rather than JSON, and 1 means the records
				// were deleted.
				int state = Integer.parseInt(rspText);

				if (state == 1) {
					// For each selected id, the first record with an equal id string is removed
					// and the inner loop stops, so each selection removes at most one record.
					Iterator<Map.Entry<Integer, String>> it = adapter
							.getSelectedItems().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, String> entry = it.next();
						for (int i = 0; i < voiceList.size(); i++) {
							if (voiceList.get(i).getVoiceId()
									.equals(entry.getValue())) {
								voiceList.remove(i);
								break;
							}

						}
					}
					// Clearing the selection keeps deleted ids out of the next delete request.
					adapter.getSelectedItems().clear();
					adapter.notifyDataSetChanged();
				} else {
					ToastUtil.makeText(R.string.network_unavailable).show();
				}
			}
		});
		req.execute(params);
	}

	/**
	 * Asks for one page of 30 records between the StartTime and EndTime extras set by Choosing.
	 * The reply comes back to onResponse with token 0.
	 */
	private void loadVoices() {
		HttpRequest req = new HttpRequest(this, 0, false, "GetVoiceListBySearchTime");
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("DeviceID", deviceId);
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);

		params.put("StartTime", getIntent().getStringExtra("StartTime"));
		params.put("EndTime", getIntent().getStringExtra("EndTime"));
		// Sends the offset without its GMT prefix: "GMT+8" becomes "8" and "GMT-5"
		// becomes "-5", keeping the minus sign.
		String tzStr=CommonUtils.getGmtOffset();
		if(tzStr.contains("+")){
			tzStr=tzStr.replace("GMT+", "");
		}else{
			tzStr=tzStr.replace("GMT", "");
		}

		params.put("GMT", tzStr);

		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * Both bars take the skin's title background. The simulated cancel click leaves edit mode off,
	 * Manage shown and the button group hidden.
	 */
	private void applyTheme() {
		findViewById(R.id.layoutHead)
				.setBackgroundResource(App.getInstance().getSkin()
						.getTitleBackground());
		findViewById(R.id.layoutFoot)
				.setBackgroundResource(App.getInstance().getSkin()
						.getTitleBackground());
		findViewById(R.id.btnCancel).performClick();
	}

	@Override
	public void onResponse(String method, int token, String rspText) {
		// Only token 0 is handled here. The delete request has its own listener.
		if (token == 0) {
			try {
				JSONObject json = new JSONObject(rspText);

				int state = json.getInt("state");
				if (state == 0) { // 获取成功

					JSONArray jarr = json.getJSONArray("arr");
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject jVoice = jarr.getJSONObject(i);
						VoiceRecord v = new VoiceRecord();
						v.setVoiceId(jVoice.getString("VoiceId"));
						// Only a record parsed into an empty list sets latestVoiceId, so with ids
						// 12 then 11 arriving it becomes 12.
						if (voiceList.size() == 0)
							latestVoiceId = Integer.parseInt(v.getVoiceId());
						v.setRead(jVoice.getInt("HaveRead") == 1 ? true : false);
						v.setPath(jVoice.getString("Path"));
						v.setCreateTime(jVoice.getString("CreateTime"));
						v.setLength(jVoice.getString("Length"));
						// A Source of "1" marks a record as not local, and any other value marks
						// it local.
						if (jVoice.getString("Source").equals("1")) {
							v.setLocal(false);
						} else {
							v.setLocal(true);
						}
						if (voiceList.size() == 0)
							latestVoiceId = Integer.parseInt(v.getVoiceId());

						// Each record goes in at index 0, so a page is shown in reverse of arrival
						// and later pages sit above earlier ones: page [a,b] then page [c] shows
						// c, b, a.
						voiceList.add(0, v);
					}
					// A page shorter than 30 means nothing is left, so the load-more footer is
					// turned off. A full page keeps it on, even if the next page comes back empty.
					if(jarr.length()<30){
						listView.setFooterState(false,
								"");
					}else{
						listView.setFooterState(true,
								"");
					}

					adapter.notifyDataSetChanged();
				} else if (state == 2002) // 获取失败
				{
					Toast.makeText(this, R.string.doesnot_read_voice_list, 3000)
							.show();
					if (latestVoiceId == -1)
						latestVoiceId = 0;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int i;
		switch (v.getId()) {

		case R.id.btnBack:
			finish();
			break;
		case R.id.btnMgr:
			// Edit mode is entered only when at least one record is listed.
			if (voiceList.size() <= 0)
				return;
			adapter.setEditMode(true);
			findViewById(R.id.btnMgr).setVisibility(View.GONE);
			findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutBtnGroup).setVisibility(View.VISIBLE);
			break;
		case R.id.btnCancel:
			adapter.setEditMode(false);
			findViewById(R.id.btnCancel).setVisibility(View.GONE);
			findViewById(R.id.btnMgr).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutBtnGroup).setVisibility(View.GONE);
			break;
		// Joins the selected ids with commas, so values 5 and 9 give "5,9", and calls deleteVoices
		// once, after the last entry. With nothing selected the loop body never runs and no
		// request is sent.
		case R.id.btnDel:
			Iterator<Map.Entry<Integer, String>> it = adapter
					.getSelectedItems().entrySet().iterator();
			String voiceIds = "";
			while (it.hasNext()) {
				Map.Entry<Integer, String> entry = it.next();
				voiceIds += entry.getValue();
				if (it.hasNext())
					voiceIds += ",";
				else{
					deleteVoices(voiceIds);
				}
			}

			break;
		case R.id.btnAll:
			// Selects every record, with duplicate ids collapsing into one map key, then runs the
			// delete path as if the delete button were pressed.
			for (i = 0; i < voiceList.size(); i++) {
				adapter.getSelectedItems().put(
						Integer.parseInt(voiceList.get(i).getVoiceId()),
						voiceList.get(i).getVoiceId());
			}
			findViewById(R.id.btnDel).performClick();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		activity = this;

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnMgr).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDel).setOnClickListener(this);
		findViewById(R.id.btnAll).setOnClickListener(this);

		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");

		listView = (LJListView) findViewById(R.id.lstViewVoice);

		adapter = new VoiceAdapter(this, voiceList);

		listView.setAdapter(adapter);
		listView.setDivider(null);
		// The footer stays off until the first page shows whether more exist. Pull-to-refresh is
		// disabled here, and onRefresh does nothing.
		listView.setFooterState(false, "");
		listView.setPullRefreshEnable(false);
		listView.setIsAnimation(true);
		listView.setXListViewListener(new LJListView.XListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Raised before loading, so pages 2, 3 and on follow the page-1 request made at
				// the end of onCreate.
				pageNo++;
				loadVoices();

			}

		});

		// Runs after the adapter exists and the cancel listener is set, because its simulated
		// click calls adapter.setEditMode.
		applyTheme();

		loadVoices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		if (null != workerThread) {
			workerThread.interrupt();
		}

		adapter.release();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

}
