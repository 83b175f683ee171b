/*
 * Downloads queue data for all checkpoints. While still in the background it stores the list in
 * the app content and requests a wear data update. After the base class has handled the outcome,
 * it updates widgets only when the result was OK.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.model.Response;
import pl.evtario.lib.QueueableTask;

/**
 * Downloads queues to all checkpoints
 */
public class GetQueuesTask extends AbstractApiTask<List<Queue>> {
	public static final String TAG = "GetQueuesTask";

	private TheApplication theApp;

	public GetQueuesTask() {
	}

	public GetQueuesTask(Context c, TheApplication theApp) {
		this.context = c;
		this.theApp = theApp;
	}

	@Override
	protected void doInBackgroundSafe() throws Throwable {
		String url = Api.createGetAllQueues();

		Type rf = new TypeToken<Response<List<Queue>>>() {
		}.getType();
		performRequest(rf, url);

		// This runs whenever performRequest returns. The response's success status is judged only
		// later in onPostExecute, so the content gets whatever data was parsed.
		theApp.getContent().setQueues(response.getData());
        theApp.requestUpdateWearData();
	}

	@Override
	protected void onPostExecute(Void result) {
		// The base outcome handling runs before taskResult is checked here.
		super.onPostExecute(result);

		if (taskResult == QueueableTask.TaskResult.RESULT_OK) {
			theApp.updateWidgets();
		}
	}
}
