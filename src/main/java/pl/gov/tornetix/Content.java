/*
 * Holds the app's in-memory border-crossing state and persists part of it to SharedPreferences.
 * The constructor's load() restores the checkpoint map, read-message ids, favorites and enabled
 * directions as JSON, and most mutators end with save(), which writes all four back. Checkpoint
 * data is merged by updateCheckpointsDatabaseWith, which moves route polylines into a separate
 * preferences store that getRoute inflates into a cache on demand. Queue data replaces a keyed map
 * in setQueues, is pinned onto each checkpoint for the current settings, and QUEUES_INFO_UPDATED
 * is then posted on EventBus. The user's current trip (route, baseline distance and time, server
 * response) feeds the remaining-time countdown.
 */
package pl.gov.tornetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointParams;
import pl.gov.tornetix.model.CheckpointShortDef;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.model.ReportTrafficResponse;
import pl.gov.tornetix.model.Response;
import pl.gov.tornetix.model.TrafficReport;
import pl.gov.tornetix.tasks.GetCurrentCountryTask;
import pl.gov.tornetix.tasks.GetQueuesTask;
import pl.gov.tornetix.tasks.UpdateDatabaseTask;
import pl.gov.tornetix.utils.Constants;
import pl.evtario.lib.Debug;
import pl.evtario.lib.Utils;

public class Content {
	private static final String CONTENT_PREF_TAG = "CONTENT_PREFERENCES";
	private static final String CONTENT_ROUTES_TAG = "CONTENT_ROUTES";
	
	private static final float MOVE_THAT_CLEAR_COUNTDOWN_TRUCK = 50.0f;
	private static final float MOVE_THAT_CLEAR_COUNTDOWN_CARS = 25.0f;
	/**
	 * Values are in milliseconds: 600000 ms (10 minutes) for a normal queue refresh and 30000 ms
	 * (30 seconds) for a quick one, both checked in requestUpdateQueues.
	 */
	public static final long QUEUES_REFRESH_INTERVAL = 10 * 60 * 1000L;
	public static final long QUEUES_QUICK_REFRESH_INTERVAL = 30 * 1000L;
	public static final long WIDGET_UPDATE_INTERVAL = 60 * 10 * 1000; // 60 x 10 sekund
	
	private TheApplication theApp;
	
	/**
	 * A LinkedHashMap keyed by checkpoint id, so iteration follows insertion order; the DEFAULT
	 * sort in getCheckpoinsForCurrentCountry returns exactly that order.
	 */
	private LinkedHashMap<String, CheckpointDef> checkpointsDatabase;
	private ArrayList<String> messagesRead;
	private ArrayList<String> favorites;
	/**
	 * Direction aliases such as "from" and "to"; load() enables both when nothing was saved.
	 */
	private List<String> directionsEnabled;
	private TrafficReport userStartQueueData;
	
	/**
	 * Keyed by id, traffic type and direction as built by generateQueueKey; setQueues swaps in a
	 * whole new map rather than editing this one.
	 */
	private HashMap<String, Queue> queuesHash = new HashMap<String, Queue>();
	/**
	 * Parsed route point arrays keyed by getRouteKey, filled lazily by getRoute and trimmed by the
	 * two free methods.
	 */
	private HashMap<String, Float[][]> cachedInflatedRoutes = new HashMap<String, Float[][]>();
	
	private Location lastKnownLocation;
	
	private boolean userInQueue;
	private TrafficReport userRoute;
	/**
	 * Baseline for the countdown: the distance and report timestamp last taken by
	 * resetLastDistanceData; null and 0 when no baseline is set.
	 */
	private Float userRouteLastDist;
	private long userRouteLastTimestamp;
	private ReportTrafficResponse trafficResponseData;
	
	public Float __distToRoute;
	public Float __timeDiff;
	public Float __accuracy;
	public Float __debugDistance;
	public Float __initialSpeed;
	public Float __avgSpeed;
	public Integer __timeTreshold;

	/**
	 * Stays 0 until the first setQueues, so the first requestUpdateQueues call never finds a fresh
	 * update and always proceeds.
	 */
	private long lastQueueUpdated;

	public enum Country {
		/**
		 * Codes are read from string resources when the enum class first loads, so
		 * TheApplication.getApplication() must already return a live instance by then.
		 */
		BIALORUS(R.string.bialorus, TheApplication.getApplication().getString(R.string.bialorus_code), R.drawable.bialorus_1, R.drawable.bialorus_mini),
		ROSJA(R.string.rosja, TheApplication.getApplication().getString(R.string.rosja_code), R.drawable.rosja_01, R.drawable.rosja_mini),
		UKRAINA(R.string.ukraina, TheApplication.getApplication().getString(R.string.ukraina_code), R.drawable.ukraina_01, R.drawable.ukraina_mini);

		private int labelRes;
		private String code;
		private int flagBigId;
		private int flagMiniId;

		private Country(int labelId, String code, int flagBigId, int flagMiniId) {
			this.labelRes = labelId;
			this.code = code;
			this.flagBigId = flagBigId;
			this.flagMiniId = flagMiniId;
		}

		public String getLabel() {
			return TheApplication.getApplication().getString(labelRes);
		}
		
		public String getCode() {
			return code;
		}
		
		public int getFlagBigId() {
			return flagBigId;
		}
		
		public int getFlagMiniId() {
			return flagMiniId;
		}
		
		/**
		 * Linear scan over the three constants; returns null for an unknown or null code, so
		 * callers must handle a missing country.
		 */
		public static Country valueOfCode(String code) {
			for (Country c : Country.values()) {
				if (c.getCode().equals(code)) {
					return c;
				}
			}
			
			return null;
		}

		public static ArrayList<String> codeValues() {
			ArrayList<String> strings = new ArrayList<String>();
			for (Country c : Country.values()) {
				strings.add(c.getCode());
			}
			return strings;
		}
		
		/**
		 * Maps each country code to its label, resolved from resources on every call, so labels
		 * follow the current locale.
		 */
		public static HashMap<String, String> asMap() {
			HashMap<String, String> map = new HashMap<String, String>();
			for (Country c : Country.values()) {
				map.put(c.getCode(), c.getLabel());
			}
			return map;
		}
	}

	public Content(TheApplication mApplication) {
		theApp = mApplication;
		
		load();
	}
		
	/**
	 * Seeds the database from the bundled raw JSON only when nothing was loaded from preferences;
	 * the parsed list goes through the same merge as server data, so routes are split out and
	 * everything is saved. The watch data refresh runs whether or not seeding happened.
	 */
	public void fillInitialDataIfNeeded() {
		if(checkpointsDatabase.size() == 0) {
			InputStream rawResource = theApp.getResources().openRawResource(R.raw.checkpoints);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(rawResource))) {
				Type responseType = new TypeToken<Response<List<CheckpointDef>>>(){}.getType();
				Response<List<CheckpointDef>> parsedResponse = TheApplication.getGson().fromJson(in, responseType);
				List<CheckpointDef> checkpoints = parsedResponse.getData();
				updateCheckpointsDatabaseWith(checkpoints);
			} catch (IOException e) {
				// Only closing the resource can fail here.
				e.printStackTrace();
			}
		}
		// update data sent to watch from scratch
		theApp.requestUpdateWearData();
	}
	
	public String getStr(int strId) {
		return theApp.getString(strId);
	}
	
	/**
	 * Each of the four entries falls back to an empty collection when its key is absent, so after
	 * construction none of these fields is null.
	 */
	private void load() {
		SharedPreferences sharedPreferences = theApp.getSharedPreferences(CONTENT_PREF_TAG, Context.MODE_PRIVATE);
		 Gson gson = TheApplication.getGson();
		 
		 if (sharedPreferences.contains("checkpointsDatabase")) {
			 checkpointsDatabase = gson.fromJson(sharedPreferences.getString("checkpointsDatabase", null), 
					 (new TypeToken<LinkedHashMap<String,CheckpointDef>>() {}).getType());
		 } else {
			 checkpointsDatabase = new LinkedHashMap<String, CheckpointDef>();
		 }
		 
		 if (sharedPreferences.contains("messagesRead")) {
			 messagesRead = gson.fromJson(sharedPreferences.getString("messagesRead", null), 
					(new TypeToken<ArrayList<String>>() {}).getType());
		 } else {
			 messagesRead = new ArrayList<String>();
		 }
		 
		 if (sharedPreferences.contains("favorites")) {
			 favorites = gson.fromJson(sharedPreferences.getString("favorites", null), 
					(new TypeToken<ArrayList<String>>() {}).getType());
		 } else {
			 favorites = new ArrayList<String>();
		 }
		 
		 if (sharedPreferences.contains("directions")) {
			 directionsEnabled = gson.fromJson(sharedPreferences.getString("directions", null), 
					(new TypeToken<ArrayList<String>>() {}).getType());
		 } else {
			 directionsEnabled = new ArrayList<String>();
			 // With no saved choice both directions start enabled, so isDirectionEnabled is true
			 // for "from" and "to" on a fresh install.
			 directionsEnabled.add("from");
			 directionsEnabled.add("to");
		 }
	}
	
	/**
	 * Writes all four collections every time, even when only one changed; commit() writes
	 * synchronously, so this blocks the calling thread until the preferences are stored.
	 */
	public void save() {
		SharedPreferences sharedPreferences = theApp.getSharedPreferences(CONTENT_PREF_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		Gson gson = TheApplication.getGson();
		edit.putString("checkpointsDatabase", gson.toJson(checkpointsDatabase));
		edit.putString("messagesRead", gson.toJson(messagesRead));
		edit.putString("favorites", gson.toJson(favorites));
		edit.putString("directions", gson.toJson(directionsEnabled));
		edit.commit();
	}
	
	/**
	 * Rebuilds the map in the order of newCheckpoints, so the incoming list defines the new
	 * iteration order; ids missing from it are dropped.
	 */
	public synchronized void updateCheckpointsDatabaseWith(List<CheckpointDef> newCheckpoints) {		
		// A copy, so that readers still iterating the current map under its lock never see it change.
		LinkedHashMap<String, CheckpointDef> oldChmap = new LinkedHashMap<String, CheckpointDef>(checkpointsDatabase);
		
		checkpointsDatabase = new LinkedHashMap<String, CheckpointDef>();
		
		SharedPreferences.Editor routesEditor = theApp.getSharedPreferences(CONTENT_ROUTES_TAG, Context.MODE_PRIVATE).edit();
		
		for (CheckpointDef ck: newCheckpoints) {
			
			String routeFrom = ck.getRouteFrom();
			String routeTo = ck.getRouteTo();
			// Route strings are cleared from the checkpoint before it is stored, so the large
			// polyline JSON goes only to the routes store and never into the main checkpoint JSON
			// written by save().
			ck.setRouteFrom(null);
			ck.setRouteTo(null);
			
			if(routeFrom != null) { routesEditor.putString(getRouteKey(ck.getId(), "from"), routeFrom); }
			if(routeTo != null) { routesEditor.putString(getRouteKey(ck.getId(), "to"), routeTo); }

			// An existing entry is kept and updated in place rather than replaced, so state
			// already attached to that object survives the update; removing it from oldChmap marks
			// it as still present.
			if (oldChmap.containsKey(ck.getId())) {
				CheckpointDef oldCk = oldChmap.remove(ck.getId());
				// Base info is copied only when the incoming record carries a route or a name, and
				// params only when present, so a partial record (for example only new params)
				// leaves the other fields intact.
				if(routeFrom != null || routeTo != null || ck.getName() != null) {
					oldCk.updateBaseInfoFrom(ck);
				}
				if (ck.getParams() != null) {
					oldCk.setParams(ck.getParams());
					oldCk.setParamsDateModify(ck.getParamsDateModify());
				}
				synchronized(checkpointsDatabase) {
					checkpointsDatabase.put(ck.getId(), oldCk);
				}
			} else {
				synchronized(checkpointsDatabase) {
					checkpointsDatabase.put(ck.getId(), ck);
				}
			}
		}
		
		// checkpoints do usuniecia, a teraz pozostalosc
		for (String removedCheckpointId : oldChmap.keySet()) {
			// Whatever is left in oldChmap was not in the new list, so both direction keys of its
			// stored route are deleted.
			routesEditor.remove(getRouteKey(removedCheckpointId, "from"));
			routesEditor.remove(getRouteKey(removedCheckpointId, "to"));
		}
		
		routesEditor.commit();
		
		save();
		
		// Newly added checkpoints have no queue attached yet, so queue info is recomputed for the
		// whole map before listeners are told of the change.
		invalidateQueuesTimesInCheckpoints();

		EventBus.getDefault().post(Event.QUEUES_INFO_UPDATED);
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
	 * show through here.
	 */
	public void updateCheckpointsDirectionsEnabled(List<String> enabledDirections) {
		directionsEnabled = enabledDirections;
		
		save();
		
		EventBus.getDefault().post(Event.QUEUES_INFO_UPDATED);
	}
	
	
	public boolean isDirectionEnabled(String direction) {
		return directionsEnabled.contains(direction);
	}

	/**
	 * For example id "ck7" and direction "to" give "ck7_to", the key used both in the routes store
	 * and in the inflated-route cache.
	 */
	public static String getRouteKey(String checkpointId, String routeDirection) {
		return checkpointId + "_" + routeDirection;
	}
	
	/**
	 * Returns the parsed array of points for one checkpoint direction, reading and parsing the
	 * stored JSON only on a cache miss.
	 */
	public synchronized Float[][] getRoute(String checkpointId, String routeDirection) {
		final String key = getRouteKey(checkpointId, routeDirection);
		// firstly check if route has been retrieved before and so stored in cache
		Float[][] inflatedRoute = cachedInflatedRoutes.get(key);
		if(inflatedRoute != null) {
			Debug.debug("cachedInflatedRoutes - route returned from cached : " + key);
			return inflatedRoute;
		}
		// if not then inflate cache
		Debug.debug("cachedInflatedRoutes - inflatings route : " + key);
		
		String jsonRoute = theApp.getSharedPreferences(CONTENT_ROUTES_TAG, Context.MODE_PRIVATE).getString(key, null);
		// When no route is stored, getString returns null and Gson parses that to null; the null
		// is cached, but since the lookup tests for null, such a key is re-read on each call.
		inflatedRoute = TheApplication.getGson().fromJson(jsonRoute, Float[][].class);
		// and add to them
		cachedInflatedRoutes.put(key, inflatedRoute);
		return inflatedRoute;
	}
	
	/**
	 * Keeps only the keys in keysToLeaveInCache; matching is exact string equality against
	 * getRouteKey values.
	 */
	public synchronized void freeRouteCacheExcept(List<String> keysToLeaveInCache) {
		Set<String> cachedRoutesKeys = cachedInflatedRoutes.keySet();
		ArrayList<String> keysToRemove = new ArrayList<String>();
		for(String cachedRoutesKey : cachedRoutesKeys) {
			if(!keysToLeaveInCache.contains(cachedRoutesKey)) {
				keysToRemove.add(cachedRoutesKey);
			}
		}
		// Removal happens in a second pass because removing from the map while iterating its
		// keySet would throw ConcurrentModificationException.
		for(String keyToRemove : keysToRemove) {
			cachedInflatedRoutes.remove(keyToRemove);
		}
		
		Debug.debug("cachedInflatedRoutes CLEAR EXCEPT:");
		for(String keyLeft : cachedInflatedRoutes.keySet()) {
			Debug.debug("cachedInflatedRoutes : " + keyLeft);
		}
	}
	
	public void freeWholeRouteCache() {
		cachedInflatedRoutes.clear();
		
		Debug.debug("cachedInflatedRoutes is EMPTY");
	}

	/**
	 * Starts a queue download unless the data is fresh enough; returns the queued task, or null
	 * when skipped or when the task queue refuses it.
	 */
	public GetQueuesTask requestUpdateQueues(Context context, boolean quickRefresh, boolean force) {
		
		// Skips when the last update is under 10 minutes old and, for a quick refresh, also under
		// 30 seconds old; force always proceeds. E.g. with an update 45 s ago, a normal call
		// returns null but a quick call starts a task.
		if (queuesHash != null && System.currentTimeMillis() <= lastQueueUpdated + Content.QUEUES_REFRESH_INTERVAL
				&& (!quickRefresh || System.currentTimeMillis() <= lastQueueUpdated + Content.QUEUES_QUICK_REFRESH_INTERVAL)
				&& !force) {
			return null;
		}

		// Posted before the task is queued, so listeners are told of a request even when addTask
		// then declines it.
		EventBus.getDefault().post(Event.QUEUES_INFO_REQUESTED);

		GetQueuesTask task = new GetQueuesTask(context, theApp);
		if (!theApp.getTaskQueue().addTask("GetQueuesTask", task)) {
			return null;
		}

		return task;
	}

	/**
	 * Unless forced, a download is queued only when the map is empty and no task with that name is
	 * already waiting, which stops duplicate downloads.
	 */
	public void requestUpdateCheckpointsDatabase(Context context, boolean force) {
		if (force || (checkpointsDatabase.size() == 0 && !theApp.getTaskQueue().containsTask("UpdateDatabaseTask"))) {
			UpdateDatabaseTask task = new UpdateDatabaseTask(context, theApp);
			theApp.getTaskQueue().addTask("UpdateDatabaseTask", task);
		}
	}

	/**
	 * The timestamp is set first, so calls to requestUpdateQueues after this point see fresh data
	 * and skip.
	 */
	public void setQueues(List<Queue> queues) {
		lastQueueUpdated = System.currentTimeMillis();
		HashMap<String, Queue> tmp = new HashMap<String, Queue>();
		for (Queue queue: queues) {
			tmp.put(generateQueueKey(queue.getId(), queue.getType(), queue.getDirection()), queue);
		}

		// The new map is built completely before the reference is swapped, so readers of
		// queuesHash see either the old set or the new set, never a half-filled one.
		queuesHash = tmp;
		
		invalidateQueuesTimesInCheckpoints();
		
		EventBus.getDefault().post(Event.QUEUES_INFO_UPDATED);
	}
	
	/**
	 * Attaches to each checkpoint the queue matching the traffic type and direction currently
	 * chosen in settings; checkpoints without a match get null, which clears older info.
	 */
	public synchronized void invalidateQueuesTimesInCheckpoints() {
		
		int trafficType = theApp.getSettings().getTrafficType();
		String direction = theApp.getSettings().getDirection();

		synchronized(checkpointsDatabase) {
			for (CheckpointDef ck : checkpointsDatabase.values()) {
				Queue queueFor = getQueueFor(ck.getId(), trafficType, direction);
				ck.setQueueInfo(queueFor);
			}
		}
	}

	/**
	 * For example id "ck7", type 2 and code "to" give "ck7_2_to"; getQueueFor must pass the same
	 * three parts to find the entry.
	 */
	private String generateQueueKey(String id, int type, String code) {
		return String.format("%s_%s_%s", id, type, code);
	}

	public Queue getQueueFor(String id, int type, String directionAlias) {
		return queuesHash.get(generateQueueKey(id, type, directionAlias));
	}

	public Collection<Queue> getQueues() {
		return queuesHash.values();
	}
	
	public List<String> getDirectionsEnabled() {
		return directionsEnabled;
	}

	/**
	 * Filters by the country selected in settings, then sorts; each _DESC method sorts ascending
	 * first and is reversed in the second switch, so DEFAULT_DESC is reversed insertion order.
	 */
	public List<CheckpointDef> getCheckpoinsForCurrentCountry(Settings.SortMethod sortMethod) {
		Country country = theApp.getSettings().getCountry();
		List<CheckpointDef> result = new ArrayList<CheckpointDef>();

		synchronized(checkpointsDatabase) {
			for (CheckpointDef ck : checkpointsDatabase.values()) {
				if (ck.getCountry().equals(country.getCode())) {
					result.add(ck);
				}
			}
		}
		
		// sort
		switch (sortMethod) {
		case DEFAULT:
		case DEFAULT_DESC:
			// do nothing, remains unsorted
			break;
		case NAME:
		case NAME_DESC:
			Collections.sort(result, nameComparator);
			break;
		case DISTANCE:
		case DISTANCE_DESC:
			Collections.sort(result, distanceComparator);
			break;
		case TIME:
		case TIME_DESC:
			Collections.sort(result, timeComparator);
			break;
		}
		
		// reverse
		switch (sortMethod) {
		case DEFAULT_DESC:
		case NAME_DESC:
		case DISTANCE_DESC:
		case TIME_DESC:
			Collections.reverse(result);
			break;
		}

		return result;
	}

	/**
	 * Returns null before load() has run; otherwise a map from id to a short record, ordered by
	 * country with null countries first and ties in database order, since Collections.sort is
	 * stable.
	 */
	public LinkedHashMap<String, CheckpointShortDef> getCheckpointsCompact() {
		if (checkpointsDatabase == null) {
			return null;
		}
		
		ArrayList<CheckpointDef> tmp = new ArrayList<CheckpointDef>(checkpointsDatabase.values());
		Collections.sort(tmp, new Comparator<CheckpointDef>() {

			@Override
			public int compare(CheckpointDef lhs, CheckpointDef rhs) {
				if (lhs.getCountry() == null && rhs.getCountry() == null) {
					return 0;
				}
				
				if (lhs.getCountry() == null) {
					return -1;
				}
				
				if (rhs.getCountry() == null) {
					return 1;
				}
				
				return lhs.getCountry().compareTo(rhs.getCountry());
			}
		});

		LinkedHashMap<String, CheckpointShortDef> result = new LinkedHashMap<String, CheckpointShortDef>();
		for (CheckpointDef def : tmp) {
			CheckpointShortDef c = new CheckpointShortDef(def.getId(), def.getName(), def.getCountry());
			result.put(def.getId(), c);
		}
		return result;
	}

	/**
	 * Produces one JSON object keyed by checkpoint id, each value holding the "desc" and "params"
	 * modification dates.
	 */
	public String getDatabaseTimestamps() {
		try {
			JSONObject jObj = new JSONObject();
			synchronized(checkpointsDatabase) {
				for (CheckpointDef c : checkpointsDatabase.values()) {
					JSONObject jStamps = new JSONObject();
					jStamps.put("desc", c.getDateModify());
					jStamps.put("params", c.getParamsDateModify());
					jObj.put(c.getId(), jStamps);
				}
			}
			return jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when building the JSON fails, so the caller gets an empty string instead of
		// partial JSON.
		return "";
	}

	/**
	 * Plain String order of names; a checkpoint with a null name makes compare throw.
	 */
	private Comparator<CheckpointDef> nameComparator = new Comparator<CheckpointDef>() {
		@Override
		public int compare(CheckpointDef lhs, CheckpointDef rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	private Comparator<CheckpointDef> distanceComparator = new Comparator<CheckpointDef>() {
		@Override
		public int compare(CheckpointDef lhs, CheckpointDef rhs) {
			// Crossings without a distance go after those with one.
			if (lhs.getDistance() == null || rhs.getDistance() == null) {
				// Both null gives 1 - 1 = 0; only lhs null gives 1, so lhs goes later; only rhs
				// null gives -1.
				return (lhs.getDistance() == null ? 1 : 0) - (rhs.getDistance() == null ? 1 : 0);
			}
			return lhs.getDistance().compareTo(rhs.getDistance());
		}
	};

	private Comparator<CheckpointDef> timeComparator = new Comparator<CheckpointDef>() {
		@Override
		public int compare(CheckpointDef lhs, CheckpointDef rhs) {
			Queue q1 = lhs.getQueueInfo();
			Queue q2 = rhs.getQueueInfo();
			
			// A checkpoint without queue info compares equal to every other, so it keeps its
			// relative place instead of moving to either end.
			if (q1 == null || q2 == null) {
				return 0;
			}
			
			return Utils.compare(q1.getWaitTime(), q2.getWaitTime());
		}
	};

	/**
	 * The checkpoint of the current user route takes the route's own distance and direction; every
	 * other one gets the straight-line distance from the given location, or null when there is no
	 * location.
	 */
	public void updateCheckpointsDistances(int trafficType, Location currentUserLocation) {
		synchronized(checkpointsDatabase) {
			for (CheckpointDef ck : checkpointsDatabase.values()) {
				if (userRoute != null && userRoute.getCheckpointId().equals(ck.getId())) {
					ck.setDistance(userRoute.getDistanceToCheckpoint(), trafficType, userRoute.getDirection());
				} else {
					if (currentUserLocation != null) {
						// Location index 0 is taken as latitude and index 1 as longitude;
						// distanceTo returns metres.
						Location ckLoc = new Location("tmp");
						ckLoc.setLatitude(ck.getLocation()[0]);
						ckLoc.setLongitude(ck.getLocation()[1]);
						ck.setDistance(currentUserLocation.distanceTo(ckLoc), trafficType, null);
					} else {
						ck.setDistance(null, trafficType, null);
					}
				}				
			}
		}
	}

	public CheckpointDef getCheckpointById(String checkpointId) {
		return checkpointsDatabase.get(checkpointId);
	}

	/**
	 * True only while the user is flagged as in the queue and the route's traffic type and
	 * signature match; the signature must equal the getRouteKey form, e.g. "ck7_to".
	 */
	public boolean isOnRouteTo(String checkpointId, int trafficType, String direction) {
		boolean onRouteTo = false;
		String routeKey = getRouteKey(checkpointId, direction);
		// additionally check userInQueue flag, because route could be retrieved from checkpoint even
		// if user is not in the queue for this route (but user is near this checkpoint maybe)
		if (userInQueue
				&& userRoute != null
				&& (userRoute.getTrafficType() == trafficType
					&& routeKey.equals(userRoute.getRouteSignature()))) {
			onRouteTo = true;
		}
		return onRouteTo;
	}

	public boolean isMessageRead(String serviceMessageId) {
		return messagesRead.contains(serviceMessageId);
	}

	/**
	 * Adds an id once only, but saves even when it was already present.
	 */
	public void setMessageRead(String serviceMessageId) {
		if (!messagesRead.contains(serviceMessageId)) {
			messagesRead.add(serviceMessageId);
		}

		save();
	}

	public ArrayList<CheckpointDef> getNearList() {
		ArrayList<CheckpointDef> result = new ArrayList<CheckpointDef>();

		synchronized(checkpointsDatabase) {
			for (CheckpointDef ck : checkpointsDatabase.values()) {
				if (ck.isNear()) {
					result.add(ck);
				}
			}
		}

		return result;
	}

	public void setUserRoute(TrafficReport userRoute) {
		this.userRoute = userRoute;

		float unexpectedDist = this.userRoute.getTrafficType() == Constants.TRAFFIC_TYPE_TRUCK
			? MOVE_THAT_CLEAR_COUNTDOWN_TRUCK 
			: MOVE_THAT_CLEAR_COUNTDOWN_CARS; 
		// userRoute must be non-null here; clearUserRoute drops a route. The countdown baseline is
		// reset only on a jump larger than the threshold (50 for trucks, 25 otherwise).
		// E.g. a car at last distance 800 reported at 760 differs by 40 > 25, so it resets. Small
		// moves keep the old baseline, so the elapsed-time deduction keeps growing.
		if (userRouteLastDist == null 
			|| Math.abs(userRouteLastDist - this.userRoute.getDistanceToCheckpoint()) > unexpectedDist) {
			resetLastDistanceData();
		}
	}

	/**
	 * Drops all trip state together: route, queue flag, countdown baseline, start data and server
	 * response.
	 */
	public void clearUserRoute() {
		userInQueue = false;
		userRoute = null;

		userRouteLastDist = null;
		userRouteLastTimestamp = 0L;
		userStartQueueData = null;
		trafficResponseData = null;
	}

	public void setUserInQueue(boolean userInQueue) {
		this.userInQueue = userInQueue;
	}

	public boolean isUserInQueue() {
		return userInQueue;
	}

	/**
	 * Takes the baseline from the current route's distance and report timestamp;
	 * getRouteRemainingTime deducts time elapsed since that timestamp.
	 */
	public void resetLastDistanceData() {
		Debug.warn("Reset coundown timer!!!");
        if (userRoute != null) {
            userRouteLastDist = userRoute.getDistanceToCheckpoint();
            userRouteLastTimestamp = userRoute.getTimestamp();
		} else {
			userRouteLastDist = null;
			userRouteLastTimestamp = 0L;
		}
	}

	public TrafficReport getUserRoute() {
		return userRoute;
	}


	public void setTrafficResponseData(ReportTrafficResponse trafficResponseData) {
		this.trafficResponseData = trafficResponseData;
	}

	public ReportTrafficResponse getTrafficResponseData() {
		return trafficResponseData;
	}

	public Integer getVehicleId() {
		return trafficResponseData != null ? trafficResponseData.getVehicleId() : null;
	}

	/**
	 * Returns whole units of time left, or null when a route, the server response or a queue entry
	 * is missing. Example: distance 1200, entrance 200 gives 1000; speed 50 gives 20; 150000 ms
	 * elapsed deducts 2; checking time 5 gives 23.
	 */
	public Integer getRouteRemainingTime() {

		if (userRoute == null || trafficResponseData == null) {
			return null;	// We should show somewhere "Waiting for data..."
		}

		float remainingTime = 0.0f;
		float avgSpeed = 0.0f;

		float distToCheckpoint = userRoute.getDistanceToCheckpoint();

		CheckpointDef checkpoint = getCheckpointById(userRoute.getCheckpointId());

		if (checkpoint != null) {
			// Distance is counted up to the entrance rather than the checkpoint itself and clamped
			// at 0 once inside it.
			distToCheckpoint -= checkpoint.getEntranceDistance(userRoute.getDirection());
            distToCheckpoint = distToCheckpoint < 0 ? 0 : distToCheckpoint;
        }

		// A zero average speed from the server falls back to the speed implied by the queue: range
		// divided by wait time.
		if(trafficResponseData != null && trafficResponseData.getAvgSpeed() != 0.0f) {
			avgSpeed = trafficResponseData.getAvgSpeed();
		} else {
			Queue queue = getQueueFor(userRoute.getCheckpointId(), userRoute.getTrafficType(), userRoute.getDirection());
			if (queue == null) {
				return null;
			}

			// Without a usable range or wait time no speed can be derived, so the queue's wait
			// time is returned as it stands, skipping deduction and checking time.
			if (queue.getRange() == null || queue.getRange() <= 0 || queue.getWaitTime() <= 0) {
				// no perfect solution when range is not setted. So use smaller value as timeSpeedingEstimation
				return queue.getWaitTime();
			}

			// Float division, e.g. range 3000 over wait time 60 gives 50.
			avgSpeed = (float) queue.getRange() / queue.getWaitTime();
		}

	    remainingTime = distToCheckpoint / avgSpeed;

		if (userRouteLastDist != null) {
			float timeSpeedingEstimation = 0.0f;
			// Long division by 60000 keeps only whole minutes, so 150000 ms deducts 2, and
			// anything under a minute deducts nothing.
			timeSpeedingEstimation = (System.currentTimeMillis() - userRouteLastTimestamp) / (1000 * 60);
			remainingTime = remainingTime - timeSpeedingEstimation;
			remainingTime = Math.max(remainingTime, 0.0f);
		}

		// Checking time is added after the clamp, so a countdown that has reached zero still shows
		// the checking time. A crossing no longer in the database adds none.
		CheckpointParams checkpointParams = checkpoint != null
				? checkpoint.getParamsFor(userRoute.getTrafficType(), userRoute.getDirection()) : null;
		if (checkpointParams != null) {
			remainingTime += checkpointParams.getCheckingTime();
		}

		// Math.round on a float yields an int, which is boxed to Integer.
		return Math.round(remainingTime);
	}

    public ArrayList<String> getFavorites() {
        return favorites;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes; save() runs even when the
     * id was already present.
     */
    public ArrayList<String> addToFavorites(String checkpointId) {
        synchronized (favorites) {
            if(!favorites.contains(checkpointId)) {
                favorites.add(checkpointId);
            }
            save();
            return favorites;
        }
    }

    /**
     * Removes by value since the argument is a String, and only the first match.
     */
    public ArrayList<String> removeFromFavorites(String checkpointId) {
        favorites.remove(checkpointId);
        save();
        return favorites;
    }

    /**
     * Keeps the order of ids; an id not in the database yields a null entry at its position.
     */
    public List<CheckpointDef> getCheckpointByIds(List<String> ids) {
        ArrayList<CheckpointDef> defs = new ArrayList<CheckpointDef>(ids.size());
        for(String id : ids) {
            defs.add(checkpointsDatabase.get(id));
        }
        return defs;
    }

    public boolean isFavorite(String checkpointId) {
		return favorites.contains(checkpointId);
	}

	public void toggleFavorite(String checkpointId) {
		synchronized (favorites) {
			if (favorites.contains(checkpointId)) {
				favorites.remove(checkpointId);
				theApp.getTracker().sendUserFavoriteRemove(checkpointId);
			} else {
				favorites.add(checkpointId);
				theApp.getTracker().sendUserFavoriteAdd(checkpointId);
			}
			save();
		}
	}

	public List<CheckpointDef> getFavoritesCheckpoints() {
		return getCheckpointByIds(getFavorites());
	}

	/**
	 * Moves the item so it ends up at index to. E.g. [A,B,C,D] with from 1, to 2: add at 3 gives
	 * [A,B,C,B,D], removing index 1 gives [A,C,B,D]. With from 2, to 0: [C,A,B,C,D], then removing
	 * index 3 gives [C,A,B,D].
	 */
	public void moveFavorite(int from, int to) {
		synchronized (favorites) {
			String item = favorites.get(from);
			if (to > from) {
				favorites.add(to + 1, item);
				favorites.remove(from);
			} else {
				favorites.add(to, item);
				favorites.remove(from + 1);
			}
			save();
		}
	}

	public void removeFavoriteAtPosition(int position) {
		synchronized (favorites) {
			favorites.remove(position);
			save();
		}
	}

	public CheckpointDef getFavoriteCheckpoint(int position) {
		return checkpointsDatabase.get(favorites.get(position));
	}

	public List<CheckpointDef> getCheckpoins() {
		return new ArrayList<CheckpointDef>(checkpointsDatabase.values());
	}

	/**
	 * Returns the first non-null id, or an empty string when the list is empty or holds only
	 * nulls.
	 */
	public String getFirstFavoriteId() {
		synchronized (favorites) {
			if (favorites == null || favorites.size() == 0) {
				return "";
			}
			for (String fav : favorites) {
				if (fav != null) {
					return fav;
				}
			}
			return "";
		}
	}

	/**
	 * False without a route; otherwise true when the route's distance is below the checkpoint's
	 * entrance distance for that direction.
	 */
	public boolean userOnCheckpointArea(CheckpointDef def, String routeDirection) {
		if (userRoute == null) { return false; }
		float distance = userRoute.getDistanceToCheckpoint();
		return distance < def.getEntranceDistance(routeDirection);
	}	

	public void setLastKnownLocation(Location lastKnownLocation) {
		this.lastKnownLocation = lastKnownLocation;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	public TrafficReport getUserStartQueueData() {
		return userStartQueueData;
	}
	
	public void setUserStartQueueData(TrafficReport trafficReport) {
		this.userStartQueueData = trafficReport;
	}

	/**
	 * Uses the application passed in, not the field, and starts the country detection task at once
	 * through safeExecute.
	 */
	public void requestDetectDirection(TheApplication theApp) {
		GetCurrentCountryTask c = new GetCurrentCountryTask(theApp);
		c.safeExecute();
	}
}
