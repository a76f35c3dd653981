/*
 * Stores connectivity in a static flag, so every caller of isAvailable sees the last broadcast
 * without needing a receiver instance.
 */
package com.cydedor.lagu.fullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity state broadcast by the system; it counts as available until a
 * broadcast says there is none.
 */
public class ConnectivityChecker extends BroadcastReceiver {

	private static boolean available = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
		available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

	static boolean isAvailable() {
		return available;
	}
}
