/*
 * Shared base for checkpoint pages that shows the current travel direction in a table header and
 * switches it on tap. A tap on the header label flips the direction in settings, drops cached
 * queue times, redraws the header and posts DIRECTION_CHANGED so listening pages refresh.
 */
package pl.gov.tornetix.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.view.OverscrollDrawable;

public abstract class AbstractCheckpointFragment extends AbstractFragment implements View.OnClickListener {
  protected OverscrollDrawable overscrollDrawable;
  protected View headerRightPane;

  /**
   * Only the exact value "from" selects the departure label and icon. Any other direction value
   * selects the arrival pair.
   */
  protected void updateDirectionInfo(View view) {
    int directionNameId = theSettings.getDirection().equals("from")
        ? R.string.direction_from
        : R.string.direction_to;

    int iconId = theSettings.getDirection().equals("from")
        ? R.drawable.ico_wyjazd
        : R.drawable.ico_wjazd;

    ((TextView) view.findViewById(R.id.table_header_direction_name)).setText(directionNameId);
    ((ImageView) view.findViewById(R.id.table_header_direction_icon)).setImageResource(iconId);

  }

  protected void prepareOverscrollDrawable() {
    overscrollDrawable = new OverscrollDrawable(getString(R.string.update), getResources().getDimensionPixelSize(R.dimen.dp_14));
    overscrollDrawable.setColor(getResources().getColor(R.color.table_header_bg));
    // Two density-independent pixels in screen pixels, used for both the strip height and its
    // margin. For example, density 3.0 gives 6.
    int padding = (int) (2 * theActivity.getResources().getDisplayMetrics().density);
    overscrollDrawable.setHeight(padding);
    overscrollDrawable.setMargin(padding);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.header_right_column_label:
        theSettings.toggleDirection();
        theContent.invalidateQueuesTimesInCheckpoints();
        updateDirectionInfo(headerRightPane);
        EventBus.getDefault().post(Event.DIRECTION_CHANGED);
        theApp.getTracker().sendUserDirectionChanged(theSettings.getDirection());
        break;
    }
  }

}
