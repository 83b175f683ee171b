/*
 * Hosts every page of the app in one fragment container and drives navigation between them:
 * showStartPage walks an onboarding chain (language, privacy policy, GPS, vehicle type, country,
 * tutorial) and only then opens the checkpoint times list, with every page change going through
 * showFragment. Settings, content and a queued task executor come from the application object and
 * are shared with the rest of the app. Results come back as EventBus events: onEvent(Event) reacts
 * to setting and GPS changes, and onEvent(QueueableTask) handles finished tasks, error dialogs and
 * the end of the initial loading wait. A push request waits in requestShowPushMessage until
 * loading ends and is then turned into a details page. The top bar, its three drop-down menus, the
 * side drawer and a queue refresh timer tied to onResume/onPause are also run from here.
 */
package pl.gov.tornetix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointDetails;
import pl.gov.tornetix.model.News;
import pl.gov.tornetix.pages.AbstractFragment;
import pl.gov.tornetix.pages.CheckpointDetailsPage;
import pl.gov.tornetix.pages.CheckpointListPage;
import pl.gov.tornetix.pages.CountriesPage;
import pl.gov.tornetix.pages.FavoritesPage;
import pl.gov.tornetix.pages.ForecastListPage;
import pl.gov.tornetix.pages.GeolocationAllowPage;
import pl.gov.tornetix.pages.LanguagesPage;
import pl.gov.tornetix.pages.MessageFullPage;
import pl.gov.tornetix.pages.PolitykaAllowPage;
import pl.gov.tornetix.pages.SettingsPage;
import pl.gov.tornetix.pages.TrafficTypePage;
import pl.gov.tornetix.tasks.AbstractApiTask;
import pl.gov.tornetix.tasks.GetCheckpointDetailsTask;
import pl.gov.tornetix.tasks.GetForecastTask;
import pl.gov.tornetix.tasks.GetQueuesTask;
import pl.gov.tornetix.tasks.RegisterGcm3rdPartyTask;
import pl.gov.tornetix.tasks.SynchronizeTimeTask;
import pl.gov.tornetix.tasks.UpdateDatabaseTask;
import pl.gov.tornetix.utils.Constants;
import pl.gov.tornetix.utils.RequestShowPushMessage;
import pl.gov.tornetix.utils.ShowHideAnimationListener;
import pl.evtario.lib.AbstractActivity;
import pl.evtario.lib.Compat;
import pl.evtario.lib.Debug;
import pl.evtario.lib.DialogEventListener;
import pl.evtario.lib.InternetMonitor;
import pl.evtario.lib.MessageBox;
import pl.evtario.lib.QueueableTask;
import pl.evtario.lib.TasksSimpleQueuedExecutor;
import pl.evtario.lib.Utils;
import pl.evtario.lib.views.CollapsableLinearLayout;
import pl.evtario.lib.views.Line;
import pl.evtario.lib.views.RelativeLayoutTutorial;

/**
 * Registers itself as click, collapse, back-stack, dialog and drawer listener, so all callbacks of
 * the main screen arrive in this class. It also exposes public methods for page switching, top bar
 * modes and queued API requests.
 */
public class MainActivity extends AbstractActivity implements View.OnClickListener,
        CollapsableLinearLayout.OnCollapseChangeListener, FragmentManager.OnBackStackChangedListener,
        DialogEventListener, DrawerLayout.DrawerListener {

    /**
     * Intent extra key. When it is true in the launching intent, onCreate opens the settings page
     * instead of the start page. The extra is then removed so the same intent is not acted on
     * again.
     */
    private static final String EXTRAS_SHOW_SETTINGS = "EXTRAS_SHOW_SETTINGS";

    private View pleaseWaitInfo;
    private View pleaseWaitInfoBg;
    /**
     * True while the checkpoint list is still empty and an UpdateDatabaseTask is still queued.
     * showStartPage and onEvent(QueueableTask) read and write it under synchronized(this). While
     * it is true, a push with a checkpoint id waits and the list page is held back behind the
     * loading overlay.
     */
    private boolean waitingForInitialLoading;

    private View tutorialContener;
    private View tutorialClose;
    private View tutorialNext;
    /**
     * -1 means no tutorial is on screen; 0 and above select the step built by setTutorialStep. The
     * value is saved and restored, so an open tutorial reappears after recreation.
     */
    private int tutorialStep = -1;
    private RelativeLayoutTutorial tutorial;
    /**
     * Pressing next increments tutorialStep and ends the tutorial once it reaches this value. With
     * 1, only step 0 is displayed before the tutorial closes.
     */
    private final int TUTORIAL_MAX_STEPS = 1;
    /**
     * Decides where finishing the tutorial with next leads: the settings page if it was started
     * from settings, the start page otherwise.
     */
    private boolean tutorialFromSettings;

    /**
     * Assigned from the application object at the start of onCreate. Every later method assumes
     * they are non-null.
     */
    private Content theContent;
    private Settings theSettings;
    private TasksSimpleQueuedExecutor theTaskExecutor;

    private View rootView;
    private View topBar;
    /**
     * While true, the menu key, top bar clicks and the drawer are disabled. The onboarding pages
     * and the initial loading wait set it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean topBarLocked;
    private TextView topBarTitle;
    private ImageView topBarMenuIcon;
    private ImageView topBarStarIcon;
    private ImageView topBarTrafficIcon;
    private ImageView topBarOptionsIcon;
    /**
     * Only setTopBarCheckpointsList sets this to true; every other title setter clears it.
     * toggleCountryMenu opens the country drop-down only while it is true, but it can always close
     * one that is already open.
     */
    private boolean allowChangeCountryFromTopbar;

    private View topBarSortMenu;
    private TextView topBarSortDefault;
    private TextView topBarSortDistance;
    private TextView topBarSortTime;
    private TextView topBarSortName;

    private View topBarTrafficMenu;
    private View topBarTrafficMenuArrow;
    private View topBarTrafficCar;
    private View topBarTrafficTruck;
    private View topBarTrafficBus;

    private View topBarCountryMenu;
    private View topBarCountryBY;
    private View topBarCountryRU;
    private View topBarCountryUA;

    private View menuBtnCountry;
    private TextView menuBtnCountryTextView;
    private View menuBtnCountryArrow;
    private View menuBtnTimes;
    private View menuBtnForecast;
    private View menuBtnFavorites;
    private View menuBtnSettings;
    private View menuBtnGranica;
    private View menuBtnShare;
    private TextView menuBtnCountryAlt1;
    private TextView menuBtnCountryAlt2;

    private CollapsableLinearLayout menuCountries;

    private DrawerLayout drawerLayout;

    /**
     * Each consent prompt is offered at most once per activity instance. Once a flag is set,
     * showStartPage moves past that page even if the user declined. The flags are not saved, so a
     * recreated activity may ask again.
     */
    private boolean alreadyAskedForGps = false;
    private boolean alreadyAskedForPolityka = false;

    // gcm
    private RequestShowPushMessage requestShowPushMessage;

    // autoupdate queues
    private Timer autoUpdateQueuesTimer;

    /**
     * Details request started for a push message whose checkpoint is unknown.
     * onEvent(QueueableTask) clears it when that result arrives, and onDestroy cancels it when the
     * activity is finishing.
     */
    private GetCheckpointDetailsTask checkpointDetailsTask;

    /**
     * Limits the connection-not-allowed dialog to one per activity instance. Nothing here resets
     * it.
     */
    private boolean connectionNotAllowedMessageShown;
    /**
     * Set at the start of onDestroy so that showFragment ignores late calls and commits no
     * transactions during teardown.
     */
    private boolean isDestroyed;
    /**
     * Keeps at most one task-failed dialog on screen at a time. Any event from that dialog resets
     * it, and its value survives recreation through the saved bundle.
     */
    private boolean errorMessageShown;
    /**
     * Failed tasks collected while the failure dialog is open. The user's choice of retry, cancel
     * or dismiss in onDialogEvent decides what happens to them, and then the list is cleared.
     */
    private List<QueueableTask<?, ?>> tmpTasksToCancel = new ArrayList<QueueableTask<?, ?>>();

    private TheApplication theApp;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. One launcher serves both the foreground and the background
     * location request. After any answer its callback goes on to the background check and then
     * refreshes the GPS status; the map of granted permissions is not read.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts
                    .RequestMultiplePermissions(), permissions -> {
                checkBackgroundLocationPermission();
                theApp.updateGpsStatus();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isDestroyed = false;

        // save app reference, content, settings, etc.
        theApp = (TheApplication) getApplication();
        theSettings = theApp.getSettings();
        theContent = theApp.getContent();
        theTaskExecutor = theApp.getTaskQueue();

        // process locale
        Configuration config = getResources().getConfiguration();
        // Applies the app's chosen locale to this activity's resources before setContentView, so
        // layouts and strings inflated afterwards use that language.
        config.locale = theApp.getAppLocale();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, dm);

        // Subscribes the onEvent and onEventMainThread handlers with priority 8. EventBus delivers
        // an event to higher-priority subscribers first, and onEvent(QueueableTask) depends on
        // that when it cancels further delivery of a failed task.
        EventBus.getDefault().register(this, 8);

        // Registration with the push server waits until a language exists and runs only on a fresh
        // start, not on recreation. On a first run, INITIAL_LANGUAGE_SELECTED triggers it later.
        if (theSettings.getLanguage() != null && savedInstanceState == null) {
            registerToGcm3rdPartyServer();
        }

        // The back-stack listener only writes debug logs; see onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        setContentView(R.layout.activity_main);
        // The window pans instead of resizing when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // initLayout must run before any page or top bar method, because those use the views it
        // looks up. The three requests after it queue a server time sync, a checkpoint database
        // update and a queue refresh, whose results arrive later in onEvent(QueueableTask).
        initLayout();
        theApp.requestSynchronizeServerTime(this, false);
        theContent.requestUpdateCheckpointsDatabase(this, false);
        theContent.requestUpdateQueues(this, true, false);

        boolean wasWaitingForInitialLoading = false;
        // After recreation, the loading overlay comes back only if it was showing before and
        // loading is still in progress according to isWaitingForInitialLoading. It is shown
        // without animation.
        if (savedInstanceState != null) {
            wasWaitingForInitialLoading = savedInstanceState.getBoolean("waitingForInitialLoading", false);
        }

        if (wasWaitingForInitialLoading && isWaitingForInitialLoading()) {
            waitingForInitialLoading = true;
            showPleaseWaitInfo(false);

        }

        // High-accuracy GPS is turned on here and turned off in onDestroy only when the activity
        // is finishing. APPLICATION_STARTED pairs with the APPLICATION_STOPPED posted there.
        theApp.setGpsHighAccuracy(true);
        EventBus.getDefault().post(Event.APPLICATION_STARTED);
        theApp.updateGpsStatus();
        theApp.updateTrafficServiceState();

        // On a fresh start the first page is chosen here. On recreation the fragment manager
        // restores the pages itself, so only activity-level fields are read back from the bundle.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra(EXTRAS_SHOW_SETTINGS, false)) {
                    showSettingsPage();
                    // consume extras in future not handling it again
                    Intent intent = getIntent();
                    intent.removeExtra(EXTRAS_SHOW_SETTINGS);
                    setIntent(intent);
                    // This early return also skips the start page, push handling and
                    // checkLocationPermisions on the settings path.
                    return;
                }
            }

            showStartPage();

            // A push in the launching intent is handled only when a country has already been
            // chosen, so it cannot interrupt onboarding.
            if (getIntent() != null) {
                if (theSettings.getCountry() != null) {
                    handlePushFromIntent(getIntent());
                }
            }
        } else {
            // Restoring the lock also restores the drawer lock mode and the top bar colour to
            // match the restored page.
            setTopBarLocked(savedInstanceState.getBoolean("topBarLocked"));
            tutorialStep = savedInstanceState.getInt("tutorialStep", -1);
            // An open tutorial is rebuilt from its saved step. The container is made visible
            // before setTutorialStep adds the hint views.
            if (tutorialStep >= 0) {
                tutorialFromSettings = savedInstanceState.getBoolean("tutorialFromSettings");
                tutorialContener.setVisibility(View.VISIBLE);
                setTutorialStep();
            }

            errorMessageShown = savedInstanceState.getBoolean("errorMessageShown");

            // Pops the PopupDataQuality entry and every entry above it, so that popup is not
            // restored after recreation. popBackStack runs later on the main thread and does
            // nothing if no entry has that name.
            getSupportFragmentManager().popBackStack("PopupDataQuality", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().popBackStack("PopupDataQuality", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Runs on every creation except the settings-intent path above.
        checkLocationPermisions();
    }

    /**
     * If foreground location is missing, fine and coarse location are requested and the launcher
     * callback continues with the background check. Otherwise the code goes straight to
     * checkBackgroundLocationPermission, so both paths end there.
     */
    private void checkLocationPermisions() {
        if (theApp.hasLocationPermission()) {
            checkBackgroundLocationPermission();
        } else {
            // the launcher callback handles the result of the permissions request
            requestPermissionLauncher.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * Background location is requested on its own, after foreground access, as the platform
     * expects. The asked flag is stored in settings before launching, so later calls skip the
     * request even if the user declined it.
     */
    private void checkBackgroundLocationPermission() {
        if (!theApp.hasBackgroundLocationPermission()
                && !theSettings.isAskedForBackgroundPermission()) {
            theSettings.setAskedForBackgroundPermission(true);
            requestPermissionLauncher.launch(new String[] {
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            });
        }
    }

    /**
     * App may be launched with push notification.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for an already running activity is handled directly without setIntent, so
        // getIntent still returns the original launching intent.
        handlePushFromIntent(intent);
    }

    /**
     * Push extras are detected by either id key. An absent or empty message id becomes
     * LOCAL_NOTIFICATION_UNKNOWN. The traffic type stays null when absent, so the saved type is
     * not overridden. Any direction other than "from" or "to" falls back to the saved direction.
     */
    private void handlePushFromIntent(Intent intent) {
        if (intent.hasExtra("pushMessageId") || intent.hasExtra("pushChekpointId")) {
            String messageId = intent.getStringExtra("pushMessageId");
            if (messageId == null || messageId.equals("")) {
                messageId = GCMCommonUtilities.LOCAL_NOTIFICATION_UNKNOWN;
            }

            String checkpointId = intent.getStringExtra("pushChekpointId");
            String direction = intent.getStringExtra("pushDirection");
            // The default passed to getIntExtra does not matter here, because hasExtra was checked
            // first.
            Integer trafficType = intent.hasExtra("pushTraffic")
                    ? intent.getIntExtra("pushTraffic", theSettings.getTrafficType())
                    : null;

            // try to figure out directions from push data
            if (!"from".equals(direction) && !"to".equals(direction)) {
                direction = theSettings.getDirection();
            }

            // clear intent extrars
            intent.removeExtra("pushMessageId");
            intent.removeExtra("pushChekpointId");

            // The id extras were removed just above, so this intent is not taken as a push again.
            // Any earlier pending request is replaced by this one, which is then tried at once.
            requestShowPushMessage = new RequestShowPushMessage(checkpointId, messageId, direction, trafficType);
            handlePendingPushMessage();
        }
    }

    /**
     * This method tries to handle pending push message.
     */
    private void handlePendingPushMessage() {
        // Called when a push arrives and again when initial loading ends. With no request pending
        // it does nothing.
        if (requestShowPushMessage == null) {
            return;
        }

        // While loading is still in progress the request is kept and retried from
        // onEvent(QueueableTask) once loading ends.
        if (requestShowPushMessage.getCheckpointId() != null) {
            // app is still loading
            if (waitingForInitialLoading) {
                return;
            }

            // show checkpoints list page suitable for checkpoint
            if (theSettings.getPushType() == Settings.PUSH_FAVORITES) {
                // The list page matching the push type is opened first, so the details page is
                // stacked on top of it.
                showFavoritesPage();
            } else {
                showTimesPage();
            }

            // if we can get checkpoint by id, ok
            CheckpointDef checkpoint = theContent.getCheckpointById(requestShowPushMessage.getCheckpointId());
            // An unknown checkpoint id is handled the same way as a push without an id.
            if (checkpoint != null) {
                // push message can contain preffered traffic type
                if (requestShowPushMessage.getTrafficType() != null) {
                    // Traffic type and direction are written to settings before the details page
                    // is created, so the page is built with the values from the push.
                    // changeTrafficTypeTo ignores an unchanged type.
                    changeTrafficTypeTo(requestShowPushMessage.getTrafficType());
                }

                // push message may contain preffered direction
                if (requestShowPushMessage.getDirection() != null) {
                    theSettings.setDirection(requestShowPushMessage.getDirection());
                }

                // when we have checkpoint we can show detail page with details and position to message
                showCheckpointDetails(requestShowPushMessage.getCheckpointId(), requestShowPushMessage);
                // Cleared only on this path. The fallback paths keep the request until the details
                // task result arrives.
                requestShowPushMessage = null;
            } else {
                handlePendingPushMessageNoCheckpoint();
            }
        } else {
            handlePendingPushMessageNoCheckpoint();
        }
    }

    /**
     * Push message without checkpoint specified. Show first checkpoint.
     */
    public void handlePendingPushMessageNoCheckpoint() {
        // push message without checkpoint
        List<CheckpointDef> checkpoins = theContent.getCheckpoins();
        // Fetches details of the first checkpoint in the content list. onEvent(QueueableTask) then
        // searches that checkpoint's news for the pushed message id. With a null or empty list
        // nothing happens, and requestShowPushMessage stays pending.
        if (checkpoins != null && checkpoins.size() != 0) {
            String chekpointId = checkpoins.get(0).getId();
            // Keeping the task in a field lets onDestroy cancel it. createTag gives the executor
            // its key.
            checkpointDetailsTask = new GetCheckpointDetailsTask(this, chekpointId, theSettings.getTrafficType(), theSettings.getLanguageForAPI());
            theTaskExecutor.addTask(checkpointDetailsTask.createTag(), checkpointDetailsTask);
            // The overlay covers the screen until the details result is handled in
            // onEvent(QueueableTask).
            showPleaseWaitInfo(true);
        }
    }

    /**
     * App must be register to special push server -
     * which send push message for app listeners.
     */
    public void registerToGcm3rdPartyServer() {
        // Highest priority puts registration ahead of other queued work. The timestamp gives every
        // call its own tag, so repeated registrations are queued as separate tasks.
        RegisterGcm3rdPartyTask registerTask = new RegisterGcm3rdPartyTask(this);
        registerTask.setPriority(QueueableTask.PRIORITY_HIGHEST);
        String tag = "RegisterGcm3rdPartyTask" + System.currentTimeMillis();
        theTaskExecutor.addTask(tag, registerTask);
    }

    private Location currentLocation;

    public Location getCurrentLocation() {
        return currentLocation;
    }

    //region Layout control

    private void initLayout() {
        // The scrim is transparent because the content does not dim; onDrawerSlide moves it
        // sideways with the drawer instead.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        drawerLayout.addDrawerListener(this);
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        rootView = findViewById(R.id.root_view);

        pleaseWaitInfo = findViewById(R.id.activity_main_loading_info);
        pleaseWaitInfoBg = findViewById(R.id.activity_main_loading_info_bg);

        tutorial = (RelativeLayoutTutorial) findViewById(R.id.rl_tutorial);
        tutorialContener = findViewById(R.id.ll_tutorial_contener);
        tutorialClose = findViewById(R.id.b_tutorial_close);
        tutorialNext = findViewById(R.id.b_tutorial_next);

        Utils.addPressedStateEffect(tutorialClose);
        Utils.addPressedStateEffect(tutorialNext);

        tutorialClose.setOnClickListener(this);
        tutorialNext.setOnClickListener(this);
        // The tutorial container is clickable but onClick has no case for its id, so taps on it
        // stop there and never reach the views beneath.
        tutorialContener.setOnClickListener(this);

        topBar = findViewById(R.id.top_bar);
        // A tap anywhere on the bar toggles the country drop-down, which opens only while the list
        // page allows it.
        topBar.setOnClickListener(this);

        topBarTitle = (TextView) findViewById(R.id.top_bar_title);
        topBarMenuIcon = (ImageView) findViewById(R.id.top_bar_menu_icon);
        topBarStarIcon = (ImageView) findViewById(R.id.top_bar_star_icon);
        topBarTrafficIcon = (ImageView) findViewById(R.id.top_bar_traffic_icon);
        topBarOptionsIcon = (ImageView) findViewById(R.id.top_bar_options_icon);

        topBarSortMenu = findViewById(R.id.top_bar_sort_menu);
        topBarSortMenu.setOnClickListener(this);
        topBarSortDefault = (TextView) findViewById(R.id.topbar_sort_default);
        topBarSortDistance = (TextView) findViewById(R.id.topbar_sort_distance);
        topBarSortTime = (TextView) findViewById(R.id.topbar_sort_time);
        topBarSortName = (TextView) findViewById(R.id.topbar_sort_name);
        Utils.addPressedStateEffect(topBarSortDefault);
        Utils.addPressedStateEffect(topBarSortDistance);
        Utils.addPressedStateEffect(topBarSortTime);
        Utils.addPressedStateEffect(topBarSortName);

        topBarTrafficMenu = findViewById(R.id.top_bar_traffic_menu);
        topBarTrafficMenu.setOnClickListener(this);
        topBarTrafficMenuArrow = findViewById(R.id.top_bar_traffic_menu_arrow);
        topBarTrafficCar = findViewById(R.id.topbar_traffic_car);
        topBarTrafficTruck = findViewById(R.id.topbar_traffic_truck);
        topBarTrafficBus = findViewById(R.id.topbar_traffic_bus);

        // Each drop-down item carries its value in TAG_RELATED_OBJECT. onClick and switchCountryTo
        // read the traffic type or country from this tag, not from the view id.
        topBarTrafficCar.setTag(R.id.TAG_RELATED_OBJECT, Constants.TRAFFIC_TYPE_CAR);
        topBarTrafficTruck.setTag(R.id.TAG_RELATED_OBJECT, Constants.TRAFFIC_TYPE_TRUCK);
        topBarTrafficBus.setTag(R.id.TAG_RELATED_OBJECT, Constants.TRAFFIC_TYPE_BUS);

        Utils.addPressedStateEffect(topBarTrafficCar);
        Utils.addPressedStateEffect(topBarTrafficTruck);
        Utils.addPressedStateEffect(topBarTrafficBus);

        topBarCountryMenu = findViewById(R.id.top_bar_country_menu);
        topBarCountryBY = findViewById(R.id.topbar_country_by);
        topBarCountryRU = findViewById(R.id.topbar_country_ru);
        topBarCountryUA = findViewById(R.id.topbar_country_ua);

        topBarCountryBY.setTag(R.id.TAG_RELATED_OBJECT, Content.Country.BIALORUS);
        topBarCountryRU.setTag(R.id.TAG_RELATED_OBJECT, Content.Country.ROSJA);
        topBarCountryUA.setTag(R.id.TAG_RELATED_OBJECT, Content.Country.UKRAINA);

        Utils.addPressedStateEffect(topBarCountryBY);
        Utils.addPressedStateEffect(topBarCountryRU);
        Utils.addPressedStateEffect(topBarCountryUA);

        menuBtnCountry = findViewById(R.id.menu_btn_current_country);
        menuBtnCountryTextView = (TextView) findViewById(R.id.menu_btn_current_country_textview);
        menuBtnCountryArrow = findViewById(R.id.menu_btn_current_country_arrow);
        menuBtnTimes = findViewById(R.id.menu_btn_times);
        menuBtnForecast = findViewById(R.id.menu_btn_forecast);
        menuBtnFavorites = findViewById(R.id.menu_btn_favorites);
        menuBtnSettings = findViewById(R.id.menu_btn_settings);
        menuBtnGranica = findViewById(R.id.menu_btn_granica);
        menuBtnShare = findViewById(R.id.menu_btn_share);

        Utils.addPressedStateEffect(menuBtnCountry);
        Utils.addPressedStateEffect(menuBtnTimes);
        Utils.addPressedStateEffect(menuBtnForecast);
        Utils.addPressedStateEffect(menuBtnFavorites);
        Utils.addPressedStateEffect(menuBtnSettings);
        Utils.addPressedStateEffect(menuBtnGranica);
        Utils.addPressedStateEffect(menuBtnShare);

        menuBtnCountryAlt1 = (TextView) findViewById(R.id.menu_btn_country_alt_1);
        menuBtnCountryAlt2 = (TextView) findViewById(R.id.menu_btn_country_alt_2);
        Utils.addPressedStateEffect(menuBtnCountryAlt1);
        Utils.addPressedStateEffect(menuBtnCountryAlt2);

        // Returns without changes until a country is selected. It is called again when the country
        // list collapses or expands and when the country changes.
        setupSideMenuCountries();

        // The traffic icon shows the saved type from the first frame.
        updateTrafficIconState();

        menuCountries = (CollapsableLinearLayout) findViewById(R.id.menu_countries_alt);
        menuCountries.setOnCollapseChangeListener(this);
        // Waits for the first layout pass that gives the country list a non-zero height, toggles
        // it once, and then removes the listener so later layouts do not toggle it again.
        menuCountries.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (menuCountries.getHeight() > 0) {
                    // toggle countries menu once it has been laid out
                    toggleSideCountryMenu();

                    // remove listener
                    Compat.removeOnGlobalLayoutListener(menuCountries, this);
                }
            }
        });

        // The version label is filled only when the debug mode is DEBUG or higher. Any failure
        // there is printed and otherwise ignored.
        if (Debug.getMode() >= Debug.DEBUG) {
            try {
                TextView versionNumber = (TextView) findViewById(R.id.version_number);
                versionNumber.setText("v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ", build " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The selected country goes to the main button and the others fill the two alternate slots in
     * enum order. For example, with countries A, B, C and B selected, A goes to alt 1 and C to alt
     * 2. The array has two slots, so the enum can have at most three values.
     */
    private void setupSideMenuCountries() {
        if (theSettings.getCountry() == null) {
            return; // in the middle of the initialization process
        }

        Content.Country selectedCountry = theSettings.getCountry();

        TextView altCountries[] = new TextView[2];
        altCountries[0] = menuBtnCountryAlt1;
        altCountries[1] = menuBtnCountryAlt2;
        int idx = 0;
        for (Content.Country country : Content.Country.values()) {
            String label = country.getLabel();
            Drawable imgId = getResources().getDrawable(country.getFlagBigId());
            TextView view;

            if (country == selectedCountry) {
                view = menuBtnCountryTextView;
            } else {
                view = altCountries[idx++];
            }
            view.setText(label);
            view.setCompoundDrawablesWithIntrinsicBounds(null, imgId, null, null);
            // switchCountryTo reads this tag when an alternate slot is clicked.
            view.setTag(R.id.TAG_RELATED_OBJECT, country);
        }
    }

    /**
     * All the title setters below set every icon and the country flag explicitly, so the top bar's
     * look never depends on the page shown before. This one shows a plain title with the traffic
     * icon only.
     */
    public void setTopBarStartTitle(String title) {
        topBarTitle.setText(title);

        // To make the title accessible even if it's not displayed
        topBarTitle.setContentDescription(title);

        topBarTitle.setCompoundDrawables(null, null, null, null);
        allowChangeCountryFromTopbar = false;

        topBarStarIcon.setVisibility(View.GONE);
        topBarTrafficIcon.setVisibility(View.VISIBLE);
        topBarOptionsIcon.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the traffic icon's space in the layout, unlike GONE.
     */
    public void setTopBarTitleNoVehicle(String title) {
        setTopBarStartTitle(title);
        topBarTrafficIcon.setVisibility(View.INVISIBLE);
    }

    public void setTopBarHideIcons() {
        topBarTrafficIcon.setVisibility(View.GONE);
        topBarStarIcon.setVisibility(View.GONE);
    }

    /**
     * Requires a selected country, since getCountry() is dereferenced. The title is the uppercase
     * country code with its mini flag, and the star icon is reused here as the sort button.
     */
    public void setTopBarCheckpointsList(boolean allowSort) {
        Content.Country selectedCountry = theSettings.getCountry();
        topBarTitle.setText(selectedCountry.getCode().toUpperCase(Locale.getDefault()));

        // To make the title accessible even if it's not displayed
        topBarTitle.setContentDescription(getString(R.string.content_description_times)
                + " " + selectedCountry.getLabel());

        Drawable imgId = getResources().getDrawable(selectedCountry.getFlagMiniId());
        topBarTitle.setCompoundDrawablesWithIntrinsicBounds(imgId, null, null, null);
        allowChangeCountryFromTopbar = true;

        topBarStarIcon.setImageResource(R.drawable.sort_ico);

        // To make the sort icon accessible even if it's not displayed
        topBarStarIcon.setContentDescription(getString(R.string.content_description_sort));

        topBarStarIcon.setVisibility(allowSort ? View.VISIBLE : View.GONE);
        topBarTrafficIcon.setVisibility(View.VISIBLE);
        topBarOptionsIcon.setVisibility(View.GONE);
    }

    /**
     * The star icon becomes the favorite toggle. Its selected state drives the selector drawable,
     * and its content description says what a tap will do.
     */
    public void setTopBarCheckpointDetailTitle(String title, boolean isFavorite) {
        topBarTitle.setText(title);

        // To make the title accessible even if it's not displayed
        topBarTitle.setContentDescription(title);

        topBarTitle.setCompoundDrawables(null, null, null, null);
        allowChangeCountryFromTopbar = false;

        topBarStarIcon.setImageResource(R.drawable.selector_fav_icon);
        topBarStarIcon.setSelected(isFavorite);

        // To make the star icon accessible even if it's not displayed
        topBarStarIcon.setContentDescription(getString(
                isFavorite ? R.string.content_description_remove_favorite
                : R.string.content_description_add_favorite));

        topBarStarIcon.setVisibility(View.VISIBLE);
        topBarTrafficIcon.setVisibility(View.VISIBLE);
        topBarOptionsIcon.setVisibility(View.GONE);
    }

    public void setTopBarForecastTitle() {
        topBarTitle.setText(R.string.forecast);

        // To make the title accessible even if it's not displayed
        topBarTitle.setContentDescription(getString(R.string.forecast));

        topBarTitle.setCompoundDrawables(null, null, null, null);
        allowChangeCountryFromTopbar = false;

        topBarStarIcon.setVisibility(View.GONE);
        topBarTrafficIcon.setVisibility(View.VISIBLE);
        topBarOptionsIcon.setVisibility(View.GONE);
    }

    public void setTopBarFavoritesTitle() {
        topBarTitle.setText(R.string.favorites);

        // To make the title accessible even if it's not displayed
        topBarTitle.setContentDescription(getString(R.string.favorites));

        topBarTitle.setCompoundDrawables(null, null, null, null);
        allowChangeCountryFromTopbar = false;

        topBarStarIcon.setVisibility(View.GONE);
        topBarTrafficIcon.setVisibility(View.VISIBLE);
        // This is the only title that shows the options icon. toggleTrafficTypeMenu checks its
        // visibility to choose the arrow padding.
        topBarOptionsIcon.setVisibility(View.VISIBLE);

        // To make the options icon accessible even if it's not displayed
        topBarOptionsIcon.setContentDescription(getString(R.string.content_description_manage_favorites));
    }

    //endregion

    /**
     * GPS updated.
     */
    private void onGpsStatusUpdated() {
        // The menu icon shows one of three GPS states: on when GPS is available, allowed and has a
        // fix; inactive when available and allowed but without a fix; off in every other case.
        int imgId;
        if (theApp.isGpsAvailable() && theSettings.isGPSAllowed()) {
            imgId = theApp.isGpsFixed() ? R.drawable.top_bar_ico_gps_on : R.drawable.top_bar_ico_gps_inactive;
        } else {
            imgId = R.drawable.top_bar_ico_gps_off;
        }
        topBarMenuIcon.setImageResource(imgId);
        // When GPS is not available, checkpoint distances are recomputed for the vehicle type with
        // no location.
        if(!theApp.isGpsAvailable()) {
            theContent.updateCheckpointsDistances(theSettings.getMyVehicleType(), null);
        }
    }

    /**
     * Single dispatcher for the views wired in initLayout. Ids without a case, such as the
     * tutorial container, are ignored.
     */
    @Override
    public void onClick(View view) {
        Debug.error("Clicked: " + view.getId());
        switch (view.getId()) {
            // Tutorial
            case R.id.b_tutorial_close:
                // Close hides the tutorial and always returns to the start page, wherever the
                // tutorial was started from.
                tutorialContener.setVisibility(View.GONE);
                tutorialStep = -1;
                if (tutorialFromSettings) {
                    showStartPage();
                } else {
                    showStartPage();
                }
                break;
            case R.id.b_tutorial_next:
                // Next moves to the following step. Past the last step, the tutorial closes and
                // returns to where it was started.
                tutorialStep++;
                if (tutorialStep < TUTORIAL_MAX_STEPS) {
                    setTutorialStep();
                } else {
                    tutorialContener.setVisibility(View.GONE);
                    tutorialStep = -1;
                    if (tutorialFromSettings) {
                        showSettingsPage();
                    } else {
                        showStartPage();
                    }
                }
                break;

            // Sort menu
            case R.id.top_bar_sort_menu:
                toggleSortMenu();
                break;
            case R.id.topbar_sort_default:
            case R.id.topbar_sort_distance:
            case R.id.topbar_sort_time:
            case R.id.topbar_sort_name:
                // Picking the active sort method again flips its direction in changeSortMethodTo.
                // The menu closes after any choice.
                changeSortMethodTo(view.getId());
                toggleSortMenu();
                break;

            // Country menu
            case R.id.top_bar:
                toggleCountryMenu();
                break;
            case R.id.topbar_country_by:
            case R.id.topbar_country_ru:
            case R.id.topbar_country_ua:
                switchCountryTo(view);
                toggleCountryMenu();
                break;

            // Traffic menu
            case R.id.top_bar_traffic_menu:
                toggleTrafficTypeMenu();
                break;
            case R.id.topbar_traffic_car:
            case R.id.topbar_traffic_truck:
            case R.id.topbar_traffic_bus:
                // The tag set in initLayout holds the Integer type. The tracker reports the
                // resulting setting, which stays the same if the current type was picked again.
                changeTrafficTypeTo((Integer) view.getTag(R.id.TAG_RELATED_OBJECT));
                toggleTrafficTypeMenu();
                theApp.getTracker().sendUserViewTrafficTypeChanged(theSettings.getTrafficType());
                break;

            // Side menu
            case R.id.menu_btn_current_country:
                // Tapping the current country while the list is expanded also closes the drawer
                // and returns to the start page. In every case the list then toggles.
                if (menuCountries.isExpanded()) {
                    toggleSideMenu();
                    showStartPage();
                }
                toggleSideCountryMenu();
                break;
            case R.id.menu_btn_times:
                drawerLayout.closeDrawer(Gravity.LEFT);
                showTimesPage();
                break;
            case R.id.menu_btn_forecast:
                drawerLayout.closeDrawer(Gravity.LEFT);
                showForecastPage();
                break;
            case R.id.menu_btn_favorites:
                drawerLayout.closeDrawer(Gravity.LEFT);
                showFavoritesPage();
                break;
            case R.id.menu_btn_settings:
                drawerLayout.closeDrawer(Gravity.LEFT);
                showSettingsPage();
                break;
            case R.id.menu_btn_granica:
                // Opens the URL from string resources through handleUrlClick.
                handleUrlClick(getString(R.string.http_www_granica_gov_pl));
                // analytics
                TheApplication.getApplication().getTracker().sendWebPage();
                break;
            case R.id.menu_btn_share:
                pl.gov.tornetix.utils.Utils.shareApplication(this);
                break;
            case R.id.menu_btn_country_alt_1:
            case R.id.menu_btn_country_alt_2:
                switchCountryTo(view);
                break;
        }
    }

    /**
     * The hardware menu key opens or closes the drawer like the menu icon does. It does nothing
     * while the top bar is locked or the tutorial is visible, and then falls through to the
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Map button 'menu'
        if (keyCode == KeyEvent.KEYCODE_MENU && !topBarLocked && tutorialContener.getVisibility() == View.GONE) {
            closeTopBarMenus();
            toggleSideMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Choosing the active method switches it to its DESC variant. Any other state, including that
     * method's DESC variant, switches it to ascending, so taps cycle DEFAULT, DEFAULT_DESC,
     * DEFAULT.
     */
    private void changeSortMethodTo(int viewId) {
        Settings.SortMethod method = theSettings.getSortMethod();
        switch (viewId) {
            case R.id.topbar_sort_default:
                if (method == Settings.SortMethod.DEFAULT) {
                    theSettings.setSortMethod(Settings.SortMethod.DEFAULT_DESC);
                } else {
                    theSettings.setSortMethod(Settings.SortMethod.DEFAULT);
                }
                break;
            case R.id.topbar_sort_distance:
                if (method == Settings.SortMethod.DISTANCE) {
                    theSettings.setSortMethod(Settings.SortMethod.DISTANCE_DESC);
                } else {
                    theSettings.setSortMethod(Settings.SortMethod.DISTANCE);
                }
                break;
            case R.id.topbar_sort_name:
                if (method == Settings.SortMethod.NAME) {
                    theSettings.setSortMethod(Settings.SortMethod.NAME_DESC);
                } else {
                    theSettings.setSortMethod(Settings.SortMethod.NAME);
                }
                break;
            case R.id.topbar_sort_time:
                if (method == Settings.SortMethod.TIME) {
                    theSettings.setSortMethod(Settings.SortMethod.TIME_DESC);
                } else {
                    theSettings.setSortMethod(Settings.SortMethod.TIME);
                }
                break;
        }
        updateSortButtonsState();
        // Cached queue times are dropped before SORT_METHOD_CHANGED is posted, so subscribers
        // never see the old order's cached values.
        theContent.invalidateQueuesTimesInCheckpoints();
        EventBus.getDefault().post(Event.SORT_METHOD_CHANGED);
    }

    /**
     * The same type or any value other than car, truck or bus returns with no event and no
     * invalidation. The argument must not be null because the switch unboxes it.
     */
    public void changeTrafficTypeTo(Integer newTrafficType) {
        // Unboxes the argument for the switch, so null throws a NullPointerException.
        int currentType = theSettings.getTrafficType();
        switch (newTrafficType) {
            case Constants.TRAFFIC_TYPE_CAR:
                if (currentType == Constants.TRAFFIC_TYPE_CAR) {
                    return;
                }
                theSettings.setTrafficType(Constants.TRAFFIC_TYPE_CAR);
                break;
            case Constants.TRAFFIC_TYPE_TRUCK:
                if (currentType == Constants.TRAFFIC_TYPE_TRUCK) {
                    return;
                }
                theSettings.setTrafficType(Constants.TRAFFIC_TYPE_TRUCK);
                break;
            case Constants.TRAFFIC_TYPE_BUS:
                if (currentType == Constants.TRAFFIC_TYPE_BUS) {
                    return;
                }
                theSettings.setTrafficType(Constants.TRAFFIC_TYPE_BUS);
                break;
            default:
                return;
        }
        // Reached only after a real change. The icon updates first, then cached queue times are
        // dropped, then subscribers are told.
        updateTrafficIconState();
        theContent.invalidateQueuesTimesInCheckpoints();
        EventBus.getDefault().post(Event.VIEW_TRAFFIC_TYPE_CHANGED);
    }

    private void switchCountryTo(View view) {
        Object tag = view.getTag(R.id.TAG_RELATED_OBJECT);
        // Views without a Country tag are ignored. The setting is stored before COUNTRY_SELECTED
        // is posted, and this activity's onEvent reacts to that event by rebuilding the side menu
        // and going to the start page.
        if (tag instanceof Content.Country) {
            // Set new country
            Content.Country newCountry = (Content.Country) tag;
            theSettings.setCountry(newCountry);
            drawerLayout.closeDrawer(Gravity.LEFT);
            // Dispatcher
            EventBus.getDefault().post(Event.COUNTRY_SELECTED);

            // analytics
            theApp.getTracker().sendUserCountrySelected(newCountry.getCode());
        }
    }

    public void recreate(boolean animated) {
        recreate();
    }

    //region Switch page to fragment

    private void showTimesPage() {
        // Create fragment
        closeAllSubpages(false);
        // With the back stack cleared just above, the list becomes the only stacked page. The
        // tracker call needs a selected country.
        CheckpointListPage theFragment = CheckpointListPage.newInstance();
        showFragment(theFragment, true, "CheckpointListPage", InsertMode.REPLACE);
        theApp.getTracker().sendPageTimes(theSettings.getCountry().getCode(), theSettings.getDirection(),
                theSettings.getTrafficType());
    }

    /**
     * Like favorites, the forecast needs GPS to be both allowed by the user and available.
     * Otherwise the GPS allow page is shown, not in initial-alert mode.
     */
    private void showForecastPage() {
        // Create fragment
        closeAllSubpages(false);
        if (theSettings.isGPSAllowed() && theApp.isGpsAvailable()) {
            ForecastListPage theFragment = ForecastListPage.newInstance();
            showFragment(theFragment, true, "ForecastListPage", InsertMode.REPLACE);
            theApp.getTracker().sendPageForecastList();
        } else {
            showGPSAllowPage(false);
        }
    }

    private void showSettingsPage() {
        // Create fragment
        closeAllSubpages(false);
        SettingsPage theFragment = SettingsPage.newInstance();
        showFragment(theFragment, true, "SettingsPage", InsertMode.REPLACE);
        theApp.getTracker().sendPageSettings();
    }

    private void showFavoritesPage() {
        // Create fragment
        closeAllSubpages(false);
        if (theSettings.isGPSAllowed() && theApp.isGpsAvailable()) {
            FavoritesPage theFragment = FavoritesPage.newInstance();
            // Favorites uses the back-stack name CheckpointsPage, so showing it again pops an
            // earlier entry with that name.
            showFragment(theFragment, true, "CheckpointsPage", InsertMode.REPLACE);
            theApp.getTracker().sendPageFavorites();
        } else {
            showGPSAllowPage(false);
        }
    }

    /**
     * An unknown id shows the unexpected-error box and nothing else.
     */
    public void showCheckpointDetails(String chekpointId, RequestShowPushMessage requestShowPushMessage) {
        CheckpointDef checkpoint = theContent.getCheckpointById(chekpointId);
        if (checkpoint == null) {
            MessageBox.showUnexpectedError(this, 0);
            return;
        }

        // Create fragment
        if (theSettings.isGPSAllowed() && theApp.isGpsAvailable()) {
            // Details are stacked on top of the current page without clearing the stack, so back
            // returns to the list. A previous details entry is popped first by name in
            // showFragment.
            CheckpointDetailsPage theFragment = CheckpointDetailsPage.newInstance(chekpointId, requestShowPushMessage);
            showFragment(theFragment, true, "CheckpointDetailsPage", InsertMode.REPLACE);
            theApp.getTracker().sendPageDetails(chekpointId, theSettings.getDirection(), theSettings.getTrafficType());
        } else {
            // Without GPS the whole stack is cleared and the GPS allow page shown instead.
            closeAllSubpages(false);
            showGPSAllowPage(false);
        }
    }

    /**
     * Null news is ignored. The message is marked read after its page is shown, and
     * UNREAD_MESSAGES_CHANGED tells subscribers the unread count changed.
     */
    public void showNewsDetails(News news, boolean showNativeBackButton) {
        if (news == null) {
            return;
        }
        // Create fragment
        MessageFullPage theFragment = MessageFullPage.newInstance(news, showNativeBackButton);
        showFragment(theFragment, true, theFragment.getName(), InsertMode.REPLACE);
        theContent.setMessageRead(news.getId());
        // Dispatcher
        EventBus.getDefault().post(Event.UNREAD_MESSAGES_CHANGED);
        theApp.getTracker().sendPageDetailsNewsFull(news.getId());
    }

    private void showGPSAllowPage(boolean initialAlert) {
        // Create fragment
        closeAllSubpages(false);
        GeolocationAllowPage theFragment = GeolocationAllowPage.newInstance(initialAlert);
        showFragment(theFragment, true, "GeolocationAllowPage", InsertMode.REPLACE);
    }

    /**
     * Shares the GeolocationAllowPage back-stack name with the GPS page. The fragment transaction
     * commits later on the main thread, so the title lookup below only finds a view that is
     * already in the activity's view tree, and otherwise does nothing.
     */
    private void showPolitykaAllowPage(boolean initialAlert) {
        // Create fragment
        closeAllSubpages(false);
        PolitykaAllowPage theFragment = PolitykaAllowPage.newInstance(initialAlert);
        showFragment(theFragment, true, "GeolocationAllowPage", InsertMode.REPLACE);
        // Make the title scrollable
        try {
            TextView titleView = (TextView) findViewById(R.id.page_polityka_title);
            if (titleView != null) {
                titleView.setMovementMethod(new ScrollingMovementMethod());
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    //endregion

    //region Topbar and sidemenu & navigation

    /**
     * If user click to top bar.
     */
    public void onTopBarClick(View v) {
        // Ignored entirely while the bar is locked.
        if (topBarLocked)
            return;

        // Visible fragments get the click first, scanned from the end of the fragment list. The
        // first one that returns true consumes it, and res keeps that answer.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean res = false;
        if (fragments != null) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i) instanceof AbstractFragment) {
                    AbstractFragment frg = (AbstractFragment) fragments.get(i);
                    if (frg.isVisible()) {
                        if (res = frg.onTopBarClick(v)) {
                            break;
                        }
                    }
                }
            }
        }

        // Only clicks no fragment handled reach the menu and traffic icons here.
        if (!res) {
            switch (v.getId()) {
                case R.id.top_bar_menu_icon:
                    closeTopBarMenus();
                    toggleSideMenu();
                    break;
                case R.id.top_bar_traffic_icon:
                    toggleTrafficTypeMenu();
                    // Moves accessibility focus to the first traffic option.
                    topBarTrafficCar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
            }
        }
    }

    /**
     * Show left side menu.
     */
    private void toggleSideMenu() {
        // Used by the menu icon, the menu key, back and tutorial steps alike.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Show side menu countries.
     */
    protected void toggleSideCountryMenu() {
        // The arrow and labels follow through onCollapseStateChanged.
        if (menuCountries.isExpanded()) {
            menuCountries.collapse();
        } else {
            menuCountries.expand();
        }
    }

    // region Drawer listener

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Shifts the content by the visible part of the drawer. For example, a 300 px drawer at
        // slideOffset 0.5 moves the content 150 px.
        rootView.setTranslationX(drawerView.getWidth() * slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {}

    @Override
    public void onDrawerClosed(View drawerView) {
        // Collapsing on close makes the country list open collapsed next time.
        menuCountries.collapse();
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    //endregion

    @Override
    public void onCollapseStateChanged(boolean collapsed) {
        // The arrow's selected state shows that the list is expanded. The labels are rebuilt in
        // case the country changed.
        menuBtnCountryArrow.setSelected(!collapsed);
        menuBtnCountryArrow.setContentDescription(getString(collapsed ?
                R.string.content_description_expand_countries
                : R.string.content_description_shrink_countries));
        setupSideMenuCountries();
    }

    //endregion

    public void onEvent(Event e) {
        // EventBus calls onEvent on the posting thread. GPS status updates are therefore moved to
        // the main thread, because they touch views.
        switch (e) {
            // If user set language
            case INITIAL_LANGUAGE_SELECTED:
            case LANGUAGE_SELECTED:
                // Dispatcher
                theApp.updateAppLanguage();
                theApp.updateWidgets();
                theApp.requestUpdateWearData();
                // recreate() schedules a new instance with the updated locale. The navigation
                // below still runs on this instance before it is torn down.
                recreate(e == Event.LANGUAGE_SELECTED);
                if (e == Event.INITIAL_LANGUAGE_SELECTED) {
                    // register gcm into 3rdparty server
                    registerToGcm3rdPartyServer();
                    // If user first time run app select language etc.
                    showStartPage();
                } else if (e == Event.LANGUAGE_SELECTED) {
                    // After changing language, redraw next page if is open
                    closeAllSubpages(true);
                    // closeAllSubpages(true) empties the stack synchronously, so settings becomes
                    // the only stacked page.
                    showSettingsPage();
                }
                break;
            case INITIAL_COUNTRY_SELECTED:
            case COUNTRY_SELECTED:
                // refresh side menu
            	setupSideMenuCountries();
                // Go to first page
                showStartPage();
                break;
            case INITIAL_VEHICLE_TYPE_SELECTED:
                updateTrafficIconState();
                // Go to first page
                showStartPage();
                break;
            case GPS_STATUS_CHANGED:
                // The GPS event may come from a non-UI thread, and the icon update needs the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onGpsStatusUpdated();
                    }
                });
                break;
        }
    }

    /**
     * A new push registration id posted by GCMIntentService reaches the third-party server here,
     * on the main thread. As in onCreate, registration waits until a language is chosen.
     */
    public void onEventMainThread(Intent intent) {
        if (intent.hasExtra("regId") && theSettings.getLanguage() != null) {
            registerToGcm3rdPartyServer();
        }
    }

    @Override
    public void handleUrlClick(String url) {
        // The system picks the app that opens the URL for ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    //region Fragments controll

    /**
     * Show start page. If is language not selected, show language page,
     * or if country of checkpoint is not selected, show country select page etc.
     */
    public void showStartPage() {
        // Close subpage
        closeAllSubpages(false);

        // If is language not selected, start select language page
        if (theSettings.getLanguage() == null) {
            // Onboarding pages lock the top bar and drawer and are not put on the back stack, so
            // back cannot return to an earlier step.
            setTopBarLocked(true);
            LanguagesPage theFragment = LanguagesPage.newInstance();
            showFragment(theFragment, false, "", InsertMode.REPLACE);
            return;
        }

        // If privacy policy not accepted
        if (!theSettings.isPolitykaAllowed() && !alreadyAskedForPolityka) {
            // The flag is set before the page is shown, so a declined policy is not asked again in
            // this instance and the chain moves on next time.
            setTopBarLocked(true);
            alreadyAskedForPolityka = true;
            showPolitykaAllowPage(true);
            return;
        }

        // If GPS not allowed
        if (!theSettings.isGPSAllowed() && !alreadyAskedForGps) {
            setTopBarLocked(true);
            alreadyAskedForGps = true;
            showGPSAllowPage(true);
            return;
        }

        // If user select vehicle type
        if (theSettings.getMyVehicleType() == Constants.TRAFFIC_TYPE_NOT_SELECTED) {
            // There is no once-only flag here: this page repeats until a vehicle type is chosen.
            setTopBarLocked(true);
            TrafficTypePage theFragment = TrafficTypePage.newInstance();
            showFragment(theFragment, false, "", InsertMode.REPLACE);
            return;
        }

        // If user didnt select checkpoint country, start select country page
        if (theSettings.getCountry() == null) {
            setTopBarLocked(true);
            CountriesPage theFragment = CountriesPage.newInstance(true);
            showFragment(theFragment, false, "", InsertMode.REPLACE);
            return;
        }

        // If tutorial is not shown
        if (!theSettings.isTutorialAlreadyShown()) {
            // The tutorial is marked as shown before it starts, so leaving early still counts. All
            // fragments are removed so the overlay sits over an empty container.
            removeAllFragments();
            theSettings.setTutorialAlreadyShown(true);
            startTutorial(false);
            return;
        }

        // ------------------------------------------------------------------------------------

        // If the application has just started and it might still be loading the crude data (such as the checkpoints list, etc.),
        // this will be true - so it will just wait and the main page will be shown later (after the data are loaded / updated).
        synchronized (this) {
            // Checked under this lock because onEvent(QueueableTask) clears the same flag and
            // calls showStartPage when loading ends. The lock keeps the test and the assignment
            // together.
            waitingForInitialLoading = isWaitingForInitialLoading();
            if (waitingForInitialLoading) {
                setTopBarLocked(true);
                showPleaseWaitInfo(true);
                return;
            }
        }
        // Reached once loading is over: the overlay fades out and the top bar unlocks before the
        // list opens.
        hidePleaseWaitInfo(true);
        setTopBarLocked(false);

        // ------------------------------------------------------------------------------------

        showTimesPage();
    }

    /**
     * Loading counts as in progress only when no checkpoints exist yet and an UpdateDatabaseTask
     * is still queued. With stored checkpoints, the app starts at once even while an update is
     * running.
     */
    private boolean isWaitingForInitialLoading() {
        return (theContent.getCheckpoins().isEmpty() && theTaskExecutor.containsTask("UpdateDatabaseTask"));
    }

    /**
     * Both views become visible, and the clickable background swallows taps.
     */
    private void showPleaseWaitInfo(boolean animated) {
        pleaseWaitInfo.setVisibility(View.VISIBLE);
        pleaseWaitInfoBg.setVisibility(View.VISIBLE);
        pleaseWaitInfoBg.setClickable(true);

        // A fully opaque overlay is already shown, so nothing more is done. With animated false,
        // the views keep whatever alpha and scale they had.
        if (ViewHelper.getAlpha(pleaseWaitInfo) == 1) {
            return;
        }

        // Fades and scales the info from 80 % to full size over 200 ms together with the
        // background. The listener sets the final visibility.
        if (animated) {
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                    ObjectAnimator.ofFloat(pleaseWaitInfoBg, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "scaleX", 0.8f, 1f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "scaleY", 0.8f, 1f)
            );
            animSet.setDuration(200);
            animSet.addListener(new ShowHideAnimationListener(pleaseWaitInfo, View.VISIBLE));
            animSet.start();
        }
    }

    /**
     * Animates from the current alpha and scale, so a hide that starts during a show continues
     * from where the show stopped. The listeners set both views GONE at the end.
     */
    private void hidePleaseWaitInfo(boolean animated) {
        if (animated) {
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                    ObjectAnimator.ofFloat(pleaseWaitInfoBg, "alpha", ViewHelper.getAlpha(pleaseWaitInfoBg), 0f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "alpha", ViewHelper.getAlpha(pleaseWaitInfo), 0f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "scaleX", ViewHelper.getScaleX(pleaseWaitInfo), 0.8f),
                    ObjectAnimator.ofFloat(pleaseWaitInfo, "scaleY", ViewHelper.getScaleY(pleaseWaitInfo), 0.8f)
            );
            animSet.setDuration(200);
            animSet.addListener(new ShowHideAnimationListener(pleaseWaitInfo, View.GONE));
            animSet.addListener(new ShowHideAnimationListener(pleaseWaitInfoBg, View.GONE));
            animSet.start();
        } else {
            pleaseWaitInfo.setVisibility(View.GONE);
            pleaseWaitInfoBg.setVisibility(View.GONE);
        }

        // The background stops taking taps at once, before the fade ends.
        pleaseWaitInfoBg.setClickable(false);
    }

    /**
     * Removes every attached fragment in one transaction without touching the back stack.
     * Committing with state loss allowed lets this run even after state was saved.
     */
    private void removeAllFragments() {
        List<Fragment> lista = getSupportFragmentManager().getFragments();
        if (lista != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment frg : lista) {
                if (frg != null) {
                    transaction.remove(frg);
                }
            }
            // A null fragment list means no transaction at all.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Locking dims the bar, keeps the drawer closed and removes the pressed effect from all four
     * icons. Unlocking restores all three.
     */
    private void setTopBarLocked(boolean lock) {
        topBarLocked = lock;
        topBar.setBackgroundResource(lock ? R.color.top_bar_bg_dimmed : R.color.top_bar_bg);
        drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

        if (lock) {
            Utils.removePressedStateEffect(topBarMenuIcon);
            Utils.removePressedStateEffect(topBarStarIcon);
            Utils.removePressedStateEffect(topBarTrafficIcon);
            Utils.removePressedStateEffect(topBarOptionsIcon);
        } else {
            Utils.addPressedStateEffect(topBarMenuIcon);
            Utils.addPressedStateEffect(topBarStarIcon);
            Utils.addPressedStateEffect(topBarTrafficIcon);
            Utils.addPressedStateEffect(topBarOptionsIcon);
        }
    }

    /**
     * Does nothing after onDestroy. pageName is used both as the fragment tag and as the
     * back-stack name.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack, String pageName, InsertMode mode) {
        if (isDestroyed) {
            return;
        }

        // If is fragment same as showing, exit
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        // The same instance is already in the container, so nothing is done.
        if (f != null && f == fragment) {
            return;
        }

        // Close fragment
        Debug.debug("popBackStack: " + pageName);
        // Pops any entry named pageName and everything above it, so the same page is never stacked
        // twice. For example, list then details A, then details B pops details A before adding B.
        // After state has been saved popBackStack throws, and the page is then not shown at all.
        try {
            fm.popBackStack(pageName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Throwable t) {
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

        // ADD stacks the page over the current one in the container, REPLACE swaps it out, and
        // ADD_TO_FULLSCREEN puts it over the whole root view.
        switch (mode) {
            case ADD: transaction.add(R.id.fragment_container, fragment, pageName);
                break;
            case REPLACE: transaction.replace(R.id.fragment_container, fragment, pageName);
                break;
            case ADD_TO_FULLSCREEN:
                transaction.add(R.id.root_view, fragment, pageName);
                break;
        }

        if (addToBackStack) {
            transaction.addToBackStack(pageName);
        }
        // Commits with state loss allowed, so a page shown after onSaveInstanceState may be
        // missing after recreation.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The boolean picks inclusive popping: true removes the named entry too, false pops only the
     * entries above it. A null name with true clears the whole stack. Errors, such as popping
     * after state was saved, are swallowed.
     */
    public void popBackStack(String fragmentName, boolean addToBackStack) {
        try {
            getSupportFragmentManager().popBackStack(fragmentName, addToBackStack ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Same as popBackStack, but the pops run before this method returns.
     */
    public void popBackStackImmediate(String fragmentName, boolean addToBackStack) {
        try {
            getSupportFragmentManager().popBackStackImmediate(fragmentName, addToBackStack ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Immediate mode empties the stack synchronously with
     * TheApplication.disableAllFragmentAnimations set for the duration, then resets the flag. The
     * other mode queues the clear, and it animates.
     */
    public void closeAllSubpages(boolean immediate) {
        if (immediate) {
            TheApplication.disableAllFragmentAnimations = true;
            popBackStackImmediate(null, true);
            TheApplication.disableAllFragmentAnimations = false;
        } else {
            popBackStack(null, true);
        }
    }

    /**
     * Back first closes the drawer, then any open drop-down, in that order. Only after that do the
     * visible fragments get a chance, scanned from the end of the list.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            toggleSideMenu();
        } else if (topBarSortMenu.getVisibility() == View.VISIBLE) {
            toggleSortMenu();
        } else if (topBarTrafficMenu.getVisibility() == View.VISIBLE) {
            toggleTrafficTypeMenu();
        } else if (topBarCountryMenu.getVisibility() == View.VISIBLE) {
            toggleCountryMenu();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            boolean res = false;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (int i = fragments.size() - 1; i >= 0; i--) {
                    if (fragments.get(i) instanceof AbstractFragment) {
                        AbstractFragment frg = (AbstractFragment) fragments.get(i);
                        if (frg.isVisible()) {
                            if (res = frg.onBackPressed()) {
                                break;
                            }
                        }
                    }
                }
            }
            if (!res) {
                // Back that no fragment handles asks whether to exit when at most one entry is on
                // the back stack; otherwise the default pop runs.
                if (fm.getBackStackEntryCount() <= 1) {
                    askExitApp();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * The answer comes back through onDialogEvent with MESSAGEBOX_EXIT_APP.
     */
    private void askExitApp() {
        MessageBox.show(this, R.id.MESSAGEBOX_EXIT_APP, null, getString(R.string.exit_app), getString(R.string.yes), getString(R.string.no));
    }

    /**
     * Every attached AbstractFragment gets the dialog event first, and the first one that returns
     * true ends handling. Otherwise the activity handles its own three dialogs and returns false.
     */
    @Override
    public boolean onDialogEvent(DialogFragment dialog, int dialogId, int which) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frg : fragments) {
                if (frg != null && frg instanceof AbstractFragment) {
                    if (((AbstractFragment) frg).onDialogEvent(dialog, dialogId, which)) {
                        return true;
                    }
                }
            }
        }

        switch (dialogId) {
            case R.id.MESSAGEBOX_CONNECTION_NOT_ALLOWED:
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    showSettingsPage();
                }
                break;
            case R.id.MESSAGEBOX_TASK_FAILED:
                // Any event from the failure dialog allows a new one to be shown.
                errorMessageShown = false;
                switch (which) {
                    case DialogEventListener.DISMISS:
                        // Forget failed tasks
                        tmpTasksToCancel.clear();
                        break;
                    // Retry restarts only UpdateDatabaseTask, only while no checkpoints exist, and
                    // only after resetting its bad-response counter. Other failed tasks are
                    // forgotten. Attached pages are then refreshed.
                    case DialogInterface.BUTTON_NEUTRAL:
                        // Retry
                        synchronized (tmpTasksToCancel) {
                            for (QueueableTask<?, ?> t : tmpTasksToCancel) {
                                // The cast below requires UpdateDatabaseTask to be an
                                // AbstractApiTask.
                                if (t != null && t instanceof UpdateDatabaseTask) {
                                    if (theContent.getCheckpoins().size() == 0) {
                                        AbstractApiTask tSp = (AbstractApiTask) t;
                                        tSp.setBadResponseContentCounter(0);
                                        theTaskExecutor.autoRestartTask(tSp);
                                    }
                                }
                            }
                            refreshAllFragments();
                            tmpTasksToCancel.clear();
                        }
                        break;
                    // Cancel cancels every remembered task. If one of the core loading tasks is
                    // later reported as RESULT_CANCELED, onEvent(QueueableTask) finishes the
                    // activity.
                    case DialogEventListener.CANCEL:
                        // Cancel failed tasks
                        synchronized (tmpTasksToCancel) {
                            for (QueueableTask<?, ?> t : tmpTasksToCancel) {
                                if (t != null) {
                                    t.cancel();
                                }
                            }
                            tmpTasksToCancel.clear();
                        }
                        break;
                }
                break;
            case R.id.MESSAGEBOX_EXIT_APP:
                // Only the positive answer finishes. Any other answer keeps the app open.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                break;
        }
        return false;
    }

    /**
     * Debug aid only. It logs the back-stack names and the attached pages after every change.
     */
    @Override
    public void onBackStackChanged() {
        Debug.debugMore("-----------------------------------------");
        Debug.debugMore("--- BACKSTACK:");
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            Debug.debugMore("--- " + i + " - " + fm.getBackStackEntryAt(i).getName());
        }
        Debug.debugMore("-----------------------------------------");
        Debug.debugMore("--- FRAGMENTS:");
        for (Fragment f : fm.getFragments()) {
            if (f instanceof AbstractFragment) {
                Debug.debugMore("--- " + ((AbstractFragment) f).getName());
            }
        }
        Debug.debugMore("-----------------------------------------");
    }

    /**
     * Visible fragments, scanned from the end of the list, can handle this the same way as back.
     */
    public void onBackToHomePressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean res = false;
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof AbstractFragment) {
                AbstractFragment frg = (AbstractFragment) fragments.get(i);
                if (frg.isVisible()) {
                    if (res = frg.onBackToHomePressed()) {
                        break;
                    }
                }
            }
        }
        // When no fragment handles it, the whole back stack is cleared at once without animation.
        if (!res) {
            closeAllSubpages(true);
        }
    }

    //endregion

    @Override
    protected void onDestroy() {
        // Set before anything else, so events or task results that call showFragment during
        // teardown do nothing.
        isDestroyed = true;

        EventBus.getDefault().unregister(this);

        // Only a real finish turns off high-accuracy GPS, posts APPLICATION_STOPPED and cancels
        // the push details task. A destroy for a configuration change keeps them, and the
        // recreated onCreate turns GPS accuracy on again.
        if (isFinishing()) {
            theApp.setGpsHighAccuracy(false);
            EventBus.getDefault().post(Event.APPLICATION_STOPPED);

            if (checkpointDetailsTask != null) {
                checkpointDetailsTask.cancel();
                checkpointDetailsTask = null;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // APPLICATION_PAUSED and APPLICATION_RESUMED follow visibility through onStop and onStart,
        // while the queue timer follows onResume and onPause.
        EventBus.getDefault().post(Event.APPLICATION_PAUSED);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().post(Event.APPLICATION_RESUMED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume refreshes the queues at once, through the timer's zero delay.
        startQueueAutoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopQueueAutoRefresh();
    }

    /**
     * java.util.Timer runs the task on its own thread. With a delay of 0 it fires at once on every
     * resume and then every QUEUES_REFRESH_INTERVAL (10 minutes). Any older timer is cancelled
     * first, so only one is ever active.
     */
    private void startQueueAutoRefresh() {
        if (autoUpdateQueuesTimer != null) {
            autoUpdateQueuesTimer.cancel();
        }
        autoUpdateQueuesTimer = new Timer();
        autoUpdateQueuesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, so requestUpdateQueues is called off the main
                // thread.
                theContent.requestUpdateQueues(MainActivity.this, false, false);
            }
        }, 0, Content.QUEUES_REFRESH_INTERVAL);
    }

    /**
     * cancel() stops future runs; a run already in progress still finishes.
     */
    private void stopQueueAutoRefresh() {
        if (autoUpdateQueuesTimer != null) {
            autoUpdateQueuesTimer.cancel();
            autoUpdateQueuesTimer = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads these back. waitingForInitialLoading is used there only if loading is
        // still in progress.
        outState.putBoolean("waitingForInitialLoading", waitingForInitialLoading);
        outState.putInt("tutorialStep", tutorialStep);
        outState.putBoolean("tutorialFromSettings", tutorialFromSettings);
        outState.putBoolean("topBarLocked", topBarLocked);
        outState.putBoolean("errorMessageShown", errorMessageShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //						API
    // //////////////////////////////////////////////////////////////////////////////////////

    public void onEvent(QueueableTask<?, ?> task) {
        // Receives every finished task posted to EventBus, on the posting thread.
        QueueableTask.TaskResult res = task.getResult();

        // Details requested for a push message: show the pushed message of that checkpoint.
        if (requestShowPushMessage != null && task instanceof GetCheckpointDetailsTask) {
            // While a push request is pending, any GetCheckpointDetailsTask result is treated as
            // the push lookup. The request and the task field are cleared whatever the result.
            if (res == QueueableTask.TaskResult.RESULT_OK) {
                GetCheckpointDetailsTask t = (GetCheckpointDetailsTask) task;
                CheckpointDetails details = t.getData();
                List<News> listNews = details.getNews();
                boolean found = false;
                for (News n : listNews) {
                    // Matched by equals on the news id, so each News id must be non-null.
                    if (requestShowPushMessage != null && n.getId().equals(requestShowPushMessage.getMessageId())) {
                        found = true;
                        // news detail
                        showNewsDetails(n, true);
                        break;
                    }
                }
                // The overlay hides only on success. The first match opens with the native back
                // button.
                hidePleaseWaitInfo(true);
                // Ids for which GCMCommonUtilities.isSpecialPushId is true, such as the ids
                // handlePushFromIntent assigns, get no message-not-exists box.
                if (!found && !GCMCommonUtilities.isSpecialPushId(requestShowPushMessage.getMessageId())) {
                    MessageBox.show(this, 0, null, theApp.getString(R.string.message_not_exists), theApp.getString(R.string.ok));
                }
            }
            requestShowPushMessage = null;
            checkpointDetailsTask = null;
        } else if (res == QueueableTask.TaskResult.RESULT_FAILED) {
            // Only tasks that ask for it cause a dialog. The first failure opens it, and later
            // ones are only collected until it is answered.
            if (task.shouldShowMessageOnError()) {
                if (!errorMessageShown) {
                    errorMessageShown = true;

                    String msg = null;
                    if (!InternetMonitor.haveInternet(this)) {
                        msg = getString(R.string.error_no_internet);
                    } else {
                        // The cast requires every task that shows an error message to be an
                        // AbstractApiTask.
                        msg = ((AbstractApiTask) task).getErrorMsg();
                    }

                    MessageBox.show(this, R.id.MESSAGEBOX_TASK_FAILED, null, msg, getString(R.string.ok));
                }

                // Remember failed tasks so they can be retried or cancelled from the error dialog.
                synchronized (tmpTasksToCancel) {
                    // Collected even while a dialog is already open, so one answer applies to all
                    // of them.
                    tmpTasksToCancel.add(task);
                }
                // Stops delivery to lower-priority subscribers, so they never see a failure that
                // the dialog now handles. This is allowed because this handler runs in the posting
                // thread.
                EventBus.getDefault().cancelEventDelivery(task);
            }
        } else if (res == QueueableTask.TaskResult.RESULT_CANCELED) {
            // A cancelled time sync, database update or queue task closes the activity.
            if (task instanceof UpdateDatabaseTask || task instanceof SynchronizeTimeTask || task instanceof GetQueuesTask) {
                finish();
            }
        } else if (res == QueueableTask.TaskResult.RESULT_NOT_ALLOWED) {
            // Offers the settings page through the second button, once per activity instance.
            if (!connectionNotAllowedMessageShown) {
                connectionNotAllowedMessageShown = true;
                MessageBox.show(this, R.id.MESSAGEBOX_CONNECTION_NOT_ALLOWED, null, getString(R.string.connection_not_allowed), getString(R.string.ok), getString(R.string.settings));
            }
        } else if (res == QueueableTask.TaskResult.RESULT_OK) {
            if (task instanceof UpdateDatabaseTask || task instanceof SynchronizeTimeTask || task instanceof GetQueuesTask) {
                synchronized (this) {
                    // The wait ends only when neither a database update nor a time sync is still
                    // queued, whichever core task finished last. The start page is then built and
                    // a push parked during loading is handled.
                    if (waitingForInitialLoading &&
                            !theTaskExecutor.containsTask("UpdateDatabaseTask") &&
                            !theTaskExecutor.containsTask("SynchronizeTimeTask")) {
                        waitingForInitialLoading = false;
                        showStartPage();
                        handlePendingPushMessage();
                    }
                }
            }
        }
    }

    /**
     * Every attached AbstractFragment is asked to redraw, visible or not.
     */
    private void refreshAllFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AbstractFragment) {
                    AbstractFragment abstractFrg = (AbstractFragment) fragment;
                    abstractFrg.refreshScreen();
                }
            }
        }
    }

    /**
     * Queues a details fetch for the current traffic type and API language and returns the tag the
     * executor uses.
     */
    public String requestCheckpointDetails(String chekpointId) {
        GetCheckpointDetailsTask task = new GetCheckpointDetailsTask(this,
                chekpointId, theSettings.getTrafficType(), theSettings.getLanguageForAPI());
        String tag = task.createTag();
        theTaskExecutor.addTask(tag, task);
        return tag;
    }

    /**
     * The tag argument is handed to the task, but the tag that is queued and returned is the one
     * task.createTag() produces.
     */
    public String requestForecast(List<CheckpointDef> list, String tag) {
        GetForecastTask task = new GetForecastTask(this, list, theSettings.getDirection(),
                theSettings.getTrafficType(), tag);
        tag = task.createTag();
        theTaskExecutor.addTask(tag, task);
        return tag;
    }

    /**
     * Resets to step 0 and records where the tutorial started.
     */
    public void startTutorial(boolean fromSettings) {
        tutorialContener.setVisibility(View.VISIBLE);
        tutorialStep = 0;
        tutorialFromSettings = fromSettings;
        setTutorialStep();
        // Only a start from settings is reported to the tracker.
        if (fromSettings) {
            theApp.getTracker().sendPageTutorial();
        }
    }

    /**
     * Shows the hints of the current tutorial step.
     */
    public void setTutorialStep() {
        // Clears the previous step's views and connecting lines before the current step is built.
        tutorial.removeAllViews();
        tutorial.resetLines();
        tutorial.invalidate();
        switch (tutorialStep) {
            // Step 0 inflates three hints and links each to a top bar icon with a Line: traffic,
            // star, menu. It opens the drawer, empties the back stack without animation and
            // switches the top bar to list mode so the star icon is visible for its hint.
            case 0:
                View hintsView = getLayoutInflater().inflate(R.layout.tutorial_0, tutorial, false);
                tutorial.addView(hintsView);
                tutorial.invalidate();
                List<Line> hintsLines = new ArrayList<Line>();
                hintsLines.add(new Line(topBarTrafficIcon, hintsView.findViewById(R.id.tv_tutorial_0_hint_0), Line.ALIGN_CENTER));
                hintsLines.add(new Line(topBarStarIcon, hintsView.findViewById(R.id.tv_tutorial_0_hint_1), Line.ALIGN_CENTER));
                hintsLines.add(new Line(topBarMenuIcon, hintsView.findViewById(R.id.tv_tutorial_0_hint_2), Line.ALIGN_CENTER));
                tutorial.setLines(hintsLines);
                drawerLayout.openDrawer(Gravity.LEFT);
                closeAllSubpages(true);
                setTopBarCheckpointsList(true);
                break;
            // Steps from 1 on toggle or open the drawer and open the matching page.
            case 1:
            	toggleSideMenu();
                break;
            case 2:
                toggleSideCountryMenu();
                break;
            case 3:
                toggleSideMenu();
                drawerLayout.openDrawer(Gravity.LEFT);
                showTimesPage();
                break;
            case 4:
                drawerLayout.openDrawer(Gravity.LEFT);
                showForecastPage();
                break;
            case 5:
                drawerLayout.openDrawer(Gravity.LEFT);
                showFavoritesPage();
                break;
            case 6:
            	drawerLayout.openDrawer(Gravity.LEFT);
            	showSettingsPage();
                break;
        }
    }

    /**
     * Only one drop-down is open at a time: opening this one hides the other two. The sort buttons
     * are refreshed on open from the current setting.
     */
    public void toggleSortMenu() {
        if (topBarSortMenu.getVisibility() == View.VISIBLE) {
            topBarSortMenu.setVisibility(View.GONE);

        } else {
            topBarCountryMenu.setVisibility(View.GONE);
            topBarTrafficMenu.setVisibility(View.GONE);

            topBarSortMenu.setVisibility(View.VISIBLE);
            updateSortButtonsState();
        }
    }

    public void toggleCountryMenu() {
        if (topBarCountryMenu.getVisibility() == View.VISIBLE) {
            topBarCountryMenu.setVisibility(View.GONE);
        } else if (allowChangeCountryFromTopbar) {
            // Requires a selected country, since the switch unboxes getCountry(). Accessibility
            // focus moves to the selected country's item.
            topBarCountryMenu.setVisibility(View.VISIBLE);
            switch (theSettings.getCountry()) {
                case BIALORUS:
                    topBarCountryBY.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                case ROSJA:
                    topBarCountryRU.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                case UKRAINA:
                    topBarCountryUA.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
            }
            topBarTrafficMenu.setVisibility(View.GONE);
            topBarSortMenu.setVisibility(View.GONE);
            updateSortButtonsState();
        }
    }

    public void toggleTrafficTypeMenu() {
        // Without a checkpoint, all three traffic types are offered.
        toggleTrafficTypeMenu(null);
    }

    /**
     * Closes the menu if it is open; otherwise hides the other two drop-downs and opens this one.
     */
    public void toggleTrafficTypeMenu(CheckpointDef checkpointDef) {
        if (topBarTrafficMenu.getVisibility() == View.VISIBLE) {
            topBarTrafficMenu.setVisibility(View.GONE);

        } else {
            topBarCountryMenu.setVisibility(View.GONE);
            topBarSortMenu.setVisibility(View.GONE);

            topBarTrafficMenu.setVisibility(View.VISIBLE);
            // The arrow padding depends on whether the options icon is showing, so the arrow lines
            // up with the traffic icon in both top bar layouts.
            int paddingRight = topBarOptionsIcon.getVisibility() == View.VISIBLE
                    ? getResources().getDimensionPixelSize(R.dimen.top_bar_arrow_margin_with_options)
                    : getResources().getDimensionPixelSize(R.dimen.top_bar_arrow_margin_normal);
            topBarTrafficMenuArrow.setPadding(0, 0, paddingRight, 0);

            // With a checkpoint only its supported traffic types are enabled, otherwise all of them
            if (checkpointDef != null) {
                // Support is checked for the saved direction. Unsupported items are disabled and
                // dimmed to half alpha.
                boolean isEnabledCar = checkpointDef.isTrafficEnabled(Constants.TRAFFIC_TYPE_CAR, theSettings.getDirection());
                topBarTrafficCar.setEnabled(isEnabledCar);
                ViewHelper.setAlpha(topBarTrafficCar, isEnabledCar ? 1f : 0.5f);

                boolean isTruckEnabled = checkpointDef.isTrafficEnabled(Constants.TRAFFIC_TYPE_TRUCK, theSettings.getDirection());
                topBarTrafficTruck.setEnabled(isTruckEnabled);
                ViewHelper.setAlpha(topBarTrafficTruck, isTruckEnabled ? 1f : 0.5f);

                boolean isBusEnabled = checkpointDef.isTrafficEnabled(Constants.TRAFFIC_TYPE_BUS, theSettings.getDirection());
                topBarTrafficBus.setEnabled(isBusEnabled);
                ViewHelper.setAlpha(topBarTrafficBus, isBusEnabled ? 1f : 0.5f);

            } else {
                topBarTrafficCar.setEnabled(true);
                ViewHelper.setAlpha(topBarTrafficCar, 1f);

                topBarTrafficTruck.setEnabled(true);
                ViewHelper.setAlpha(topBarTrafficTruck, 1f);

                topBarTrafficBus.setEnabled(true);
                ViewHelper.setAlpha(topBarTrafficBus, 1f);
            }
        }
    }

    /**
     * Hides all three drop-downs at once without animation.
     */
    public void closeTopBarMenus() {
        topBarSortMenu.setVisibility(View.GONE);
        topBarTrafficMenu.setVisibility(View.GONE);
        topBarCountryMenu.setVisibility(View.GONE);
    }

    /**
     * Every button starts unselected with the neutral icon. The active method's button is then
     * selected and gets drop_sort_s_0 for ascending or drop_sort_s_1 for DESC; for example,
     * NAME_DESC selects the name button with drop_sort_s_1. Accessibility focus moves to that
     * button.
     */
    private void updateSortButtonsState() {
        topBarSortDefault.setSelected(false);
        topBarSortDistance.setSelected(false);
        topBarSortName.setSelected(false);
        topBarSortTime.setSelected(false);

        Drawable imgDefaultId = getResources().getDrawable(R.drawable.drop_sort_0);
        Drawable imgDistanceId = getResources().getDrawable(R.drawable.drop_sort_0);
        Drawable imgNameId = getResources().getDrawable(R.drawable.drop_sort_0);
        Drawable imgTimeId = getResources().getDrawable(R.drawable.drop_sort_0);
        switch (theSettings.getSortMethod()) {
            case DEFAULT:
                topBarSortDefault.setSelected(true);
                topBarSortDefault.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgDefaultId = getResources().getDrawable(R.drawable.drop_sort_s_0);
                break;
            case DEFAULT_DESC:
                topBarSortDefault.setSelected(true);
                topBarSortDefault.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgDefaultId = getResources().getDrawable(R.drawable.drop_sort_s_1);
                break;
            case DISTANCE:
                topBarSortDistance.setSelected(true);
                topBarSortDistance.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgDistanceId = getResources().getDrawable(R.drawable.drop_sort_s_0);
                break;
            case DISTANCE_DESC:
                topBarSortDistance.setSelected(true);
                topBarSortDistance.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgDistanceId = getResources().getDrawable(R.drawable.drop_sort_s_1);
                break;
            case NAME:
                topBarSortName.setSelected(true);
                topBarSortName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgNameId = getResources().getDrawable(R.drawable.drop_sort_s_0);
                break;
            case NAME_DESC:
                topBarSortName.setSelected(true);
                topBarSortName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgNameId = getResources().getDrawable(R.drawable.drop_sort_s_1);
                break;
            case TIME:
                topBarSortTime.setSelected(true);
                topBarSortTime.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgTimeId = getResources().getDrawable(R.drawable.drop_sort_s_0);
                break;
            case TIME_DESC:
                topBarSortTime.setSelected(true);
                topBarSortTime.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                imgTimeId = getResources().getDrawable(R.drawable.drop_sort_s_1);
                break;
        }
        // Applied after the switch, so each button gets its neutral or selected icon on the right.
        topBarSortDefault.setCompoundDrawablesWithIntrinsicBounds(null, null, imgDefaultId, null);
        topBarSortDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, imgDistanceId, null);
        topBarSortName.setCompoundDrawablesWithIntrinsicBounds(null, null, imgNameId, null);
        topBarSortTime.setCompoundDrawablesWithIntrinsicBounds(null, null, imgTimeId, null);
    }

    private void updateTrafficIconState() {
        // For a type other than car, truck or bus, imgId stays 0 and the icon image is cleared.
        int imgId = 0;
        // The content description changes only for the three known types.
        switch (theSettings.getTrafficType()) {
            case Constants.TRAFFIC_TYPE_CAR:
                imgId = R.drawable.traffic_car;
                topBarTrafficIcon.setContentDescription(getString(R.string.content_description_traffic_car));
                break;
            case Constants.TRAFFIC_TYPE_TRUCK:
                imgId = R.drawable.traffic_truck;
                topBarTrafficIcon.setContentDescription(getString(R.string.content_description_traffic_truck));
                break;
            case Constants.TRAFFIC_TYPE_BUS:
                imgId = R.drawable.traffic_bus;
                topBarTrafficIcon.setContentDescription(getString(R.string.content_description_traffic_bus));
                break;
        }
        topBarTrafficIcon.setImageResource(imgId);
    }

    /**
     * Uses the defaults: standard error image, transparent placeholder, memory cache on, first
     * attempt.
     */
    public void loadWithPicasso(String url, final ImageView imgView, final View progressView) {
        loadWithPicasso(url, imgView, progressView, null, null, true, false);
    }

    /**
     * Hides the image and shows the progress view until Picasso reports back.
     */
    public void loadWithPicasso(final String pictureUrl, final ImageView imgView, final View progressView, Integer noImgRes, Integer phRes, boolean useMemoryCache, final boolean isARetry) {
        RequestCreator requestCreator;
        imgView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);

        int defaultErrorResourceId = R.drawable.img_loading_error;

        // A null or empty URL skips Picasso and shows the no-image resource at once.
        if (pictureUrl != null && pictureUrl.length() > 0) {
            requestCreator = Picasso.get().load(pictureUrl);
            requestCreator.placeholder(phRes != null ? phRes.intValue() : android.R.color.transparent);
            requestCreator.error(noImgRes != null ? noImgRes.intValue() : defaultErrorResourceId);

            if (!useMemoryCache) {
                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE); // do NOT store photos in memory cache
            }

            requestCreator.into(imgView, new Callback() {

                @Override
                public void onSuccess() {
                    Debug.debug("Picasso loading ok for " + pictureUrl);
                    imgView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception ex) {
                    // The first error retries once with the scheme swapped: a URL containing
                    // "https" is retried with "http", and otherwise "http" becomes "https". A
                    // failed retry just shows the error drawable Picasso has already set.
                    if (!isARetry) {
                        // retry once with the other scheme (http <-> https)
                        boolean isHttps = pictureUrl.contains("https");
                        String correctResourceUrl = pictureUrl.replace(isHttps ? "https" : "http", isHttps ? "http" : "https");
                        loadWithPicasso(correctResourceUrl, imgView, progressView, noImgRes, phRes, useMemoryCache, true);

                    } else {
                        Debug.error("Picasso loading error for " + pictureUrl);
                        imgView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });

        } else {
            // noImgRes falls back to the default error image.
            imgView.setImageResource(noImgRes != null ? noImgRes.intValue() : defaultErrorResourceId);
            imgView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses how showFragment inserts a page: ADD and REPLACE work on the fragment container, and
     * ADD_TO_FULLSCREEN adds to the root view.
     */
    public static enum InsertMode {
        ADD, REPLACE, ADD_TO_FULLSCREEN
    }


}
