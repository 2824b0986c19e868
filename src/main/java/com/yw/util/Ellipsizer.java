package com.yw.util;

import android.text.TextUtils;

public class Ellipsizer {

	public static String ellipsize(int maxLength, String str) {

		if (TextUtils.isEmpty(str))
			return str;
		// A string of exactly maxLength chars is still cut and gets an ellipsis, e.g. 3 turns "abc"
		// into "abc…". maxLength must not be negative.
		if (str.length() >= maxLength)
			return str.substring(0, maxLength) + "\u2026";
		else
			return str;
	}
}
