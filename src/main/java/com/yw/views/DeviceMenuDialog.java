/*
 * Inflates the menu layout into a title-less dialog and exposes its three buttons. The dialog sets
 * no click handlers, so each button does nothing until it is wired.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yw.weilishi.R;

/**
 * A device's menu on the map: its name over the history, tracking and more buttons, which the
 * caller labels and wires.
 */
public class DeviceMenuDialog extends Dialog {
	public Button historyButton;
	public Button trackingButton;
	public Button moreButton;

	public DeviceMenuDialog(Activity activity, String title) {
		super(activity);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_device_menu, null);
		setContentView(view);
		((TextView) view.findViewById(R.id.tv_title)).setText(title);
		historyButton = (Button) view.findViewById(R.id.btn_history);
		trackingButton = (Button) view.findViewById(R.id.btn_tracking);
		moreButton = (Button) view.findViewById(R.id.btn_more);
	}
}
