/*
 * Exercises the crossing details page in Robolectric, mostly by driving the app as a user: AppHost
 * stores a returning user's settings, launches against its server and taps a crossing on the list,
 * then each test clicks or sends touch events to the page and its subpages. Assertions compare the
 * screen with the app's Content, the server's call counts and what the map holds. Because all
 * tests share one JVM, the @After reset must run after each of them. The last test only parses
 * JSON and launches nothing.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import pl.gov.tornetix.model.Camera;
import pl.gov.tornetix.model.CheckpointDetails;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.pages.CameraFullscreenPage;
import pl.gov.tornetix.pages.CheckpointDetailsPage;
import pl.gov.tornetix.pages.MessageFullPage;
import pl.gov.tornetix.pages.PopupDataQuality;
import pl.gov.tornetix.pages.PopupTimeHint;
import pl.gov.tornetix.pages.SubpageCamera;
import pl.gov.tornetix.pages.SubpageMap;
import pl.gov.tornetix.pages.SubpageMessages;
import pl.gov.tornetix.pages.SubpageWeather;
import pl.gov.tornetix.view.TouchImageView;

/**
 * Graphics stay in Robolectric's default mode here; only the messages test switches to native
 * mode, for its text layout.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @After
    public void tearDown() {
        // Clears the EventBus default instance and nineoldandroids' animation state, so the next
        // test does not receive this test's subscribers or animations.
        AppHost.endProcess();
    }

    /** Belarus for cars, the crossing of the list's first row opened. */
    static CheckpointDetailsPage openFirst(MainActivity main) {
        // listRows waits until the list page is shown and GetQueuesTask has left the task queue,
        // so row views exist with the server's data.
        AppHost.listRows(main);
        ListView list = AppHost.page(main).getView().findViewById(R.id.list_view);
        // tap sends real touch events because the row reacts to touch; row() unwraps the drag-sort
        // frame so the tap lands on the adapter's view.
        AppHost.tap(AppHost.row(list, 1));
        AppHost.waitFor(() -> AppHost.page(main) instanceof CheckpointDetailsPage);
        CheckpointDetailsPage page = (CheckpointDetailsPage) AppHost.page(main);
        // The details page starts its own background loading, so all queued tasks must finish
        // before the caller asserts on its content.
        AppHost.waitFor(() -> TheApplication.getApplication().getTaskQueue().getAllTaskCount() == 0);
        return page;
    }

    /**
     * Looks only among the page's child fragments and fails with the missing type's name, so a
     * subpage that was never added shows up clearly.
     */
    private static <T extends Fragment> T subpage(CheckpointDetailsPage page, Class<T> type) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.table_row_value)).getText().toString();
    }

    private static MainActivity start() {
        // Stores language, country and vehicle type 0 as earlier settings, grants the location
        // permissions and marks the tutorial as shown, so the launch goes straight to the list.
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        return AppHost.launch().get();
    }

    @Test
    public void detailsShowTheQueueLanesAndUpdateAndTheStarTogglesTheFavourite() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        // Expected values are read from Content with the same crossing "1", vehicle type 0 and
        // direction "from", so they follow the server data rather than fixed strings.
        Queue queue = TheApplication.getApplication().getContent().getQueueFor("1", 0, "from");
        assertEquals("Terespol – Brest", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
        View root = page.getView();
        assertEquals("Exit", ((TextView) root.findViewById(R.id.table_header_direction_name)).getText().toString());
        assertEquals(queue.getWaitTimeFormated().toString(), value(root.findViewById(R.id.page_details_global_time)));
        // The open-lanes row fills in later than the rest of the page, so it is polled instead of
        // asserted at once.
        AppHost.waitFor(() -> value(root.findViewById(R.id.page_details_open_lines)).equals("4 of 4"));
        assertEquals(queue.getGeneratedFormatted().toString(), value(root.findViewById(R.id.page_details_last_update)));
        assertEquals(View.GONE, root.findViewById(R.id.page_details_individual_time).getVisibility());

        View star = main.findViewById(R.id.top_bar_star_icon);
        // Two clicks check both directions of the toggle: the first adds crossing "1" and selects
        // the star, the second removes it.
        AppHost.click(star);
        assertTrue(TheApplication.getApplication().getContent().isFavorite("1"));
        assertTrue(star.isSelected());
        AppHost.click(star);
        assertFalse(TheApplication.getApplication().getContent().isFavorite("1"));

        // Buses have their own lanes here: one, open.
        AppHost.click(main.findViewById(R.id.top_bar_traffic_icon));
        // The first click opens the top bar's vehicle choice and this one picks buses, after which
        // the lane counts are recomputed for that vehicle.
        AppHost.click(main.findViewById(R.id.topbar_traffic_bus));
        AppHost.waitFor(() -> value(root.findViewById(R.id.page_details_open_lines)).equals("1 of 1"));
    }

    @Test
    public void mapDrawsTheCrossingAndTheQueueAlongTheRoute() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        SubpageMap map = subpage(page, SubpageMap.class);
        GoogleMap[] googleMap = new GoogleMap[1];
        map.getMapAsync(m -> googleMap[0] = m);
        // Waiting for two polylines ensures the map has drawn everything; the one at index 1 is
        // checked as the queue.
        AppHost.waitFor(() -> googleMap[0].getPolylines().size() == 2);

        assertEquals("Terespol – Brest", googleMap[0].getMarkers().get(0).getTitle());
        int range = TheApplication.getApplication().getContent().getQueueFor("1", 0, "from").getRange();
        Float[][] route = TheApplication.getApplication().getContent().getRoute("1", "from");
        List<LatLng> queue = googleMap[0].getPolylines().get(1).getPoints();
        // Counts the route points whose third value is within the queue's range: with a range of
        // 500 and points at 0, 300 and 700, the queue line should have 2 points.
        int expected = 0;
        for (Float[] point : route) {
            if (point[2] <= range) {
                expected++;
            }
        }
        assertEquals(expected, queue.size());
        // The queue line begins at the route's first point, compared within 1e-5 degrees.
        assertEquals(route[0][0], queue.get(0).latitude, 1e-5);

        Location me = new Location("gps");
        me.setLatitude(52.10);
        me.setLongitude(23.50);
        // Setting a location makes the map move its camera; the centre must then fall strictly
        // between this location's longitude and the fixed bound.
        googleMap[0].setMyLocation(me);
        LatLng centre = googleMap[0].getCameraPosition().target;
        assertTrue(centre.longitude < 23.6578 && centre.longitude > 23.50);

        ViewGroup mapView = (ViewGroup) map.getView();
        long t = SystemClock.uptimeMillis();
        // A 40-pixel drag moves the map by hand, which shows the autoscale button; clicking it
        // hides the button again.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 90, 90, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 90, 0));
        ImageView autoscale = findImage(mapView, R.drawable.scalingmap_btn);
        assertEquals(View.VISIBLE, autoscale.getVisibility());
        AppHost.click(autoscale);
        assertEquals(View.GONE, autoscale.getVisibility());
    }

    private static ImageView findImage(ViewGroup group, int drawable) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Matches on the resource id the drawable was created from, searching depth-first and
            // returning the first hit.
            if (child instanceof ImageView && Shadows.shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
                return (ImageView) child;
            }
            if (child instanceof ViewGroup) {
                ImageView found = findImage((ViewGroup) child, drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void camerasLoadTheStillAndASecondTapChoosesAnother() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        // The direction is stored before launch, so the page opens on the "to" side, whose camera
        // description reads as entry lanes.
        TheApplication.getApplication().getSettings().setDirection("to");
        MainActivity main = AppHost.launch().get();
        CheckpointDetailsPage page = openFirst(main);
        AppHost.click(page.getView().findViewById(R.id.page_details_btn_camera));
        SubpageCamera camera = subpage(page, SubpageCamera.class);
        ImageView still = camera.getView().findViewById(R.id.subpage_camera_image);
        AppHost.waitFor(() -> still.getVisibility() == View.VISIBLE && still.getDrawable() instanceof BitmapDrawable);
        // A positive count of camera calls shows the still came from the server and not from a
        // cache or placeholder.
        assertTrue(AppHost.server().calls("camera") > 0);
        assertEquals("Terespol – Brest – entry lanes",
                ((TextView) camera.getView().findViewById(R.id.subpage_camera_description)).getText().toString());

        // With a camera already shown, a second click opens the selection list of the side's two
        // cameras instead of reloading.
        AppHost.click(page.getView().findViewById(R.id.page_details_btn_camera));
        ViewGroup choices = page.getView().findViewById(R.id.page_details_camera_selection_container);
        assertEquals(2, choices.getChildCount());
        assertEquals("Entry road", ((TextView) choices.getChildAt(1)).getText().toString());
        AppHost.click(choices.getChildAt(1));
        // Picking the second choice selects camera index 1 and closes the selection panel.
        assertEquals(1, camera.getSelectedCamera());
        assertEquals(View.GONE, page.getView().findViewById(R.id.page_details_camera_selection).getVisibility());
        AppHost.waitFor(() -> camera.getView().findViewById(R.id.subpage_camera_description).getVisibility() == View.GONE
                && still.getVisibility() == View.VISIBLE && still.getDrawable() instanceof BitmapDrawable);
        // The entry road's camera has no description, so its fullscreen page shows none.
        doubleTap(still, 100, 100);
        AppHost.idle();
        assertEquals("", ((TextView) main.findViewById(R.id.camera_fullscreen_description)).getText().toString());
        main.onBackPressed();
        AppHost.idle();

        // The exit side has only one camera, which shows.
        AppHost.click(page.getView().findViewById(R.id.header_right_column_label));
        AppHost.waitFor(() -> "Terespol – Brest – exit lanes".equals(
                ((TextView) camera.getView().findViewById(R.id.subpage_camera_description)).getText().toString()));
    }

    @Test
    public void doubleTapOpensTheCameraFullscreenWhereItZoomsAndPans() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        AppHost.click(page.getView().findViewById(R.id.page_details_btn_camera));
        SubpageCamera camera = subpage(page, SubpageCamera.class);
        ImageView still = camera.getView().findViewById(R.id.subpage_camera_image);
        AppHost.waitFor(() -> still.getVisibility() == View.VISIBLE && still.getDrawable() instanceof BitmapDrawable);
        doubleTap(still, 100, 100);
        AppHost.idle();
        assertTrue(AppHost.page(main) instanceof CameraFullscreenPage);

        TouchImageView full = main.findViewById(R.id.camera_image);
        // The fitted matrix is kept so the zoom and reset checks can compare against it.
        float[] fitted = values(full.getImageMatrix());
        doubleTap(full, full.getWidth() / 2f, full.getHeight() / 2f);
        float[] zoomed = values(full.getImageMatrix());
        // Starting from fitted, a double tap multiplies the scale by 2.5: a fitted scale of 0.5
        // becomes 1.25.
        assertEquals(fitted[Matrix.MSCALE_X] * 2.5f, zoomed[Matrix.MSCALE_X], 1e-3);

        // Starting a second later keeps this down event from being taken as a further tap of the
        // preceding double tap.
        long t = SystemClock.uptimeMillis() + 1000;
        full.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Two 30-pixel moves to the right; the first may fall within the touch slop, but together
        // they pan the image right.
        full.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 130, 100, 0));
        full.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 160, 100, 0));
        full.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 160, 100, 0));
        float[] panned = values(full.getImageMatrix());
        assertTrue(panned[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X]);
        // Never past the image's left edge.
        assertTrue(panned[Matrix.MTRANS_X] <= 0);

        // At zoom above 1 a double tap restores the fitted scale.
        doubleTap(full, full.getWidth() / 2f, full.getHeight() / 2f);
        assertEquals(fitted[Matrix.MSCALE_X], values(full.getImageMatrix())[Matrix.MSCALE_X], 1e-3);
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    /**
     * Two taps 80 ms apart at the same point, within the gesture detector's double-tap timeout;
     * every event shares one time base.
     */
    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, to find where the link is
    public void messagesShowUnreadUntilOpenedInFull() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        TextView badge = page.getView().findViewById(R.id.page_details_btn_info_counter);
        // The badge shows the unread count once the page's messages have loaded.
        AppHost.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // The image call count is taken before opening, so the full message can be shown to fetch
        // its images.
        int images = AppHost.server().calls("image");
        AppHost.click(page.getView().findViewById(R.id.page_details_btn_info));
        SubpageMessages messages = subpage(page, SubpageMessages.class);
        ListView list = messages.getView().findViewById(R.id.subpage_messages_listview);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        assertEquals("Roadworks before Terespol – Brest",
                ((TextView) list.getChildAt(0).findViewById(R.id.message_item_title)).getText().toString());
        AppHost.click(list.getChildAt(0));

        assertTrue(AppHost.page(main) instanceof MessageFullPage);
        // Opening a message in full marks it as read by its id.
        assertTrue(TheApplication.getApplication().getContent().isMessageRead("n1-1"));
        AppHost.waitFor(() -> AppHost.server().calls("image") > images);
        TextView body = main.findViewById(R.id.message_item_lead);
        Spanned text = (Spanned) body.getText();
        // Uses the first link's start offset plus one, a character inside the link; x adds the
        // padding to that character's position, and y is the middle of its line.
        int start = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]);
        android.text.Layout layout = body.getLayout();
        int line = layout.getLineForOffset(start + 1);
        float x = body.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start + 1);
        float y = body.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        android.content.Intent[] started = new android.content.Intent[1];
        // A tap on the link starts a view intent, which is polled because the click is handled
        // through the looper.
        AppHost.waitFor(() -> (started[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null);
        android.content.Intent browser = started[0];
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.granica.gov.pl", browser.getDataString());
        main.onBackPressed();
        AppHost.idle();
        // After going back, the badge counts one fewer, since one of the two messages is now read.
        assertEquals("1", ((TextView) AppHost.page(main).getView().findViewById(R.id.page_details_btn_info_counter)).getText().toString());
    }

    @Test
    public void weatherShowsTheNearestObservationAndOffersRetryAfterAFailure() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        // Failing is switched off in finally because the server is shared by every test in the
        // run; left on, later tests would fail too.
        AppHost.server().setFailing(true);
        try {
            AppHost.click(page.getView().findViewById(R.id.page_details_btn_weather));
            View error = subpage(page, SubpageWeather.class).getView().findViewById(R.id.subpage_weather_error);
            AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            AppHost.server().setFailing(false);
        }
        // The weather subpage's view is looked up again for the retry and content checks.
        View root = subpage(page, SubpageWeather.class).getView();
        AppHost.click(root.findViewById(R.id.subpage_weather_retry));
        AppHost.waitFor(() -> root.findViewById(R.id.subpage_weather_content).getVisibility() == View.VISIBLE);
        assertEquals("overcast clouds", ((TextView) root.findViewById(R.id.subpage_weather_description)).getText().toString());
        assertEquals("-3°C", ((TextView) root.findViewById(R.id.subpage_weather_temperature)).getText().toString());
        assertEquals("Wind: 15 km/h", ((TextView) root.findViewById(R.id.subpage_weather_wind)).getText().toString());
        assertEquals("Rain: 0.0 mm", ((TextView) root.findViewById(R.id.subpage_weather_rain)).getText().toString());
        // The icon is checked by the resource it was created from, not by its pixels.
        assertEquals(R.drawable.weather_04d, Shadows.shadowOf(((ImageView) root.findViewById(R.id.subpage_weather_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void belarusianWeatherIsTranslatedFromTheBundledTable() {
        // With language "be" the description comes from the bundled translation table rather than
        // the server text.
        AppHost.returningUser("be", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        CheckpointDetailsPage page = openFirst(main);
        AppHost.click(page.getView().findViewById(R.id.page_details_btn_weather));
        View root = subpage(page, SubpageWeather.class).getView();
        AppHost.waitFor(() -> root.findViewById(R.id.subpage_weather_content).getVisibility() == View.VISIBLE);
        assertEquals("пахмурна", ((TextView) root.findViewById(R.id.subpage_weather_description)).getText().toString());
    }

    @Test
    public void timeHintAndDataQualityPopupsCloseOnATapAndOfferSharing() {
        MainActivity main = start();
        CheckpointDetailsPage page = openFirst(main);
        AppHost.click(page.getView().findViewById(R.id.page_details_global_time).findViewById(R.id.table_row_right_pane));
        // The time hint is looked up under the "PopupDataQuality" tag, the same tag the data
        // quality popup uses below, so a null result after the click means it closed.
        PopupTimeHint hint = (PopupTimeHint) main.getSupportFragmentManager().findFragmentByTag("PopupDataQuality");
        assertNotNull(hint);
        AppHost.click(hint.getView());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PopupDataQuality") == null);

        AppHost.click(page.getView().findViewById(R.id.page_details_last_update).findViewById(R.id.table_row_right_pane));
        PopupDataQuality quality = (PopupDataQuality) main.getSupportFragmentManager().findFragmentByTag("PopupDataQuality");
        AppHost.click(quality.getView().findViewById(R.id.page_data_share_app));
        // The share button hands an intent to the system chooser rather than to a single app.
        assertEquals(android.content.Intent.ACTION_CHOOSER, Shadows.shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void camerasAreFilteredByDirection() {
        // Three cameras, one "from" and two "to", check that getCameras keeps only the matching
        // direction, in source order.
        CheckpointDetails details = TheApplication.getGson().fromJson("{\"id\":\"1\",\"cameras\":["
                + "{\"direction\":\"from\",\"name\":\"a\"},{\"direction\":\"to\",\"name\":\"b\"},{\"direction\":\"to\",\"name\":\"c\"}]}",
                CheckpointDetails.class);
        List<Camera> to = details.getCameras("to");
        assertEquals(2, to.size());
        assertEquals("b", to.get(0).getName());
        assertEquals("a", details.getCameras("from").get(0).getName());
    }
}
