/*
 * Schedules the repeating widget alarm through GranicaAppWidgetProvider.startWidgetAlarmManager
 * whenever it receives a broadcast.
 */
package pl.gov.tornetix.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GranicaAppWidgetProvider.startWidgetAlarmManager(context);
    }

}
