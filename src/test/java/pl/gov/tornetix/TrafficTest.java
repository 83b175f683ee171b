/*
 * Drives the border-queue app under Robolectric to check how it reacts to the device's location.
 * It covers detecting that the user is on a crossing's entry route, the approach notification and
 * where its tap leads, queue reports sent to the server, distances with GPS off, and what happens
 * when location providers are switched off. Most tests launch MainActivity through
 * launchHeadingIn, start TrafficReportService with startService, feed GPS fixes with fixOnRoute
 * and then wait on the shared content held by TheApplication. The order launch, start service, fix
 * matters: the service is built from the start intent that the launched app queued. Each fix first
 * moves the main looper clock forward, so fixes are spaced apart in device time.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import pl.gov.tornetix.pages.CheckpointDetailsPage;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /**
     * JUnit runs this after every test, passed or failed, so AppHost.endProcess is reached even
     * when an assertion stops a test midway.
     */
    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** A returning user heading into Poland by car; the host starts the service the app asked for. */
    static ServiceController<TrafficReportService> startService(ActivityController<MainActivity> main) {
        // Stays null unless the app has asked to start TrafficReportService, and then the
        // assertion below fails the test.
        Intent service = null;
        // Drains the whole queue of services the app asked to start, so later
        // getNextStartedService calls see only newer requests; if TrafficReportService was
        // requested more than once, the last request is kept.
        for (Intent started = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService(); started != null;
                started = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService()) {
            if (TrafficReportService.class.getName().equals(started.getComponent().getClassName())) {
                service = started;
            }
        }
        assertNotNull(service);
        // Builds the service around the app's own intent so that intent reaches onStartCommand,
        // here with flags 0 and start id 1, then idles so work posted during startup runs before
        // any fix is fed.
        ServiceController<TrafficReportService> controller = Robolectric.buildService(TrafficReportService.class, service).create().startCommand(0, 1);
        AppHost.idle();
        return controller;
    }

    /**
     * A GPS fix at this distance (metres) along Terespol's entry route, a minute of the device's
     * clock after the last one (the location manager holds back fixes closer than asked for).
     */
    static void fixOnRoute(float metres, float offRouteMetres) {
        // Crossing id "1" is the one whose notification and details page read Terespol – Brest in
        // the tests below.
        fixOnRoute("1", metres, offRouteMetres);
    }

    /** The same on the entry route of the crossing with this id. */
    static void fixOnRoute(String crossing, float metres, float offRouteMetres) {
        // 61 seconds rather than 60 keeps the new fix strictly more than a minute of device time
        // after the previous one.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        Float[][] route = TheApplication.getApplication().getContent().getRoute(crossing, "to");
        // Route points are taken as 500 m apart: 3000 m gives round(6.0) = 6, and 3200 m gives
        // round(6.4) = 6 as well; a distance past the route's end indexes beyond the array.
        int i = Math.round(metres / 500f);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111320, about the metres in one degree of latitude, shifts the fix due
        // north: 20 m becomes about 0.00018 degrees, 500 m about 0.0045.
        fix.setLatitude(route[i][0] + offRouteMetres / 111320.0);
        fix.setLongitude(route[i][1]);
        // 10 m here, against 100 m for the network fix in the high-accuracy burst test below.
        fix.setAccuracy(10);
        // Both timestamps are read after the looper advance above, so each fix's times follow the
        // previous fix's.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) TheApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to the location listeners the app has registered, as the provider would.
        Shadows.shadowOf(lm).simulateLocation(fix);
    }

    static ActivityController<MainActivity> launchHeadingIn() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        // Direction "to" selects each crossing's entry route, the one fixOnRoute reads and the
        // "_to" in the expected route signature.
        TheApplication.getApplication().getSettings().setDirection("to");
        ActivityController<MainActivity> main = AppHost.launch();
        // The returned rows are dropped; the call is made only for its effect before main is
        // handed out.
        AppHost.listRows(main.get());
        return main;
    }

    @Test
    public void aFixOnTheRouteIsDetectedAndAnnouncedWithANotificationThatOpensTheMap() {
        ActivityController<MainActivity> main = launchHeadingIn();
        ServiceController<TrafficReportService> service = startService(main);
        // The service must already be in the foreground, with its notification, before any fix
        // arrives.
        assertNotNull(Shadows.shadowOf(service.get()).getLastForegroundNotification());

        fixOnRoute(3000, 20);
        // A fix 20 m off the route is close enough for the app to pick that route.
        AppHost.waitFor(() -> TheApplication.getApplication().getContent().getUserRoute() != null);
        // The signature joins crossing id and direction: "1" and "to" give "1_to".
        assertEquals("1_to", TheApplication.getApplication().getContent().getUserRoute().getRouteSignature());
        assertTrue(TheApplication.getApplication().isGpsFixed());
        // A length above 1 rules out an empty or single-character value once a fix exists.
        assertTrue(TheApplication.getApplication().getContent().getCheckpointById("1").getDistanceFormated().length() > 1);

        NotificationManager nm = (NotificationManager) TheApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The approach notification is posted with id 0; waitFor polls until it appears.
        AppHost.waitFor(() -> Shadows.shadowOf(nm).getNotification(0) != null);
        Notification near = Shadows.shadowOf(nm).getNotification(0);
        assertEquals("You are approaching the Terespol – Brest border crossing",
                near.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps it: the host delivers its intent to the running activity.
        Intent tap = Shadows.shadowOf(near.contentIntent).getSavedIntent();
        // getSavedIntent reads the wrapped intent without firing the PendingIntent, so only the
        // activity's newIntent handling is exercised.
        main.newIntent(tap);
        AppHost.idle();
        assertTrue(AppHost.page(main.get()) instanceof CheckpointDetailsPage);
        assertEquals("Terespol – Brest", ((TextView) main.get().findViewById(R.id.top_bar_title)).getText().toString());
        // The details page opens on its map view, shown by the map button being selected.
        assertTrue(AppHost.page(main.get()).getView().findViewById(R.id.page_details_btn_map).isSelected());
    }

    @Test
    public void fixesFarFromTheRouteOrTooSoonSendNoReport() {
        ActivityController<MainActivity> main = launchHeadingIn();
        startService(main);
        // Baseline taken before any fix, so the final check counts only reports caused by this
        // test's fixes.
        int reports = AppHost.server().calls("report_time");
        // 500 m off the route is too far for the app to pick it.
        fixOnRoute(3000, 500);
        // Waiting for the last known location shows that the far fix was processed. Idling
        // background work next keeps the null-route check from passing merely because processing
        // had not finished.
        AppHost.waitFor(() -> TheApplication.getApplication().getContent().getLastKnownLocation() != null);
        AppHost.idleBackground();
        assertNull(TheApplication.getApplication().getContent().getUserRoute());

        fixOnRoute(3000, 20);
        AppHost.waitFor(() -> TheApplication.getApplication().getContent().getUserRoute() != null);
        // Unlike the second fix in the queue test, no Thread.sleep comes before this one, and the
        // looper-clock advance inside fixOnRoute alone does not put the user in the queue.
        fixOnRoute(3000, 10);
        AppHost.idleBackground();
        // On the route, but less than a minute after the first fix: not yet in the queue.
        assertTrue(TheApplication.getApplication().getContent().getUserRoute() != null);
        assertFalse(TheApplication.getApplication().getContent().isUserInQueue());
        assertEquals(reports, AppHost.server().calls("report_time"));
    }

    @Test
    public void drivingTheQueueReportsItAndShowsTheOwnRemainingTimeWhichCanBeRefreshed() throws Exception {
        ActivityController<MainActivity> main = launchHeadingIn();
        startService(main);
        // Opens crossing 1's details first so the page is on screen when the report arrives.
        main.get().showCheckpointDetails("1", null);
        AppHost.idle();
        View page = AppHost.page(main.get()).getView();
        int reports = AppHost.server().calls("report_time");

        fixOnRoute(3000, 20);
        AppHost.waitFor(() -> TheApplication.getApplication().getContent().getUserRoute() != null);
        // Reports are at least a minute apart; standing in the queue.
        Thread.sleep(61_000);
        fixOnRoute(3000, 10);
        // One wait covers both conditions: the report count must rise by exactly one and the
        // own-time row must show, in whichever order they happen.
        AppHost.waitFor(() -> AppHost.server().calls("report_time") == reports + 1
                && page.findViewById(R.id.page_details_individual_time).getVisibility() == View.VISIBLE);
        Content content = TheApplication.getApplication().getContent();
        assertTrue(content.getVehicleId() > 0);
        TextView own = page.findViewById(R.id.page_details_individual_time).findViewById(R.id.table_row_value);
        // Compared through Queue.formatWaitingTime so the test does not hard-code the text format.
        assertEquals(pl.gov.tornetix.model.Queue.formatWaitingTime(content.getRouteRemainingTime()), own.getText().toString());
        // While the own time is shown, the crossing-wide time row is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.page_details_global_time).getVisibility());

        View refresh = page.findViewById(R.id.page_details_last_update).findViewById(R.id.table_row_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        // Checked with no idle after the click, so the progress row must be shown by the click
        // handler itself.
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_details_progress).getVisibility());
        // The refresh sends a second report, and the progress row hides once it completes.
        AppHost.waitFor(() -> AppHost.server().calls("report_time") == reports + 2
                && page.findViewById(R.id.page_details_progress).getVisibility() == View.GONE);

        // A database update that no longer lists the route's crossing leaves the own time without
        // the crossing's checking time.
        java.util.List<pl.gov.tornetix.model.CheckpointDef> others = new java.util.ArrayList<>(content.getCheckpoins());
        // Removing from the copy made above leaves the content's own list untouched until
        // updateCheckpointsDatabaseWith is handed the shorter one.
        others.removeIf(c -> c.getId().equals("1"));
        content.updateCheckpointsDatabaseWith(others);
        assertNotNull(content.getRouteRemainingTime());
    }

    @Test
    public void withGpsOffOnlyTheRoutesCrossingHasADistanceAndSortingByItPutsItFirst() {
        ActivityController<MainActivity> main = launchHeadingIn();
        startService(main);
        // Crossing "3" this time, so the route's crossing is not the one whose distance is checked
        // below.
        fixOnRoute("3", 3000, 20);
        AppHost.waitFor(() -> TheApplication.getApplication().getContent().getUserRoute() != null);
        LocationManager lm = (LocationManager) TheApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Sent after disabling GPS, so a receiver that checks provider state finds it off.
        TheApplication.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.idle();
        // With GPS off, crossing 1, which is not on the route, has no distance.
        assertNull(TheApplication.getApplication().getContent().getCheckpointById("1").getDistance());

        AppHost.click(main.get().findViewById(R.id.top_bar_star_icon));
        AppHost.click(main.get().findViewById(R.id.topbar_sort_distance));
        // Rows read as the name followed by " | ". Sorting by distance puts the route's crossing,
        // Slawatycze – Domachevo, ahead of the rows that have no distance.
        assertTrue(AppHost.listRows(main.get()).get(0).startsWith("Slawatycze – Domachevo | "));
    }

    @Test
    public void aServiceStoppedDuringTheBackgroundHighAccuracyBurstLeavesNoLocationUpdates() throws Exception {
        ActivityController<MainActivity> main = launchHeadingIn();
        ServiceController<TrafficReportService> service = startService(main);
        // The user leaves the app; a poor network fix near Terespol starts a short burst of GPS.
        main.get().finish();
        // Runs the activity down to destroyed so only the service remains, as after the user
        // leaves.
        main.pause().stop().destroy();
        TheApplication app = TheApplication.getApplication();
        Float[][] route = app.getContent().getRoute("1", "to");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // Index 6 is the same point that fixOnRoute(3000, ...) would use on crossing 1's entry
        // route.
        fix.setLatitude(route[6][0]);
        fix.setLongitude(route[6][1]);
        // A network fix with 100 m accuracy, coarser than the 10 m GPS fixes above.
        fix.setAccuracy(100);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(fix);
        // The burst is under way once the application reports temporary high accuracy.
        AppHost.waitFor(app::isTemporaryHighAccuracy);

        // The service goes away mid-burst, before the burst's own time limit has passed.
        service.destroy();
        // Sleeps in real time one second past the longest burst, then idles so main-looper work
        // posted meanwhile runs before the checks.
        Thread.sleep(TrafficReportService.MAX_GET_GPS_LOCATION_TIME + 1000);
        AppHost.idle();
        // No location listener may remain after the service is gone and the burst has ended.
        assertTrue(Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(app.isTemporaryHighAccuracy());
    }

    @Test
    public void switchingTheLocationProvidersOffStopsTheServiceAndShowsGpsOff() {
        // No service is started in this test; the check is that the launch's own
        // TrafficReportService is stopped once both providers are off.
        ActivityController<MainActivity> main = launchHeadingIn();
        LocationManager lm = (LocationManager) TheApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TheApplication.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.idle();
        // The menu icon is compared by the drawable resource it was made from.
        assertEquals(R.drawable.top_bar_ico_gps_off, Shadows.shadowOf(((android.widget.ImageView) main.get().findViewById(R.id.top_bar_menu_icon)).getDrawable()).getCreatedFromResId());
        // Only the first recorded stop request is checked.
        Intent stopped = Shadows.shadowOf(TheApplication.getApplication()).getNextStoppedService();
        assertEquals(TrafficReportService.class.getName(), stopped.getComponent().getClassName());
    }
}
