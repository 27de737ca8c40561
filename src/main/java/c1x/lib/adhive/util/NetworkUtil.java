/*
 * Checks whether the device currently has a connected active network.
 */
package c1x.lib.adhive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private final Context context;

	public NetworkUtil(Context context) {
		this.context = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		// A null active network counts as unavailable, and so does one that is still connecting.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
