/*
 * Robolectric tests of the forecast screen for a returning English-language user set to Belarus.
 * The main test opens the screen from the side menu and checks the day buttons and the long date.
 * It compares the first crossing's wait with the value the test server returns for the current
 * hour. It then checks that tapping a row fades a 24-point chart in, that back fades it out, and
 * that changing the day or the direction each makes one more forecast call. Two smaller tests
 * check GetForecastTask's tag and how ForecastAdapter picks an hour.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nineoldandroids.view.ViewHelper;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.gov.tornetix.model.ForecastDetails;
import pl.gov.tornetix.pages.ForecastListPage;
import pl.gov.tornetix.tasks.GetForecastTask;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    private static ForecastListPage openForecast(MainActivity main) {
        AppHost.listRows(main);
        AppHost.sideMenu(main, R.id.menu_btn_forecast);
        ForecastListPage page = (ForecastListPage) AppHost.page(main);
        ListView list = page.getView().findViewById(R.id.page_forecast_list_view);
        // Waits for the adapter to hold data and for rows to be laid out, because the test reads
        // the first row through getChildAt(0).
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return page;
    }

    private static JsonObject serverForecast(String query) throws Exception {
        // Queries the test server directly, so the expected wait comes from the server's data
        // instead of a fixed number.
        try (InputStream in = new URL(AppHost.server().apiUrl() + "/forecast?" + query).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void forecastShowsTheWeekTheDateAndEachCrossingsHourThenItsChart() throws Exception {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        ForecastListPage page = openForecast(main);
        View root = page.getView();
        Calendar now = Calendar.getInstance();
        // The first day button shows today's day of the month and starts out checked.
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), ((RadioButton) root.findViewById(R.id.rb_forecast_day_0)).getText().toString());
        assertTrue(((RadioButton) root.findViewById(R.id.rb_forecast_day_0)).isChecked());
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(now.getTime()),
                ((TextView) root.findViewById(R.id.tv_forecast_day_name_0)).getText().toString());
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).format(now.getTime()),
                ((TextView) root.findViewById(R.id.tv_forecast_list_date)).getText().toString());

        // Formats the date as in "2026-01-05". Locale.US keeps the digits ASCII.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
        // Asks for crossing 1 in the "from" direction with type 0, then takes the hourly array of
        // the first entry in data.
        JsonArray hours = serverForecast("checkpoints=1&direction=from&type=0&date=" + today)
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("forecast");
        // The array is indexed by hour of day, and time is in minutes. For example, at 14:xx the
        // test reads entry 14.
        int minutes = hours.get(now.get(Calendar.HOUR_OF_DAY)).getAsJsonObject().get("time").getAsInt();
        ListView list = root.findViewById(R.id.page_forecast_list_view);
        View first = list.getChildAt(0);
        assertEquals("Terespol – Brest", ((TextView) first.findViewById(R.id.checkpoint_name)).getText().toString());
        // Minutes are shown as h:mm. For example, 125 becomes "2:05".
        assertEquals(String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60),
                ((TextView) first.findViewById(R.id.checkpoint_wait_time)).getText().toString());

        AppHost.click(first);
        ViewGroup chart = root.findViewById(R.id.page_forecast_graph_container);
        // The chart fades in, so the test waits until its alpha reaches exactly 1.
        AppHost.waitFor(() -> ViewHelper.getAlpha(chart) == 1f);
        assertEquals("Terespol – Brest", ((TextView) root.findViewById(R.id.page_forecast_middle_title)).getText().toString());
        // The chart holds one point per hour.
        assertEquals(24, ((GraphicalView) chart.getChildAt(0)).getDataset().getSeries().get(0).getPoints().size());
        main.onBackPressed();
        AppHost.waitFor(() -> ViewHelper.getAlpha(chart) == 0f);
        assertEquals(View.VISIBLE, list.getVisibility());

        // The call count is read before the day changes, so each later wait looks for exactly one
        // more call.
        int calls = AppHost.server().calls("forecast");
        root.findViewById(R.id.rb_forecast_day_2).performClick();
        // The list lets go of the other day's rows at once, while the new day loads.
        assertEquals(0, list.getCount());
        AppHost.waitFor(() -> AppHost.server().calls("forecast") == calls + 1);
        // Moves the expected date forward two days to match the third day button,
        // rb_forecast_day_2.
        now.add(Calendar.DATE, 2);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).format(now.getTime()),
                ((TextView) root.findViewById(R.id.tv_forecast_list_date)).getText().toString());
        // Tapping the direction header makes a second forecast call for the same day.
        AppHost.click(root.findViewById(R.id.header_right_column_label));
        AppHost.waitFor(() -> AppHost.server().calls("forecast") == calls + 2);
    }

    @Test
    public void forecastAsksForTheCountrysCrossingsOpenForTheTypeAndDirection() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 1);
        MainActivity main = AppHost.launch().get();
        AppHost.listRows(main);
        Content content = TheApplication.getApplication().getContent();
        // The task is only built, not run. Its tag is derived from the truck crossings (vehicle
        // type 1), the direction, the type and the date.
        GetForecastTask task = new GetForecastTask(main,
                content.getCheckpoinsForCurrentCountry(Settings.SortMethod.DEFAULT), "from", 1, "2026-01-05");
        // Expects the ids 2, 5 and 6 joined by commas, followed by direction, type and date joined
        // by dashes.
        assertTrue(task.createTag(), task.createTag().contains("-2,5,6-from-1-2026-01-05"));
    }

    @Test
    public void theHourShownIsTheCurrentOneOrTheNearestEarlierOne() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        MainActivity main = AppHost.launch().get();
        ForecastListPage page = openForecast(main);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        List<ForecastDetails> allButNow = new ArrayList<>();
        // Builds 23 entries, one for each hour except the current one, with hour and time both
        // equal to h.
        for (int h = 0; h < 24; h++) {
            if (h != hour) {
                allButNow.add(TheApplication.getGson().fromJson("{\"hour\":" + h + ",\"time\":" + h + "}", ForecastDetails.class));
            }
        }
        // ForecastAdapter is an inner class, so it needs the page instance to be created.
        ForecastDetails picked = page.new ForecastAdapter().getForecastForNextHour(allButNow);
        // The pick must be the nearest earlier hour. For example, at hour 14 it is 13. At hour 0
        // there is no earlier hour, and the expected pick is 1.
        assertEquals(hour > 0 ? hour - 1 : 1, picked.getHour());
    }
}
