/*
 * Fetches details of one checkpoint for a traffic type and language, parsing the reply as
 * Response<CheckpointDetails> through performRequest. Its tag joins all three request inputs, so
 * requests that differ in any of them get different tags.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.model.CheckpointDetails;
import pl.gov.tornetix.model.Response;

/**
 * Retrieves details page of the whole BPC
 */
public class GetCheckpointDetailsTask extends AbstractApiTask<CheckpointDetails> {
	public static final String TAG = "GetCheckpointDetailsTask";

	private String checkpointId;

	private int trafficType;

	private String lang;
	
	/**
	 * Required by AbstractApiTask for cloning.
	 */
	public GetCheckpointDetailsTask() {}

	public GetCheckpointDetailsTask(Context c, String checkpointId, int trafficType, String lang) {
		this.context   = c;
		this.checkpointId = checkpointId;
		this.trafficType = trafficType;
		this.lang = lang;
	}

	@Override
	protected void doInBackgroundSafe() throws Throwable {
		String url = Api.createGetChekpointDetails(checkpointId, trafficType, lang);

		// The anonymous TypeToken subclass keeps the full generic type, which Gson needs to build
		// the nested data objects.
		Type rf = new TypeToken<Response<CheckpointDetails>>() {}.getType();		
		performRequest(rf, url);
	}

	public String getCheckpointId() {
		return checkpointId;
	}

	public String createTag() {
		// For example, id "12", traffic type 1 and language "pl" give
		// "GetCheckpointDetailsTask-12-1-pl".
		return String.format("%s-%s-%d-%s", TAG, checkpointId, trafficType, lang);
	}
}
