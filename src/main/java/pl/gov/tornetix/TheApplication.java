/*
 * Process-wide holder for shared state; the constructor stores the instance so getApplication()
 * reaches it statically. onCreate builds the task queue and Settings first, because the language
 * step reads Settings. It then registers for GCM, applies the stored language and reads the
 * location provider state. Next it starts the cache controller on a background thread, creates
 * notification channels and listens for provider changes. getCacheControler waits briefly for that
 * thread. In updateTrafficServiceState, the provider flags combine with the user's GPS setting to
 * start or stop TrafficReportService.
 */
package pl.gov.tornetix;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.tasks.SynchronizeTimeTask;
import pl.gov.tornetix.wear.WearableManager;
import pl.gov.tornetix.widget.GranicaAppWidgetProvider;
import pl.evtario.lib.CacheControler;
import pl.evtario.lib.Debug;
import pl.evtario.lib.FileDownloader;
import pl.evtario.lib.TasksSimpleQueuedExecutor;

public class TheApplication extends Application {

	public static final String SERVICE_NOTIFICATION_CHANNEL = "SERVICE_NOTIFICATION_CHANNEL";
	public static final String PUSH_NOTIFICATION_CHANNEL = "PUSH_NOTIFICATION_CHANNEL";

	private static TheApplication theApplication;
	private Content content;
	private Settings settings;
	private String[] languages;
	private Locale appLocale;
	/**
	 * Null until set. getTimeOffset() reads null as 0, and requestSynchronizeServerTime() treats
	 * null as not yet synchronized.
	 */
	private Long timeOffset;

	private TasksSimpleQueuedExecutor taskQueue;
	public static boolean disableAllFragmentAnimations;

	private CacheControler cacheControler;

	private StatTracker statTracker;
	private WearableManager wearableManager;
	/**
	 * Marked volatile so a value written on one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile boolean highAccuracy = false;
	private volatile boolean temporaryHighAccuracy = false;
	private boolean gpsAvailable;
	private boolean gpsFixed;
	private boolean networkLocationAvailable;

	/**
	 * Set to true only after the background thread has assigned and initialized cacheControler.
	 * Because it is volatile, a reader that sees true also sees that assignment.
	 */
	protected volatile boolean cacheControlerInitialized;

	/**
	 * Because the static is set here, getApplication() is non-null once Android has created the
	 * Application, even before onCreate runs.
	 */
	public TheApplication() {
		theApplication = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		taskQueue = new TasksSimpleQueuedExecutor(this);
		settings = new Settings(this);
		registerToGoogleGcm();

		languages = getResources().getStringArray(R.array.languages);
		updateAppLanguage();
		updateGpsStatus();
		initializeInThread();
		initializeNotificationChannel();
		initializeBroadcastReceiver();
	}

	private void initializeBroadcastReceiver() {
		BroadcastReceiver receiver = new GpsBroadcastReceiver();
		registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	private void initializeNotificationChannel() {
		// Notification channels exist only from Android 8.0 (API 26), so the NotificationApi calls
		// sit behind this check. Creating a channel whose id already exists updates at most its
		// name and description, so this can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			NotificationApi.prepare();
			NotificationChannel serviceNotificationChannel = NotificationApi.createChannel(SERVICE_NOTIFICATION_CHANNEL, getString(R.string.service_running_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(serviceNotificationChannel);
			NotificationApi.prepare();
			NotificationChannel pushNotificationChannel = NotificationApi.createChannel(PUSH_NOTIFICATION_CHANNEL, getString(R.string.push_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(pushNotificationChannel);
		}
	}

	/**
	 * An empty registration id means the device has not registered yet. Any Throwable is caught so
	 * startup continues without push, and it is logged only at debug mode DEBUG or higher.
	 */
	private void registerToGoogleGcm() {
		try {
			// Both checks throw when the device or the manifest cannot use GCM, and the catch
			// below absorbs that.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				Debug.debug("GCM. Registering with SENDER_ID: " + GCMCommonUtilities.GCM_SENDER_ID);
				GCMRegistrar.register(this, GCMCommonUtilities.GCM_SENDER_ID);
			} else {
				Debug.debug("GCM. Already registered. regId="+regId);
			}
		} catch (Throwable throwable) {
			if (Debug.getMode() >= Debug.DEBUG) {
				Debug.debug("GCM. Exception when registering: " + throwable.getMessage());
				throwable.printStackTrace();
			}
		}
	}

	public void startTrafficReportService() {
		Intent service = new Intent(this, TrafficReportService.class);
		// hasBackgroundLocationPermission() is always true below Android 10, so older devices take
		// this path. ContextCompat.startForegroundService falls back to startService below Android
		// 8.0.
		if (hasBackgroundLocationPermission()) {
			ContextCompat.startForegroundService(this, service);
		} else {
			startService(service);
		}
	}

	public void stopTrafficReportService() {
		stopService(new Intent(this, TrafficReportService.class));
	}

	public void updateAppLanguage() {
		String selectedLanguage = settings.getLanguage();
		// With no stored language the method returns before setting appLocale, so appLocale stays
		// null if this happens on the first call.
		if(selectedLanguage==null)return;
		Locale locale = new Locale(selectedLanguage);
		Configuration config = getBaseContext().getResources().getConfiguration();

		// The configuration changes only when the stored code yields a non-empty language that
		// differs from the current one. Stored "pl" with an English configuration switches the
		// default locale and resources to Polish. Stored "pl" on a Polish configuration changes
		// nothing. appLocale is read afterwards in both cases.
		if (!"".equals(locale.getLanguage()) && !config.locale.getLanguage().equals(locale.getLanguage())) {
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(
							config,
							getBaseContext().getResources()
											.getDisplayMetrics());
		}
		appLocale = getResources().getConfiguration().locale;

	}

	private void initializeInThread(){
		Thread thread = new Thread() {
			@Override
			public void run() {
				FileDownloader.initCookies(TheApplication.this);

				// Cache controler
				cacheControler = new CacheControler(TheApplication.this);
				cacheControler.initialize();
				cacheControlerInitialized = true;
			}
		};
		thread.start();
	}

	public static TheApplication getApplication() {
		return theApplication;
	}

	public CacheControler getCacheControler(){
		// Polls up to 50 times with 100 ms sleeps, about 5 seconds in all. If initialization has
		// not finished by then, it returns the current field, which is null if the thread has not
		// assigned it yet. Interrupts are swallowed and the loop continues.
		int i=50;
		while(!cacheControlerInitialized){
			if(i-- <=0)break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
		}
		return cacheControler;
	}

	public TasksSimpleQueuedExecutor getTaskQueue() {
		return taskQueue;
	}

	public Content getContent() {
		if (content == null) {
			content = new Content(this);
		}
		return content;
	}

	public Settings getSettings() {
		return settings;
	}


	public String[] getLanguages() {
		return languages;
	}

	public Locale getAppLocale() {
		return appLocale;
	}

	public void setTimeOffset(Long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public long getTimeOffset(){
		return this.timeOffset!=null?this.timeOffset:0;
	}

	public void updateGpsStatus(){
		// The provider flags are refreshed from LocationManager, and the event is posted even when
		// nothing changed, so subscribers re-read the state each time.
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		gpsAvailable =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkLocationAvailable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		EventBus.getDefault().post(Event.GPS_STATUS_CHANGED);
	}

	public void updateTrafficServiceState(){
		// The service runs only when the user allows GPS and at least one provider is enabled. GPS
		// allowed, GPS provider off and network on starts it; GPS not allowed stops it whatever
		// the providers.
		if(!(getSettings().isGPSAllowed() && (gpsAvailable || networkLocationAvailable))){
			stopTrafficReportService();
		} else {
			startTrafficReportService();
		}
	}

	public boolean isGpsAvailable(){
		return this.gpsAvailable;
	}

	public boolean isGpsFixed(){
		return this.gpsFixed;
	}

	public void setGpsFixed(boolean gpsFixed) {
		this.gpsFixed = gpsFixed;
		EventBus.getDefault().post(Event.GPS_STATUS_CHANGED);
	}

	public void setGpsHighAccuracy(boolean value) {
		this.highAccuracy = value;
	}

	public boolean isHighAccuracy() {
		return highAccuracy;
	}

	public void setTemporaryHighAccuracy(boolean value) {
		this.temporaryHighAccuracy = value;
	}

	public boolean isTemporaryHighAccuracy() {
		return temporaryHighAccuracy;
	}
	
	public void requestSynchronizeServerTime(Context context, boolean force){
		// A new SynchronizeTimeTask is queued when forced or when no offset has been stored yet;
		// otherwise the call does nothing.
		if(force || this.timeOffset==null){
			SynchronizeTimeTask task = new SynchronizeTimeTask(context, this);
			taskQueue.addTask("SynchronizeTimeTask", task);
		}
	}

	public void updateWidgets(){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
		ComponentName thisWidget = new ComponentName(getApplication(), GranicaAppWidgetProvider.class);
		// Collects the ids of every placed widget of this provider and calls onUpdate directly on
		// a new provider instance, without sending an update broadcast.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		GranicaAppWidgetProvider widgetProvider = new GranicaAppWidgetProvider();
		widgetProvider.onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);
	}
	
	public static Gson getGson(){
		GsonBuilder builder = new GsonBuilder();
		return builder.create();
	}

	public static boolean checkMemoryUsage(int percentReserve){
		try {
			Runtime runtime = Runtime.getRuntime();
			// All sizes are converted from bytes to megabytes. maxFree is how far the heap can
			// still grow (max minus total), and req is percentReserve percent of max.
			float free = runtime.freeMemory()/1024f/1024f;
			float total = runtime.totalMemory()/1024f/1024f;
			float max = runtime.maxMemory()/1024f/1024f;
			float maxFree = max - total;

			float nativeAlloc = android.os.Debug.getNativeHeapAllocatedSize()/1024f/1024f;
			float nativeSize = android.os.Debug.getNativeHeapSize()/1024f/1024f;
			float nativeFree = nativeSize - nativeAlloc;

			float req = percentReserve * max / 100;

			Debug.info(String.format("Memory usage: req %.1f # free %.1f  /  total %.1f  /  max %.1f -  freeReserve %.1f ===  nativeFree %.1f  /  nativeAlloc %.1f  /  nativeSize %.1f  -  freeNativeReserved %.1f",
				req,
				free, total, max, maxFree,
				nativeFree, nativeAlloc, nativeSize,
				(maxFree + free - nativeSize)
			));

			// Fails only when both the growth room and the currently free heap are below req. For
			// example, max 256, total 200, free 20 and reserve 10 give req 25.6 and maxFree 56, so
			// it returns true. Any exception also yields true.
			if(maxFree < req && free < req){
				return false;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	public StatTracker getTracker(){
		// Created on first use and then reused, so all callers share one StatTracker.
		if(this.statTracker == null){
			this.statTracker = new StatTracker(this);
		}
		return this.statTracker;
	}
	
	public void requestUpdateWearData(){
		if(wearableManager==null){
			wearableManager = new WearableManager(this);
		}
		wearableManager.requestUpdateWearData();
	}

	public boolean hasLocationPermission() {
		// True only when both fine and coarse location are granted.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasBackgroundLocationPermission() {
		// Background location is a separate permission only from Android 10 (Q); below that the
		// method returns true without checking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
