/*
 * Robolectric tests of the favourites screen. Each test launches a returning English-language user
 * set to Ukraine and vehicle type 0, marks three crossings as favourites, and opens the screen
 * from the side menu. Tapping the top bar's options icon turns on edit mode, which shows a drag
 * handle and a remove button on each row. The tests then check both the visible rows and the
 * ordered favourite ids kept by the application's content. frames and drag step the paused main
 * looper and send touch events by hand, so that the list's drag-and-drop runs to its end inside
 * the test.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import pl.gov.tornetix.pages.FavoritesPage;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Each test launches its own app through AppHost, so AppHost.endProcess runs after every test,
     * whether it passed or failed.
     */
    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** Terespol, Kukuryki (trucks only) and Slawatycze are favourites; cars are shown. */
    private static FavoritesPage openFavorites(MainActivity main) {
        // The main list is loaded first, so the toggles below act on content that already holds
        // the crossings.
        AppHost.listRows(main);
        Content content = TheApplication.getApplication().getContent();
        // The ids are toggled in the order 1, 2, 3, and favorites() keeps that order. The tests
        // rely on it: removing "1" leaves ["2", "3"].
        for (String id : new String[] {"1", "2", "3"}) {
            content.toggleFavorite(id);
        }
        AppHost.sideMenu(main, R.id.menu_btn_favorites);
        FavoritesPage page = (FavoritesPage) AppHost.page(main);
        // Waits for four child views in the list view, although AppHost.rows finds only two rows.
        // The count is therefore of laid-out children, not of favourites.
        AppHost.waitFor(() -> ((ListView) page.getView().findViewById(R.id.list_view)).getChildCount() == 4);
        return page;
    }

    private static MainActivity start() {
        AppHost.returningUser("en", Content.Country.UKRAINA, 0);
        return AppHost.launch().get();
    }

    /**
     * Returns the ordered favourite ids as the content holds them. The assertions compare this
     * list to the order shown on screen.
     */
    private static List<String> favorites() {
        return TheApplication.getApplication().getContent().getFavorites();
    }

    @Test
    public void favouritesShowTheirQueuesAndEditModeRemovesWithConfirmation() {
        MainActivity main = start();
        FavoritesPage page = openFavorites(main);
        ListView list = page.getView().findViewById(R.id.list_view);
        List<String> rows = AppHost.rows(list);
        // Three favourites give two rows, because the trucks-only crossing is hidden while cars
        // are shown.
        assertEquals(2, rows.size());
        // A row reads as "name | h:mm", for example "Terespol – Brest | 1:05".
        assertTrue(rows.get(0), rows.get(0).matches("Terespol – Brest \\| \\d+:\\d\\d"));
        assertEquals("Favourites", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());

        AppHost.click(main.findViewById(R.id.top_bar_options_icon));
        // Rows are numbered from 1, so this is the first row, Terespol.
        View row = AppHost.row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkpoint_handle_btn).getVisibility());
        AppHost.click(row.findViewById(R.id.checkpoint_remove_btn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Terespol – Brest from favourites?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The confirmation is accepted, and AppHost.idle lets the removal finish before the
        // assertions run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("2", "3"), favorites());
        assertEquals(1, AppHost.rows(list).size());
    }

    /**
     * The screen's frames for the given time. The list's drop animation posts itself again until
     * its time is up, so the clock moves on a frame at a time, and each frame runs what is due.
     */
    private static void frames(int millis) {
        // The main looper is paused, so a posted task runs only when this loop asks for it.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // Each step is one 16 ms frame, so the time is rounded up to whole frames. For example,
        // 600 becomes 38 frames, which is 608 ms.
        for (int t = 0; t < millis; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 20 tasks run per frame. A task that posts itself again for the same moment
            // therefore cannot hold the loop forever.
            for (int task = 0; task < 20 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
        }
    }

    /** A finger down on the view, moved by dy in steps, then lifted. */
    private static void drag(View view, int dy) {
        // The touch point is the centre of the view, in window coordinates, because the events are
        // sent to the root view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        // Every event in the gesture shares this down time, as MotionEvent expects within one
        // gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The view moves in ten equal steps, 32 ms apart. For example, dy = -150 puts y at -15,
        // -30, and so on, down to -150.
        for (int step = 1; step <= 10; step++) {
            frames(32);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        frames(32);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // After the lift, 600 ms of frames let the drop animation finish before the test reads the
        // list.
        frames(600);
    }

    @Test
    public void aDragByTheHandleReordersTheFavouritesOfTheShownRows() {
        MainActivity main = start();
        FavoritesPage page = openFavorites(main);
        ListView list = page.getView().findViewById(R.id.list_view);
        AppHost.click(main.findViewById(R.id.top_bar_options_icon));
        // Shown: Terespol (row 1) and Slawatycze (row 2); Kukuryki is filtered out for cars.
        // Slawatycze is dragged by its handle above Terespol.
        View handle = AppHost.row(list, 2).findViewById(R.id.checkpoint_handle_btn);
        // Moves the handle up by one and a half row heights, which carries Slawatycze past the
        // middle of row 1. For example, with rows 100 px tall, dy is -150.
        drag(handle, -(int) (1.5f * AppHost.row(list, 1).getHeight()));
        // Slawatycze (3) moves ahead of Terespol (1). The hidden crossing (2) keeps its place
        // after both.
        assertEquals(Arrays.asList("3", "1", "2"), favorites());
        assertTrue(AppHost.rows(list).get(0).startsWith("Slawatycze – Domachevo"));

        // After the reorder, row 1 is Slawatycze, so its remove button brings up the dialog for
        // that crossing.
        AppHost.click(AppHost.row(list, 1).findViewById(R.id.checkpoint_remove_btn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Slawatycze – Domachevo from favourites?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("1", "2"), favorites());

        // A row tap in edit mode leaves it; outside it, a row tap opens the crossing.
        AppHost.tap(AppHost.row(list, 1));
        AppHost.waitFor(() -> AppHost.row(list, 1).findViewById(R.id.checkpoint_handle_btn).getVisibility() == View.GONE);
        // Edit mode is now off, so the same tap opens the crossing's details page.
        AppHost.tap(AppHost.row(list, 1));
        AppHost.waitFor(() -> AppHost.page(main) instanceof pl.gov.tornetix.pages.CheckpointDetailsPage);
    }
}
