package pl.evtario.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class holding methods used to monitor internet connectivity
 *
 */
public class InternetMonitor {

	/**
	 * Checks if there is an active, connected network.
	 * @param activity - context used to reach the connectivity service
	 * @return true if an internet connection is available (always true on QNX)
	 */
	public static boolean haveInternet(Context activity) {
		// On QNX the connectivity service is not queried and a connection is assumed.
		if ("qnx".equals(System.getProperty("os.name"))) {
			//QNX
			return true;
		}

		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// getActiveNetworkInfo() returns null when there is no default network.
		if (networkInfo != null && networkInfo.isConnected()) {
		    networkInfo.isRoaming();
		    return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean haveWiFiConnection(Context activity) {
		ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network counts. A null manager or no active network gives false.
		return manager != null &&
				manager.getActiveNetworkInfo() != null && 
				manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
	}
}
