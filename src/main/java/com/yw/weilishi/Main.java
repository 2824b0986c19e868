/*
 * Holds the four main tabs: home, function, communication and my. Home opens MainDevice or
 * MainUser depending on the login mode passed in by Loading. While resumed, it listens for
 * "com.fw.gps.device" broadcasts, which can switch tabs or show and hide the tab bar. It requests
 * runtime permissions on Android 6.0 and later, and Back asks for confirmation before killing the
 * process.
 */
package com.yw.weilishi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

@TargetApi(android.os.Build.VERSION_CODES.M)
public class Main extends TabActivity {

	private TabHost tabHost;
	private int loginMode;
	private int permissionRequestCode = 0x01;

	/**
	 * goToActivity is a tab index in the order the tabs are added (0 home through 3 my), and -1
	 * leaves the tab as it is. isShowTab 0 hides the bar, 1 shows it, and any other value leaves
	 * it unchanged. A broadcast with no extras makes getExtras() return null, and that exception
	 * is caught and logged.
	 */
	private BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("com.fw.gps.device")) {
					int goToActivity = intent.getExtras().getInt("goToActivity", -1);
					if (goToActivity != -1) {
						tabHost.setCurrentTab(goToActivity);
					}
					int isShowTab = intent.getExtras().getInt("isShowTab", -1);
					if (isShowTab == 0) {
						tabHost.getTabWidget().setVisibility(View.GONE);
					} else if (isShowTab == 1) {
						tabHost.getTabWidget().setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Defaults to -1 when the extra is missing.
		loginMode = this.getIntent().getIntExtra("loginMode", -1);
		tabHost = getTabHost();
		{
			// Home
			View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
			TextView title = (TextView) view.findViewById(R.id.tab_item_view_textview);
			ImageView icon = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
			title.setText(R.string.home);
			icon.setImageResource(R.drawable.main_tab_home);
			Intent intent = null;
			// For any other value, including the default -1, intent stays null when passed to
			// setContent.
			if (loginMode == 1 || loginMode == 3) { // Login with Serial Number Or Car Plate Number
				intent = new Intent().setClass(this, MainDevice.class);
			} else if (loginMode == 2) { // Login with Account
				intent = new Intent().setClass(this, MainUser.class);
			}
			// Tabs are added in order home, list, monitoring, message, which gives the indices 0
			// to 3 that the receiver's goToActivity uses.
			TabSpec tabSpec = tabHost.newTabSpec("tab_home").setIndicator(view).setContent(intent);
			tabHost.addTab(tabSpec);
		}
		{
			// List
			View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
			TextView title = (TextView) view.findViewById(R.id.tab_item_view_textview);
			ImageView icon = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
			title.setText(R.string.function);
			icon.setImageResource(R.drawable.main_tab_function);
			Intent intent = new Intent().setClass(this, Function.class);
			TabSpec tabSpec = tabHost.newTabSpec("tab_list").setIndicator(view).setContent(intent);
			tabHost.addTab(tabSpec);
		}
		{
			// Monitoring
			View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
			TextView title = (TextView) view.findViewById(R.id.tab_item_view_textview);
			ImageView icon = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
			title.setText(R.string.communication);
			icon.setImageResource(R.drawable.main_tab_communication);
			Intent intent = new Intent().setClass(this, Communication.class);
			TabSpec tabSpec = tabHost.newTabSpec("tab_monitoring").setIndicator(view).setContent(intent);
			tabHost.addTab(tabSpec);
		}
		{
			// Message
			View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
			TextView title = (TextView) view.findViewById(R.id.tab_item_view_textview);
			ImageView icon = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
			title.setText(R.string.my);
			icon.setImageResource(R.drawable.main_tab_my);
			Intent intent = new Intent().setClass(this, My.class);
			TabSpec tabSpec = tabHost.newTabSpec("tab_message").setIndicator(view).setContent(intent);
			tabHost.addTab(tabSpec);
		}
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		requestAppPermissions();
	}

	/**
	 * Requests runtime permissions on Android 6.0 and later.
	 */
	private void requestAppPermissions() {
		// Below API 23, permissions are granted at install time, so there is nothing to ask.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return;
		}
		// The request is made only if at least one of the six permissions is missing, and then all
		// six are requested together, including those already granted.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			return;
		}
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.VIBRATE }, permissionRequestCode);
	}

	/**
	 * The result is ignored, so a denied permission is not asked for again until the next
	 * onCreate.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept keys when key is down
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		// A held Back's repeats stay here; other keys, such as volume, go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so broadcasts sent while the screen is
		// paused are missed.
		unregisterReceiver(deviceBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fw.gps.device");
		registerReceiver(deviceBroadcastReceiver, intentFilter);
	}

	// Exit
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Killing the process ends the whole app, including other activities, rather than
				// finishing only this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
