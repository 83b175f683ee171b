/*
 * Guesses the travel direction from the device location. doInBackgroundSafe asks for a location
 * update over the event bus, waits, then polls the last known location. It reverse-geocodes that
 * location and picks "to" for three country codes and "from" for any other. onPostExecute stores a
 * found direction and posts DIRECTION_CHANGED. It replaces the base handling entirely, so no
 * notify callback runs and no response is built. Nothing changes when no geocoder is present, no
 * location arrives, or geocoding fails.
 */
package pl.gov.tornetix.tasks;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import de.greenrobot.event.EventBus;

import java.util.List;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Forecast;
import pl.gov.tornetix.utils.Utils;
import pl.evtario.lib.Debug;

/**
 * Checks where we are currently, and adjusts default direction.
 */
public class GetCurrentCountryTask extends AbstractApiTask<List<Forecast>>{
	public static final String TAG = "GetCurrentCountryTask";

	private String direction;
	
	private Location location;
	
	private long beginTime;
	
	private TheApplication theApp;
	
	public GetCurrentCountryTask(){}

	public GetCurrentCountryTask(TheApplication theApp) {
		this.context = theApp;
		this.theApp = theApp;
	}

	@Override
	protected void doInBackgroundSafe() throws Throwable {
		beginTime = System.currentTimeMillis();
		if(Geocoder.isPresent()) {
			EventBus.getDefault().post(Event.GPS_REQUEST_LOCATION_UPDATE);
			// Gives the posted location request time to produce a fix before polling starts.
			Utils.sleepSeconds(2.0f);
			// Polls without pausing until a location appears or 5 seconds have passed since
			// beginTime. Because 2 seconds were already spent sleeping, about 3 seconds of polling
			// remain.
			while (location == null && System.currentTimeMillis() < beginTime + (5 * 1000) ) {
	               location = theApp.getContent().getLastKnownLocation();
			}
			Debug.warn("GetCurrentCountryTask -> "+( (location!=null)?(location.getLatitude()+" "+location.getLongitude()):"null") );
			if(location != null) {
				try {
					Geocoder geo = new Geocoder(context, TheApplication.getApplication().getAppLocale());
					// Only the closest address is requested, and only its country code is used.
					List<Address> fromLocation = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if(fromLocation != null && fromLocation.size() > 0) {
						String countryCode = fromLocation.get(0).getCountryCode();
						// A null country code throws here and is swallowed below, leaving
						// direction null.
						if(countryCode.equals("BY") || countryCode.equals("UA") || countryCode.equals("RU")) {
							direction = "to";
						} else {
							direction = "from";
						}
					}
				} catch (Throwable t) {
					// Direction could not be determined, keep the current one
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// direction stays null in every failure path, so settings change only when the country was
		// found.
		if(direction != null) {
			theApp.getSettings().setDirection(direction);
			EventBus.getDefault().post(Event.DIRECTION_CHANGED);
		}
	}

}
