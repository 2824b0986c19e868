/*
 * Runs the splash screen. It either logs in again with the saved credentials and loads data before
 * opening Main, or opens LoginMode after 1.5 seconds. Before that, it wipes app data and the
 * database on a fresh install or a version change. Account login (mode 2) chains GetUserInfo into
 * GetDeviceList2, other modes send GetDeviceInfo, and both send GetDeviceSetFormat alongside.
 * Every reply comes back through onResponse, which tells them apart by request code, saves to the
 * two stores and AppPrefs, and then opens Main or goes back to LoginMode. A 5-second timer only
 * shows a toast, and a network change sends the requests again.
 */
package com.yw.weilishi;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.yw.db.CommandStore;
import com.yw.db.UserDao;
import com.yw.model.Device;
import com.yw.model.User;
import com.yw.util.AppPrefs;
import com.yw.util.AppUpgrader;
import com.yw.util.FinishCountDownTimer;
import com.yw.util.HttpRequest;
import com.yw.util.NetworkUtils;
import com.yw.util.NotificationHelper;
import com.yw.views.ToastUtil;
import com.yw.weilishi.broadcastreceiver.NetBroadcastReceiver;
import com.yw.weilishi.service.MService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends BaseActivity implements HttpRequest.ResponseListener, NetBroadcastReceiver.NetworkChangeListener {
	/**
	 * Points at this instance, so it serves as the context and response listener in requests,
	 * intents and the timer callback.
	 */
	private Loading activity;
	private UserDao userStore;
	private CommandStore deviceStore;

	private FinishCountDownTimer timeoutTimer;

	/**
	 * Each request passes one of these codes, and onResponse uses it to tell the replies apart, so
	 * the four values must stay distinct.
	 */
	private final int deviceInfoRequestCode = 1;
	private final int userInfoRequestCode = 2;
	private final int deviceListRequestCode = 3;
	private final int deviceSetFormatRequestCode = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.loading);

		boolean firstStartup = AppPrefs.getInstance().isFirstStartup();
		int oldInstallCode = AppPrefs.getInstance().getOldInstallCode();
		try {
			String appPackageName = "com.yw.weilishi";
			PackageInfo packInfo = this.getPackageManager().getPackageInfo(appPackageName, 0);
			int newInstallCode = packInfo.versionCode;
			// Data is kept only when the startup flag is set, a version code was stored, and the
			// installed code is not newer. For example, stored 12 and installed 13 wipes the data
			// and stores 13, and a stored 0 on a fresh install also wipes. This class sets the
			// flag true each time it moves on to LoginMode or Main.
			if (firstStartup && oldInstallCode != 0 && newInstallCode <= oldInstallCode) {
				// Not first startup or not from upgrade
			} else {
				AppUpgrader.clearData(this, new String[0]);
				App.clearDatabase();
				// Storing the current code makes the next start with the same version take the
				// keep branch.
				AppPrefs.getInstance().setOldInstallCode(newInstallCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, no wipe happens and the stored code stays as it was.
			Log.e("msg", e.getMessage());
		}
		NotificationHelper.createNotificationChannels(this);


		activity = this;
		userStore = new UserDao();
		deviceStore = new CommandStore();

		if (AppPrefs.getInstance().getBoolean("LoginAuto")) {
			// Mode 2 is the account login chosen in LoginMode: its device list is requested only
			// after GetUserInfo succeeds. Modes 1 and 3 get a single device.
			if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
				loadDeviceInfo();
			} else {
				loadUserInfo();
			}
			// The format reply is only stored, never used to navigate, so it can arrive before or
			// after the login reply.
			loadDeviceSetFormat();
			// The timer is created only on this branch, which is why the manual branch leaves it
			// null and onNetworkChanged checks for null.
			initTimeoutTimer();
			if (AppPrefs.getInstance().isXgEnabled()) {
				((App) getApplication()).startPushService();
			}
			timeoutTimer.start();
		} else {
			// In manual mode, startDelayTask runs after 1500 ms and messages gotoLoginHandler,
			// which opens LoginMode.
			gotoLoginHandler.postDelayed(startDelayTask, 1500);
		}
		initViews();

		// This pairs with the removal in onDestroy, so the receiver's shared list never holds a
		// destroyed screen.
		NetBroadcastReceiver.listeners.add(this); // Monitor network change when loading data
	}

	/**
	 * Every message, whatever its what value, leads to LoginMode. This screen is finished before
	 * the next one starts, so Back cannot return to the splash.
	 */
	public Handler gotoLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppPrefs.getInstance().setFirstStartup(true);
			Intent intent = new Intent();
			intent.setClass(Loading.this, LoginMode.class);
			Loading.this.finish();
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		}
	};

	Runnable startDelayTask = new Runnable() {
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = 0;
			gotoLoginHandler.sendMessage(msg);
		}
	};

	/**
	 * The timer lasts 5000 ms and ticks every second. When it ends, it only shows a toast: the
	 * requests keep running and nothing navigates.
	 */
	private void initTimeoutTimer() {
		timeoutTimer = new FinishCountDownTimer(5000, 1000);
		timeoutTimer.setOnFinishListener(new FinishCountDownTimer.OnFinishListener() {
			@Override
			public void onTimerFinished() {
				// Network type 3 means no network is available
				if (NetworkUtils.getNetworkType(activity) != 3) {
					Toast toast = ToastUtil.makeText(R.string.effort_load);
					toast.setDuration(5000);
					toast.show();
				} else {
					ToastUtil.makeText(R.string.network_not_available).show();
				}
			}
		});
	}

	private void initViews() {

	}

	/**
	 * Sends the saved credentials and login mode. The reply is handled under deviceInfoRequestCode
	 * and carries a single device.
	 */
	private void loadDeviceInfo() {
		HttpRequest request = new HttpRequest(activity, deviceInfoRequestCode, false, "GetDeviceInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId", 1);
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		request.setResponseListener(activity);
		request.execute(params);
	}

	/**
	 * The reply to this request carries the account's user. When it succeeds, onResponse calls
	 * loadDeviceList next.
	 */
	private void loadUserInfo() {
		HttpRequest request = new HttpRequest(activity, userInfoRequestCode, false, "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		request.setResponseListener(activity);
		request.execute(params);
	}

	/**
	 * Sends the selected user and its saved device list. Right after sending, and before any reply
	 * arrives, it corrects SelectDeviceID from that same saved list.
	 */
	private void loadDeviceList() {
		HttpRequest request = new HttpRequest(activity, deviceListRequestCode, false, "GetDeviceList2");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("userId", AppPrefs.getInstance().getInt("SelectUserID"));
		params.put("devices", AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID")));
		params.put("language", Locale.getDefault().toString());
		request.setResponseListener(activity);
		request.execute(params);

		String selectDevices = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
		// An empty saved list sets the selected device to 0, and a list with one entry selects
		// that id directly.
		if (!TextUtils.isEmpty(selectDevices)) {
			if (selectDevices.contains(",")) {
				// The current device is kept if its id appears in the list; otherwise the last
				// entry is selected. Example: "5,9,12" with 7 selected becomes 12, and so does
				// "5,12" with 1 or 2 selected: only whole ids count.
				if (!selectDevices.contains("," + AppPrefs.getInstance().getInt("SelectDeviceID") + ",")
						&& !selectDevices.endsWith("," + AppPrefs.getInstance().getInt("SelectDeviceID"))
						&& !selectDevices.startsWith(AppPrefs.getInstance().getInt("SelectDeviceID") + ",")) {
					String[] arrDevices = selectDevices.split(",");
					AppPrefs.getInstance().putInt("SelectDeviceID", Integer.valueOf(arrDevices[arrDevices.length - 1]));
				}
			} else {
				AppPrefs.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectDevices));
			}
		} else {
			AppPrefs.getInstance().putInt("SelectDeviceID", 0);
		}
	}

	private void loadDeviceSetFormat() {
		// The returned formats are stored per model and default locale in onResponse.
		HttpRequest request = new HttpRequest(this, deviceSetFormatRequestCode, false, "GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("language", this.getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Returns true without adding items, so no options appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onResponse(String tag, int requestCode, String result) {
		try {
			final JSONObject jObj = new JSONObject(result);
			if (requestCode == deviceInfoRequestCode) {
				// On success, the returned device becomes the selected one. It is saved with the
				// alert flags, and three notification prefs are set from the "1"/"0" strings; for
				// example, IsOpen "1" turns on IsNoti.
				if (jObj.getInt("Code") == 1) { // Load device info successfully
					AppPrefs.getInstance().putInt("SelectDeviceID", jObj.getInt("DeviceId"));
					Device device = new Device();
					device.setId(jObj.getInt("DeviceId"));
					device.setCellPhone(jObj.getString("CellPhone"));
					device.setName(jObj.getString("DeviceName"));
					device.setSerialNumber(jObj.getString("SerialNumber"));
					device.setCarNum(jObj.getString("CarNum"));
					device.setHireExpireDate(jObj.getString("HireExpireDate"));
					device.setModelName(jObj.getString("ModelName"));
					device.setModel(jObj.getInt("Model"));
					// ShowDW is optional here, but every other field is read with getString or
					// getInt, so if any of them is missing the whole reply goes to the error
					// handler.
					if (jObj.has("ShowDW")) {
						device.setShowDW(jObj.getInt("ShowDW"));
					}
					device.setPhoneNum(jObj.getString("PhoneNum"));
					device.setCarUserName(jObj.getString("CarUserName"));
					device.setIsSOS(jObj.getString("IsSOS"));
					device.setIsVibrate(jObj.getString("IsVibrate"));
					device.setIsOffLine(jObj.getString("IsOffLine"));
					device.setIsLowbat(jObj.getString("IsLowbat"));
					device.setIsPowerOff(jObj.getString("IsPowerOff"));
					device.setIsEnter(jObj.getString("IsEnter"));
					device.setIsExit(jObj.getString("IsExit"));
					device.setIsExpired(jObj.getString("IsExpired"));
					device.setIsOpen(jObj.getString("IsOpen"));
					device.setIsSound(jObj.getString("IsSound"));
					device.setIsShake(jObj.getString("IsShake"));
					AppPrefs.getInstance().putBoolean("IsNoti", device.getIsOpen().equals("1"));
					AppPrefs.getInstance().putBoolean("IsNotiSound", device.getIsSound().equals("1"));
					AppPrefs.getInstance().putBoolean("IsNotiVibrate", device.getIsShake().equals("1"));
					AppPrefs.getInstance().setFirstStartup(true); // Set first startup of load data
					deviceStore.save(device);
					App.getInstance().onLoginSuccess();
					Intent intent = new Intent(activity, Main.class);
					intent.putExtra("loginMode", AppPrefs.getInstance().getIntegerPref("LoginMode"));
					// NEW_TASK is added only on this path: the list path below opens Main without
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
					this.finish();
				} else {
					ToastUtil.makeText(R.string.get_device_info_fail).show();
					AppPrefs.getInstance().setFirstStartup(true); // Set first startup of load data
					AppPrefs.getInstance().putBoolean("LoginAuto", false);
					if (!AppPrefs.getInstance().isXgEnabled()) {
						stopService(new Intent(activity, MService.class));
					}
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					this.finish();
				}
				// This runs after both the success and failure branches, so the toast never
				// appears once a device reply has been handled.
				timeoutTimer.cancel();
			} else if (requestCode == userInfoRequestCode) {
				int code = jObj.getInt("Code");
				// The timer is not cancelled here because loading continues with the device list.
				// Only the list reply or the error handler stops it.
				if (code == 1) {
					AppPrefs.getInstance().putInt("SelectUserID", jObj.getInt("UserID"));
					User user = new User();
					user.setId(jObj.getInt("UserID"));
					user.setName(jObj.getString("UserName"));
					user.setLoginName(jObj.getString("LoginName"));
					user.setHeadImg(jObj.getString("HeadImg"));
					user.setFirstName(jObj.getString("FirstName"));
					user.setCellPhone(jObj.getString("CellPhone"));
					user.setPrimaryEmail(jObj.getString("PrimaryEmail"));
					user.setAddress(jObj.getString("Address1"));
					user.setIsSOS(jObj.getString("IsSOS"));
					user.setIsVibrate(jObj.getString("IsVibrate"));
					user.setIsOffLine(jObj.getString("IsOffLine"));
					user.setIsLowbat(jObj.getString("IsLowbat"));
					user.setIsPowerOff(jObj.getString("IsPowerOff"));
					user.setIsEnter(jObj.getString("IsEnter"));
					user.setIsExit(jObj.getString("IsExit"));
					user.setIsExpired(jObj.getString("IsExpired"));
					user.setIsOpen(jObj.getString("IsOpen"));
					user.setIsSound(jObj.getString("IsSound"));
					user.setIsShake(jObj.getString("IsShake"));
					AppPrefs.getInstance().putBoolean("IsNoti", user.getIsOpen().equals("1"));
					AppPrefs.getInstance().putBoolean("IsNotiSound", user.getIsSound().equals("1"));
					AppPrefs.getInstance().putBoolean("IsNotiVibrate", user.getIsShake().equals("1"));
					// The user table is cleared down to this single user. The list reply later
					// adds the sub-users and updates this row.
					userStore.deleteAll();
					userStore.save(user);
					loadDeviceList();
				} else {
					ToastUtil.makeText(R.string.get_user_info_fail).show();
					AppPrefs.getInstance().putBoolean("LoginAuto", false);
					AppPrefs.getInstance().setFirstStartup(true); // Set first startup of load data
					if (!AppPrefs.getInstance().isXgEnabled()) {
						stopService(new Intent(activity, MService.class));
					}
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					this.finish();
				}
			} else if (requestCode == deviceListRequestCode) {
				if (jObj.getInt("Code") == 1) { // Load device list successfully
					int deviceCode = jObj.getInt("DeviceCode");
					// The stored devices are cleared whenever Code is 1, so a DeviceCode of 2
					// leaves the table empty.
					deviceStore.deleteAll();
					if (deviceCode == 1) {
						JSONArray jDevices = jObj.getJSONArray("DeviceList");
						for (int i = 0; i < jDevices.length(); i++) {
							JSONObject jDevice = jDevices.getJSONObject(i);
							Device device = new Device();
							device.setId(jDevice.getInt("DeviceId"));
							device.setCellPhone(jDevice.getString("CellPhone"));
							device.setName(jDevice.getString("DeviceName"));
							device.setSerialNumber(jDevice.getString("SerialNumber"));
							device.setCarNowStatus(jDevice.getString("CarNowStatus"));
							if (jDevice.has("ShowDW")) {
								device.setShowDW(jDevice.getInt("ShowDW"));
							}
							if (jDevice.has("Model")) {
								device.setModel(jDevice.getInt("Model"));
							}
							if (jDevice.has("ModelName")) {
								device.setModelName(jDevice.getString("ModelName"));
							}
							if (jDevice.has("Status")) {
								device.setStatus(jDevice.getString("Status"));
							}
							device.setParentId(jDevice.getString("ParentId"));
							device.setIsSelected(jDevice.getString("IsSelected"));
							// Status is set again here, so it ends up as the reply's value, or
							// null when the key is absent.
							device.setStatus(jDevice.optString("Status", null));
							device.setType(1);
							deviceStore.save(device);
						}
					} else if (deviceCode == 2) {
						ToastUtil.makeText(R.string.no_data).show();
					}
					int userCode = jObj.getInt("UserCode");
					if (userCode == 1) {
						JSONArray jUsers = jObj.getJSONArray("UserList");
						for (int i = 0; i < jUsers.length(); i++) {
							JSONObject jUser = jUsers.getJSONObject(i);
							User user = new User();
							user.setId(jUser.getInt("UserID"));
							user.setName(jUser.getString("UserName"));
							user.setHeadImg(jUser.getString("HeadImg"));
							user.setParentId(jUser.getString("ParentID"));
							user.setIsSelected(jUser.getString("IsSelected"));
							// The selected user, already saved from GetUserInfo, is updated in
							// place. Every other user is added with type 1.
							if (user.getId() != AppPrefs.getInstance().getInt("SelectUserID")) {
								user.setType(1);
								userStore.save(user);
							} else {
								userStore.update(AppPrefs.getInstance().getInt("SelectUserID"), user);
							}
						}
					} else if (userCode == 2) {
						ToastUtil.makeText(R.string.no_data).show();
					}
					// RemoveDevices lists ids to drop from the user's SelectDevices. Example: with
					// "3,7,9", removing 7 matches ",7" and gives "3,9". Removing 3 finds no ",3",
					// so the leading "3," is removed, giving "7,9". A single stored "7" with "7"
					// removed gives "", and so does "3,7" with both removed. Only whole ids match:
					// removing 1 from "1,15" gives "15".
					String removeDevices = jObj.getString("RemoveDevices");
					if (!TextUtils.isEmpty(removeDevices)) {
						String oldDevices = AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
						if (oldDevices.contains(",")) {
							if (removeDevices.contains(",")) {
								String[] arrRemoveDevice = removeDevices.split(",");
								for (String temp : arrRemoveDevice) {
									if (oldDevices.contains("," + temp + ",") || oldDevices.endsWith("," + temp)) {
										// The lookahead keeps the following comma, so only ",id"
										// is removed. Ids are placed in the pattern as they are.
										oldDevices = oldDevices.replaceAll("," + temp + "(?=,|$)", "");
									} else {
										// This handles a leading id: "id," is removed, or the
										// whole string when the id stands alone.
										oldDevices = oldDevices.replaceAll("^" + temp + "(,|$)", "");
									}
								}
							} else {
								if (oldDevices.contains("," + removeDevices + ",") || oldDevices.endsWith("," + removeDevices)) {
									oldDevices = oldDevices.replaceAll("," + removeDevices + "(?=,|$)", "");
								} else {
									oldDevices = oldDevices.replaceAll("^" + removeDevices + "(,|$)", "");
								}
							}
						} else if (oldDevices.equals(removeDevices)) {
							oldDevices = "";
						}
						AppPrefs.getInstance().putIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"), oldDevices);
					}
					// Main opens when either list returned data or reported that it was empty. For
					// example, DeviceCode 0 with UserCode 0 only shows a toast and stays here with
					// LoginAuto unchanged.
					if (deviceCode == 1 || deviceCode == 2 || userCode == 1 || userCode == 2) {
						App.getInstance().onLoginSuccess();
						AppPrefs.getInstance().setFirstStartup(true); // Set first startup of load data
						Intent intent = new Intent(activity, Main.class);
						intent.putExtra("loginMode", AppPrefs.getInstance().getIntegerPref("LoginMode"));
						startActivity(intent);
						overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
						this.finish();
					} else {
						ToastUtil.makeText(R.string.get_data_fail).show();
					}
				} else {
					ToastUtil.makeText(R.string.get_data_fail).show();
					AppPrefs.getInstance().putBoolean("LoginAuto", false);
					AppPrefs.getInstance().setFirstStartup(true); // Set first startup of load data
					if (!AppPrefs.getInstance().isXgEnabled()) {
						stopService(new Intent(activity, MService.class));
					}
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					this.finish();
				}
				// The timer is cancelled on every outcome of the list reply, including the toast
				// that stays on this screen.
				timeoutTimer.cancel();
			} else if (requestCode == deviceSetFormatRequestCode) {
				// A reply whose Code is not 1 is ignored without any message.
				if (jObj.getInt("Code") == 1) {
					JSONArray jArray = jObj.getJSONArray("list");
					// Entries are written last to first under a key of model plus default locale.
					// For a repeated model, the first entry in the list is the one kept.
					for (int i = jArray.length() - 1; i >= 0; i--) {
						JSONObject jObject = jArray.getJSONObject(i);
						AppPrefs.getInstance().putPrefixedString("DeviceSet", "Model" + jObject.getString("model")
								+ "Language" + Locale.getDefault().toString(), jObject.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A login or list reply that can't be read leaves the splash for LoginMode, as the
			// timer stops; the formats reply never navigates.
			if (requestCode != deviceSetFormatRequestCode) {
				timeoutTimer.cancel();
				ToastUtil.makeText(R.string.get_data_fail).show();
				// This message goes to gotoLoginHandler, so it takes the same route as the manual
				// start.
				gotoLoginHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing this screen here stops network changes from resending requests for an activity
		// that no longer exists.
		NetBroadcastReceiver.listeners.remove(this);
	}

	@Override
	public void onNetworkChanged() {
		// Type 3 means no network. When a network appears and auto login is on, the whole request
		// set is sent again and the timer restarts, so each change until this screen finishes (on
		// opening Main or LoginMode) can send another set.
		if (NetworkUtils.getNetworkType(this) != 3) {
			if (AppPrefs.getInstance().getBoolean("LoginAuto")) {
				if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
					loadDeviceInfo();
				} else {
					loadUserInfo();
				}
				loadDeviceSetFormat();
				// LoginAuto was also true in onCreate on this path, so the timer exists. Starting
				// it again restarts the 5-second count.
				timeoutTimer.start();
			}
		} else {
			ToastUtil.makeText(R.string.network_not_available).show();
			// The timer only exists when auto login is running
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
		}
	}
}
