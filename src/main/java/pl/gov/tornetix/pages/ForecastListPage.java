/*
 * Shows border-checkpoint wait-time forecasts for one day chosen from a strip of seven day
 * buttons. It can also lay a line chart of one checkpoint's hourly forecast over the list.
 * initView builds the day buttons and, when no list is cached, updateForecast asks the activity
 * for forecasts; the reply comes back through onEvent(QueueableTask), which stores the list,
 * records forecastLoadedForDay, binds ForecastAdapter and redraws an open chart. Tapping a row
 * opens the chart through showForecastDetails, and back closes it through hideForecastDetails.
 * Comparing selectedDay with forecastLoadedForDay decides whether a fetch is needed, and the chart
 * container's alpha is what marks the chart as open; both survive recreation through the
 * saved-state bundle.
 */
package pl.gov.tornetix.pages;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.Settings;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.Forecast;
import pl.gov.tornetix.model.ForecastDetails;
import pl.gov.tornetix.tasks.GetForecastTask;
import pl.gov.tornetix.utils.Utils;
import pl.evtario.lib.QueueableTask;

/**
 * Handles clicks from three sources: the day radio buttons, the retry button and the header pane.
 * onClick tells them apart by view id and tag.
 */
public class ForecastListPage extends AbstractCheckpointFragment implements View.OnClickListener {

    // ============================================================================================
    // Private Fields
    // ============================================================================================

    public static final String TAG = "ForecastListPage";
    /**
     * Kept because initView looks up the per-day label and button views by generated id under this
     * root after inflation.
     */
    private View rootView;
    private ListView listView;
    private ProgressBar progressView;
    private ForecastAdapter listAdapter;
    private TextView listViewEmpty;
    private LinearLayout graphContener;
    private View refreshButton;
    private TextView middleTitleView;
    private TextView title;
    /**
     * Day in df format (yyyy-MM-dd) whose forecasts are wanted. It is null only until initView
     * falls back to today. Day button tags carry the same format, so a tag can be assigned to it
     * directly.
     */
    private String selectedDay = null;
    /**
     * Today's date as of the last initView call. getView compares selectedDay with it to decide
     * whether rows get trend icons.
     */
    private String currentDateStr;

    /**
     * Przechowuje informację dla jakiego dnia są załadowane prognozy
     */
    private String forecastLoadedForDay = null;
    /**
     * Last list delivered for forecastLoadedForDay, read directly by ForecastAdapter. Null means
     * nothing is cached, which makes initView fetch; a direction or traffic-type change resets it
     * to null.
     */
    private List<Forecast> forecasts;
    /**
     * Forecast plotted in the chart. While a new day or direction loads, its details are nulled
     * but the object is kept, so its checkpoint id can be matched in the reply.
     */
    private Forecast graphForecast;

    /**
     * Produces the day keys used for selectedDay, currentDateStr and the day button tags, so
     * string equality between them means the same calendar day.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Full weekday, day, month name and year in the default locale, spoken by accessibility
     * services for each day button.
     */
    private static final DateFormat contentDescriptionDf = new SimpleDateFormat("EEEE dd MMMM yyyy");
    // ============================================================================================
    // Constructors
    // ============================================================================================

    public static ForecastListPage newInstance() {
        ForecastListPage fragment = new ForecastListPage();
        // An empty arguments bundle is attached so getArguments is non-null for code that reads it
        // later.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public ForecastListPage() {
    }

    // ============================================================================================
    // Callbacks Overrides
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds the cache written by onSaveInstanceState. The list and the charted forecast
        // come back from Gson JSON strings. A list saved as null comes back null, so initView
        // fetches again.
        if (savedInstanceState != null) {
            forecastLoadedForDay = savedInstanceState.getString("forecastLoadedForDay");
            selectedDay = savedInstanceState.getString("selectedDay");

            // A TypeToken is needed because List<Forecast>.class cannot carry the element type
            // past erasure, and Gson needs it to build Forecast objects rather than maps.
            Type typeOfT = new TypeToken<List<Forecast>>() {}.getType();
            forecasts = TheApplication.getGson().fromJson(savedInstanceState.getString("forecasts"), typeOfT);
            graphForecast = TheApplication.getGson().fromJson(savedInstanceState.getString("graphForecast"), Forecast.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.page_forecast_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.page_forecast_list_view);
        listView.setItemsCanFocus(true);
        listViewEmpty = (TextView) rootView.findViewById(R.id.page_forecast_list_view_empty);
        progressView = (ProgressBar) rootView.findViewById(R.id.progress);
        graphContener = (LinearLayout) rootView.findViewById(R.id.page_forecast_graph_container);
        // The chart starts fully transparent. Throughout the class, alpha above zero is the test
        // for the chart being shown.
        ViewHelper.setAlpha(graphContener, 0f);
        middleTitleView =(TextView) rootView.findViewById(R.id.page_forecast_middle_title);
        title = (TextView) rootView.findViewById(R.id.tv_forecast_list_date);
        headerRightPane = rootView.findViewById(R.id.header_right_column_label);
        headerRightPane.setOnClickListener(this);
        updateDirectionInfo(headerRightPane);
        refreshButton = rootView.findViewById(R.id.page_forecast_list_view_retry);
        refreshButton.setOnClickListener(this);

        // Must run after the progress, retry, empty-label and title views are found, because it
        // may call updateForecast, which changes their visibility.
        initView();

        // Restores the chart as it was saved. If it was visible and a forecast survived, it is
        // redrawn and made clickable again, and the checkpoint name goes back in the middle title.
        if (savedInstanceState != null) {
            float alpha = savedInstanceState.getFloat("graphAlpha");
            ViewHelper.setAlpha(graphContener, alpha);
            if(alpha > 0 && graphForecast != null) {
                drawGraph();
                graphContener.setClickable(true);
                CheckpointDef checkpoinById = theContent.getCheckpointById(graphForecast.getCheckpointId());
                if(checkpoinById != null)
                {
                    middleTitleView.setText(checkpoinById.getName());
                }
            }
        }

        return rootView;
    }

    @Override
    public boolean onDialogEvent(DialogFragment fragment, int id, int result) {
        // Only the failed-task message box with its neutral button is handled here. It leaves the
        // spinner hidden and the retry button shown so the user can fetch again; everything else
        // goes to the base class.
        if (id == R.id.MESSAGEBOX_TASK_FAILED) {
            if (result == DialogInterface.BUTTON_NEUTRAL) {
                // Na razie jeden EventTask - pobieranie z fail'em
                refreshButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onDialogEvent(fragment, id, result);
    }

    private void initView() {
        // One Calendar starts at today and is moved forward one day per button. Each button's tag,
        // number and description therefore come from consecutive dates.
        Calendar calendar = Calendar.getInstance();
        currentDateStr = df.format(calendar.getTime());

        if(selectedDay == null) {
            selectedDay = currentDateStr;
        }

        String[] daysOfWeek = getResources().getStringArray(R.array.days);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the offset is 0 to 6. On a Wednesday (4) the
        // offset is 3, so button 0 takes days[3] and button 4 takes days[(4+3)%7] = days[0]; the
        // modulo wraps back to the array start.
        int daysOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // The button count follows the length of the days array. Views are found by the names
        // tv_forecast_day_name_N and rb_forecast_day_N, so the layout needs one pair for each
        // entry.
        for(int i = 0 ; i < daysOfWeek.length ; i++) {
            // Szukam layout w którym jest etykieta dnia tygodnia
            int viewIdentifier = getResources().getIdentifier("tv_forecast_day_name_" + i, "id", theActivity.getPackageName());
            // Szukam layout w którym jest guzik wyboru daty
            int radioButtonIdentifier = getResources().getIdentifier("rb_forecast_day_" + i, "id", theActivity.getPackageName());
            TextView textView = (TextView) rootView.findViewById(viewIdentifier);
            RadioButton radioButton = (RadioButton) rootView.findViewById(radioButtonIdentifier);
            textView.setText(daysOfWeek[(i + daysOffset) % 7]);
            textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The tag carries the button's date as a day key; onClick reads any String tag as the
            // newly chosen day.
            radioButton.setTag(df.format(calendar.getTime()));
            radioButton.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            radioButton.setContentDescription(contentDescriptionDf.format(calendar.getTime()));
            radioButton.setOnClickListener(this);
            calendar.add(Calendar.DATE, 1);
        }
        title.setText(Utils.reformatDateLong(theActivity, selectedDay));

        // Pobieram prognozę tylko jeśli nie mam jeszcze zcachowanej
        if (forecasts == null) {
            // After recreation with a restored list, no request is sent and the cached rows are
            // shown as they are.
            updateForecast(selectedDay);
        }
    }

    /**
     * Shows the spinner and hides both the retry button and the empty label. It then asks the
     * activity for forecasts for every checkpoint of the current country on the given day. The
     * answer arrives later in onEvent(QueueableTask), not as a return value.
     */
    private void updateForecast(String day) {
        progressView.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);

        listViewEmpty.setVisibility(View.GONE);
        List<CheckpointDef> checkpointsList = theContent.getCheckpoinsForCurrentCountry(Settings.SortMethod.DEFAULT);
        theActivity.requestForecast(checkpointsList, day);
    }

    @Override
    public boolean onBackPressed() {
        // While the chart is visible, back closes it and the event is consumed. Only when it is
        // hidden does back reach the base class.
        if(ViewHelper.getAlpha(graphContener) > 0) {
            hideForecastDetails();
            listViewEmpty.setVisibility(View.GONE);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Header clicks are passed to the base class handler. Retry goes through refreshScreen,
        // which fetches only when the selected day differs from the loaded one.
        if(v.getId() == R.id.header_right_column_label) {
            super.onClick(v);
            return;
        } else if (v.getId() == R.id.page_forecast_list_view_retry) {
            refreshButton.setVisibility(View.GONE);
            refreshScreen();
            return;
        }
        // Any other click with a String tag comes from a day button, and the tag is the date to
        // switch to.
        Object tag = v.getTag();
        if(tag != null && tag instanceof String) {
            selectedDay = (String)tag;
            title.setText(Utils.reformatDateLong(theActivity, selectedDay));
            // Pobieram prognozy jeśli mamy wybrany dzień i różni się on od tego dla którego aktualnie mamy pobrane prognozy
            if(selectedDay != null && !selectedDay.equals(forecastLoadedForDay)) {
                // The previous day's entries are dropped, and the list told, before the new day's
                // request goes out.
                if(forecasts != null) {
                    forecasts.clear();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                }
                updateForecast(selectedDay);
                // The chart is blanked while the new day loads. The checkpoint id is kept so the
                // reply can find and redraw it.
                if(graphForecast != null) {
                    graphForecast.setForecast(null);
                    drawGraph();
                }
            }
        }
    }

    /**
     * Points the chart at the tapped forecast, titles it with the checkpoint name and draws it.
     * The chart then fades in from 80% scale over 200 ms while the list is hidden, and the page
     * view is reported to the tracker with the current direction and traffic type.
     */
    private void showForecastDetails(Forecast forecast) {
        graphForecast = forecast;
        CheckpointDef def = theContent.getCheckpointById(forecast.getCheckpointId());
        if (def != null) {
            middleTitleView.setText(def.getName());
        }
        drawGraph();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(graphContener, "alpha", 0, 1),
                ObjectAnimator.ofFloat(graphContener, "scaleX", 0.8f, 1),
                ObjectAnimator.ofFloat(graphContener, "scaleY", 0.8f, 1));
        set.setDuration(200);
        set.start();
        graphContener.setClickable(true);
        listView.setVisibility(View.GONE);
        theApp.getTracker().sendPageForecastDetails(forecast.getCheckpointId(), theSettings.getDirection(), theSettings.getTrafficType());
    }

    /**
     * Animates from the container's current alpha and scale rather than from fixed values, so
     * closing during an unfinished opening does not jump. graphForecast is cleared at once,
     * although alpha stays above zero for the 200 ms fade.
     */
    private void hideForecastDetails() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(graphContener, "alpha", ViewHelper.getAlpha(graphContener), 0f),
                ObjectAnimator.ofFloat(graphContener, "scaleX", ViewHelper.getScaleX(graphContener), 0.8f),
                ObjectAnimator.ofFloat(graphContener, "scaleY", ViewHelper.getScaleY(graphContener), 0.8f));
        set.setDuration(200);
        set.start();
        graphForecast = null;
        graphContener.setClickable(false);
        listView.setVisibility(View.VISIBLE);
        middleTitleView.setText(R.string.checkpoint);
    }

    // ============================================================================================
    // Overrides
    // ============================================================================================

    @Override
    public void onEvent(Event event) {
        // A GPS update only rebinds rows, which refreshes distances. A direction or traffic-type
        // change throws away the cache and the loaded-day marker, because the forecasts depend on
        // both.
        switch (event) {
            case GPS_LOCATION_UPDATED:
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                break;
            case VIEW_TRAFFIC_TYPE_CHANGED: // Gdy ruch się zmienił muszę pobrać prognozy
            case DIRECTION_CHANGED: // Gdy kierunek się zmienił muszę pobrać prognozy
                forecasts = null;
                // Nulling this guarantees that selectedDay differs from it, so the refreshScreen
                // call below always sends a new request.
                forecastLoadedForDay = null;

                if(graphForecast != null) {
                    graphForecast.setForecast(null);
                    drawGraph();
                }
                refreshScreen();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        theActivity.setTopBarForecastTitle();
        // Every start rebinds the adapter and fetches if the selected day is not loaded yet.
        refreshScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("forecastLoadedForDay", forecastLoadedForDay);
        outState.putString("selectedDay", selectedDay);
        outState.putString("forecasts", TheApplication.getGson().toJson(forecasts));
        outState.putString("graphForecast", TheApplication.getGson().toJson(graphForecast));
        // The chart's alpha is saved so onCreateView can tell whether it was open and restore it.
        outState.putFloat("graphAlpha", ViewHelper.getAlpha(graphContener));
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean onTopBarClick(View v) {
        // Only the traffic icon is handled. The traffic-type menu gets the charted checkpoint, or
        // null when no chart is open.
        if(v.getId() != R.id.top_bar_traffic_icon) return false;
        CheckpointDef checkpoint = graphForecast == null ? null : theContent.getCheckpointById(graphForecast.getCheckpointId());
        theActivity.toggleTrafficTypeMenu(checkpoint);
        return true;
    }


    // ============================================================================================
    // Event Handlers
    // ============================================================================================

    public void onEvent(QueueableTask<?, ?> task) {
        // Replies from other task types are ignored. A forecast reply for a day other than the
        // currently selected one is dropped before any state changes, so a slow answer for an
        // earlier choice cannot overwrite the list.
        if (task instanceof GetForecastTask) {
            GetForecastTask tsk = (GetForecastTask) task;
            if(!tsk.getDate().equals(selectedDay)) {
                // Ta prognoza już mnie nie interesuje
                return;
            }
            progressView.setVisibility(View.GONE);
            // Replaces the cached list and marks its day as loaded, so later refreshScreen calls
            // for the same day send no request.
            forecasts = tsk.getForecastsOrdered();
            forecastLoadedForDay = tsk.getDate();
            // The same adapter binding as refreshScreen. The null check covers replies that arrive
            // when no view exists.
            if(listView != null) {
                if (listView.getAdapter() != null) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    if (listAdapter == null) {
                        listAdapter = new ForecastAdapter();
                    }
                    listView.setAdapter(listAdapter);
                }
            }

            // Odświeżam prognozę dla checkpointa który jest wyświetlony na wykresie
            if(ViewHelper.getAlpha(graphContener) > 0 && graphForecast != null) {
                String checkpointId = graphForecast.getCheckpointId();
                // Matches by checkpoint id. If the new list lacks that checkpoint, graphForecast
                // keeps its nulled details and the chart stays empty.
                for(Forecast forecast : forecasts) {
                    if(forecast.getCheckpointId().equals(checkpointId)) {
                        graphForecast = forecast;
                        drawGraph();
                        break;
                    }
                }
            }
        }
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================

    private void drawGraph() {
        // For a direction the content marks disabled, the chart is cleared and the empty label is
        // shown instead.
        if(!theContent.isDirectionEnabled(theSettings.direction)) {
            graphContener.removeAllViews();
            listViewEmpty.setVisibility(View.VISIBLE);
            return;
        }
        // With no forecast, null details or an empty detail list, the chart is simply cleared.
        if(graphForecast == null || graphForecast.getForecast() == null || graphForecast.getForecast().size() == 0) {
            graphContener.removeAllViews();
            return;
        }

        int textFontSize = getResources().getDimensionPixelSize(R.dimen.graph_text_size);

        // Each point has the hour on x and the wait time on y. The loop also finds the largest
        // wait, which sets the y range and the hour labels below.
        TimeSeries series = new TimeSeries("data");
        int waitTimeMax = 0;
        for(ForecastDetails detail : graphForecast.getForecast()) {
            if(detail.getTime() > waitTimeMax) {
                waitTimeMax = detail.getTime();
            }
            series.add(detail.getHour(), detail.getTime());
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAntialiasing(true);
        renderer.setLabelsTextSize(textFontSize);
        renderer.setLabelsColor(getResources().getColor(R.color.label_text_color));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(getResources().getColor(android.R.color.white));
        renderer.setBackgroundColor(getResources().getColor(android.R.color.white));
        // Adds 15% headroom above the highest point, e.g. a peak of 120 gives an axis top of 138.
        double graphYMax = (waitTimeMax * 1.15);
        renderer.setRange(new double[]{0, graphYMax, 0, 24});
        renderer.setFitLegend(false);
        renderer.setAxesColor(getResources().getColor(R.color.label_text_color));
        renderer.setShowGrid(true);
        renderer.setXAxisMin(0);
        renderer.setXAxisMax(24);
        renderer.setYAxisMin(0);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 0);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 0);
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setYAxisMax(graphYMax);
        // Leaves room at the sides equal to twice the label text size, since the y axis and its
        // labels are placed by the alignment calls above.
        renderer.setMargins(new int[]{0, textFontSize * 2, 0, textFontSize * 2});
        // Labels every three hours from 0 to 24 and pads single digits with a zero: 0 gives
        // "00:00", 9 gives "09:00" and 24 gives "24:00".
        for(int i = 0 ; i <= 24 ; i+=3) {
            renderer.addXTextLabel(i, (i < 10 ? "0" : "") + String.valueOf(i) + ":00");
        }
        // Wait times are counted in minutes here, so labels sit at multiples of 60. A peak of 130
        // gives maxHour = 2 + 1 = 3, so labels 0h to 3h go at 0, 60, 120 and 180.
        int maxHour = (waitTimeMax / 60) + 1;
        for(int i = 0 ; i <= maxHour ; i++) {
            renderer.addYTextLabel(i * 60, String.valueOf(i) + "h");
        }
        renderer.setShowLegend(false);
        renderer.setXLabels(0); // Wyświetlam etykiety manualnie wyżej
        renderer.setYLabels(0); // Wyświetlam etykiety manualnie wyżej
        renderer.setYLabelsPadding(-getResources().getDimensionPixelSize(R.dimen.graph_label_y_padding));
        renderer.setShowGridX(true);
        renderer.setShowGridY(false);
        renderer.setGridColor(getResources().getColor(R.color.button_bg));
        renderer.setShowCustomTextGridX(true);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(getResources().getColor(R.color.top_bar_bg_dimmed));
        seriesRenderer.setLineWidth(getResources().getDimensionPixelSize(R.dimen.graph_line_width));
        renderer.addSeriesRenderer(seriesRenderer);
        // Each call builds a new chart view and replaces whatever the container held.
        GraphicalView graphicalView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
        graphContener.removeAllViews();
        graphContener.addView(graphicalView);
    }

    /**
     * Binds the adapter on first use or notifies it otherwise; the adapter's notify override also
     * updates the empty label. It then fetches only when the selected day is not the loaded one.
     */
    @Override
    public void refreshScreen() {
        if (listView.getAdapter() != null) {
            listAdapter.notifyDataSetChanged();
        } else {
            if (listAdapter == null) {
                listAdapter = new ForecastAdapter();
            }
            listView.setAdapter(listAdapter);
        }
        // Pobieram prognozy jeśli mamy wybrany dzień i różni się on od tego dla którego aktualnie mamy pobrane prognozy
        if(selectedDay != null && !selectedDay.equals(forecastLoadedForDay)) {
            updateForecast(selectedDay);
        }
    }

    /**
     * Reads the outer forecasts field on every call instead of holding its own copy. Swapping the
     * list and notifying is therefore enough to refresh the rows.
     */
    public class ForecastAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty, which is the state before the first reply.
            return forecasts == null ? 0 : forecasts.size();
        }

        @Override
        public Forecast getItem(int position) {
            return forecasts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            // After every notify, the empty label is shown exactly when there are no rows. That
            // includes the moment in onClick when the old day's list has been cleared and the new
            // one has not arrived.
            super.notifyDataSetChanged();
            listViewEmpty.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * An exact match on the current hour wins. Otherwise the entry with the smallest
         * absolute hour difference is used, and on a tie the earlier one wins because of the
         * strict <. For example, at hour 14 with entries [12, 16], 12 is chosen. There is no wrap
         * past midnight, so 23 against 0 counts as 23. An empty list returns null.
         */
        public ForecastDetails getForecastForNextHour(List<ForecastDetails> details) {
            Calendar calendar = Calendar.getInstance();
            ForecastDetails next = null;
            int minDiff = Integer.MAX_VALUE;
            for(int i = 0 ; i < details.size() ; i++) {
                if(details.get(i).getHour() == calendar.get(Calendar.HOUR_OF_DAY)) {
                    return details.get(i);
                } else {
                    int timeDiff = Math.abs(calendar.get(Calendar.HOUR_OF_DAY) - details.get(i).getHour());
                    if(timeDiff < minDiff) {
                        next = details.get(i);
                        minDiff = timeDiff;
                    }
                }
            }
            return next;
        }

        /**
         * Uses the holder pattern, so views are looked up only when a row layout is inflated. The
         * row click listener is attached before the null-checkpoint return, so every row can open
         * its chart.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(theActivity).inflate(R.layout.view_listitem_forecast_time, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.checkpoint_name);
                holder.distance = (TextView) convertView.findViewById(R.id.checkpoint_distance);
                holder.waitTime = (TextView) convertView.findViewById(R.id.checkpoint_wait_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Forecast forecast = getItem(position);
            List<ForecastDetails> details = forecast.getForecast();
            final CheckpointDef checkpoint = theContent.getCheckpointById(forecast.getCheckpointId());
            // ustawiam aby podświetlenie i eventy click nadal były obsługiwane
            convertView.setOnClickListener(v -> showForecastDetails(forecast));

            if(checkpoint == null)return convertView;

            ForecastDetails nextHour = null;

            Drawable trend = null;
            // Trend wyświetlam tylko dla tabeli z prognozami na dziś
            if(selectedDay.equals(currentDateStr)) {
                nextHour = getForecastForNextHour(details);
                if(nextHour != null) {
                    int imageId = R.drawable.nochange_ico;
                    // Trend codes map as 0 to no change, 1 to down and 2 to up. Any other value
                    // keeps the no-change icon set above.
                    switch (nextHour.getTrend()) {
                        case 0:
                            imageId = R.drawable.nochange_ico;
                            break;
                        case 1:
                            imageId = R.drawable.down_ico;
                            break;
                        case 2:
                            imageId = R.drawable.up_ico;
                            break;
                    }
                                        
                    trend = getResources().getDrawable(imageId);
                    trend.setBounds(0, 0, trend.getIntrinsicWidth(), trend.getIntrinsicHeight());
                }
            }
            
            // INVISIBLE rather than GONE keeps the column's space, so rows line up whichever
            // direction is active.
            if (theContent.isDirectionEnabled(theSettings.getDirection())) {
                holder.waitTime.setVisibility(View.VISIBLE);
            } else {
                holder.waitTime.setVisibility(View.INVISIBLE);
            }

            // The flag shown next to the name comes from the checkpoint's country code.
            Content.Country country = Content.Country.valueOfCode(checkpoint.getCountry());
            Drawable flag = getResources().getDrawable(country.getFlagMiniId());
            flag.setBounds(0, 0, flag.getIntrinsicWidth(), flag.getIntrinsicHeight());
            holder.name.setText(checkpoint.getName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, flag, null);
            holder.distance.setText(checkpoint.getDistanceFormated() + getString(R.string.km));
            // Aby uniknąć null w setText()
            holder.waitTime.setText(nextHour != null ? nextHour.getWaitTimeFormated() : "");
            if(nextHour != null) {
                String trendInfo = "";
                // The spoken trend word is added only for codes 2 (up) and 1 (down); no change
                // adds nothing.
                if(nextHour.getTrend() == 2) {
                    trendInfo = getString(R.string.content_description_trend_up);
                } else if(nextHour.getTrend() == 1) {
                    trendInfo = getString(R.string.content_description_trend_down);
                }
                // Podaję czas bez trendu, trend dopisuję na końcu
                holder.waitTime.setContentDescription(getString(R.string.content_description_wait_time, (nextHour.getTime() / 60), (nextHour.getTime() % 60)) + " " + trendInfo);
            } else {
                holder.waitTime.setContentDescription(getString(R.string.content_description_unknown_wait_time));
            }
            // Setting a null drawable clears the icon left by a recycled row when there is no
            // trend to show.
            holder.waitTime.setCompoundDrawables(null, null, trend, null);
            // Rows alternate backgrounds by position: even rows light, odd rows dark.
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.selector_table_bg_light:R.drawable.selector_table_bg_dark);
            return convertView;
        }

        /**
         * Holds the three text views of a row layout, stored as the view's tag so recycled rows
         * skip findViewById.
         */
        class ViewHolder {
            TextView name;
            TextView distance;
            TextView waitTime;
        }
    }

}
