/*
 * Checks three things. Queue data must reach a paired watch through the Wearable data item at
 * "/queues". A watch message must trigger a fresh queue download and a new sync. Page views and
 * user choices must be recorded as analytics events. The sync tests install the watch companion
 * package first, read the item's timestamp before acting and then wait for a later one, so an item
 * written earlier does not satisfy them.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.gov.tornetix.wear.MessageListenerService;

@RunWith(RobolectricTestRunner.class)
public class WearAndAnalyticsTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** The host's part: the watch's companion app is installed on the phone. */
    private static void installWatchCompanion() {
        // Only a package name is registered; both sync tests call this before launch, and the
        // analytics test does not.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        Shadows.shadowOf(TheApplication.getApplication().getPackageManager()).installPackage(companion);
    }

    private static long syncedAt() {
        PutDataRequest item = Wearable.DataApi.getDataItem("/queues");
        // 0 when no item exists yet.
        return item == null ? 0 : (Long) item.getDataMap().get("timestamp");
    }

    @Test
    public void queueUpdatesAreSyncedToTheWatch() {
        installWatchCompanion();
        long before = syncedAt();
        AppHost.returningUser("pl", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        AppHost.listRows(main);
        AppHost.waitFor(() -> syncedAt() > before);
        DataMap data = Wearable.DataApi.getDataItem("/queues").getDataMap();
        assertEquals("pl", data.get("lang"));
        assertTrue(((String) data.get("checkpoints")).contains("\"name\":\"Terespol – Brest\""));
        assertTrue(((String) data.get("queues")).contains("\"wait_time\""));
        assertTrue(((String) data.get("countries")).contains("by"));
        // Directions are stored as a JSON array string, with "from" before "to".
        assertEquals("[\"from\",\"to\"]", data.get("directions"));
    }

    @Test
    public void aWatchRequestRefreshesTheQueuesAndSyncsAgain() {
        installWatchCompanion();
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        AppHost.listRows(main);
        // Read after the launch's own sync, so the wait below needs a sync caused by the message.
        long before = syncedAt();
        int queueCalls = AppHost.server().calls("queue");
        MessageListenerService service = Robolectric.buildService(MessageListenerService.class).create().get();
        // Delivers the update-request path from node "watch-1" straight to the service's message
        // handler.
        service.onMessageReceived(new MessageEvent("/request_update_data", "watch-1"));
        AppHost.waitFor(() -> AppHost.server().calls("queue") > queueCalls && syncedAt() > before);
    }

    @Test
    public void pageOpensAndChoicesAreSentAsEvents() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        AppHost.listRows(main);
        AppHost.sideMenu(main, R.id.menu_btn_forecast);
        AppHost.click(AppHost.page(main).getView().findViewById(R.id.header_right_column_label));

        List<Tracker> trackers = GoogleAnalytics.getInstance(main).getTrackers();
        List<String> hits = new ArrayList<>();
        // Hits come from the most recently created tracker and are joined as
        // category/action/label; a hit without a label reads "null", as in
        // "page/forecast_list/null".
        for (Map<String, String> hit : trackers.get(trackers.size() - 1).getHits()) {
            hits.add(hit.get("ec") + "/" + hit.get("ea") + "/" + hit.get("el"));
        }
        // Passing the list as the message shows every hit received when an expectation fails.
        assertTrue(hits.toString(), hits.contains("page/times/by,from,0"));
        assertTrue(hits.toString(), hits.contains("page/forecast_list/null"));
        assertTrue(hits.toString(), hits.contains("user/direction_changed/to"));
    }
}
