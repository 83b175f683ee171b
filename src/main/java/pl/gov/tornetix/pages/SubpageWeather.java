/*
 * Shows today's weather for one checkpoint inside a details page, and fetches it only once the
 * page becomes visible. refreshScreen works as a small state machine over isPageVisible,
 * taskFailed and weatherData. A hidden page does nothing, a failure shows the error panel, present
 * data fills the content panel, and missing data queues a GetWeatherTask and shows the progress
 * panel. The finished task comes back through onEvent(GetWeatherTask), which stores its outcome
 * and calls refreshScreen again. The retry button clears both flags so the next refresh queues a
 * new fetch.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.gov.tornetix.R;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.tasks.GetWeatherTask;
import pl.evtario.lib.FileReader;
import pl.evtario.lib.QueueableTask;

public class SubpageWeather extends AbstractFragment implements View.OnClickListener {
    private static final String TAG = "SubpageWeather";

    /**
     * View references are bound in onCreateView and nulled in onDestroyView. refreshScreen checks
     * contentView to tell whether they are usable.
     */
    private View contentView;
    private View progressView;
    private View errorView;
    private View retryBtn;

    /**
     * Read from the arguments in onCreate. It is used both to build the weather request and to
     * pick out this fragment's task results.
     */
    private String checkpointId;
    /**
     * Stays false until a WEATHER_PAGE_SELECTED event carries true. No request is queued while it
     * is false.
     */
    private boolean isPageVisible;
    /**
     * Null means nothing has been fetched yet, and refreshScreen takes that as the signal to queue
     * a new task. The instance keeps it across view re-creation, so a rebuilt view shows it at
     * once.
     */
    private JSONObject weatherData;
    /**
     * Loaded lazily from a raw resource and then kept. If reading returns null, the next refresh
     * tries again, because the check is a plain null test.
     */
    private JSONObject byTranslations;
    /**
     * Checked before weatherData in refreshScreen, so a failed result shows the error panel even
     * if some data was stored.
     */
    private boolean taskFailed;
    private TextView dayNameView;
    private TextView dateView;
    private TextView temperatureView;
    private TextView rainView;
    private TextView windView;
    private TextView conditionNameView;
    private ImageView conditionIconView;

    /**
     * The id goes into the arguments bundle rather than a field, so it is still available when the
     * system re-creates the fragment from those arguments.
     */
    public static SubpageWeather newInstance(String checkpointId) {
        SubpageWeather f = new SubpageWeather();

        Bundle bundle = new Bundle();
        bundle.putString("checkpointId", checkpointId);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been created through newInstance; otherwise the arguments
        // are null.
        checkpointId = getArguments().getString("checkpointId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subpage_weather, container, false);

        contentView = v.findViewById(R.id.subpage_weather_content);
        progressView = v.findViewById(R.id.subpage_weather_progress);
        errorView    = v.findViewById(R.id.subpage_weather_error);
        retryBtn     = v.findViewById(R.id.subpage_weather_retry);
        dayNameView  = (TextView)v.findViewById(R.id.subpage_weather_day_name);
        dateView     = (TextView)v.findViewById(R.id.subpage_weather_date);
        temperatureView = (TextView)v.findViewById(R.id.subpage_weather_temperature);
        rainView = (TextView)v.findViewById(R.id.subpage_weather_rain);
        windView = (TextView)v.findViewById(R.id.subpage_weather_wind);
        conditionNameView = (TextView)v.findViewById(R.id.subpage_weather_description);
        conditionIconView = (ImageView)v.findViewById(R.id.subpage_weather_icon);

        retryBtn.setOnClickListener(this);

        // Refreshing here lets a re-created view show data or error state that the instance
        // already holds, without waiting for another event.
        refreshScreen();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Once these are null, refreshScreen returns early, so a task result that arrives after
        // the view is gone only updates the fields.
        contentView = null;
        errorView = null;
        progressView = null;
        retryBtn = null;
        dayNameView = null;
        dateView = null;
        temperatureView = null;
        rainView = null;
        windView = null;
        conditionNameView = null;
        conditionIconView = null;
    }

    /**
     * Only WEATHER_PAGE_SELECTED is handled. Its tag carries the new visibility, and any other
     * event type is ignored.
     */
    public void onEvent(CheckpointDetailsPage.SubpageEvent e) {
        int type = e.getType();
        Object tag = e.getTag();

        switch (type) {
            case CheckpointDetailsPage.SubpageEvent.WEATHER_PAGE_SELECTED:
                // The tag must be a Boolean, or this cast throws.
                isPageVisible = (Boolean)tag;
                // When the page first becomes visible with no data, this refresh is what queues
                // the first request.
                refreshScreen();
                break;

            default:
                // Nothing to do
        }
    }

    @Override
    public boolean onTopBarClick(View v) {
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void refreshScreen() {
        // theActivity is null before the fragment is attached, and contentView is null outside the
        // view's lifetime. Either case skips all UI work.
        if (theActivity == null || contentView == null) return;

        if (!isPageVisible) {
            // If page is not yet visible, do nothing to display
            return;
        }

        if (taskFailed) {
            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);

            return;
        }

        if (weatherData != null) {
            contentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);

            // The shown day and date come from the device clock, not from any time field in the
            // response. Both are formatted in the app's locale: "EEEE" gives the full weekday
            // name.
            Date today = new Date();
            SimpleDateFormat dayName = new SimpleDateFormat("EEEE", theApp.getAppLocale());
            SimpleDateFormat date    = new SimpleDateFormat("dd MMMM yyyy", theApp.getAppLocale());
            dayNameView.setText(dayName.format(today));
            dateView.setText(date.format(today));

//            {"coord":{"lon":27.55,"lat":53.9},
//            "weather":[{
//                "id":800,
//                "main":"Clear",
//                "description":"clear sky",
//                "icon":"01n"
//            }],
//            "base":"cmc stations",
//            "main":{
//                "temp":297.72,
//                "pressure":1022.47,
//                "humidity":43,
//                "temp_min":297.32,
//                "temp_max":297.72,
//                "sea_level":1048.33,
//                "grnd_level":1022.47
//             },
//             "wind":{
//                "speed":4.16,
//                "deg":77
//             },"rain":{"3h":0},
//             "clouds":{"all":0},
//             "dt":1535530992,
//             "sys":{"message":0.009,"country":"BY","sunrise":1535516967,"sunset":1535563555},
//             "id":625144,"name":"Minsk","cod":200
//            }

            // Display weather icon, name and description
            // Parse weather data
            JSONArray weather = weatherData.optJSONArray("weather");
            if (weather != null && weather.length() > 0) {
                // Only the first entry of the weather array is used for the name and icon.
                JSONObject matchingWeather = weather.optJSONObject(0);

                // optString yields an empty string when the key is absent, so the label can end up
                // blank rather than null.
                String weatherName = matchingWeather.optString("description");
                // If language is belarussian
                if ("be".equals(theApp.getAppLocale().getLanguage())) {
                    if (byTranslations == null) {
                        byTranslations = FileReader.readResourceAsJSONObject(theApp, R.raw.weather_by);
                    }
                    if (byTranslations != null) {
                        // The English description is the lookup key. When no translation exists,
                        // the original text is kept through the fallback argument.
                        weatherName = byTranslations.optString(weatherName, weatherName);
                    }
                }
                conditionNameView.setText(weatherName);

                String weatherIconCode = matchingWeather.optString("icon");
                if (weatherIconCode != null) {
                    // The icon code picks a drawable by name, e.g. code "01n" resolves
                    // "weather_01n" in this package's resources.
                    String iconName = "weather_" + weatherIconCode;
                    int resId = theApp.getResources().getIdentifier(iconName, "drawable", theApp.getPackageName());
                    conditionIconView.setImageResource(resId);
                }
            }

            // Display temperature
            // Parse temperature data
            JSONObject mainWeatherData = weatherData.optJSONObject("main");
            if (mainWeatherData != null) {
                // optDouble gives NaN when "temp" is missing, and that NaN is passed to the format
                // string unchanged.
                double temp = mainWeatherData.optDouble("temp");
                temperatureView.setText(theActivity.getString(R.string.temp_format, temp));
            } else {
                temperatureView.setText("--\u00b0");
            }

            // Display wind
            // Parse wind data
            JSONObject windData = weatherData.optJSONObject("wind");
            if (windData != null) {
                double windMs  = windData.optDouble("speed");
                // Convert wind speed to km/h
                double windKph = windMs * 3.6f;
                // For example, the sample speed of 4.16 m/s times 3.6 gives about 14.98, which the
                // format string then rounds as it specifies.
                windView.setText(theActivity.getString(R.string.wind_format, windKph));
            } else {
                windView.setText("---");
            }

            // Display rain
            JSONObject rainData = weatherData.optJSONObject("rain");
            if (rainData != null) {
                // A "rain" object without a "3h" key shows as zero rain, the same as having no
                // rain object.
                double rain = rainData.optDouble("3h", 0.0f);
                rainView.setText(theActivity.getString(R.string.rain_format, rain));
            } else {
                // Display there is no rain
                rainView.setText(theActivity.getString(R.string.rain_format, 0.0f));
            }

        } else {
            // Data is not available yet
            // Therefore fetch it

            CheckpointDef checkpoint = theContent.getCheckpointById(checkpointId);
            // The request language follows the app locale, so the condition description arrives in
            // that language.
            String lang = theApp.getAppLocale().getLanguage();
            // The checkpoint must exist in the content for this id; a null result fails on this
            // line.
            double latitude = checkpoint.getLatLng().latitude;
            double longitude = checkpoint.getLatLng().longitude;

            GetWeatherTask task = new GetWeatherTask(theApp, lang, checkpointId, latitude, longitude);
            // The task is queued under the tag from createTag, which combines the checkpoint id
            // with rounded coordinates. A refresh made while data is still null and nothing has
            // failed queues another task.
            theApp.getTaskQueue().addTask(task.createTag(), task);

            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    public void onEvent(GetWeatherTask task) {
        // Weather results for other checkpoints are ignored, so only this page's request changes
        // its state.
        if (checkpointId.equals(task.getCheckpointId())) {
            taskFailed = task.getResult() != QueueableTask.TaskResult.RESULT_OK;
            // On failure this is the response that AbstractApiTask built with null data, and
            // taskFailed then drives the error panel.
            weatherData = task.getResponse().getData();

            refreshScreen();
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing both fields sends refreshScreen into the fetch branch, which queues a new task
        // and shows the progress panel.
        if (v == retryBtn) {
            weatherData = null;
            taskFailed = false;
            refreshScreen();
        }
    }
}
