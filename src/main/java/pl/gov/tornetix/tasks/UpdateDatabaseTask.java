/*
 * Refreshes the checkpoint list held in Content from the server. If Content has no checkpoints, it
 * first fills in initial data. It then sends the stored database timestamps with the request,
 * applies the returned checkpoint definitions and enabled directions, and finally calls
 * requestUpdateWearData on the application.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.Content;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.Response;
import pl.gov.tornetix.utils.Constants;

public class UpdateDatabaseTask extends AbstractApiTask<List<CheckpointDef>> {
    public static final String TAG = "UpdateDatabaseTask";
    private TheApplication theApp;

    public UpdateDatabaseTask() {
        super();
    }

    public UpdateDatabaseTask(Context context, TheApplication theApp) {
        super();
        this.context = context;
        this.theApp = theApp;
    }
    
    @Override
    protected void doInBackgroundSafe() throws Throwable {
        if (theApp.getContent().getCheckpoins().size() == 0) {
            theApp.getContent().fillInitialDataIfNeeded();
        }

        String url = Api.createGetChekpoints();
        String modifiedHeader = theApp.getContent().getDatabaseTimestamps();
        Type responseType = new TypeToken<Response<List<CheckpointDef>>>() {
        }.getType();
        performRequest(responseType, url, modifiedHeader);

        Content content = theApp.getContent();
        // The response data is passed on as is, including null.
        content.updateCheckpointsDatabaseWith(this.response.getData());
        List<String> directions = this.response.getDirections();
        // Only a null directions field enables both "from" and "to". An empty list is passed
        // through and enables none.
        if (directions == null) {
            directions = new ArrayList<>();
            directions.add(Constants.TRAFFIC_DIRECTION_FROM);
            directions.add(Constants.TRAFFIC_DIRECTION_TO);
        }
        content.updateCheckpointsDirectionsEnabled(directions);
        theApp.requestUpdateWearData();
    }
}
