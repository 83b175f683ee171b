/*
 * Fetches raw weather JSON for a coordinate pair in a given language. Instead of parsing through
 * performRequest, it downloads a JSONObject directly and wraps it in a Response with HTTP OK
 * status and the JSON as data. The task carries its checkpoint id so result handlers can match it.
 * It turns off error messages on failure.
 */
package pl.gov.tornetix.tasks;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Response;
import pl.evtario.lib.FileDownloader;

public class GetWeatherTask extends AbstractApiTask<JSONObject> {
    public static final String TAG = "GetWeatherTask";

    private String checkpointId;

    private String lang;

    private double lat;

    private double lng;

    public GetWeatherTask() {
    }

    public GetWeatherTask(TheApplication c, String lang, String checkpointId,
            double lat, double lng) {
        this.lang = lang;
        this.context = c;
        this.checkpointId = checkpointId;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    protected void doInBackgroundSafe() throws Throwable {
        String url = Api.createGetWeather(lang, lat, lng);

        // Stored in the inherited field so cancel can abort this download and onPostExecute can
        // check its response code.
        fd = new FileDownloader(url);
        JSONObject val = fd.downloadJson();
        // A Response is built only after the download returns, so a throwing download leaves the
        // base class to create the error response.
        response = new Response<JSONObject>(HttpURLConnection.HTTP_OK, null, null, val);
    }

    public String getCheckpointId() {
        return checkpointId;
    }

    public String createTag() {
        // "%.3f" rounds each coordinate to three decimals, e.g. 53.9 and 27.55 become "53.900" and
        // "27.550". The default locale decides the decimal separator.
        return String.format("%s-%s-%.3f-%.3f", TAG, checkpointId, lat, lng);
    }

    @Override
    public boolean shouldShowMessageOnError() {
        // Do not show any messages if weather task has failed
        return false;
    }
}
