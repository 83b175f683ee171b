/*
 * Runs on each widget alarm tick. It redraws every widget from the data already held and, when the
 * last known location is missing or stale, posts an event on the default EventBus asking for a GPS
 * update.
 */
package pl.gov.tornetix.widget;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.legacy.content.WakefulBroadcastReceiver;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.TheApplication;
import pl.evtario.lib.Debug;

public class AlarmManagerReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.warn("AlarmManager Ticked!");
        TheApplication theApp = TheApplication.getApplication();
        // Widgets are redrawn first, whatever the location check decides.
        theApp.updateWidgets();

        Location location = theApp.getContent().getLastKnownLocation();
        // A missing location, or one older than the widget alarm interval, posts a GPS update
        // request.
        if (location == null || System.currentTimeMillis() > location.getTime() + Content.WIDGET_UPDATE_INTERVAL) {
            EventBus.getDefault().post(Event.GPS_REQUEST_LOCATION_UPDATE);
        }
    }

}
