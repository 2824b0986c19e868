/*
 * Reports the active connection as 1 for Wi-Fi, 2 for mobile or 3 for none, checking Wi-Fi first
 * so it wins when both are up.
 */
package com.yw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static int getNetworkType(Context context) {
		// 1,wifi;2,mobile;3,none
		int networkType = 0;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// A link still connecting counts as connected.
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			networkType = 1;
		}
		else
		{
			// A device with no mobile radio, such as a Wi-Fi-only tablet, has no mobile network.
			NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {

				networkType = 2;
			}
			else
			{
				networkType = 3;
			}
		}
		return networkType;
	}
}
