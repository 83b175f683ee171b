package pl.gov.tornetix.widget;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.legacy.content.WakefulBroadcastReceiver;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.TheApplication;
import pl.evtario.lib.Debug;

/**
 * Runs on every widget alarm tick. It redraws the widgets and asks for a location fix when the
 * last one is stale.
 */
public class AlarmManagerReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.warn("AlarmManager Ticked!");
        TheApplication theApp = TheApplication.getApplication();
        theApp.updateWidgets();

        Location location = theApp.getContent().getLastKnownLocation();
        // Ten minutes, which is 600,000 ms and the same as the widget alarm interval.
        long msDiff = 1000 * 60 * 10;
        // A missing location, or one older than ten minutes, posts a GPS update request.
        if (location == null || System.currentTimeMillis() > location.getTime() + msDiff) {
            EventBus.getDefault().post(Event.GPS_REQUEST_LOCATION_UPDATE);
        }
    }

}
