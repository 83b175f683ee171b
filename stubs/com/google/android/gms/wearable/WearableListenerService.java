/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here): the service
 * that the data layer binds to deliver messages; the host calls onMessageReceived.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
