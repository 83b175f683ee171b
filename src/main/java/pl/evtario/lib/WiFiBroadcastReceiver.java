/*
 * Watches WiFi on/off broadcasts and tells a listener only when the enabled state differs from the
 * last one seen. The constructor checks once, register adds the receiver for two actions, and each
 * matching broadcast reruns the same check, which then stores the new state.
 */
package pl.evtario.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WiFiBroadcastReceiver extends BroadcastReceiver
{
	private boolean wifiEnabled; // Last known WiFi enabled state

	private final Context context;
	private final WiFiStateListener wiFiStateListener;

	public WiFiBroadcastReceiver(Context context, WiFiStateListener wiFiStateListener)
	{
		this.context = context;
		this.wiFiStateListener = wiFiStateListener;
		// wifiEnabled starts false, so if WiFi is already on the listener is called with true
		// here; if it is off, nothing is sent.
		checkWifiState(context);
	}

	public void register()
	{
		context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		context.registerReceiver(this, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
	}

	public void unregister()
	{
		// One call removes the receiver for both filters added by register.
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("android.net.wifi.STATE_CHANGE") || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
		{
			checkWifiState(context);
		}
	}

	private void checkWifiState(Context context)
	{
		WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiEnabled != w.isWifiEnabled())
		{
			wiFiStateListener.onWifiStateChanged(w.isWifiEnabled());
		}
		// Stored after the comparison so the next broadcast compares against this value.
		wifiEnabled = w.isWifiEnabled();
		if (w.isWifiEnabled())
		{
			Debug.info("onReceive You are connected to WiFi");
		}
		else
		{
			Debug.info("onReceive You are NOT connected to WiFi");
		}
	}

	// Classes that implements this interface will be called when Wifi state changes
	public interface WiFiStateListener
	{
		void onWifiStateChanged(boolean isWiFiOn);
	}
}
