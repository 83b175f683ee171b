/*
 * Robolectric tests of the main activity's navigation. They cover the first load, the sort,
 * traffic-type and country menus, the direction header, pull-to-refresh, the side menu's pages,
 * website and share entries, and the back key. Most tests set up a returning user with a language,
 * a country and a vehicle type, launch the activity, and wait for the list rows through
 * AppHost.listRows before acting. The assertions read both the views and the application's
 * Settings and Content. names and minutes parse AppHost row strings of the form "name | h:mm".
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import pl.gov.tornetix.model.Queue;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.evtario.lib.views.CollapsableLinearLayout;
import pl.gov.tornetix.pages.CheckpointListPage;
import pl.gov.tornetix.pages.FavoritesPage;
import pl.gov.tornetix.pages.ForecastListPage;
import pl.gov.tornetix.pages.SettingsPage;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    private static MainActivity start(Content.Country country, int vehicle) {
        AppHost.returningUser("en", country, vehicle);
        return AppHost.launch().get();
    }

    /**
     * Keeps the text before " | ". For example, "Terespol – Brest | 1:05" gives "Terespol –
     * Brest". A row without the separator makes substring throw.
     */
    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    /**
     * Skips the three-character separator, then turns h:mm into minutes. For example, "1:05" gives
     * 65.
     */
    private static int minutes(String row) {
        String[] hm = row.substring(row.indexOf(" | ") + 3).split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void firstLoadShowsPleaseWaitThenTheListOrItsEmptyText() {
        // Vehicle type 2 in Russia is expected to give an empty list, so the test can check the
        // empty text.
        AppHost.returningUser("en", Content.Country.ROSJA, 2);
        Content content = TheApplication.getApplication().getContent();
        MainActivity main;
        // Holding the database keeps its first load running while the app starts.
        synchronized (content) {
            main = AppHost.launch().get();
            // While the lock is held, only the loading notice can be checked.
            assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_loading_info).getVisibility());
        }
        List<String> rows = AppHost.listRows(main);
        assertTrue(rows.toString(), rows.isEmpty());
        // The loading notice is hidden once the first load ends, and the empty text takes its
        // place.
        AppHost.waitFor(() -> main.findViewById(R.id.activity_main_loading_info).getVisibility() == View.GONE);
        TextView empty = AppHost.page(main).getView().findViewById(R.id.list_view_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No open border crossings for this vehicle type and direction.", empty.getText().toString());
    }

    @Test
    public void sortMenuOrdersByEachCriterionAndASecondTapReverses() {
        MainActivity main = start(Content.Country.UKRAINA, 0);
        AppHost.listRows(main);
        // The star icon opens the sort menu. Picking a criterion closes it again.
        AppHost.click(main.findViewById(R.id.top_bar_star_icon));
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_sort_menu).getVisibility());
        AppHost.click(main.findViewById(R.id.topbar_sort_name));
        assertEquals(View.GONE, main.findViewById(R.id.top_bar_sort_menu).getVisibility());
        List<String> byName = names(AppHost.listRows(main));
        List<String> sorted = new ArrayList<>(byName);
        // Sorting a copy with natural String order gives the expected order by name.
        java.util.Collections.sort(sorted);
        assertEquals(sorted, byName);

        AppHost.click(main.findViewById(R.id.top_bar_star_icon));
        // The current criterion stays selected. Tapping it again switches to the reverse order,
        // NAME_DESC.
        assertTrue(main.findViewById(R.id.topbar_sort_name).isSelected());
        AppHost.click(main.findViewById(R.id.topbar_sort_name));
        assertEquals(Settings.SortMethod.NAME_DESC, TheApplication.getApplication().getSettings().getSortMethod());
        assertEquals("Zosin – Ustyluh", names(AppHost.listRows(main)).get(0));

        AppHost.click(main.findViewById(R.id.top_bar_star_icon));
        AppHost.click(main.findViewById(R.id.topbar_sort_time));
        List<String> byTime = AppHost.listRows(main);
        // Sorting by time must keep the waits non-decreasing, checked on each neighbouring pair.
        for (int i = 1; i < byTime.size(); i++) {
            assertTrue(byTime.toString(), minutes(byTime.get(i - 1)) <= minutes(byTime.get(i)));
        }
        AppHost.click(main.findViewById(R.id.top_bar_star_icon));
        // After sorting by time, the name option is no longer selected.
        assertFalse(main.findViewById(R.id.topbar_sort_name).isSelected());
        AppHost.click(main.findViewById(R.id.topbar_sort_time));
        List<String> byTimeDesc = AppHost.listRows(main);
        for (int i = 1; i < byTimeDesc.size(); i++) {
            assertTrue(byTimeDesc.toString(), minutes(byTimeDesc.get(i - 1)) >= minutes(byTimeDesc.get(i)));
        }
    }

    @Test
    public void trafficTypeMenuShowsTheListForTrucks() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        // The car list does not include the trucks-only crossing.
        assertFalse(names(AppHost.listRows(main)).contains("Kukuryki – Kozlovichi"));
        AppHost.click(main.findViewById(R.id.top_bar_traffic_icon));
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_traffic_menu).getVisibility());
        AppHost.click(main.findViewById(R.id.topbar_traffic_truck));
        // Type 1 is trucks, and the icon's content description follows the choice.
        assertEquals(1, TheApplication.getApplication().getSettings().getTrafficType());
        assertEquals("Trucks", main.findViewById(R.id.top_bar_traffic_icon).getContentDescription().toString());
        // Checks both the names and their order.
        assertEquals(List.of("Kukuryki – Kozlovichi", "Bobrowniki – Berestovitsa", "Kuznica – Bruzgi"),
                names(AppHost.listRows(main)));
    }

    @Test
    public void trafficTypeMenuForACrossingDisablesTypesWithoutLanes() {
        MainActivity main = start(Content.Country.BIALORUS, 1);
        AppHost.listRows(main);
        // Opens the traffic-type menu for crossing 2 only. The car and bus options are disabled,
        // and trucks stays enabled.
        main.toggleTrafficTypeMenu(TheApplication.getApplication().getContent().getCheckpointById("2"));
        assertFalse(main.findViewById(R.id.topbar_traffic_car).isEnabled());
        assertTrue(main.findViewById(R.id.topbar_traffic_truck).isEnabled());
        assertFalse(main.findViewById(R.id.topbar_traffic_bus).isEnabled());
    }

    @Test
    public void countryMenuAndSideMenuSwitchTheCountry() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        AppHost.listRows(main);
        // Tapping the top bar opens the country menu, and choosing Russia sets the title to "RU".
        AppHost.click(main.findViewById(R.id.top_bar));
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_country_menu).getVisibility());
        AppHost.click(main.findViewById(R.id.topbar_country_ru));
        assertEquals("RU", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
        assertTrue(names(AppHost.listRows(main)).contains("Goldap – Gusev"));

        // The side menu offers the two other countries. Tapping one switches the country, and
        // AppHost.idle lets the switch finish before the check.
        TextView alt1 = main.findViewById(R.id.menu_btn_country_alt_1);
        assertEquals("Belarus", alt1.getText().toString());
        assertEquals("Ukraine", ((TextView) main.findViewById(R.id.menu_btn_country_alt_2)).getText().toString());
        alt1.performClick();
        AppHost.idle();
        assertEquals(Content.Country.BIALORUS, TheApplication.getApplication().getSettings().getCountry());
        assertTrue(names(AppHost.listRows(main)).contains("Terespol – Brest"));
    }

    @Test
    public void directionLabelSwitchesToEntry() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        AppHost.listRows(main);
        View header = AppHost.page(main).getView().findViewById(R.id.header_right_column_label);
        // Tapping the header switches the direction from "from" to "to" and relabels the column
        // "Entry".
        AppHost.click(header);
        assertEquals("to", TheApplication.getApplication().getSettings().getDirection());
        assertEquals("Entry", ((TextView) header.findViewById(R.id.table_header_direction_name)).getText().toString());
        // The first row must show the content's queue for crossing 1, type 0, direction "to", in
        // its formatted wait.
        Queue shown = TheApplication.getApplication().getContent().getQueueFor("1", 0, "to");
        assertEquals("Terespol – Brest | " + shown.getWaitTimeFormated(), AppHost.listRows(main).get(0));
    }

    @Test
    public void switchingTheDirectionShowsTheCrossingsOpenThatWay() {
        MainActivity main = start(Content.Country.ROSJA, 1);
        // Trucks leave Poland at Gronowo, but can't enter there.
        AppHost.waitFor(() -> names(AppHost.listRows(main)).contains("Gronowo – Mamonovo"));
        AppHost.click(AppHost.page(main).getView().findViewById(R.id.header_right_column_label));
        // In the "to" direction, Gronowo drops out and exactly these three crossings remain, in
        // this order.
        assertEquals(List.of("Grzechotki – Mamonovo II", "Bezledy – Bagrationovsk", "Goldap – Gusev"),
                names(AppHost.listRows(main)));
    }

    @Test
    public void pullingTheListDownFetchesTheQueuesAgain() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        AppHost.listRows(main);
        int before = AppHost.server().calls("queue");
        ListView list = AppHost.page(main).getView().findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        // A pull gesture of 40 moves, each 40 px lower and 16 ms later. It ends with the finger
        // lifted 1600 px below the start, at 700 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, 100 + i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 1700, 0));
        // A new queue call to the server shows that the pull started a refresh.
        AppHost.waitFor(() -> AppHost.server().calls("queue") > before);
    }

    @Test
    public void sideMenuOpensPagesTheWebsiteAndSharing() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        AppHost.listRows(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        AppHost.click(main.findViewById(R.id.top_bar_menu_icon));
        // The drawer animates, so frames are run before its state is checked.
        AppHost.frames(main, 600);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        CollapsableLinearLayout countries = main.findViewById(R.id.menu_countries_alt);
        // The check is against the state before the tap, so it holds whether the list of countries
        // started expanded or collapsed.
        boolean expanded = countries.isExpanded();
        AppHost.click(main.findViewById(R.id.menu_btn_current_country));
        AppHost.frames(main, 400);
        assertEquals(!expanded, countries.isExpanded());

        // The menu ids and the page classes they should open are paired by index. Ids are looked
        // up by name through getIdentifier.
        String[] pages = {"menu_btn_forecast", "menu_btn_favorites", "menu_btn_settings", "menu_btn_times"};
        Class<?>[] shown = {ForecastListPage.class, FavoritesPage.class, SettingsPage.class, CheckpointListPage.class};
        for (int i = 0; i < pages.length; i++) {
            // The drawer is reopened only if the previous choice closed it.
            if (!drawer.isDrawerOpen(Gravity.LEFT)) {
                AppHost.click(main.findViewById(R.id.top_bar_menu_icon));
                AppHost.frames(main, 600);
            }
            AppHost.click(main.findViewById(main.getResources().getIdentifier(pages[i], "id", main.getPackageName())));
            AppHost.frames(main, 600);
            assertEquals(shown[i], AppHost.page(main).getClass());
            assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        }

        AppHost.sideMenu(main, R.id.menu_btn_granica);
        // The website entry starts a VIEW intent for the border service's site.
        Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.granica.gov.pl", web.getDataString());

        // Share starts a chooser that wraps a SEND intent whose text contains the package name.
        AppHost.click(main.findViewById(R.id.menu_btn_share));
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("pl.gov.tornetix"));
        List<Tracker> trackers = GoogleAnalytics.getInstance(main).getTrackers();
        // Takes the last hit of the last tracker. "ea" is the analytics event action, and here it
        // must be "share".
        Map<String, String> last = trackers.get(trackers.size() - 1).getHits().get(trackers.get(trackers.size() - 1).getHits().size() - 1);
        assertEquals("share", last.get("ea"));
    }

    @Test
    public void backClosesMenusAndPagesThenAsksBeforeExiting() {
        MainActivity main = start(Content.Country.BIALORUS, 0);
        AppHost.listRows(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The menu key opens the drawer, and back closes it.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppHost.frames(main, 600);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        AppHost.frames(main, 600);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        AppHost.click(main.findViewById(R.id.top_bar_star_icon));
        // Back also closes an open sort menu.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.top_bar_sort_menu).getVisibility());

        ListView list = AppHost.page(main).getView().findViewById(R.id.list_view);
        AppHost.tap(AppHost.row(list, 1));
        AppHost.waitFor(() -> AppHost.page(main) instanceof pl.gov.tornetix.pages.CheckpointDetailsPage);
        // From a crossing's details page, back returns to the checkpoint list.
        main.onBackPressed();
        AppHost.idle();
        assertTrue(AppHost.page(main) instanceof CheckpointListPage);

        // On the list itself, back asks for confirmation. Accepting it finishes the activity.
        main.onBackPressed();
        AppHost.idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close the application?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
    }
}
