/*
 * Keeps one process-wide flag for whether a network is up: startMonitoring reads the active
 * network once, then registers a default-network callback that flips the flag as networks come and
 * go. Until startMonitoring runs, both isReachable and isMonitoring report false.
 */
package com.valvodex.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Follows whether the device has a network, from the app's start.
 */
public class GenNetworkManager {
	private static GenNetworkManager shared = null;

	private boolean monitoring = false;
	/**
	 * Volatile because the system callback writes it on its own thread while callers of
	 * isReachable read it elsewhere.
	 */
	private volatile boolean reachable = false;

	public static synchronized GenNetworkManager getSharedManager() {
		if (shared == null) {
			shared = new GenNetworkManager();
		}
		return shared;
	}

	public void startMonitoring() {
		ConnectivityManager manager = (ConnectivityManager) GenericApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		reachable = info != null && info.isConnected();
		manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				reachable = true;
			}

			@Override
			public void onLost(Network network) {
				reachable = false;
			}
		});
		monitoring = true;
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	public boolean isReachable() {
		return reachable;
	}
}
