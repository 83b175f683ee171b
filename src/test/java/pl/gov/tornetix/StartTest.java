/*
 * Tests what happens at launch: the first-run splash leading to the language page, a returning
 * user's list filled with queue times from the test server, and how failures are reported. Server
 * failure is switched on through AppHost.server() and reset in tearDown. Another test runs
 * FileDownloader against a bare local HTTP server that answers 503 with no body. A Geocoder shadow
 * with a static answer feeds a country code to the app, so that a location fix can set the default
 * direction.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.evtario.lib.FileDownloader;
import pl.evtario.lib.HttpErrorException;
import pl.evtario.lib.QueueableTask;
import pl.gov.tornetix.pages.CheckpointListPage;
import pl.gov.tornetix.pages.LanguagesPage;
import pl.gov.tornetix.tasks.GetCheckpointDetailsTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Failure is reset before the process ends, so a test that switched it on leaves a working
        // server for the tests that follow.
        AppHost.server().setFailing(false);
        AppHost.endProcess();
    }

    @Test
    public void firstRunEndsOnTheLanguagePageAfterTheSplash() {
        MainActivity main = AppHost.launch().get();

        Fragment page = AppHost.page(main);
        assertTrue(page instanceof LanguagesPage);
        LinearLayout buttons = page.getView().findViewById(R.id.page_language_buttons_container);
        // Five language buttons are expected, and the one at index 1 is English.
        assertEquals(5, buttons.getChildCount());
        assertEquals("English", ((TextView) buttons.getChildAt(1)).getText().toString());
    }

    @Test
    public void returningUserSeesTheServersCrossingsWithTheirQueues() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        TheApplication app = TheApplication.getApplication();

        // Waiting only for the page is not enough: the queue task must have left the task queue
        // and the list must have rows before they are read.
        AppHost.waitFor(() -> AppHost.page(main) instanceof CheckpointListPage
                && !app.getTaskQueue().containsTask("GetQueuesTask")
                && !AppHost.rows((ListView) AppHost.page(main).getView().findViewById(R.id.list_view)).isEmpty());
        List<String> rows = AppHost.rows((ListView) AppHost.page(main).getView().findViewById(R.id.list_view));
        // Belarus's crossings open for cars (Kukuryki is for trucks only), each with the server's wait.
        assertTrue(rows.toString(), rows.get(0).startsWith("Terespol – Brest | "));
        for (String row : rows) {
            // Each row ends with " | " and a wait time written as hours:minutes, such as "1:05".
            assertTrue(row, row.matches(".* \\| \\d+:\\d\\d"));
        }
        assertEquals("BY", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
        // The database update brought the routes the bundled data lacks.
        assertNotNull(app.getContent().getRoute("1", "from"));
        // The server's current_time endpoint is asked at least once during startup.
        assertTrue(AppHost.server().calls("current_time") >= 1);
    }

    @Test
    public void failingServerIsRetriedThenReported() {
        // Failure is switched on before launch, so the startup queue request fails from its first
        // attempt.
        AppHost.server().setFailing(true);
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        int before = AppHost.server().calls("queue");
        MainActivity main = AppHost.launch().get();

        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("An unexpected error occurred.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The first request and its automatic retries, before the user is told.
        assertTrue(AppHost.server().calls("queue") - before >= 5);

        // The server is made to work again before the neutral button is pressed, and the dialog is
        // then expected to close.
        AppHost.server().setFailing(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void failureStatusInTheEnvelopeFailsTheTaskWithTheServersMessage() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        // A details task for a crossing id the server doesn't know is queued by hand under the key
        // "unknown".
        GetCheckpointDetailsTask task = new GetCheckpointDetailsTask(main, "no-such-crossing", 0, "en");
        TheApplication.getApplication().getTaskQueue().addTask("unknown", task);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        assertEquals(QueueableTask.TaskResult.RESULT_FAILED, task.getResult());
        // The task ends as RESULT_FAILED and the dialog shows the server's own message word for
        // word.
        assertEquals("Unknown border crossing no-such-crossing",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aServerErrorWithoutABodyIsReportedAsThatHttpError() throws Throwable {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        AppHost.launch();
        // Port 0 on loopback lets the system pick a free port, which is read back with getAddress.
        com.sun.net.httpserver.HttpServer bare = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            // A length of -1 sends the 503 status with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        bare.start();
        try {
            new FileDownloader("http://127.0.0.1:" + bare.getAddress().getPort() + "/api/v2/queue", null).downloadString();
            // The download must throw; reaching this line means no error was raised.
            fail("no error");
        } catch (HttpErrorException e) {
            assertEquals(503, e.getErrorCode());
        } finally {
            // stop(0) runs even when an assertion fails, so the port and its threads are released.
            bare.stop(0);
        }
    }

    /** The device's geocoder, answering as the host's location service would. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * The list is static because the app's Geocoder instance is created out of the test's
         * reach; it starts empty, and a test sets it before the app asks.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void positionInBelarusMakesEntryTheDefaultDirection() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("BY");
        HostGeocoder.answer = Collections.singletonList(address);
        Location brest = new Location("gps");
        brest.setLatitude(52.09);
        brest.setLongitude(23.70);
        Intent fix = new Intent(GpsBroadcastReceiver.ACTION_LOCATION_CHANGED).putExtra("location", brest);
        // The fix is delivered straight to the receiver before the activity is created, so the
        // location is already known when the app starts.
        new GpsBroadcastReceiver().onReceive(TheApplication.getApplication(), fix);

        MainActivity main = AppHost.launch().get();
        // The direction is set to "to" in the background once the geocoder reports "BY", so the
        // test polls for it before reading the list header.
        AppHost.waitFor(() -> "to".equals(TheApplication.getApplication().getSettings().getDirection()));
        AppHost.listRows(main);
        TextView direction = AppHost.page(main).getView().findViewById(R.id.table_header_direction_name);
        assertEquals("Entry", direction.getText().toString());
    }
}
