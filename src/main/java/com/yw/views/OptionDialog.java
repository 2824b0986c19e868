/*
 * Uses the same dialog_custom layout and button wiring as InputDialog, but puts a hidden TextView
 * into ll and takes the title as a String rather than a resource id.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.weilishi.R;

/**
 * Asks the user to confirm: a title, an optional message, cancel and OK.
 */
public class OptionDialog extends Dialog {
	/**
	 * Hidden until the caller fills and shows it.
	 */
	public TextView messageView;
	private OnOKClickListener listener;

	public interface OnOKClickListener {
		public void onOKClick();
	}

	public OptionDialog(Activity activity, String title) {
		super(activity, R.style.transparentFrameWindowStyle);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		setContentView(view);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((TextView) view.findViewById(R.id.tv_title)).setText(title);
		messageView = new TextView(activity);
		// GONE takes no space, so a title-only dialog shows no blank line.
		messageView.setVisibility(View.GONE);
		((LinearLayout) view.findViewById(R.id.ll)).addView(messageView);
		view.findViewById(R.id.btn_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel fires any OnCancelListener and skips onOKClick.
				cancel();
			}
		});
		view.findViewById(R.id.btn_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the callback runs; setOnOKClickListener must be called before
				// OK is tapped.
				dismiss();
				listener.onOKClick();
			}
		});
	}

	public void setOnOKClickListener(OnOKClickListener listener) {
		this.listener = listener;
	}
}
