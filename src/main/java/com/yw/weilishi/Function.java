/*
 * Builds a per-device function menu. onCreate takes the device id from the launching intent, or
 * from the stored selection when the extra is absent, and reads that device from the local
 * CommandStore. It then styles the title and shows or hides menu rows by login mode, payment flag
 * and locale. Each onResume reloads the selected device, refreshes the title and sends a
 * GetDeviceInfo request. onResponse parses the reply into a Device and saves it to the store.
 * onClick opens the screen for each row, passing the current deviceId to most of them.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yw.db.CommandStore;
import com.yw.model.Device;
import com.yw.util.AppPrefs;
import com.yw.util.HttpRequest;
import com.yw.views.ToastUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Function extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
    private TextView titleView;
    private Activity activity;
    private int deviceId;
    private Device device;
    private CommandStore deviceManager;
    private ScrollView scrollView;
    private LinearLayout emptyLayout;
    /**
     * Tags the single request this screen sends; onResponse only handles replies whose
     * responseType equals this value (0).
     */
    private final int requestType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        App.getInstance().addActivity(this);
        activity = this;

        // -1 marks a missing extra, so the check below can fall back to the stored selection.
        deviceId = getIntent().getIntExtra("DeviceID", -1);

        scrollView = (ScrollView) findViewById(R.id.slv_function);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_no_data);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.rl_history).setOnClickListener(this);
        findViewById(R.id.rl_tracking).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.rl_command).setOnClickListener(this);
        findViewById(R.id.rl_fence).setOnClickListener(this);
        findViewById(R.id.rl_device_info).setOnClickListener(this);
        findViewById(R.id.rl_msg_center).setOnClickListener(this);
        findViewById(R.id.rl_instructions).setOnClickListener(this);
        findViewById(R.id.rl_report).setOnClickListener(this);
        findViewById(R.id.rl_recharge).setOnClickListener(this);

        if (deviceId == -1) {
            deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
        }

        // The store lookup can return null for an id it does not hold; refreshTitle checks for
        // that before reading the name.
        deviceManager = new CommandStore();
        device = deviceManager.getDevice(deviceId);

        refreshTitle();

        // Modes 1 and 3 hide message center and tracking, but the next check sets the message
        // center row for every mode, so only the tracking row keeps this effect.
        if (AppPrefs.getInstance().getInt("LoginMode") == 1
                || AppPrefs.getInstance().getInt("LoginMode") == 3) {
            findViewById(R.id.rl_msg_center).setVisibility(View.GONE);
            findViewById(R.id.rl_tracking).setVisibility(View.GONE);
        }

        // Only login mode 2 shows the message center; every other mode hides it, whatever the
        // check above did.
        if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
            findViewById(R.id.rl_msg_center).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_msg_center).setVisibility(View.VISIBLE);
        }
        // Recharge needs both the stored IsPay flag and a default locale whose string contains
        // "zh". For example "zh_CN" qualifies and "en_US" does not.
        if (AppPrefs.getInstance().getBoolean("IsPay")
                && Locale.getDefault().toString().contains("zh")) {
            findViewById(R.id.rl_recharge).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_recharge).setVisibility(View.GONE);
        }

    }

    /**
     * Applies the current skin's drawables to the title bar and its top line, then picks the title
     * text from the cached device field.
     */
    private void refreshTitle() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());

        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getSkin().getTopLineBackground());

        titleView = (TextView) findViewById(R.id.tv_title);
        // A chosen device that is not stored yet (GetDeviceInfo stores it) titles as no selection.
        if (AppPrefs.getInstance().getInt("SelectDeviceID") > 0 && device != null) {
            titleView.setText(device.getName());
        } else {
            titleView.setText(getResources().getString(R.string.function));
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id = view.getId();
        // History and tracking start without a DeviceID extra. The other device screens receive
        // deviceId and slide in from the left.
        switch (id) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.rl_history:
                intent = new Intent(activity, HistoryTrack.class);
                startActivity(intent);
                break;
            case R.id.rl_tracking:
                intent = new Intent(activity, MainDevice.class);
                startActivity(intent);
                break;
            case R.id.rl_command:
                intent = new Intent(activity, Communication.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_fence:
                intent = new Intent(activity, Fence.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_device_info:
                intent = new Intent(activity, DeviceInfo.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_msg_center:
                intent = new Intent(activity, MsgCenter.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_instructions:
                intent = new Intent(activity, InstructionsPDF.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_report:
                intent = new Intent(activity, Report.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.rl_recharge:
                // Implicit view intent for a web address: the system chooses which app opens it,
                // and this screen stays in the back stack.
                intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://gps.example/app/fwcz"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    // Fetches the selected device's details from the server; the answer arrives in onResponse
    private void requestDeviceInfo() {
        HttpRequest httpRequest = new HttpRequest(activity, requestType, false,
                "GetDeviceInfo");
        HashMap<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("loginName", AppPrefs.getInstance()
                .getString("LoginName"));
        parameterMap.put("password", AppPrefs.getInstance()
                .getString("LoginPwd"));
        // Only mode 2 sends the selected id, and sends it as an int; other modes send the string
        // "0", so the server picks the device from the login.
        if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
            parameterMap.put("deviceId",
                    AppPrefs.getInstance().getInt("SelectDeviceID"));
        } else {
            parameterMap.put("deviceId", "0");
        }
        parameterMap.put("loginType",
                AppPrefs.getInstance().getInt("LoginMode"));
        // The listener must be attached before execute so the reply is delivered to onResponse
        // with responseType equal to requestType.
        httpRequest.setResponseListener(this);
        httpRequest.execute(parameterMap);
    }

    @Override
    public void onResponse(String tag, int responseType,
                                     String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            if (responseType == requestType) {
                // Code 1 is success; any other code shows the failure toast and stores nothing.
                if (jsonObject.getInt("Code") == 1) {
                    Device device = new Device();

                    // getInt and getString throw JSONException when a key is missing, so each
                    // field except ShowDW is required. One absent key drops the whole device and
                    // shows the catch block's toast.
                    device.setId(jsonObject.getInt("DeviceId"));
                    device.setCellPhone(jsonObject.getString("CellPhone"));
                    device.setName(jsonObject.getString("DeviceName"));
                    device.setSerialNumber(jsonObject.getString("SerialNumber"));
                    device.setCarNum(jsonObject.getString("CarNum"));
                    device.setHireExpireDate(jsonObject.getString("HireExpireDate"));
                    device.setModelName(jsonObject.getString("ModelName"));
                    device.setModel(jsonObject.getInt("Model"));
                    if (jsonObject.has("ShowDW")) {
                        device.setShowDW(jsonObject.getInt("ShowDW"));
                    }
                    device.setPhoneNum(jsonObject.getString("PhoneNum"));
                    device.setCarUserName(jsonObject.getString("CarUserName"));
                    device.setIsSOS(jsonObject.getString("IsSOS"));
                    device.setIsVibrate(jsonObject.getString("IsVibrate"));
                    device.setIsOffLine(jsonObject.getString("IsOffLine"));
                    device.setIsLowbat(jsonObject.getString("IsLowbat"));
                    device.setIsPowerOff(jsonObject.getString("IsPowerOff"));
                    device.setIsEnter(jsonObject.getString("IsEnter"));
                    device.setIsExit(jsonObject.getString("IsExit"));
                    device.setIsExpired(jsonObject.getString("IsExpired"));
                    device.setIsOpen(jsonObject.getString("IsOpen"));
                    device.setIsSound(jsonObject.getString("IsSound"));
                    device.setIsShake(jsonObject.getString("IsShake"));

                    // Outside mode 2, the device's alert switches are copied into notification
                    // preferences. "1" maps to true and any other value, such as "0", maps to
                    // false.
                    if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
                        AppPrefs.getInstance().putBoolean("IsNoti",
                                device.getIsOpen().equals("1"));
                        AppPrefs.getInstance().putBoolean("IsNotiSound",
                                device.getIsSound().equals("1"));
                        AppPrefs.getInstance().putBoolean("IsNotiVibrate",
                                device.getIsShake().equals("1"));
                    }

                    // Saved through a new CommandStore, not deviceManager, and the local variable
                    // shadows the field. The title therefore keeps its old text until a later
                    // onResume reads the device again.
                    new CommandStore().save(device);
                } else {
                    ToastUtil.makeText(R.string.get_device_info_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.makeText(R.string.get_device_info_fail).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Overwrites whatever id onCreate took from the intent, so every resume works on the
        // stored selection. The lookup runs before refreshTitle so the title matches that id.
        deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
        device = deviceManager.getDevice(deviceId);
        refreshTitle();
        // Sent on every resume; the title above already shows the stored copy, and the reply only
        // updates the store.
        requestDeviceInfo();

        // In mode 2 the menu appears only when the SelectDevices entry for the selected user is
        // non-empty. Null or "" swaps in the empty layout, and other modes leave both views as
        // they are.
        if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
            if (TextUtils.isEmpty(AppPrefs.getInstance().getIndexedString(
                    "SelectDevices",
                    AppPrefs.getInstance().getInt("SelectUserID")))) {
                scrollView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes only on the key-down action and returns true so the back event is consumed.
        // Other keys, and the back key's up action, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
