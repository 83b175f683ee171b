/*
 * Fetches the server time and stores in the application the difference, in seconds, between the
 * server clock and the local clock.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Response;
import pl.gov.tornetix.model.ServerTime;

public class SynchronizeTimeTask extends AbstractApiTask<ServerTime> {
    public static final String TAG = "SynchronizeTimeTask";
    private TheApplication theApp;

    public SynchronizeTimeTask() {
        super();
    }

    public SynchronizeTimeTask(Context context, TheApplication theApp) {
        super();
        this.context = context;
        this.theApp = theApp;
    }


    @Override
    protected void doInBackgroundSafe() throws Throwable {
        String url = Api.createGetServerTime();
        Type responseType = new TypeToken<Response<ServerTime>>() {
        }.getType();

        long millisBeforeRequest = System.currentTimeMillis();
        performRequest(responseType, url);
        long millisAfterRequest = System.currentTimeMillis();

        // The midpoint of the request stands for the local moment the server stamped, which halves
        // the effect of network delay. For example, sent at 10,000 ms and answered at 12,000 ms
        // gives 11,000 ms, then 11 s.
        long timeResponse = (millisBeforeRequest + millisAfterRequest) / 2;
        timeResponse /= 1000;

        // A server value of 1,000 against a local 990 stores +10.
        long offset = this.response.getData().getTimestamp() - timeResponse;
        theApp.setTimeOffset(offset);
    }
}
