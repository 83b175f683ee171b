/*
 * Checks the home-screen widget: which favourite crossing it shows, how its arrow, traffic-type
 * and direction buttons change the shown queue, where a tap on it leads, and how a boot-time alarm
 * refreshes it. Each test launches the app as a returning Belarus user. placeWidget then marks
 * crossings 1 and 6 as favourites and places a widget. The helpers use that widget's id to read
 * its current view after each click and idle.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.pages.CheckpointDetailsPage;
import pl.gov.tornetix.widget.GranicaAppWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Belarus for cars, with Terespol and Kuznica as favourites, and a widget placed. */
    private static int placeWidget(ActivityController<MainActivity> main) {
        // Called before the favourites are toggled; its rows are not used.
        AppHost.listRows(main.get());
        // With these two favourites the widget shows crossing 1 first and crossing 6 after one
        // right arrow.
        TheApplication.getApplication().getContent().toggleFavorite("1");
        TheApplication.getApplication().getContent().toggleFavorite("6");
        AppWidgetManager awm = AppWidgetManager.getInstance(TheApplication.getApplication());
        // Returns the new widget's id, which keys its views and its WIDGET_CONFIG_ preferences.
        return Shadows.shadowOf(awm).createWidget(GranicaAppWidgetProvider.class, R.layout.widget);
    }

    private static View widget(int id) {
        // Read again at each call, after every click and idle, so the assertions see the widget's
        // latest views.
        return Shadows.shadowOf(AppWidgetManager.getInstance(TheApplication.getApplication())).getViewFor(id);
    }

    @Test
    public void widgetShowsTheFirstFavouriteAndItsButtonsCycleAndItsTapOpensTheCrossing() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        int id = placeWidget(main);
        // The widget starts on cars (type 0) in the outbound direction "from".
        Queue terespol = TheApplication.getApplication().getContent().getQueueFor("1", 0, "from");
        assertEquals("Terespol – Brest", text(widget(id), R.id.widget_checkpoint_name));
        assertEquals(terespol.getWaitTimeFormated().toString(), text(widget(id), R.id.widget_waiting_time_value));
        // Both this text and the lane container's child count below use 4.
        assertEquals(main.get().getString(R.string.one_from, terespol.getOpenLines(), 4), text(widget(id), R.id.widget_open_lanes_value));
        assertEquals(4, ((ViewGroup) widget(id).findViewById(R.id.widget_open_lanes_container)).getChildCount());

        // Each button click is followed by an idle so the widget's update runs before it is read.
        widget(id).findViewById(R.id.widget_btn_arrow_right).performClick();
        AppHost.idle();
        assertEquals("Kuznica – Bruzgi", text(widget(id), R.id.widget_checkpoint_name));
        widget(id).findViewById(R.id.widget_btn_traffic_type).performClick();
        AppHost.idle();
        // Type 1 after one press of the traffic-type button; the direction press that follows
        // switches to "to".
        Queue kuznicaTrucks = TheApplication.getApplication().getContent().getQueueFor("6", 1, "from");
        assertEquals(kuznicaTrucks.getWaitTimeFormated().toString(), text(widget(id), R.id.widget_waiting_time_value));
        widget(id).findViewById(R.id.widget_btn_direction).performClick();
        AppHost.idle();
        Queue kuznicaTrucksIn = TheApplication.getApplication().getContent().getQueueFor("6", 1, "to");
        assertEquals(kuznicaTrucksIn.getWaitTimeFormated().toString(), text(widget(id), R.id.widget_waiting_time_value));

        widget(id).performClick();
        // The tap starts MainActivity, and delivering that intent to the running activity opens
        // the crossing last shown.
        Intent open = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open);
        AppHost.idle();
        assertTrue(AppHost.page(main.get()) instanceof CheckpointDetailsPage);
        assertEquals("Kuznica – Bruzgi", ((TextView) main.get().findViewById(R.id.top_bar_title)).getText().toString());
        // The widget's type and direction choices carry over into the app's settings: trucks (1)
        // and "to".
        assertEquals(1, TheApplication.getApplication().getSettings().getTrafficType());
        assertEquals("to", TheApplication.getApplication().getSettings().getDirection());
    }

    @Test
    public void arrowsWrapAroundTheFavouritesAndTheTypeButtonCyclesBackToCars() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        int id = placeWidget(main);
        // Left from the first favourite wraps to the last, Kuznica; right from there wraps back to
        // Terespol.
        widget(id).findViewById(R.id.widget_btn_arrow_left).performClick();
        AppHost.idle();
        assertEquals("Kuznica – Bruzgi", text(widget(id), R.id.widget_checkpoint_name));
        widget(id).findViewById(R.id.widget_btn_arrow_right).performClick();
        AppHost.idle();
        assertEquals("Terespol – Brest", text(widget(id), R.id.widget_checkpoint_name));
        // Three presses return to 0, and the first press gave 1 in the test above, so the button
        // cycles through three values: 0, 1, 2, 0.
        for (int i = 0; i < 3; i++) {
            widget(id).findViewById(R.id.widget_btn_traffic_type).performClick();
            AppHost.idle();
        }
        // The default of -1 makes the check fail if the choice was never saved in the widget's own
        // preferences.
        assertEquals(0, TheApplication.getApplication().getSharedPreferences("WIDGET_CONFIG_" + id, Context.MODE_PRIVATE).getInt("traffic", -1));
    }

    @Test
    public void bootSchedulesTheWidgetAlarmWhoseTickRefreshesIt() throws Exception {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        int id = placeWidget(main);
        // Limited to the app's package so only its own receivers get the boot broadcast.
        TheApplication.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(TheApplication.getApplication().getPackageName()));
        AppHost.idle();
        AlarmManager am = (AlarmManager) TheApplication.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        // 10 * 60 * 1000 = 600000 ms, a repeat every ten minutes.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());

        // A second toggle removes crossing 1 from the favourites, leaving Kuznica first.
        TheApplication.getApplication().getContent().toggleFavorite("1");
        // Fires the alarm's PendingIntent directly instead of advancing the clock to it.
        alarm.operation.send();
        AppHost.idle();
        assertEquals("Kuznica – Bruzgi", text(widget(id), R.id.widget_checkpoint_name));
    }
}
