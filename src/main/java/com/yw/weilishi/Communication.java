/*
 * Shows the commands available for the selected device and sends the chosen one to the server. The
 * list is built from a per-model, per-locale format cached in AppPrefs. onResume reloads the
 * device and calls loadCommands. When the cache yields items, loadCommands asks GetCommandSet for
 * current values. When it yields none, it fetches GetDeviceSetFormat once, stores the formats and
 * reloads without fetching again. Tapping an item opens another screen, asks for confirmation, or
 * shows a parameter form prefilled from responseValues; the form joins its fields with "|" before
 * sendCommand. All three HTTP requests report to onResponse, which routes each reply by its type
 * code, and a broadcast receiver registered in onCreate and unregistered in onDestroy keeps the
 * unread badge current.
 */
package com.yw.weilishi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.db.CommandStore;
import com.yw.model.CommandItem;
import com.yw.model.Device;
import com.yw.util.AppPrefs;
import com.yw.util.FadeInImageListener;
import com.yw.util.HttpRequest;
import com.yw.util.IconResourceMap;
import com.yw.views.CommandParamView;
import com.yw.views.InputDialog;
import com.yw.views.OptionDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
	private Activity activity;
	private CommandAdapter adapter;
	private int deviceId;
	private ListView listView;
	private TextView titleView;
	private OptionDialog optionDialog;
	/**
	 * Request type codes handed to HttpRequest and returned in onResponse to tell the three
	 * replies apart, so the values must stay distinct.
	 */
	private final int typeSend = 0;
	private final int typeCommandSet = 1;
	private final int typeDeviceSetFormat = 2;
	private LinearLayout emptyView;
	private Device device;
	private CommandStore store = new CommandStore();
	private List<CommandItem> commandItems = new ArrayList<>();
	/**
	 * Values last reported by GetCommandSet, keyed by command string, each holding the parameters
	 * joined with "|"; fillParams reads them to prefill forms, and entries are overwritten but
	 * never removed.
	 */
	private Map<String, String> responseValues = new HashMap<>();
	/**
	 * The parameter form currently shown, kept so a new form can cancel the old one and
	 * submitParams can close it after sending.
	 */
	Dialog dialog;

	// 图片下载器
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The default icon is shown when a picture URI is empty or fails to load.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon)
			.showImageOnFail(R.drawable.icon).cacheInMemory(true).cacheOnDisc(true).build();
	private IconResourceMap iconResolver = new IconResourceMap();

	private TextView unreadView;
	
	/**
	 * 重载返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is consumed; it closes the screen with the slide-right
		// animation.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command);
		
		App.getInstance().addActivity(this);
		
		// -1 means the intent carried no device, so the stored selection is used; onResume later
		// overwrites deviceId from the stored selection anyway.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		unreadView = (TextView) findViewById(R.id.tv_unread_msg);
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
		listView = (ListView) findViewById(R.id.lv);
		device = store.getDevice(deviceId);
		adapter = new CommandAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The type comes from the format entry: 0 opens something, 1 asks for
				// confirmation, 2 shows a parameter form; any other value does nothing.
				switch (commandItems.get(position).getType()) {
				case 0://url打开
					// The two built-in commands appended by loadCommands are handled here; every
					// other type 0 command string is passed to CommandWeb as a URL.
					if(commandItems.get(position).getCommand().equals("long_audio"))
					{
						Intent mIntent = new Intent(activity, Choosing.class);
						mIntent.putExtra("DeviceID", deviceId);
						startActivity(mIntent);
					}
					else if(commandItems.get(position).getCommand().equals("offline_activation"))//离线激活
					{
						InputDialog idlg=new InputDialog(activity, R.string.offline_activation);
						idlg.setOnETClickListener(new InputDialog.OnETClickListener() {
							
							@Override
							public void onInputConfirmed(String text) {
								if (TextUtils.isEmpty(text)) {
									ToastUtil.makeText(R.string.input_phone_num).show();
								} else {
									// The number is saved under a key containing the device id, so
									// the dialog is prefilled with it next time for the same
									// device.
									AppPrefs.getInstance().putString("ALAPhone DeviceID" + deviceId, text);
									SmsManager smsManager = SmsManager.getDefault();
									// The activation text goes out as an SMS from the phone
									// itself, not through the server, and with null intents no
									// sent or delivery result is reported.
									smsManager.sendTextMessage(text, null, "LMT,0#", null, null);

								}
							}
						});
						idlg.show();
						// The input is configured after show() and prefilled with the number last
						// saved for this device.
						idlg.inputView.setInputType(InputType.TYPE_CLASS_PHONE);
						idlg.inputView.setHint(R.string.PhoneNumber);
						idlg.inputView.setText(AppPrefs.getInstance().getString("ALAPhone DeviceID" + deviceId));
					}
					else
					{
						Intent mIntent = new Intent(activity, CommandWeb.class);
						mIntent.putExtra("url", commandItems.get(position).getCommand());
						startActivity(mIntent);
					}
					break;
				case 1://是否确认
					optionDialog = new OptionDialog(activity, commandItems.get(position).getName());
					optionDialog.setOnOKClickListener(new OptionDialog.OnOKClickListener() {
						@Override
						public void onOKClick() {
							// Confirmation commands are sent with an empty parameter string.
							sendCommand(commandItems.get(position).getCommand(), "", commandItems.get(position).getRequest());
						}
					});
					optionDialog.show();
					// The format entry's config text is shown as the confirmation message.
					optionDialog.messageView.setText(commandItems.get(position).getConfig());
					optionDialog.messageView.setVisibility(View.VISIBLE);
					break;
				case 2://弹出对话框
					showCommandDialog(commandItems.get(position));
					break;
				}
			}
		});
		initTitle();
		
		// Paired with unregisterUnreadReceiver in onDestroy.
		registerUnreadReceiver();
	}

	private void initTitle() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getSkin().getTopLineBackground());
		titleView = (TextView) findViewById(R.id.tv_title);
		// The device name is used only when a device id above zero is selected and stored.
		// Otherwise a generic title is shown.
		if (AppPrefs.getInstance().getInt("SelectDeviceID") > 0 && device != null) {
			titleView.setText(device.getName());
		} else {
			titleView.setText(getResources().getString(R.string.function));
		}
	}

	/**
	 * Rebuilds the list from the cached format for this device's model and the current locale. The
	 * list is cleared first, so calling this on every onResume never duplicates entries. If any
	 * entry fails to parse, the items read before it stay in the list, and the extra per-model
	 * entries below are not added. With no stored device (none chosen, or not fetched yet) the list
	 * stays empty and nothing is requested.
	 */
	private void loadCommands(boolean getFormat) {
		commandItems.clear();
		if (device == null) {
			adapter.notifyDataSetChanged();
			return;
		}
		try {
			// The key is "Model" plus the model name plus "Language" plus the locale, such as
			// ...Language en_US; onResponse writes formats under the same pattern using the
			// server's model field, and both must give the same string or nothing is found.
			JSONObject newobj = new JSONObject(
					AppPrefs.getInstance().getPrefixedString("DeviceSet", "Model" + device.getModelName() + "Language" + Locale.getDefault().toString()));
			// getString and getInt throw when a field is missing, which ends the loop; only "msg"
			// is optional.
			JSONArray array = newobj.getJSONArray("set");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CommandItem item = new CommandItem();
				item.setModel(device.getModel());
				item.setName(object.getString("name"));
				item.setPic(object.getString("pic"));
				item.setType(object.getInt("type"));
				item.setCommand(object.getString("command"));
				item.setRequest(object.getInt("request"));
				item.setConfig(object.getString("config"));
				if (object.has("msg")) {
					item.setMsg(object.getString("msg"));
				}
				commandItems.add(item);
			}
			// These model numbers get an extra long-audio entry, which the click handler routes to
			// Choosing instead of a URL.
			if(device.getModel() == 182||device.getModel() == 5016||device.getModel() == 5024 || device.getModel() == 162 ||device.getModel() == 183||device.getModel() == 107  ||device.getModel() == 47||device.getModel() == 192)
			{
				CommandItem item = new CommandItem();
				item.setModel(device.getModel());
				item.setName(getString(R.string.long_audio));
				item.setPic("audio_icon");
				item.setType(0);
				item.setCommand("long_audio");
				item.setRequest(0);
				item.setConfig("");
				commandItems.add(item);
			}
			// Model 182 additionally gets the offline activation entry handled by the SMS dialog.
			if(device.getModel() == 182)
			{
				CommandItem item = new CommandItem();
				item.setModel(device.getModel());
				item.setName(getString(R.string.offline_activation));
				item.setPic("lxjh_icon");
				item.setType(0);
				item.setCommand("offline_activation");
				item.setRequest(0);
				item.setConfig("");
				commandItems.add(item);
			
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With items, current values are fetched for prefilling forms. With none and getFormat
		// true, the formats are fetched; the reply calls loadCommands(false), so a still-empty
		// result does not request again.
		if (commandItems.size() > 0) {
			fetchCommandSet();
		} else {
			if (getFormat) {
				fetchDeviceSetFormat();
			}
		}
		adapter.notifyDataSetChanged();
	}

	//form选择器
	private void showCommandDialog(CommandItem item) {
		// The previous form is cancelled first, so at most one form is open.
		if (dialog!=null) {
			dialog.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
		dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Full width with content height; the attributes take effect through
		// onWindowAttributesChanged just before show.
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll);
		final CommandParamView paramView = new CommandParamView(activity, item);
		layout.addView(paramView.getView());
		// Prefilling happens after the field views exist, using any value from responseValues.
		fillParams(paramView);
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getName());
		Button btnCancel = (Button) view.findViewById(R.id.btn_a);
		Button btnOK = (Button) view.findViewById(R.id.btn_b);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitParams(paramView);
			}
		});
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	//填充dialog数据
	private void fillParams(CommandParamView paramView) {
		// Without a value from GetCommandSet for this command, the form keeps its defaults.
		if (!responseValues.containsKey(paramView.item.getCommand()))
			return;
		String value = responseValues.get(paramView.item.getCommand());
		// The pipe is escaped because split takes a regex. Fields match values by index: for "1|0"
		// and three fields, field 0 gets "1", field 1 gets "0", and field 2 is left unchanged.
		String[] values = value.split("\\|");
		System.out.println("size:" + paramView.types.size()); 
		for (int i = 0; i < paramView.types.size(); i++) {
			// Field types are 0 for format-checked text, 1 for a choice list and 2 for required
			// text, matching submitParams.
			switch (paramView.types.get(i)) {
			case 0:
				EditText editText = (EditText) paramView.views.get(i);
				if (i < values.length) {
					editText.setText(values[i]);
				}
				break;
			case 1:
				Spinner spinner = (Spinner) paramView.views.get(i);
				if (i < values.length) {
					String selectVal = values[i];
					String format = paramView.formats[i];
					// The options are the sixth "-"-separated part of the format, separated by
					// commas. For options "x,y,z" and value "y", index 1 is selected; with no
					// exact match the spinner keeps its current selection.
					String options = format.split("-")[5];
					String[] arr = options.split(",");
					for (int j = 0; j < arr.length; j++) {
						if (arr[j].equals(selectVal)) {
							spinner.setSelection(j);
							break;
						}
					}
				}
				break;
			case 2:
				EditText eText = (EditText) paramView.views.get(i);
				if (i < values.length) {
					eText.setText(values[i]);
				}
				break;
			}
		}
	}

	//提交form内容
	private void submitParams(CommandParamView view) {
		// Values are joined in field order with "|" between them and none after the last, so
		// fields "10", "on" and "abc" give "10|on|abc".
		String commandParam = "";
		for (int i = 0; i < view.types.size(); i++) {
			switch (view.types.get(i)) {
			case 0:
				EditText editText = (EditText) view.views.get(i);
				// The first invalid field shows a toast and returns, so nothing is sent and the
				// form stays open.
				if (view.checkFormat(view.formats[i], editText.getText().toString())) {
					commandParam += editText.getText().toString();
				} else {
					ToastUtil.makeText(R.string.entered_correctly_please).show();
					return;
				}
				break;
			case 1:
				Spinner spinner = (Spinner) view.views.get(i);
				String format = view.formats[i];
				String options = format.split("-")[5];
				String[] arr = options.split(",");
				// The option text at the selected index is sent, not the index itself.
				commandParam += arr[spinner.getSelectedItemPosition()];
				break;
			case 2:
				EditText eText = (EditText) view.views.get(i);
				if (view.checkNotNull(view.formats[i], eText.getText().toString())) {
					commandParam += eText.getText().toString();
				} else {
					ToastUtil.makeText(R.string.no_null).show();
					return;
				}
				break;
			}
			if (i < view.types.size() - 1) {
				commandParam += "|";
			}
		}
		sendCommand(view.item.getCommand(), commandParam, view.item.getRequest());
		// The form closes as soon as the request starts, before the reply arrives.
		dialog.cancel();
	}

	//返回
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_right://命令记录
			// Opening the command record resets the stored unread count for the selected user to
			// zero.
			AppPrefs.getInstance().putLoginModeInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID"), 0);
			
			Intent mIntent = new Intent(activity, CommandRecord.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	//发送命令
	private void sendCommand(String command, String commandParam, int request) {
		// Each request carries the stored login name, password and login mode; the reply comes
		// back to onResponse tagged typeSend.
		HttpRequest httpRequest = new HttpRequest(activity, typeSend, true, "SendCommand");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		params.put("commandType", command);
		params.put("commandParam", commandParam);
		httpRequest.setResponseListener(Communication.this);
		httpRequest.execute(params);
	}

	//获取命令表
	private void fetchCommandSet() {
		// The reply fills responseValues with the device's current command values.
		HttpRequest httpRequest = new HttpRequest(activity, typeCommandSet, true, "GetCommandSet");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		httpRequest.setResponseListener(Communication.this);
		httpRequest.execute(params);
	}

	//重新获取命令表
	private void fetchDeviceSetFormat() {
		// Sends no device id, only the locale; the reply lists formats for several models, each
		// stored under its own key.
		HttpRequest httpRequest = new HttpRequest(activity, typeDeviceSetFormat, true, "GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("language", Locale.getDefault().toString());
		httpRequest.setResponseListener(Communication.this);
		httpRequest.execute(params);
	}

	@Override
	public void onResponse(String tag, int type, String response) {
		try {
			JSONObject object = new JSONObject(response);
			// Code 1 means sent, and the values are refetched so the next form shows them; code 13
			// gets its own message; any other code is reported as an error.
			if (type == typeSend) {
				int code = object.getInt("Code");
				if (code == 1) {
					ToastUtil.makeText(R.string.commandsendsuccess).show();
					fetchCommandSet();
				} else if (code == 13) {// 保存成功
					ToastUtil.makeText(R.string.commandsend_save).show();
				} else {
					ToastUtil.makeText(R.string.commandSendError).show();
				}
			} else if (type == typeCommandSet) {
				int code = object.getInt("Code");
				if (code == 1) {
					// JSON keys are case-sensitive: this reply uses "List", while the format reply
					// uses "list".
					JSONArray array = object.getJSONArray("List");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						String key = obj.getString("Command");
						String value = obj.getString("Value");
						responseValues.put(key, value);
					}
				}
			} else if (type == typeDeviceSetFormat) {
				int code = object.getInt("Code");
				if (code == 1) {
					JSONArray array = object.getJSONArray("list");
					// Entries are written from last to first, so when two share a model, the
					// earlier one in the array is stored last and kept.
					for (int i = array.length() - 1; i >= 0; i--) {
						JSONObject obj = array.getJSONObject(i);
						String k = "Model" + obj.getString("model") + "Language" + Locale.getDefault().toString();
						
						AppPrefs.getInstance().putPrefixedString("DeviceSet", k, obj.toString());
					}
					// false prevents another format request if the rebuilt list is still empty.
					loadCommands(false);
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			// A reply that fails to parse or lacks a field is logged and otherwise ignored.
			e.printStackTrace();
		}
	}

	private class CommandAdapter extends BaseAdapter {
		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;			
			// Initializes the shared ImageLoader singleton with its default configuration when the
			// adapter is built.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		@Override
		public int getCount() {
			return commandItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the item; the click handler reads commandItems
			// directly.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(context).inflate(R.layout.command_item, parent, false);
			holder.icon = (ImageView) view.findViewById(R.id.iv);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			
			// A picture containing "http" is downloaded; any other value is a name resolved to a
			// bundled drawable by IconResourceMap.
			if (commandItems.get(position).getPic().contains("http")) {
				imageLoader.displayImage(commandItems.get(position).getPic(), holder.icon, imageOptions, new FadeInImageListener());
			} else {
				holder.icon.setImageResource(iconResolver.getIconRes(commandItems.get(position).getPic()));
			}
			
			holder.nameView.setText(commandItems.get(position).getName());
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	class ViewHolder {
		ImageView icon;
		TextView nameView;
	}

	private void updateUnread() {
		// The badge shows the count, "99+" above 99, and is hidden when the count is zero or less.
		if(AppPrefs.getInstance().getLoginModeInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID")) > 0) {
			if(AppPrefs.getInstance().getLoginModeInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID")) > 99) {
				unreadView.setText("99+");
			}else {
				unreadView.setText("" + AppPrefs.getInstance().getLoginModeInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID")));
			}
			
			unreadView.setVisibility(View.VISIBLE);
		}else {
			unreadView.setVisibility(View.GONE);
		}
	}
	
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnread();
		}
	};
	
	private void registerUnreadReceiver()
	{
		// The action must match the sender's; priority 5 only affects ordered broadcasts.
		IntentFilter mIntentFilter = new IntentFilter("ANZN.BrodcastForUnreadMsg");
		mIntentFilter.setPriority(5);
		registerReceiver(unreadReceiver, mIntentFilter);
	}
	
	private void unregisterUnreadReceiver()
	{
		// The exception is swallowed so onDestroy completes even when the receiver is not
		// registered.
		try
		{
			unregisterReceiver(unreadReceiver);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The selection is reread on every resume, so a device chosen elsewhere while this screen
		// was paused is picked up.
		deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		device = store.getDevice(deviceId);
		initTitle();
		
		updateUnread();
		
		// Only in login mode 2 does the list's visibility depend on the user's stored device
		// selection; other modes leave visibility unchanged.
		if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
			if (TextUtils.isEmpty(
					AppPrefs.getInstance().getIndexedString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID")))) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
		// true allows one format fetch when nothing is cached for this model and locale.
		loadCommands(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterUnreadReceiver();
	}
}
