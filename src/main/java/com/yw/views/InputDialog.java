/*
 * Shares the dialog_custom layout with OptionDialog and adds its own EditText into the ll
 * container; btn_a cancels and btn_b confirms.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.weilishi.R;

/**
 * Asks the user for one line of text: a title, a text field, cancel and OK.
 */
public class InputDialog extends Dialog {
	public EditText inputView;
	private OnETClickListener listener;

	public interface OnETClickListener {
		public void onInputConfirmed(String text);
	}

	public InputDialog(Activity activity, int titleRes) {
		super(activity, R.style.transparentFrameWindowStyle);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
		setContentView(view);
		// Set after setContentView so the dialog spans the screen width and wraps its height.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((TextView) view.findViewById(R.id.tv_title)).setText(titleRes);
		inputView = new EditText(activity);
		((LinearLayout) view.findViewById(R.id.ll)).addView(inputView);
		view.findViewById(R.id.btn_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, unlike dismiss, also fires any OnCancelListener, and the input listener
				// is not called.
				cancel();
			}
		});
		view.findViewById(R.id.btn_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first, then the text is read; the view keeps its text after
				// dismiss. A listener must be set before OK is tapped.
				dismiss();
				listener.onInputConfirmed(inputView.getText().toString());
			}
		});
	}

	public void setOnETClickListener(OnETClickListener listener) {
		this.listener = listener;
	}
}
