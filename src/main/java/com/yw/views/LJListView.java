/*
 * Puts a hidden, clickable text footer under the list. setFooterState sets its text and
 * visibility, and a tap on it calls onLoadMore of the listener set through setXListViewListener,
 * which must be set before the footer shows. Only the attrs constructor exists, so the view comes
 * from a layout or from explicit attributes.
 */
package com.yw.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.weilishi.R;

/**
 * A ListView with a "load more" footer: setFooterState(true, text) shows it, and a tap on it calls
 * the listener's onLoadMore(). Pull-refresh and animation are kept as flags.
 */
public class LJListView extends ListView {
	private XListViewListener listener;
	private TextView footerView;
	private boolean pullRefreshEnable;
	private boolean isAnimation;

	public interface XListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public LJListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The text sits in a holder, so hiding the text leaves a footer of no height.
		LinearLayout holder = new LinearLayout(context);
		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		// 16 dp converted to pixels: at density 2.0 this is 32 px above and below.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		footerView.setPadding(0, padding, 0, padding);
		footerView.setVisibility(View.GONE);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLoadMore();
			}
		});
		holder.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Not selectable as a list item, so taps reach only the TextView's own listener.
		addFooterView(holder, null, false);
	}

	/**
	 * Shows the footer with the text (the "load more" text when it is empty), or hides it.
	 */
	public void setFooterState(boolean hasMore, String text) {
		// The text is set even when hiding, so the next show keeps it; null or empty text gives
		// the load_more string.
		footerView.setText(TextUtils.isEmpty(text) ? getContext().getString(R.string.load_more) : text);
		footerView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setIsAnimation(boolean isAnimation) {
		this.isAnimation = isAnimation;
	}

	public void setXListViewListener(XListViewListener listener) {
		this.listener = listener;
	}
}
