/*
 * Pushes the current queue, checkpoint, country and direction data to a paired wearable.
 * requestUpdateWearData first checks for the wearable companion package and for Google Play
 * services. It then opens a GoogleApiClient whose onConnected callback sends the data through
 * updateWearData and disconnects at once. The mGoogleApiClient field links these steps: it is
 * non-null only while a connection is pending or open, and updateWearData needs it set in order to
 * send.
 */
package pl.gov.tornetix.wear;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.TheApplication;

public class WearableManager {
    private TheApplication theApp;
    /**
     * Non-null while a connect is under way; after a send or a failed connect it is reset to null,
     * so a later request builds a new client.
     */
    private GoogleApiClient mGoogleApiClient;

    public WearableManager(TheApplication theApp) {
        this.theApp = theApp;
    }

    public void requestUpdateWearData() {
        if (!isWearAppInstalled()) {
            return;
        }
        int servicesConnected = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(theApp);
        if (servicesConnected != ConnectionResult.SUCCESS) {
            return;
        }
        // A call while a client already exists does nothing, so overlapping requests do not open a
        // second connection.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(theApp).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Log.d("WearDataClient", "onConnected: " + bundle);
                    updateWearData();
                    // The send has to come before the disconnect because putDataItem uses this
                    // client; clearing the field afterwards lets the next request connect again.
                    if (mGoogleApiClient != null) {
                        mGoogleApiClient.disconnect();
                        mGoogleApiClient = null;
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Log.d("WearDataClient", "onConnectionSuspended: " + cause);
                }
            })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.d("WearDataClient", "onConnectionFailed: " + result);
                            mGoogleApiClient = null;
                        }
                    })
                    .addApi(Wearable.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Detects the wearable companion app by looking up its package; a missing package throws
     * NameNotFoundException, which is read as not installed.
     */
    private boolean isWearAppInstalled() {
        try {
            theApp.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void updateWearData() {
        Log.d("MG", "updateWearData.");
        Collection queues = theApp.getContent().getQueues();
        LinkedHashMap checkpoints = theApp.getContent().getCheckpointsCompact();
        HashMap<String, String> countries = Content.Country.asMap();
        List<String> directions = theApp.getContent().getDirectionsEnabled();
        // Only queues and checkpoints are required; countries and directions are sent as whatever
        // they hold, and Gson writes a null as the JSON null.
        if (queues == null || checkpoints == null) {
            Log.d("MG", "updateWearData - incomplete data. " + queues + " " + checkpoints);
            return;
        }
        Log.d("MG", "updateWearData - sending.");
        PutDataMapRequest dataMap = PutDataMapRequest.create("/queues");
        // A fresh timestamp makes each payload differ from the previous one, so the Data Layer
        // treats every send as a change even when the queues have not changed.
        dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
        dataMap.getDataMap().putString("checkpoints", new Gson().toJson(checkpoints));
        dataMap.getDataMap().putString("queues", new Gson().toJson(queues));
        dataMap.getDataMap().putString("countries", new Gson().toJson(countries));
        dataMap.getDataMap().putString("directions", new Gson().toJson(directions));
        Locale appLocale = theApp.getAppLocale();
        if (appLocale != null) {
            dataMap.getDataMap().putString("lang", appLocale.getLanguage());
        }
        PutDataRequest request = dataMap.asPutDataRequest();
        // The request is sent without waiting for its result.
        if (mGoogleApiClient != null) {
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
        }
    }

}
