/*
 * Reports one traffic observation for a checkpoint to the server. The URL is built from the
 * TrafficReport given to the constructor and the vehicle id already held in Content. When the
 * response is a success, the reply data is logged, stored in Content and followed by
 * TRAFFIC_REPORT_SENT on the default EventBus. A 400 reply is then rewritten to 200, and the task
 * turns off error messages.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.ReportTrafficResponse;
import pl.gov.tornetix.model.Response;
import pl.gov.tornetix.model.TrafficReport;

public class TrafficReportTask extends AbstractApiTask<ReportTrafficResponse> {
    public static final String TAG = "ReportTrafficTask";
    private TheApplication theApp;

    private TrafficReport currentReport;

    public TrafficReportTask() {
        super();
    }

    public TrafficReportTask(Context context, TheApplication theApp, TrafficReport currentReport) {
        super();
        this.context = context;
        this.theApp = theApp;

        this.currentReport = currentReport;
    }

    @Override
    protected void doInBackgroundSafe() throws Throwable {
        Content content = theApp.getContent();
        Integer existingVehicleId = content.getVehicleId();

        // The queue flag is true only for a report without a stored vehicle id that marks a queue
        // end. A null id with isQueueEnd true gives true; any stored id gives false.
        boolean isQueue = false;
        if (existingVehicleId == null && currentReport.isQueueEnd()) {
            isQueue = true;
        }

        // The report timestamp is divided by 1000 before it goes into the URL, so 1,500,000
        // becomes 1,500.
        String url = Api.createReportTraffic(existingVehicleId, currentReport.getCheckpointId(),
                currentReport.getDirection(), currentReport.getTrafficType(),
                currentReport.getDistanceToCheckpoint(),
                currentReport.getTimestamp() / 1000, isQueue,
                currentReport.isJustRefresh());

        Type responseType = new TypeToken<Response<ReportTrafficResponse>>() {
        }.getType();
        performRequest(responseType, url);

        // This runs before the Bad Request rewrite below, so a 400 never stores data or posts
        // TRAFFIC_REPORT_SENT.
        if (this.response.isSuccess()) {
            ReportTrafficResponse data = getData();
            if (data != null) {
                fd.debug("VehicleId: " + data.getVehicleId());
                fd.debug("RemainingTime: " + data.getRemainingTime());
                fd.debug("Info: " + data.getText());
            }
            // setTrafficResponseData is called even when data is null, after the null-guarded
            // logging above.
            content.setTrafficResponseData(data);
            EventBus.getDefault().post(Event.TRAFFIC_REPORT_SENT);
        }

        // status 400 is not treated as an error for this request
        if (this.response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
            this.response.setStatus(HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * These getters delegate to currentReport, which only the three-argument constructor sets.
     */
    public String getCheckpointId() {
        return currentReport.getCheckpointId();
    }

    public String getDirection() {
        return currentReport.getDirection();
    }

    public TrafficReport getCurrentReport() {
        return currentReport;
    }

    /**
     * Returns false for every outcome of this task, so the base task's error-message hook is off.
     */
    @Override
    public boolean shouldShowMessageOnError() {
        return false;
    }

}
