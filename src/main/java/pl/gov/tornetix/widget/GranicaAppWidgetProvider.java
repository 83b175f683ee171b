/*
 * Drives a home-screen widget that shows the waiting time and open lanes for one favorite
 * checkpoint, with buttons to step between favorites and to switch traffic type and direction.
 * Each widget keeps its choices in its own SharedPreferences file. Button taps come back to
 * onReceive as broadcasts, which change and save those choices and then redraw the widget through
 * updateWidgetView. onEnabled and onDisabled start and cancel a repeating alarm aimed at
 * AlarmManagerReceiver, and onUpdate redraws the widgets and asks Content to refresh the queues.
 */
package pl.gov.tornetix.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.MainActivity;
import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.utils.Constants;
import pl.evtario.lib.Debug;

public class GranicaAppWidgetProvider extends AppWidgetProvider {

    /**
     * Prefix of the per-widget preferences file name; the widget id is appended, so widget 7 uses
     * "WIDGET_CONFIG_7".
     */
    private static final String PREFS = "WIDGET_CONFIG_";
    private static final String PREF_SELECTED_CHECKPOINT = "checkpoint";
    private static final String PREF_SELECTED_TRAFFIC_TYPE = "traffic";
    private static final String PREF_SELECTED_DIRECTION = "direction";

    /**
     * Custom actions set on the button PendingIntents; onReceive compares the incoming action
     * against them.
     */
    private static final String LEFT_ARROW_CLICKED = "pl.gov.tornetix.widget.LEFT_ARROW_CLICKED";
    private static final String RIGHT_ARROW_CLICKED = "pl.gov.tornetix.widget.RIGHT_ARROW_CLICKED";
    private static final String TRAFFIC_TYPE_CLICKED = "pl.gov.tornetix.widget.TRAFFIC_TYPE_CLICKED";
    private static final String DIRECTION_CLICKED = "pl.gov.tornetix.widget.DIRECTION_CLICKED";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startWidgetAlarmManager(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Debug.debug("Widget alarm disabled.");
        // The intent matches the one startWidgetAlarmManager schedules (same receiver and request
        // code 0), which is what lets cancel find the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmManagerReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Called from onEnabled and from AlarmManagerStarter; because of the existence check, repeated
     * calls schedule only once while that PendingIntent exists.
     */
    public static void startWidgetAlarmManager(Context context) {
        Debug.debug("Widget alarm start try.");
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        // Only schedule when no alarm intent exists yet
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi == null) {
            Debug.debug("Widget alarm started.");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // The first tick comes one interval (ten minutes) from now and then repeats every
            // interval. RTC does not wake a sleeping device.
            long firstTime = System.currentTimeMillis() + Content.WIDGET_UPDATE_INTERVAL;
            alarmManager.setRepeating(AlarmManager.RTC, firstTime, Content.WIDGET_UPDATE_INTERVAL, sender);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Debug.debug("Widget updated.");
        // The redraw uses the data already held, and the queue request that follows refreshes that
        // data afterwards.
        updateAllWidgets(context, appWidgetManager, appWidgetIds);
        requestUpdateQueues(context);
    }

    /**
     * The instanceof check skips the refresh when the application object is not TheApplication.
     */
    private void requestUpdateQueues(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof TheApplication) {
            TheApplication theApp = (TheApplication) appContext;
            theApp.getContent().requestUpdateQueues(context, false, false);
        }
    }

    private void updateAllWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a complete RemoteViews for one widget and replaces its current view. The checkpoint,
     * traffic type and direction come from that widget's preferences and default to the first
     * favorite, the user's vehicle type and the direction in settings.
     */
    private void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Each button gets its own broadcast PendingIntent that carries this widget id, so a tap
        // changes only this widget's settings.
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_arrow_left, getPendingSelfIntent(context, LEFT_ARROW_CLICKED, appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_arrow_right, getPendingSelfIntent(context, RIGHT_ARROW_CLICKED, appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_traffic_type, getPendingSelfIntent(context, TRAFFIC_TYPE_CLICKED, appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_direction, getPendingSelfIntent(context, DIRECTION_CLICKED, appWidgetId));

        TheApplication theApp = TheApplication.getApplication();
        List<CheckpointDef> checkpoints = theApp.getContent().getFavoritesCheckpoints();
        SharedPreferences prefs = context.getSharedPreferences(PREFS + appWidgetId, Context.MODE_PRIVATE);

        String firstFavoriteId = theApp.getContent().getFirstFavoriteId();
        String selectedCheckpointId = prefs.getString(PREF_SELECTED_CHECKPOINT, firstFavoriteId);
        int selectedTrafficType = prefs.getInt(PREF_SELECTED_TRAFFIC_TYPE, theApp.getSettings().getMyVehicleType());
        String selectedDirection = prefs.getString(PREF_SELECTED_DIRECTION, theApp.getSettings().getDirection());

        CheckpointDef def = theApp.getContent().getCheckpointById(selectedCheckpointId);
        // A saved checkpoint that no longer exists falls back to the first favorite, for the queue
        // and the tap too.
        if (def == null) {
            def = theApp.getContent().getCheckpointById(firstFavoriteId);
            selectedCheckpointId = firstFavoriteId;
        }

        // The detailed layout needs GPS to be allowed, at least one favorite and a checkpoint that
        // resolves; otherwise the else branch shows a message and hides the controls.
        if (theApp.getSettings().isGPSAllowed() && checkpoints != null && checkpoints.size() > 0 && def != null) {
            remoteViews.setTextViewText(R.id.widget_checkpoint_name, def.getName());

            int imgRes = 0;
            // A type other than car, truck or bus leaves resource 0, which clears the image.
            switch (selectedTrafficType) {
                case Constants.TRAFFIC_TYPE_CAR: {
                    imgRes = R.drawable.widget_traffic_car;
                    break;
                }
                case Constants.TRAFFIC_TYPE_TRUCK: {
                    imgRes = R.drawable.widget_traffic_truck;
                    break;
                }
                case Constants.TRAFFIC_TYPE_BUS: {
                    imgRes = R.drawable.widget_traffic_bus;
                    break;
                }
            }
            remoteViews.setImageViewResource(R.id.widget_btn_traffic_type, imgRes);

            // Any direction other than "from" selects the second icon.
            imgRes = selectedDirection.equals("from") ? R.drawable.widget_ico_wyjazd : R.drawable.widget_ico_wjazd;
            remoteViews.setImageViewResource(R.id.widget_btn_direction, imgRes);

            Queue queue = theApp.getContent().getQueueFor(selectedCheckpointId,
                    selectedTrafficType, selectedDirection);
            if (queue != null) {
                remoteViews.setTextViewText(R.id.widget_waiting_time_value, queue.getWaitTimeFormated());
                remoteViews.setViewVisibility(R.id.widget_waiting_time_trend, View.VISIBLE);

                imgRes = queue.getTrend() == 1 ? R.drawable.down_ico
                        : queue.getTrend() == 2 ? R.drawable.up_ico
                        : R.drawable.nochange_ico;

                remoteViews.setImageViewResource(R.id.widget_waiting_time_trend, imgRes);

                // The lane count is the larger of open and available lines, so the open lanes
                // never exceed the total drawn. With 3 open and 5 available, the text gets 3 and 5
                // and five indicators are added, the first three open.
                int maxLines = Math.max(queue.getOpenLines(), queue.getAvailableLines());
                remoteViews.setTextViewText(R.id.widget_open_lanes_value, context.getString(R.string.one_from, queue.getOpenLines(), maxLines));
                // Removing any existing children before the loop leaves the container with exactly
                // maxLines indicators after this update.
                remoteViews.removeAllViews(R.id.widget_open_lanes_container);

                for (int i = 0; i < maxLines; i++) {
                    RemoteViews lineView = new RemoteViews(context.getPackageName(), R.layout.view_open_lane_indicator);
                    if (i < queue.getOpenLines()) {
                        lineView.setImageViewResource(R.id.view_open_lane_indicator, R.drawable.widget_lane_open);
                    } else {
                        lineView.setImageViewResource(R.id.view_open_lane_indicator, R.drawable.widget_lane_closed);
                    }

                    remoteViews.addView(R.id.widget_open_lanes_container, lineView);
                }
            } else {
                // Without a queue, the trend image is cleared and hidden, placeholder text
                // replaces the time and lane values, and no lane indicators are added.
                remoteViews.setImageViewResource(R.id.widget_waiting_time_trend, 0);
                remoteViews.setTextViewText(R.id.widget_waiting_time_value, "-:--");
                remoteViews.setViewVisibility(R.id.widget_waiting_time_trend, View.GONE);
                remoteViews.setTextViewText(R.id.widget_open_lanes_value, "-");
            }

            // The arrows appear only when there are at least two favorites to step between.
            remoteViews.setViewVisibility(R.id.widget_btn_arrow_left, checkpoints.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_btn_arrow_right, checkpoints.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_btn_traffic_type, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_btn_direction, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_waiting_time_row, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_open_lanes_row, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_rows_divider, View.VISIBLE);

            remoteViews.setTextViewText(R.id.widget_waiting_time_label, context.getString(R.string.waiting_time));
            remoteViews.setTextViewText(R.id.widget_open_lanes_label, context.getString(R.string.open_lines));

            // This runs after the rows were made visible above, so it overrides them: with no
            // queue, or a queue whose direction is not enabled, the waiting-time row and the
            // divider are hidden while the lanes row stays.
            if (queue == null || !theApp.getContent().isDirectionEnabled(queue.getDirection())) {
                remoteViews.setViewVisibility(R.id.widget_waiting_time_row, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_rows_divider, View.GONE);
            }
        } else {
            // A GPS refusal takes priority; otherwise the favorites list is empty or the
            // checkpoint could not be found, and the no-favorites text is shown.
            if (!theApp.getSettings().isGPSAllowed()) {
                remoteViews.setTextViewText(R.id.widget_checkpoint_name, context.getString(R.string.gps_not_available_desc));
            } else {
                remoteViews.setTextViewText(R.id.widget_checkpoint_name, context.getString(R.string.no_favorites));
            }

            remoteViews.setViewVisibility(R.id.widget_btn_arrow_left, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_btn_arrow_right, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_btn_traffic_type, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_btn_direction, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_waiting_time_row, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_open_lanes_row, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_rows_divider, View.GONE);
        }

        // Set in both branches, so tapping the widget body opens MainActivity with the current
        // selection.
        remoteViews.setOnClickPendingIntent(R.id.widget_root_view,
                getLaunchMainActivityIntent(context, selectedCheckpointId, selectedDirection, selectedTrafficType));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as updates, enable and
        // disable, before the button actions are handled below.
        super.onReceive(context, intent);
        // A broadcast without a widget id returns here, as do a deleted widget's broadcast and an
        // options change, which the superclass has handled.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                || AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
            return;
        }

        // Reads this widget's saved selection; unlike in updateWidgetView, a missing checkpoint id
        // stays null here.
        TheApplication theApp = TheApplication.getApplication();
        List<CheckpointDef> checkpoints = theApp.getContent().getFavoritesCheckpoints();
        SharedPreferences prefs = context.getSharedPreferences(PREFS + appWidgetId, Context.MODE_PRIVATE);
        String selectedCheckpointId = prefs.getString(PREF_SELECTED_CHECKPOINT, null);
        int selectedTrafficType = prefs.getInt(PREF_SELECTED_TRAFFIC_TYPE, theApp.getSettings().getMyVehicleType());
        String selectedDirection = prefs.getString(PREF_SELECTED_DIRECTION, theApp.getSettings().getDirection());

        // Position 0 is kept when the saved id is null or no longer among the favorites; if more
        // than one entry matches, the loop keeps the last index.
        int posCheckpoint = 0;
        if (checkpoints != null && checkpoints.size() > 0) {
            for (int i = 0; i < checkpoints.size(); i++) {
                if (checkpoints.get(i).getId().equals(selectedCheckpointId)) {
                    posCheckpoint = i;
                }
            }
        }

        // The arrows wrap around the favorites list: with three favorites, left from position 0
        // goes to 2 and right from position 2 goes to 0.
        if (LEFT_ARROW_CLICKED.equals(intent.getAction())) {
            posCheckpoint--;
            if (posCheckpoint < 0) posCheckpoint = checkpoints.size() - 1;
        } else if (RIGHT_ARROW_CLICKED.equals(intent.getAction())) {
            posCheckpoint++;
            if (posCheckpoint > checkpoints.size() - 1) posCheckpoint = 0;
        } else if (TRAFFIC_TYPE_CLICKED.equals(intent.getAction())) {
            // Cycles car, truck, bus, then back to car.
            selectedTrafficType++;
            if (selectedTrafficType >= Constants.TRAFFIC_TYPES_COUNT) selectedTrafficType = Constants.TRAFFIC_TYPE_CAR;
        } else if (DIRECTION_CLICKED.equals(intent.getAction())) {
            // Toggles between "from" and "to"; any value other than "from" becomes "from".
            selectedDirection = selectedDirection.equals("from") ? "to" : "from";
        }

        // Every action that reaches this point saves all three values; an action not handled above
        // just writes the current selection back.
        SharedPreferences.Editor editor = prefs.edit();
        // The checkpoint is written only when favorites exist; with none, the stored id is left as
        // it was.
        if (checkpoints != null && checkpoints.size() > 0) {
            editor.putString(PREF_SELECTED_CHECKPOINT, checkpoints.get(posCheckpoint).getId());
        }

        editor.putInt(PREF_SELECTED_TRAFFIC_TYPE, selectedTrafficType);
        editor.putString(PREF_SELECTED_DIRECTION, selectedDirection);
        // commit writes synchronously, so the redraw below reads the values just saved.
        editor.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only the widget whose button was tapped is redrawn.
        updateWidgetView(context, appWidgetManager, appWidgetId);
    }

    /**
     * Builds the intent that opens the app from the widget body. It passes the current selection
     * to MainActivity as extras under the push keys and sets the local widget notification id as
     * pushMessageId.
     */
    private PendingIntent getLaunchMainActivityIntent(Context context, String selectedCheckpointId,
                                                      String selectedDirection, int selectedTrafficType) {
        Intent launchMainActivity = new Intent(context, MainActivity.class);
        launchMainActivity.putExtra("pushMessageId", GCMCommonUtilities.LOCAL_NOTIFICATION_WIDGET);
        launchMainActivity.putExtra("pushChekpointId", selectedCheckpointId);
        launchMainActivity.putExtra("pushDirection", selectedDirection);
        launchMainActivity.putExtra("pushTraffic", selectedTrafficType);
        // The data URI names what the extras hold, so an existing PendingIntent that is reused
        // always carries the same extras.
        Uri uri = Uri.parse("nothing:" + selectedCheckpointId + "/" + selectedDirection + "/" + selectedTrafficType);
        launchMainActivity.setData(uri);
        // Every widget uses request code 0; the data URI, not the request code, keeps different
        // selections apart.
        return PendingIntent.getActivity(context, 0, launchMainActivity, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Button intents differ only in their widget id extra, which does not distinguish
     * PendingIntents, so the widget id is the request code that keeps each widget's buttons
     * separate.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data URI holds the current time, so each render produces an intent that differs from
        // earlier ones.
        Uri uri = Uri.parse("dummy:" + System.currentTimeMillis());
        intent.setData(uri);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
