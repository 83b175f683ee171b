/*
 * Reacts to two broadcasts. A provider change refreshes GPS status, traffic service state and
 * widgets in TheApplication, in that order. A location broadcast stores the new location in
 * Content and then posts GPS_LOCATION_CHANGED. Any other action is ignored.
 */
package pl.gov.tornetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

public class GpsBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Derived from the package name, e.g. "pl.gov.tornetix.ACTION_LOCATION_CHANGED".
	 * TheApplication must exist before this class loads.
	 */
	public static final String ACTION_LOCATION_CHANGED = TheApplication.getApplication().getPackageName() + ".ACTION_LOCATION_CHANGED";
	private static final String KEY_LOCATION_CHANGED_ALT = "location";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction() != null && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

			TheApplication app = TheApplication.getApplication();
			app.updateGpsStatus();
			app.updateTrafficServiceState();
			app.updateWidgets();

		} else if (ACTION_LOCATION_CHANGED.equals(intent.getAction())) {
			final Location location;

			boolean ok = true;
			// A LocationResult takes precedence, and its last location is used; otherwise the
			// extra under "location" is read. With neither present, nothing is stored or posted.
			if (LocationResult.hasResult(intent)) {
				//użyj LocationResult
				LocationResult locationResult = LocationResult.extractResult(intent);
				location = locationResult.getLastLocation();
			} else if (intent.getExtras().containsKey(KEY_LOCATION_CHANGED_ALT)) {
				//użyj lokalizacji z extras
				location = (Location) intent.getExtras().get(KEY_LOCATION_CHANGED_ALT);
			} else {
				ok = false;
				location = null;
			}

			if (ok) {
				Content content = TheApplication.getApplication().getContent();
				// The location is stored before the event is posted, so handlers of
				// GPS_LOCATION_CHANGED can read it from Content.
				content.setLastKnownLocation(location);
				EventBus.getDefault().post(Event.GPS_LOCATION_CHANGED);
			}
		}
	}
}
