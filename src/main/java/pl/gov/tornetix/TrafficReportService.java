/*
 * Tracks the device location and turns movement along a checkpoint's route into timed traffic
 * reports. Location updates are registered either with the Play services fused client or with
 * LocationManager, both delivering to one broadcast PendingIntent. The service reacts to the
 * GPS_LOCATION_CHANGED event by reading Content's last known location on a background task.
 * processUserLocation matches that position against the cached route polylines of nearby
 * checkpoints and keeps the last accepted report in userLastReportLocation. Accepted reports go
 * into cachedReports and are sent one at a time through the application task queue under the name
 * "ReportTrafficTask". Task results come back as EventBus events, which either put a failed report
 * back at the front of the queue or send the next one.
 */
package pl.gov.tornetix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointParams;
import pl.gov.tornetix.model.ReportTrafficResponse;
import pl.gov.tornetix.model.TrafficReport;
import pl.gov.tornetix.tasks.TrafficReportTask;
import pl.gov.tornetix.utils.Constants;
import pl.gov.tornetix.utils.Utils;
import pl.evtario.lib.Debug;
import pl.evtario.lib.EasyTask;
import pl.evtario.lib.QueueableTask;

public class TrafficReportService extends Service implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Interval for high accuracy, 60000 ms, used for both providers. It is also the minimum gap
	 * between accepted reports while the user is not in a queue.
	 */
	public final static int GPS_MIN_REFRESH_TIME = 1000 * 60; // 1 min
	/**
	 * Interval for low accuracy, 600000 ms. It is also the age beyond which a fetched location is
	 * discarded, and the silence after which a temporary high-accuracy burst may start.
	 */
	public final static int GPS_MIN_REFRESH_TIME_IDLE = 1000 * 60 * 10; // 10 min
	/**
	 * Minimum time between two local "approaching checkpoint" notifications.
	 */
	private final static int NOTIFICATIONS_DELAY = 1000 * 60 * 60; // 60 min
	private final static int QUEUE_END_DETECTION_PERIOD = 1000 * 60; // 1 min
	/**
	 * Fixes from this provider count like GPS fixes when stamping lastGpsLocationMillis.
	 */
	private static final String FUSED_PROVIDER = "fused";
	/**
	 * Number of consecutive off-route fixes tolerated before the route is dropped.
	 */
	private static final int OUT_OF_ROUTE_MAX_INGORE = 3;
	/**
	 * Distance in metres from the route that is still accepted near the checkpoint entrance, used
	 * by the second onRoute condition.
	 */
	private static final int DISTANCE_TO_ROUTE_ON_CHECKPOINT_AREA = 150; // m
	/**
	 * A GPS or fused fix older than this many milliseconds makes updateGpsFixStatus report no fix.
	 */
	private static final long LOST_FIX_DELAY = 10000;
	/**
	 * Length of the temporary high-accuracy burst, slept in the background by gpsInIdleTask.
	 */
	protected static final long MAX_GET_GPS_LOCATION_TIME = 16000;
	/**
	 * Accuracy in metres. Fixes coarser than this are ignored for route matching, and a finer one
	 * ends a burst early.
	 */
	private static final int MIN_TRACKING_ACCURACY = 30;
	/**
	 * Reports waiting to be sent, oldest first. Only the head is taken by
	 * requestSendNextQueuedReport, and clearUserRoute empties the list.
	 */
	private LinkedList<TrafficReport> cachedReports = new LinkedList<>();
	private Location lastGpsLocation;
	/**
	 * Set only for GPS or fused fixes, so a network fix in lastGpsLocation keeps the older
	 * timestamp.
	 */
	private long lastGpsLocationMillis;

	/**
	 * Static, so isStarted answers without a service instance. It is true between onCreate and
	 * onDestroy.
	 */
	private static boolean started;
	/**
	 * One broadcast PendingIntent shared by the fused and legacy registrations, so either can be
	 * removed with the same object.
	 */
	private PendingIntent locationIntent;
	/**
	 * Accuracy mode of the current registration. Together with locationClientConnected it lets
	 * registerGpsListeners return early when nothing changed.
	 */
	private volatile boolean lastAccuracyState;
	private volatile boolean locationClientConnected;
	/**
	 * Time the last non-null location was processed. processUserLocation compares it against
	 * GPS_MIN_REFRESH_TIME_IDLE to decide on a burst.
	 */
	private long lastLocationMillis;
	/**
	 * Last accepted on-route report. Null means the user is not on any route; it is also the base
	 * for time, distance and speed deltas.
	 */
	private TrafficReport userLastReportLocation;
	/**
	 * Reset to OUT_OF_ROUTE_MAX_INGORE on each on-route fix and decremented on each off-route fix.
	 */
	private int outOfRouteCounter;
	private Settings theSettings;
	private Content theContent;
	private EasyTask gpsInIdleTask;
	private TheApplication theApp;
	/**
	 * Checkpoint id of the last approaching notification. While non-null, no new notification is
	 * generated.
	 */
	private String lastNotificationCheckpoint;
	private long lastNotificationTime;
	/**
	 * Average speed between the last two accepted reports. Null after the first point on a route
	 * or after leaving it.
	 */
	private Float speedBefore;
	private boolean applicationInBackground;
	FusedLocationProviderClient mFusedLocationClient;
	GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;


	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		started = true;
		// Created before any registration, because both the register and unregister paths pass
		// this intent.
		prepareLocationIntent();

		EventBus.getDefault().register(this);
		theApp = (TheApplication) getApplication();
		theSettings = theApp.getSettings();
		theContent = theApp.getContent();

	    // Foreground mode is entered only with background location permission. Without it the
	    // service stops itself when the application is paused.
	    if (theApp.hasBackgroundLocationPermission()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(R.id.TAG_ONGOING_NOTIFICATION, createOngoingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} else {
				startForeground(R.id.TAG_ONGOING_NOTIFICATION, createOngoingNotification());
			}
		}

		Debug.warn("TrafficReportService - STARTED");

		// Built but not connected here. registerGpsListeners connects it, and onConnected then
		// requests updates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {

		// Repeated start commands are cheap, since the call returns early when the client is
		// marked connected and the accuracy mode is unchanged.
		registerGpsListeners(false);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Debug.warn("TrafficReportService - STOPPED");
		EventBus.getDefault().unregister(this);
		// A burst of temporary high accuracy ends with the service, so that its end does not
		// register location updates again.
		if (gpsInIdleTask != null) {
			gpsInIdleTask.cancel();
			theApp.setTemporaryHighAccuracy(false);
		}
		unregisterGpsListener();
		lastGpsLocation = null;
		lastGpsLocationMillis = 0;
		// Runs while userLastReportLocation is still set, so the leave-route event can include the
		// queue time.
		clearUserRoute();
		// A null location is passed to Content's distance update for each checkpoint.
		theContent.updateCheckpointsDistances(theSettings.getMyVehicleType(), null);
		theContent.freeWholeRouteCache();
		started = false;
		hideOngoingNotificationIcon();
		super.onDestroy();
	}

	private Notification createOngoingNotification() {
		CharSequence contentTitle = getString(R.string.app_name);
		long notificationTime = System.currentTimeMillis();

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping the notification brings MainActivity to the front instead of stacking a new
		// copy.
		PendingIntent stopServiceIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TheApplication.SERVICE_NOTIFICATION_CHANNEL);
		builder
				.setSmallIcon(R.drawable.icon_notif)
				.setWhen(notificationTime)
				.setContentTitle(contentTitle)
				.setContentIntent(stopServiceIntent)
				.setOngoing(true)
				.setDefaults(0);
		return builder.build();
	}


	private void hideOngoingNotificationIcon() {
		@SuppressLint("ServiceCast") NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.id.TAG_ONGOING_NOTIFICATION);
	}

	/**
	 * Synchronized like processUserLocation, which changes the same reports and route on the
	 * background thread.
	 */
	public synchronized void onEvent(Event event) {
		switch (event) {
		case APPLICATION_RESUMED:
			applicationInBackground = false;
			break;

		case APPLICATION_PAUSED:
			applicationInBackground = true;
			// Without background permission the service cannot keep tracking once the UI is
			// paused, so it stops.
			if (!theApp.hasBackgroundLocationPermission()) {
				stopSelf();
			}
			break;

		case APPLICATION_STARTED:
			registerGpsListeners(false);
			break;

		case APPLICATION_STOPPED:
			registerGpsListeners(false);
			applicationInBackground = false;
			break;

		case GPS_LOCATION_CHANGED:
			onLocationChanged();
			break;

		case GPS_REQUEST_LOCATION_UPDATE:
			// The location fetched is processed when it arrives, in onGotBestLocation.
			getLocationImmediate();
			break;

		// Acts only while on a route and while no report task is pending. Queued reports are sent
		// first; otherwise a clone of the last report, marked justRefresh, is queued and sent.
		case REQUEST_REFRESH_REMAINING_TIME:
			if (userLastReportLocation != null) {
				if (!theApp.getTaskQueue().containsTask("ReportTrafficTask")) {
					if (cachedReports.size() > 0) {
						requestSendNextQueuedReport();
					} else {
						TrafficReport report = userLastReportLocation.getClone();
						report.setJustRefresh(true);
						cachedReports.add(report);
						requestSendNextQueuedReport();
					}
				}
			}
			break;

		case MY_VEHICLE_TYPE_CHANGED:
			// Routes and parameters depend on the vehicle type, so the current route is discarded.
			clearUserRoute();
			break;
		}
	}

	private void getLocationImmediate() {
		// Fused path. It requires both location permissions; without them nothing is fetched and
		// no event follows.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// This result arrives asynchronously, so a caller that reads the stored location
				// right after may see the previous value until onGotBestLocation has run.
				mFusedLocationClient.getLastLocation()
						.addOnCompleteListener(new OnCompleteListener<Location>() {
							@Override
							public void onComplete(@NonNull Task<Location> task) {
								onGotBestLocation(task.getResult());
							}
						});

			}
		} else {
			// Fallback that picks the newer of the network and GPS last-known fixes. For example,
			// network at 1000 ms and GPS at 2000 ms gives GPS. Equal times also pick GPS, and two
			// nulls pass null on.
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location netLoc = null;
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			Location gpsLoc = null;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			Location loc;
			if (gpsLoc != null && netLoc != null) {
				loc = netLoc.getTime() > gpsLoc.getTime() ? netLoc : gpsLoc;
			} else if (gpsLoc == null) {
				loc = netLoc;
			} else {
				loc = gpsLoc;
			}
			onGotBestLocation(loc);
		}
	}

	private void onGotBestLocation(Location loc) {
		// Fixes older than ten minutes are dropped. A fix stamped at 12:00 and checked at 12:11
		// exceeds 600000 ms, so null is stored and the background task returns without processing.
		if (loc != null && loc.getTime() + GPS_MIN_REFRESH_TIME_IDLE < System.currentTimeMillis()) {
			Debug.warn("Location is OUTDATED");
			loc = null;
		}
		theContent.setLastKnownLocation(loc);
		onLocationChanged();
	}

	/** Listener for GPS coordinates **/

	private synchronized void registerGpsListeners(boolean forceLegacy) {
		// Effective accuracy is high when either the permanent or the temporary flag is set. The
		// flag is flipped by startGpsIdleMode and stopGpsIdleMode.
		Debug.warn("registerGpsListeners " + forceLegacy + " " + theApp.isHighAccuracy() + " " + theApp.isTemporaryHighAccuracy());
		boolean isHigh = theApp.isHighAccuracy() || theApp.isTemporaryHighAccuracy();
		if (locationClientConnected &&  lastAccuracyState == isHigh) {
			return;
		}
		lastAccuracyState = isHigh;

		// Marked before the client actually connects. onConnectionFailed clears the flag so that
		// the forced legacy retry is not skipped.
		locationClientConnected = true;

		// High mode uses 60 s and 10 m for both providers. Idle mode uses 600 s, with 250 m for
		// network; the GPS provider is only requested in high mode.
		int networkInterval = isHigh ? GPS_MIN_REFRESH_TIME : GPS_MIN_REFRESH_TIME_IDLE;
		int networkDistance = isHigh ? 10 : 25*10;
		int gpsInterval = isHigh ? GPS_MIN_REFRESH_TIME : GPS_MIN_REFRESH_TIME_IDLE;
		int gpsDistance = isHigh ? 10 : 100*10;

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// The fused request uses only priority and interval; the distance values apply to the
		// LocationManager path alone.
		if (! forceLegacy && result == ConnectionResult.SUCCESS){
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(isHigh ? LocationRequest.PRIORITY_HIGH_ACCURACY :
					LocationRequest.PRIORITY_LOW_POWER);
			mLocationRequest.setInterval(networkInterval);
			mLocationRequest.setFastestInterval(networkInterval);
			// When the client is not connected yet, onConnected issues the request with this
			// mLocationRequest.
			if (mGoogleApiClient.isConnected()) {
				try {
					requestLocationUpdates();
				} catch (Throwable e) {
				}
			} else {
				mGoogleApiClient.connect();
			}

		} else {
			// Removing first keeps a single registration on the shared intent when the accuracy
			// mode changes.
			LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
			locMgr.removeUpdates(locationIntent);

			prepareLocationIntent();
			try {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkInterval, networkDistance, locationIntent);
				}
			} catch (Throwable e) {
				Debug.info("NETWORK_PROVIDER is not available.");
			}
			try {
				if (isHigh && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, gpsDistance, locationIntent);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	private void prepareLocationIntent() {
		// Created once per service instance; later calls keep the same intent.
		if (locationIntent != null) {
			return;
		}
		Intent intent = new Intent(this, GpsBroadcastReceiver.class);
		intent.setAction(GpsBroadcastReceiver.ACTION_LOCATION_CHANGED);
		// The intent is mutable because the location provider adds the location to it when it
		// fires.
		locationIntent = PendingIntent.getBroadcast(getApplicationContext(),
				R.id.TAG_GPS_LOCATION_CHANGED,
				intent,
				PendingIntent.FLAG_MUTABLE);
	}

	private synchronized void unregisterGpsListener() {
		// A connected fused client has its updates removed before disconnecting. Otherwise the
		// LocationManager registration is removed.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			removeLocationUpdates();
			mGoogleApiClient.disconnect();
		} else {
			// A client still connecting is stopped, so it does not request updates once connected.
			if (mGoogleApiClient != null) {
				mGoogleApiClient.disconnect();
			}
			LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
			locMgr.removeUpdates(locationIntent);
		}
		// Cleared so the next registerGpsListeners registers again instead of returning early.
		locationClientConnected = false;
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// Requests updates with the request prepared by registerGpsListeners. An
			// IllegalStateException is ignored.
			if (mGoogleApiClient.isConnected()) {
				requestLocationUpdates();
			}
			
		} catch (IllegalStateException ignore) {
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

    private void removeLocationUpdates() {
        // Removes only fused updates. LocationManager updates are removed in unregisterGpsListener
        // and registerGpsListeners.
        mFusedLocationClient.removeLocationUpdates(locationIntent);
    }

    /**
     * Requests fused location updates with the current location request,
     * if location permissions are granted.
     */
    private void requestLocationUpdates() {
		// Without both permissions, no updates are requested and no error is raised.
		if (( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )) {
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationIntent);
		}
    }

    @Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With the flag cleared, the retry below goes through and registers with LocationManager
		// because forceLegacy is true.
		locationClientConnected = false;
		registerGpsListeners(true);
	}

	public void onLocationChanged() { 
		// Runs off the main thread. It reads the location stored in Content instead of taking a
		// parameter.
		new EasyTask() {
			
			@Override
			protected Void doInBackground(Void... params) {
				Location location = theContent.getLastKnownLocation();

				if (location == null) {
					return null;
				}
				Debug.warn("* onLocationChanged " + location.getProvider() + "  " + location.getAccuracy() + " - " + location.getLatitude() + " " + location.getLongitude());

				// Fields starting with two underscores hold values kept only for debugging.
				theContent.__accuracy = location.getAccuracy();

				lastGpsLocation = location;

				final String provider = location.getProvider();
				if (LocationManager.GPS_PROVIDER.equals(provider) || FUSED_PROVIDER.equals(provider)) {
					lastGpsLocationMillis = System.currentTimeMillis();
				}

				theContent.updateCheckpointsDistances(theSettings.getMyVehicleType(), location);

				// Posted on the main looper, so subscribers of this event receive it from the main
				// thread.
				postGpsUpdatedEvent();
				updateGpsFixStatus();
				processUserLocation(location);


				// An accurate fix during a burst ends it early. Cancelling first makes the burst
				// task's onPostExecute return without stopping the mode a second time.
				if (theApp.isTemporaryHighAccuracy() && gpsInIdleTask != null && location != null) {
					if (location.getAccuracy() < MIN_TRACKING_ACCURACY) {
						gpsInIdleTask.cancel();
						stopGpsIdleMode();
					}
				}
				EventBus.getDefault().post(Event.USER_MOVED_ON_ROUTE);
				lastLocationMillis = System.currentTimeMillis();
				return null;
			}

			private void postGpsUpdatedEvent() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						EventBus.getDefault().post(Event.GPS_LOCATION_UPDATED);
					}
				});
			}
		}.safeExecute();
	}

	private synchronized void processUserLocation(Location userLocation) {
		// Reset here, then each call to processUserLocationOnRoute lowers it to the smallest
		// distance to a route seen on this pass.
		theContent.__distToRoute = null;

		// While on a route, only that route is checked. Its cache is kept and every other route
		// cache is freed.
		if (userLastReportLocation != null) {
			Debug.warn("User was on the route. Checking " + userLastReportLocation.getCheckpointId() + " "
					+ userLastReportLocation.getDirection());
			processUserLocationOnRoute(userLocation, theContent.getCheckpointById(userLastReportLocation.getCheckpointId()),
					userLastReportLocation.getTrafficType(), userLastReportLocation.getDirection());

			// processUserLocationOnRoute nulls userLastReportLocation once the tolerance is used
			// up. The code then falls through to search the nearby checkpoints.
			if (userLastReportLocation == null) {
				Debug.warn("    User OUT OF ROUTE!");
				Debug.warn("    Searching for a new potential route.");
				clearUserRoute();
			} else {
				String[] keys = new String[] { Content.getRouteKey(userLastReportLocation.getCheckpointId(),
						userLastReportLocation.getDirection()) };
				theContent.freeRouteCacheExcept(Arrays.asList(keys));

				return;
			}
		}

		ArrayList<CheckpointDef> nearCheckpoints = theContent.getNearList();

		Debug.warn("Near chechpoints list");
		for (CheckpointDef def : nearCheckpoints) {
			Debug.warn(" " + def.getName());
		}

		ArrayList<String> keys = new ArrayList<>();
		TrafficReport lastFoundReport = userLastReportLocation;

		// With no checkpoint nearby, no burst starts and no route cache is freed.
		if (nearCheckpoints.size() == 0) {
			return;
		}

		// A burst starts when accuracy is low, none is running, more than ten minutes have passed
		// since the last processed fix, and this fix is coarser than 30 m. For example, a last fix
		// at 12:00 and a 50 m fix at 12:11 start one.
		if (theApp.isHighAccuracy() == false && gpsInIdleTask == null
				&& System.currentTimeMillis() > lastLocationMillis + GPS_MIN_REFRESH_TIME_IDLE) {
			if (userLocation == null || userLocation.getAccuracy() > MIN_TRACKING_ACCURACY) {
				gpsInIdleTask = new EasyTask() {
					protected void onPreExecute() {
						startGpsIdleMode();
					};

					@Override
					protected Void doInBackground(Void... params) {
						Utils.sleep(MAX_GET_GPS_LOCATION_TIME);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Set when the burst was ended early by an accurate fix in
						// onLocationChanged.
						if (cancelled) {
							return;
						}

						stopGpsIdleMode();
					}
				};
				gpsInIdleTask.safeExecute();
				// The coarse fix is not matched against routes; the burst's finer fixes will be.
				return;
			}
		}

		int myVehicle = theSettings.getMyVehicleType();
		// For each near checkpoint "from" is tried, then "to" only if "from" failed. The loop
		// stops at the first match. Every route tried is added to keys so its cache survives.
		for (CheckpointDef def : nearCheckpoints) {
			processUserLocationOnRoute(userLocation, def, myVehicle, "from");
			keys.add(Content.getRouteKey(def.getId(), "from"));

			if (userLastReportLocation == null) {
				processUserLocationOnRoute(userLocation, def, myVehicle, "to");
				keys.add(Content.getRouteKey(def.getId(), "to"));
			}

			if (userLastReportLocation != null) {
				break;
			}
		}
		
		// A route was found on this pass, so an approaching notification may be generated.
		if (userLastReportLocation != null && lastFoundReport == null) {
			// Only one notification per checkpoint is pending at a time, and at least 60 minutes
			// must pass between notifications.
			if (lastNotificationCheckpoint == null && System.currentTimeMillis() > lastNotificationTime + NOTIFICATIONS_DELAY) {
				CheckpointDef def = theContent.getCheckpointById(userLastReportLocation.getCheckpointId());
				GCMCommonUtilities.generateNotification(	this,
														getString(R.string.approaching_checkpoint, def.getName()),
														def.getId(),
														GCMCommonUtilities.LOCAL_NOTIFICATION_CLOSE_TO_CHECKPOINT,
														userLastReportLocation.getDirection());
				lastNotificationTime = System.currentTimeMillis();
				lastNotificationCheckpoint = def.getId();

				TheApplication.getApplication().getTracker().sendVehicleNear(
													userLastReportLocation.getCheckpointId(),
													userLastReportLocation.getDirection(),
													userLastReportLocation.getTrafficType());
			}
		}
		
		// The pending notification checkpoint is released only after 60 minutes and when neither of
		// its routes is among the keys checked on this pass.
		if (lastNotificationCheckpoint != null) {
			if (System.currentTimeMillis() > lastNotificationTime + NOTIFICATIONS_DELAY
					&& !keys.contains(Content.getRouteKey(lastNotificationCheckpoint, "from"))
					&& !keys.contains(Content.getRouteKey(lastNotificationCheckpoint, "to"))) {
				lastNotificationCheckpoint = null;
				lastNotificationTime = 0;
			}
		}
		
		// Frees every route cache except the routes probed above.
		theContent.freeRouteCacheExcept(keys);
	}

	private void processUserLocationOnRoute(Location userLocation, CheckpointDef def, int vehicleType, String direction) {
		// A crossing dropped from the database is left like one whose route is missing.
		if (def == null) {
			return;
		}
		// Parameters are chosen per vehicle type and direction.
		CheckpointParams params = def.getParamsFor(vehicleType, direction);

		// Each point holds latitude, longitude and, at index 2, the distance to the checkpoint
		// that is stored in the report.
		Float[][] routePoints = theContent.getRoute(def.getId(), direction);

		// At least two points are needed, since routeLength reads the first two.
		if (routePoints == null || routePoints.length < 2) {
			return;
		}

		// Coarse fixes return before the counter logic, so they neither confirm the route nor
		// count against it.
		if (userLocation.getAccuracy() > MIN_TRACKING_ACCURACY) {
			Debug.warn("Location is poor. IGNORING");
			return;
		}

		// Difference between the checkpoint distances of the first two points. movedOk allows a
		// move away of up to 2.2 times this value.
		float routeLength = routePoints[1][2] - routePoints[0][2];

		int closestRoutePosition = 0;
		Float distanceToRoute = null;
		Location p = new Location("");
		// Scans from the last point down and replaces only on a strictly smaller distance, so a
		// tie keeps the higher index.
		for (int i = routePoints.length - 1; i >= 0; --i) {
			Float[] location = routePoints[i];
			p.setLatitude(location[0]);
			p.setLongitude(location[1]);

			float distance = userLocation.distanceTo(p);

			if (distanceToRoute == null || distanceToRoute > distance) {
				distanceToRoute = distance;
				closestRoutePosition = i;
			}
		}

		Float[] loc = routePoints[closestRoutePosition];
		Location closestRoutePoint = new Location("");
		closestRoutePoint.setLatitude(loc[0]);
		closestRoutePoint.setLongitude(loc[1]);

		float distanceToCheckpoint = loc[2];

		// On route means within the route tolerance from the parameters. It also holds past the
		// first point when the user is inside the entrance distance, Content confirms the route,
		// and the user is within 150 m.
		boolean onRoute = (distanceToRoute != null && distanceToRoute <= params.getDistanceToRoute())
					|| (closestRoutePosition > 0
							&& distanceToCheckpoint < def.getEntranceDistance(direction)
							&& theContent.isOnRouteTo(def.getId(), vehicleType, direction) 
							&& distanceToRoute <= DISTANCE_TO_ROUTE_ON_CHECKPOINT_AREA);

		Debug.warn(String.format(" %s %4s (%3d)  to_route=%6.1f  to_checkpoint=%6.1f", def.getName(), direction,
				closestRoutePosition, distanceToRoute, distanceToCheckpoint));

		if (theContent.__distToRoute == null || theContent.__distToRoute > distanceToRoute) {
			theContent.__distToRoute = distanceToRoute;
		}

		if (onRoute) {
			// Every on-route fix restores the full tolerance of three off-route fixes.
			outOfRouteCounter = OUT_OF_ROUTE_MAX_INGORE;
			
			// Shifted by the application's time offset.
			long timestamp = System.currentTimeMillis() + theApp.getTimeOffset();
			TrafficReport report = new TrafficReport(def.getId(), direction, theSettings.getMyVehicleType(),
					closestRoutePoint, distanceToCheckpoint, timestamp);

			// Content's route is updated on every on-route fix, even when no report is accepted.
			theContent.setUserRoute(report);

			// The queue interval from the parameters applies once the user is in a queue; before
			// that it is 60 s.
			int minTimeDelta = theContent.isUserInQueue() ? params.getTrafficIntervalMsec() : GPS_MIN_REFRESH_TIME;

			if (userLastReportLocation != null) {
				long timeDelta = report.getTimestamp() - userLastReportLocation.getTimestamp();
				float distanceDelta = userLastReportLocation.getDistanceToCheckpoint()
						- report.getDistanceToCheckpoint();
				// With distances in metres and timestamps in milliseconds, 3600 * m / ms gives
				// km/h. For example, 500 closer in 60000 ms gives 30.
				float speedAvg = (3600 * distanceDelta / timeDelta);

				int minTime = minTimeDelta / 1000;
				Debug.warn("Should report? Min_time=" + minTime + " Time_diff=" + timeDelta / 1000);

				theContent.__debugDistance = distanceDelta;
				theContent.__timeDiff = timeDelta / 1000f;
				theContent.__timeTreshold = minTime;
				theContent.__avgSpeed = speedAvg;
				theContent.__initialSpeed = speedBefore;

				// Fixes arriving sooner than minTimeDelta are discarded. The next delta is still
				// measured from the last accepted report.
				if (timeDelta >= minTimeDelta) {
					// The limit is doubled once in a queue and doubled again for a truck in a
					// queue. With a maximum of 10, that gives 10, 20 or 40.
					boolean speedOk = speedAvg <= params.getMaxQueueSpeed()
							* (theContent.isUserInQueue() ? 2 : 1)
							* (theContent.isUserInQueue() && report.getTrafficType() == Constants.TRAFFIC_TYPE_TRUCK ? 2 : 1);
					// With a route spacing of 20, the user may move up to 44 away from the
					// checkpoint and still pass.
					boolean movedOk = distanceDelta > routeLength * -2.2;

					Debug.warn(String.format("REPORT TIME.   Distance=%.1f (%s)   Speed=%.1f (%s)",
							distanceDelta, speedOk ? "OK" : "FALSE", speedAvg, movedOk ? "OK" : "FALSE"));

					if (speedOk && movedOk) {
						// The first accepted report marks the queue start, which clearUserRoute
						// uses to compute the queue time.
						if (theContent.getUserStartQueueData() == null) {
							theContent.setUserStartQueueData(report);
						}

						if (report.getDistanceToCheckpoint() > def.getEntranceDistance(direction)) {
							// Flagged as a queue end when the previous average speed was above the
							// maximum queue speed.
							report.setQueueEnd(speedBefore != null
									&& speedBefore > params.getMaxQueueSpeed());
							cachedReports.add(report);
							requestSendNextQueuedReport();
						} else if (!theContent.isUserInQueue()) {
							// Inside the entrance distance no report is sent. A fake response is
							// stored and the sent event is posted once, on entering the queue.
							theContent.setTrafficResponseData(ReportTrafficResponse.getFakeReport());
							EventBus.getDefault().post(Event.TRAFFIC_REPORT_SENT);
						}

						theContent.setUserInQueue(true);
						TheApplication.getApplication().getTracker().sendVehicleOnRoute(
								userLastReportLocation.getCheckpointId(),
								userLastReportLocation.getDirection(),
								userLastReportLocation.getTrafficType());
					} else {
						// Queued reports and Content's route are dropped. The new report still
						// becomes the reference point below.
						clearUserRoute();
					}

					speedBefore = calculateAvgSpeed(userLastReportLocation, report);
					userLastReportLocation = report;
					theContent.resetLastDistanceData();
				}
			} else {
				Debug.warn("Detected first point on the route.");

				// The first point only sets the reference; a report needs a second point for its
				// deltas.
				userLastReportLocation = report;
				speedBefore = null;

				theContent.__debugDistance = 0f;
				theContent.__timeDiff = 0f;
				theContent.__timeTreshold = minTimeDelta / 1000;
				theContent.__avgSpeed = null;
			}

			EventBus.getDefault().post(Event.USER_MOVED_ON_ROUTE);
		}

		// Starting from 3, three off-route fixes are ignored and the fourth clears the route.
		// Before any on-route fix the counter is 0, so a failed match clears at once.
		if (!onRoute && outOfRouteCounter > 0) {
			--outOfRouteCounter;
			Debug.warn("Out of route, but ignore single bad locations. (counter=" + outOfRouteCounter + ")");
		} else if (!onRoute) {
			// Called before userLastReportLocation is nulled, so the leave event still gets the
			// queue time.
			clearUserRoute();

			userLastReportLocation = null;
			speedBefore = null;

			theContent.__debugDistance = null;
			theContent.__timeDiff = null;
			theContent.__timeTreshold = null;
			theContent.__avgSpeed = null;
			theContent.__initialSpeed = null;
		}
	}

	/**
	 * The queue time runs from the queue-start report to the last accepted report. A leave event
	 * is sent only while the user is in a queue.
	 */
	private void clearUserRoute() {
		TrafficReport userStartQueueData = theContent.getUserStartQueueData();

		Long queueTime = null;
		if (userStartQueueData != null && userLastReportLocation != null) {
			queueTime = userLastReportLocation.getTimestamp() - userStartQueueData.getTimestamp();
		}

		if (theContent.isUserInQueue() && userStartQueueData != null) {
			TheApplication.getApplication().getTracker().sendVehicleLeaveRoute(
								userStartQueueData.getCheckpointId(),
								userStartQueueData.getDirection(),
								userStartQueueData.getTrafficType(),
								queueTime);
		}

		theContent.clearUserRoute();

		// Unsent reports are discarded along with the route.
		cachedReports.clear();
	}
	
	/**
	 * Same km/h formula as in processUserLocationOnRoute: the distance gained toward the
	 * checkpoint over the elapsed time.
	 */
	private Float calculateAvgSpeed(TrafficReport first, TrafficReport second) {
		long timeDelta = second.getTimestamp() - first.getTimestamp();
		float distanceDelta = first.getDistanceToCheckpoint() - second.getDistanceToCheckpoint();
		return (3600 * distanceDelta / timeDelta);
	}

	private void startGpsIdleMode() {
		Debug.warn("    GPS - Acquiring TEMP location - Started");
		// Switching the temporary flag changes the effective accuracy, so the re-registration
		// below is not skipped.
		theApp.setTemporaryHighAccuracy(true);
		registerGpsListeners(false);
	}
	
	private void stopGpsIdleMode() {
		theApp.setTemporaryHighAccuracy(false);
		registerGpsListeners(false);
		// Cleared so that a later coarse fix can start a new burst.
		gpsInIdleTask = null;
		Debug.warn("GPS - Acquiring TEMP location - Finished");
	}

	private void updateGpsFixStatus() {
		if (lastGpsLocation != null) {
			// A fix is reported only when the last location is accurate or has no accuracy, and a
			// GPS or fused fix arrived within the last 10 s.
			if (!lastGpsLocation.hasAccuracy() || lastGpsLocation.getAccuracy() < MIN_TRACKING_ACCURACY) {
				if (System.currentTimeMillis() <= lastGpsLocationMillis + LOST_FIX_DELAY) {
					theApp.setGpsFixed(true);
					return;
				}
			}
		}

		theApp.setGpsFixed(false);
	}
	
	public synchronized void onEvent(QueueableTask<?,?> task) {
		if (task instanceof TrafficReportTask) {
			// A failed report goes back to the head of the queue but is not resent here. It waits
			// for a later success, a refresh request or a new report. Other results are ignored.
			switch (task.getResult()) {
			case RESULT_FAILED:
				cachedReports.add(0, ((TrafficReportTask) task).getCurrentReport());
				break;
				
			case RESULT_OK:
				requestSendNextQueuedReport();
				break;
			}
		}
	}
	

	private void requestSendNextQueuedReport() {
		// At most one report task is in the queue at a time, checked by task name.
		if (cachedReports.size() > 0 && !theApp.getTaskQueue().containsTask("ReportTrafficTask")) {
			sendReport(cachedReports.removeFirst());
		}
	}

	private void sendReport(TrafficReport trafficReport) {
		TrafficReportTask task = new TrafficReportTask(this, theApp, trafficReport);
		theApp.getTaskQueue().addTask("ReportTrafficTask", task);
	}
	

	public static boolean isStarted() {
		// Reflects the static flag, so it is false before the first onCreate and after onDestroy.
		return started;
	}
}
