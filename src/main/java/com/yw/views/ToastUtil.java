/*
 * Builds the toast but does not show it, so callers add show(); the application context needs no
 * open screen.
 */
package com.yw.views;

import android.widget.Toast;

import com.yw.weilishi.App;

/**
 * Short toasts on the application context.
 */
public class ToastUtil {

	public static Toast makeText(int resId) {
		return Toast.makeText(App.getContext(), resId, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(String text) {
		return Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT);
	}
}
