/*
 * Passes each connectivity broadcast on to every listener in a public static list that other code
 * fills directly.
 */
package com.yw.weilishi.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives connectivity changes (registered by App) and tells each registered listener.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
	public static ArrayList<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

	public interface NetworkChangeListener {
		void onNetworkChanged();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A listener must not add or remove listeners during this loop, or the ArrayList iterator
		// throws ConcurrentModificationException.
		for (NetworkChangeListener listener : listeners) {
			listener.onNetworkChanged();
		}
	}
}
