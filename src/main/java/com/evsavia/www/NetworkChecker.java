package com.evsavia.www;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class that checks the network availability
 */
public class NetworkChecker {

	private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

	/**
	 * Returns true if there is an active network connection, false otherwise.
	 */
	public boolean hasActiveConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null value means there is no default network; a link still connecting counts as
		// active.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
}
