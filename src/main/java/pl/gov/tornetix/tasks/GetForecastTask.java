/*
 * Requests forecasts for several checkpoints in one call. The constructor keeps only checkpoints
 * that have available lanes for the chosen traffic type and direction, and joins their ids with
 * commas. doInBackgroundSafe sends that list with direction, type and date. getForecastsOrdered
 * matches the returned forecasts back to the list's order by checkpoint id.
 */
package pl.gov.tornetix.tasks;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.gov.tornetix.Api;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointParams;
import pl.gov.tornetix.model.Forecast;
import pl.gov.tornetix.model.Response;

/**
 * Retrieves forecasts. Many at once, for all given checkpoints :)
 */
public class GetForecastTask extends AbstractApiTask<List<Forecast>> {
	private static final String CHECKPOINTS_DIVIDER = ",";

	public static final String TAG = "GetForecastTask";

	private String checkpoints;

	private String direction;

	private int trafficType;

	private String date;
	
	public GetForecastTask(){}

	public GetForecastTask(Context c, List<CheckpointDef> cs, String dir, int type, String date) {
		context = c;
		direction = dir;
		trafficType = type;
		this.date = date;

		// Load ids only of those checkpoints,
		// on which there are available lanes
		StringBuffer chps = new StringBuffer();
		// For example, checkpoints A, B and C where B has no available lanes give "A,C". If none
		// qualify, the string stays empty.
		for (CheckpointDef cd : cs) {
			CheckpointParams cp = cd.getParamsFor(type, dir);

			if (cp != null && cp.getAvailableLines() > 0) {
				// The divider is added only before the second and later ids, so the list has no
				// leading or trailing comma.
				if (chps.length() > 0) {
					chps.append(CHECKPOINTS_DIVIDER);
				}
				chps.append(cd.getId());
			}
		}
		checkpoints = chps.toString();
	}

	@Override
	protected void doInBackgroundSafe() throws Throwable {
		String url = Api.createGetForecast(checkpoints, direction, trafficType, date);
		
		Type rf = new TypeToken<Response<List<Forecast>>>() {}.getType();		
		performRequest(rf, url);
	}

	public String getDate() {
		return date;
	}
	
	public String createTag() {
		// The tag embeds the whole id list, so requests for different checkpoint sets get
		// different tags.
		return String.format("%s-%s-%s-%d-%s", TAG, checkpoints, direction, trafficType, date);
	}

	/**
	 * Returns ordered forecasts, obeying the same ordering as checkpoints
	 */
	public List<Forecast> getForecastsOrdered() {
		if (getData() == null) {
			return null;
		}

		// Order forecasts
		String[] order = checkpoints.split(CHECKPOINTS_DIVIDER);
		Map<String, Forecast> ordering = new HashMap<String, Forecast>();
		for (Forecast f : getData()) {
			// If the response repeats a checkpoint id, the later forecast overwrites the earlier
			// one.
			ordering.put(f.getCheckpointId(), f);
		}

		// Order the list
		List<Forecast> forecastsOrdered = new ArrayList<Forecast>();
		for (String s : order) {
			Forecast f = ordering.get(s);

			// Checkpoints with no returned forecast, or with an empty forecast list, are left out.
			// The result can therefore be shorter than the requested list.
			if (f != null && f.getForecast() != null
					&& f.getForecast().size() > 0) {
				forecastsOrdered.add(f);
			}
		}

		return forecastsOrdered;
	}
}
