package com.yw.util;

import android.text.TextUtils;

public class Ellipsizer {

	public static String ellipsize(int l, String str) {

		if (TextUtils.isEmpty(str))
			return str;
		// A string of exactly l chars is still cut and gets an ellipsis, e.g. l=3 turns "abc" into
		// "abc…". l must not be negative.
		if (str.length() >= l)
			return str.substring(0, l) + "\u2026";
		else
			return str;
	}
}
