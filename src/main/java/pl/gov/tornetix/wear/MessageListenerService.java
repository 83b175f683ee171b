/*
 * Handles messages that arrive from a paired wearable over the Data Layer. A request-update
 * message makes the application's Content object refresh the queues and, if no checkpoints are
 * loaded yet, also load the checkpoint database. Messages on any other path are only logged.
 */
package pl.gov.tornetix.wear;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.utils.WearableMessagePath;

public class MessageListenerService extends WearableListenerService {

    public static final String TAG = "DataLayerListenerService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent.getPath() + " " + messageEvent.getSourceNodeId());

        // The wearable asks for fresh queue data
        if (WearableMessagePath.REQUEST_UPDATE_DATA.equals(messageEvent.getPath())) {
            Application app = getApplication();
            if (app instanceof TheApplication) {
                TheApplication theApp = (TheApplication) app;
                Content theContent = theApp.getContent();

                theContent.requestUpdateQueues(app, true, true);
                // An empty checkpoint list means the definitions have not been loaded, so they are
                // fetched along with the queues.
                if (theApp.getContent().getCheckpoins().size() == 0) {
                    theContent.requestUpdateCheckpointsDatabase(theApp, true);
                }
            }
        }
    }
}
