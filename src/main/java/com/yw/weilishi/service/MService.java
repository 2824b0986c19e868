/*
 * A task on the main-thread Handler reschedules itself from creation to destruction. Each run
 * sends one GetMessageList request, with this service as the response listener. The response
 * raises the stored last message id and the unread count for the selected account under the
 * current login mode.
 */
package com.yw.weilishi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.yw.util.AppPrefs;
import com.yw.util.HttpRequest;
import com.yw.util.NotificationHelper;
import com.yw.weilishi.MainUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Polls the server's message list about once a minute while it runs. Each new message adds one
 * to the account's unread count, sends the unread broadcast and, with notifications on, shows a
 * notification that opens MainUser with the message's type.
 */
public class MService extends Service implements HttpRequest.ResponseListener {
	private static final long POLL_INTERVAL = 60 * 1000;
	private Handler handler = new Handler();

	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			requestMessages();
			// The next run is scheduled right after the request is sent, not after the answer.
			// Runs therefore stay about a minute apart even when a reply is slow or never comes.
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// post runs the first poll at once rather than after a minute.
		handler.post(pollTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each run only schedules the next one, so removing the callback ends the chain.
		handler.removeCallbacks(pollTask);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Asks for the messages after the last one counted, which is kept per account like the
	 * unread count.
	 */
	private void requestMessages() {
		HttpRequest request = new HttpRequest(this, 0, false, "GetMessageList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		// The key joins the name, the login mode and the account id; UtilTest shows mode 2 and
		// account 7 giving "UnReadMsgLoginMode2ID7".
		params.put("lastId", AppPrefs.getInstance().getLoginModeInt("LastMsgId", AppPrefs.getInstance().getInt("SelectUserID")));
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String body) {
		AppPrefs prefs = AppPrefs.getInstance();
		int userId = prefs.getInt("SelectUserID");
		try {
			JSONObject json = new JSONObject(body);
			if (json.getInt("Code") != 1) {
				return;
			}
			JSONArray list = json.getJSONArray("List");
			for (int i = 0; i < list.length(); i++) {
				JSONObject msg = list.getJSONObject(i);
				int msgId = msg.getInt("MsgId");
				// Only a larger id is stored, so the list order does not matter.
				if (msgId > prefs.getLoginModeInt("LastMsgId", userId)) {
					prefs.putLoginModeInt("LastMsgId", userId, msgId);
				}
				// Every listed message adds one, whether or not its id was above the stored last
				// id.
				prefs.putLoginModeInt("UnReadMsg", userId, prefs.getLoginModeInt("UnReadMsg", userId) + 1);
				sendBroadcast(new Intent("ANZN.BrodcastForUnreadMsg"));
				if (prefs.getBoolean("IsNoti")) {
					Intent intent = new Intent(this, MainUser.class);
					intent.putExtra("type", msg.getInt("Type"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NotificationHelper.showNotification(this, msg.getString("Title"), msg.getString("Content"), intent,
							msgId, prefs.getBoolean("IsNotiVibrate"), prefs.getBoolean("IsNotiSound"));
				}
			}
		} catch (JSONException e) {
			// A missing field stops the loop; messages handled before it stay counted.
			e.printStackTrace();
		}
	}
}
