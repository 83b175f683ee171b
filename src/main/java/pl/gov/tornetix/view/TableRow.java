/*
 * A white horizontal row with a label, an optional sublabel and a value area on the right. The
 * value area can show text with an icon, a row of lane indicators above the text, or a progress
 * view. init, which every constructor calls, inflates the layout and applies the TableRow XML
 * attributes. Each of the four value setters fills the value text, records whether the indicator
 * container should show, sets the accessibility description and ends with setLoading(false), which
 * applies that visibility. Tapping the refresh view posts REQUEST_REFRESH_REMAINING_TIME on the
 * default EventBus.
 */
package pl.gov.tornetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.model.Queue;
import pl.evtario.lib.Utils;

public class TableRow extends LinearLayout implements View.OnClickListener {
    /**
     * Whether the indicator container should show once loading ends. The value setters write it
     * and only setLoading reads it.
     */
    private boolean valueTopContainerVisible;
    private LinearLayout valueTopContainer;
    private View progressView;
    private View refreshView;

    private TextView labelView;
    private TextView sublabelView;
    private TextView valueView;

    public TableRow(Context context) {
        super(context);
        init(null);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TableRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_table_row, this);
        setBackgroundResource(android.R.color.white);
        setOrientation(HORIZONTAL);
        // Marks the row itself important for accessibility, so the combined description the
        // setters build is exposed for the whole row.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        // evalulate xml attributes
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TableRow, 0, 0);
        // The TypedArray is recycled in finally even if a view lookup below throws.
        try {
            // Defaults for absent attributes are: sublabel and separator shown, left weight 0.5,
            // and normal height.
            boolean sublabelVisible = ta.getBoolean(R.styleable.TableRow_tr_showSublabel, true);
            String labelText = ta.getString(R.styleable.TableRow_tr_label);
            String sublabelText = ta.getString(R.styleable.TableRow_tr_sublabel);
            boolean separatorVisible = ta.getBoolean(R.styleable.TableRow_tr_separatorVisible, true);
            float leftWeight = ta.getFloat(R.styleable.TableRow_tr_leftWeight, 0.5f);
            float valueTextSize = ta.getDimension(R.styleable.TableRow_tr_valueTextSize, 14 * getResources().getDisplayMetrics().density); // default 14dp
            boolean reducedHeight = ta.getBoolean(R.styleable.TableRow_tr_reducedHeight, false);

            labelView = (TextView) findViewById(R.id.table_row_label);
            labelView.setText(labelText);

            sublabelView = (TextView) findViewById(R.id.table_row_sublabel);
            sublabelView.setText(sublabelText);
            sublabelView.setVisibility(sublabelVisible ? View.VISIBLE : View.GONE);

            valueView = (TextView) findViewById(R.id.table_row_value);
            // getDimension already returns pixels, hence COMPLEX_UNIT_PX. The 14dp default on a
            // density 2.0 screen is 28 px.
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);

            valueTopContainer = (LinearLayout) findViewById(R.id.table_row_right_pane_top_image);

            progressView = findViewById(R.id.table_row_progress);
            progressView.setVisibility(View.GONE);

            refreshView = findViewById(R.id.table_row_refresh);
            refreshView.setOnClickListener(this);
            Utils.addPressedStateEffect(refreshView);

            findViewById(R.id.table_row_separator).setVisibility(separatorVisible ? View.VISIBLE : View.GONE);

            View leftPane = findViewById(R.id.table_row_left_pane);
            View rightPane = findViewById(R.id.table_row_right_pane);
            // LayoutParams here resolves to LinearLayout.LayoutParams, so the casts need both
            // panes to sit in a LinearLayout.
            LayoutParams leftParams = (LayoutParams) leftPane.getLayoutParams();
            LayoutParams rightParams = (LayoutParams) rightPane.getLayoutParams();
            // The two weights sum to 1, so leftWeight 0.3 gives the right pane 0.7.
            leftParams.weight = leftWeight;
            rightParams.weight = 1 - leftWeight;

            if (reducedHeight) {
                // vertical padding for both panes in the reduced-height variant
                int padding = (int) getResources().getDimension(R.dimen.reduced_height_table_row);
                rightPane.setPadding(0, padding, 0, padding);
                leftPane.setPadding(0, padding, 0, padding);
            }
        } finally {
            ta.recycle();
        }
    }

    public void setWaitTime(Queue queue) {
        int qualityResource;
        // Trend 1 shows the down icon, 2 the up icon, and any other value the no-change icon.
        switch (queue.getTrend()) {
            case 1:
                qualityResource = R.drawable.down_ico;
                break;
            case 2:
                qualityResource = R.drawable.up_ico;
                break;
            default:
                qualityResource = R.drawable.nochange_ico;
        }
        Drawable icon = getResources().getDrawable(qualityResource);
        valueView.setText(queue.getWaitTimeFormated());
        // The WithIntrinsicBounds variant sizes the icon itself. setCompoundDrawables, used
        // elsewhere, needs bounds set first.
        valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        valueTopContainerVisible = false;
        // The wait time is split by 60 for the format string, so 135 passes 2 and 15. This
        // description replaces the generic one built from the three texts.
        setContentDescription(getContext().getString(R.string.content_description_wait_time, queue.getWaitTime() / 60, queue.getWaitTime() % 60));
        setLoading(false);
    }

    private void updateContentDescription() {
        // The three texts are joined with spaces even when the sublabel is hidden or empty. Label
        // "Queue", an empty sublabel and value "12:30" give "Queue  12:30".
        setContentDescription(labelView.getText() + " " + sublabelView.getText() + " " + valueView.getText());
    }

    @Override
    public void onClick(View v) {
        // Only the refresh view is registered with this listener, and the id check ignores
        // anything else.
        if (v.getId() == R.id.table_row_refresh) EventBus.getDefault().post(Event.REQUEST_REFRESH_REMAINING_TIME);
    }

    public void setRemainingTime(String remainingTime) {
        valueView.setText(remainingTime);
        // Clears any trend or quality icon left by an earlier setter.
        valueView.setCompoundDrawables(null, null, null, null);
        valueTopContainerVisible = false;
        updateContentDescription();
        setLoading(false);
    }

    public void setLastUpdateTime(Queue queue, Long lastUpdateTimestamp, boolean refreshButtonVisible) {
        // Quality 2 picks the medium icon and 3 the high icon. Every other value, including 1,
        // keeps the low icon.
        int imgResource = R.drawable.q_low_ico;
        switch (queue.getQuality()) {
            case 2: imgResource = R.drawable.q_medium_ico; break;
            case 3: imgResource = R.drawable.q_high_ico; break;
        }
        if (imgResource > 0) {
            Drawable img = getResources().getDrawable(imgResource);
            // Bounds are set by hand because setCompoundDrawables uses the drawable's current
            // bounds.
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            valueView.setCompoundDrawables(null, null, img, null);
        } else {
            valueView.setCompoundDrawables(null, null, null, null);
        }
        // A given timestamp takes precedence over the queue's own generated time.
        if (lastUpdateTimestamp != null) valueView.setText(DateFormat.format("k:mm", lastUpdateTimestamp));
        else valueView.setText(queue.getGeneratedFormatted());
        // Only this setter changes the refresh button's visibility. The other setters leave it as
        // it was.
        refreshView.setVisibility(refreshButtonVisible ? View.VISIBLE : View.GONE);
        valueTopContainerVisible = false;
        updateContentDescription();
        setLoading(false);
    }

    public void setOpenLines(int selected, int count) {
        // Set before setLoading(false) runs, so the indicators stay visible.
        valueTopContainerVisible = true;
        valueView.setText(getContext().getString(R.string.one_from, selected, count));
        valueView.setCompoundDrawables(null, null, null, null);
        // Old indicators are removed so that repeated calls do not pile up. For example, selected
        // 2 and count 4 inflate four indicators, with the first two selected.
        valueTopContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            ImageView indicator = (ImageView) inflater.inflate(R.layout.view_open_lane_indicator, valueTopContainer, false);
            indicator.setSelected(i < selected);
            valueTopContainer.addView(indicator);
        }
        updateContentDescription();
        setLoading(false);
    }

    public void setLoading(boolean isLoading) {
        valueView.setVisibility(isLoading ? GONE : VISIBLE);
        // The container shows only when not loading and the last setter asked for it.
        valueTopContainer.setVisibility(isLoading || !valueTopContainerVisible ? GONE : VISIBLE);
        progressView.setVisibility(isLoading ? VISIBLE : GONE);
    }

    /**
     * The sublabel keeps its typeface. The opaque light grey background replaces the white set in
     * init.
     */
    public void setBold() {
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        setBackgroundColor(0xffebebeb);
    }
}
