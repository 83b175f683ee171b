/*
 * Lists checkpoints with their queue wait times, keeping only those with lines open for the chosen
 * traffic type and direction. refreshScreen fetches the candidates through getListContent and
 * filters them into the checkpoints field. The inner adapter reads that field when binding rows,
 * showing name, distance, wait time and trend icon, plus remove and drag handles in edit mode.
 * Event bus posts decide whether the list is rebuilt or its rows are just rebound, and pulling the
 * list far enough past its top requests fresh queue data. Subclasses can change the source list,
 * flags, empty text, top bar, overscroll and removal.
 */
package pl.gov.tornetix.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.Settings;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointParams;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.tasks.GetQueuesTask;
import pl.evtario.lib.Debug;
import pl.evtario.lib.QueueableTask;
import pl.evtario.lib.views.SafeListView;

public class CheckpointListPage extends AbstractCheckpointFragment implements SafeListView.OnSafeScrollListener, View.OnClickListener {
  public static final String TAG = "CheckpointListPage";

  /**
   * When true, rows show remove and drag handles, dragging is on, and a row tap leaves edit mode.
   * The value is kept across recreation through onSaveInstanceState.
   */
  protected boolean editMode;
  protected CheckpointsQueuesAdapter listAdapter;
  protected SafeListView listView;
  private View rootView;
  private View listViewProgress;
  /**
   * Filtered list the adapter reads. Each refreshScreen replaces it whole, and it is null until
   * the first one, which the adapter counts as empty.
   */
  private List<CheckpointDef> checkpoints;
  private TextView emptyListInfo;
  /**
   * Set once a pull has triggered a reload, so one gesture reloads only once. It is cleared as
   * soon as the list is no longer being pulled down.
   */
  private boolean hasReloadedOnOverscroll;

  public static CheckpointListPage newInstance() {
    CheckpointListPage checkpointListPage = new CheckpointListPage();
    Bundle args = new Bundle();
    checkpointListPage.setArguments(args);
    return checkpointListPage;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      editMode = savedInstanceState.getBoolean("editMode");
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.page_checkpoints_list, container, false);

    listView = (SafeListView) rootView.findViewById(R.id.list_view);
    listView.setItemsCanFocus(true);

    // The pull-to-reload strip, and this page as scroll listener, are installed only when
    // isOverscrollEnabled allows it. This class returns true.
    if (isOverscrollEnabled()) {
      listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
      listView.setCustomOverscrollEnabled(true);
      prepareOverscrollDrawable();
      listView.setOverscrollHeader(overscrollDrawable);
      listView.setOnScrollListener(this);
    }

    emptyListInfo = (TextView) rootView.findViewById(R.id.list_view_empty);
    listViewProgress = rootView.findViewById(R.id.list_view_progress);

    View header = inflater.inflate(R.layout.view_listitem_checkpoint_time_header, listView, false);
    listView.addHeaderView(header, null, false);
    // Rows are tapped through the list, not a listener of their own, so the drag-sort controller,
    // the list's touch listener, also sees a finger going down on a row's handle. In edit mode a
    // row tap leaves edit mode instead of opening the details.
    listView.setOnItemClickListener((parent, row, position, id) -> {
      if (editMode) {
        toggleEditMode();
        return;
      }
      // getItemAtPosition goes through the list's header-aware adapter, so the header row's offset
      // is already allowed for. The adapter's own getItem would need the position minus one.
      theActivity.showCheckpointDetails(((CheckpointDef) parent.getItemAtPosition(position)).getId(), null);
    });

    // This label is the view AbstractCheckpointFragment.onClick reacts to and redraws after
    // toggling the direction.
    headerRightPane = header.findViewById(R.id.header_right_column_label);
    // this headerRightPane behaves like button, but is only a label
    headerRightPane.setOnClickListener(this);
    updateDirectionInfo(headerRightPane);

    View divider = new View(rootView.getContext());
    // One-pixel, full-width footer line in the divider colour that closes off the last row. Like
    // the header, it is added as not selectable.
    divider.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    divider.setBackgroundResource(R.color.table_divider);
    listView.addFooterView(divider, null, false);

    return rootView;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("editMode", editMode);
    super.onSaveInstanceState(outState);
  }

  /**
   * No ids are handled here. Every click goes to the base class, which toggles the direction for
   * the header label.
   */
  @Override public void onClick(View view) {
    int viewId = view.getId();
    switch (viewId) {
      default:
        super.onClick(view);
    }
  }

  @Override public void onEvent(final Event event) {
    switch (event) {
      case QUEUES_INFO_UPDATED:
      case DIRECTION_CHANGED:
        if (theActivity != null) {
          theActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
              // A direction detected after the page was built shows in the header too.
              updateDirectionInfo(headerRightPane);
              // A new direction, whose open crossings differ, or a wait-time sort needs the list
              // rebuilt. Otherwise the rows are just rebound.
              if (event == Event.DIRECTION_CHANGED || theSettings.getSortMethod() == Settings.SortMethod.TIME || theSettings.getSortMethod() == Settings.SortMethod.TIME_DESC) {
                refreshScreen();
              } else {
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
              }
            }
          });
        }
        break;
      // Sort method and traffic type change which rows exist and their order, so both rebuild the
      // list.
      case SORT_METHOD_CHANGED:
        refreshScreen();
        break;
      case VIEW_TRAFFIC_TYPE_CHANGED:
        refreshScreen();
        break;
      case GPS_LOCATION_UPDATED:
        // Only a distance sort reorders on a new position. Otherwise the rows are just rebound so
        // new distances show.
        if (theSettings.getSortMethod() == Settings.SortMethod.DISTANCE || theSettings.getSortMethod() == Settings.SortMethod.DISTANCE_DESC) {
          refreshScreen();
        } else {
          if (listAdapter != null) listAdapter.notifyDataSetChanged();
        }
        break;
      case QUEUES_INFO_REQUESTED:
        // The spinner shows while the task queue holds a task named GetQueuesTask, checked at the
        // moment of the call.
        updateListViewProgress();
        break;
    }
  }

  private void updateListViewProgress() {
    if (theApp.getTaskQueue().containsTask("GetQueuesTask")) {
      listViewProgress.setVisibility(View.VISIBLE);
    } else {
      listViewProgress.setVisibility(View.GONE);
    }
  }

  @Override public void onStart() {
    super.onStart();
    setupTopbar();
    refreshScreen();
  }

  protected void setupTopbar() {
    theActivity.setTopBarCheckpointsList(true);
  }

  @Override public String getName() {
    return TAG;
  }

  @Override public boolean onTopBarClick(View v) {
    switch (v.getId()) {
      case R.id.top_bar_star_icon:
        theActivity.toggleSortMenu();
        return true;
    }
    return false;
  }

  /**
   * A checkpoint is dropped when it has no params for the current traffic type and direction, or
   * when it has zero available lines. The local list shadows the field until the assignment below
   * swaps it in whole.
   */
  @Override public void refreshScreen() {
    // Refresh list
    List<CheckpointDef> checkpointsAll = getListContent();
    List<CheckpointDef> checkpoints = new ArrayList<CheckpointDef>();
    for (CheckpointDef checkpoint : checkpointsAll) {
      CheckpointParams param = checkpoint.getParamsFor(theSettings.getTrafficType(), theSettings.getDirection());
      if (param != null && param.getAvailableLines() > 0) {
        checkpoints.add(checkpoint);
      }
    }
    this.checkpoints = checkpoints;
    updateListView();
  }

  protected List<CheckpointDef> getListContent() {
    return theContent.getCheckpoinsForCurrentCountry(theSettings.getSortMethod());
  }

  /**
   * Does nothing before onCreateView has made the list; the refreshScreen in onStart fills it once
   * the view exists. The first call sets the adapter, which is created once and reused, and later
   * calls only notify it. Both paths update the empty text and the spinner.
   */
  private void updateListView() {
    if (listView == null) {
      return;
    }
    if (listView.getAdapter() != null) {
      listAdapter.notifyDataSetChanged();
      updateEmptyListView();
    } else {
      if (listAdapter == null) {
        listAdapter = new CheckpointsQueuesAdapter();
      }
      listView.setAdapter(listAdapter);
      updateEmptyListView();
    }
    updateListViewProgress();
  }

  private void updateEmptyListView() {
    // The count covers only checkpoints, not the header and footer, so an empty filtered list
    // shows the message.
    if (listAdapter.getCount() == 0) {
      emptyListInfo.setVisibility(View.VISIBLE);
      emptyListInfo.setText(getEmptyListInfo());
    } else {
      emptyListInfo.setVisibility(View.GONE);
    }
  }

  protected String getEmptyListInfo() {
    return getString(R.string.list_is_empty);
  }

  /**
   * Has no effect before an adapter exists. Otherwise it flips the mode, rebinds the rows to show
   * or hide the buttons, and turns dragging on or off to match.
   */
  protected void toggleEditMode() {
    if (listAdapter != null) {
      editMode = !editMode;
      listAdapter.notifyDataSetChanged();
      listView.setDragEnabled(editMode);
    }
  }

  public void onScrollChanged(SafeListView view, int l, int t, int oldl, int oldt) {
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override public void onOvercroll(SafeListView view, int scrollX, int dy, boolean clampedX, boolean clampedY, boolean pointerDown) {
    Debug.debugMore("onOverscroll  " + dy + "   " + (dy * 100) / listView.getMaxYOverscrollDistance() + " " + pointerDown);
    // Pulling down past the top with a finger on the screen gives a negative dy. The strip width
    // grows with the square of the pull: listWidth × dy² / max². For example, width 1000 and max
    // 200 give 250 at dy -100 and 1000 at dy -200. Reaching full width cancels the overscroll and
    // reloads the queues once. Releasing or scrolling back resets the strip to zero and allows
    // another reload.
    if (dy < 0 && pointerDown) {
      int width = listView.getWidth() * dy * dy / listView.getMaxYOverscrollDistance() / listView.getMaxYOverscrollDistance();
      if (width >= listView.getWidth() && !hasReloadedOnOverscroll) {
        listView.cancelOverscroll();
        hasReloadedOnOverscroll = true;
        reloadQueues();
      }
      if (overscrollDrawable != null) {
        overscrollDrawable.setWidth(width);
      }
    } else {
      hasReloadedOnOverscroll = false;
      if (overscrollDrawable != null) {
        overscrollDrawable.setWidth(0);
      }
    }
  }

  private void reloadQueues() {
    theContent.requestUpdateQueues(theActivity, true, true);
  }

  /**
   * Called for QueueableTask posts on the bus. For a GetQueuesTask it hides the spinner and
   * rebinds the rows, and the null checks cover a post arriving while no view exists.
   */
  public void onEvent(QueueableTask<?, ?> task) {
    if (task instanceof GetQueuesTask) {
      if (listViewProgress != null) {
        listViewProgress.setVisibility(View.GONE);
      }
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }

  protected boolean isOverscrollEnabled() {
    return true;
  }

  /**
   * Receives the row position stored on the remove button. It is empty here and meant for
   * subclasses that allow removal.
   */
  public void onRemoveItemClicked(int pos) {
  }

  /**
   * Adapter showing checkpoints with their queue wait times.
   */
  public class CheckpointsQueuesAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Read once when the adapter is built, and the page creates its adapter only once.
     */
    private final boolean shouldShowFlags;

    public CheckpointsQueuesAdapter() {
      shouldShowFlags = shouldShowFlags();
    }

    @Override public int getCount() {
      // A null list before the first refreshScreen counts as empty.
      return checkpoints == null ? 0 : checkpoints.size();
    }

    @Override public CheckpointDef getItem(int position) {
      return checkpoints.get(position);
    }

    /**
     * The position doubles as the id, so ids follow row order rather than checkpoints.
     */
    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
      final CheckpointDef checkpoint;
      final Queue queueInfo;
      final Drawable trendIcon;
      ViewHolder holder;
      // A recycled row reuses the holder stored in its tag. A new row builds the holder and wires
      // its remove button to this adapter once.
      if (view == null) {
        LayoutInflater layoutInflater = LayoutInflater.from(theActivity);
        view = layoutInflater.inflate(R.layout.view_listitem_checkpoint_time, parent, false);

        holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.checkpoint_name);
        holder.distance = (TextView) view.findViewById(R.id.checkpoint_distance);
        holder.waitTime = (TextView) view.findViewById(R.id.checkpoint_wait_time);
        holder.waitTimeCell = view.findViewById(R.id.checkpoint_wait_time_cell);
        holder.separator = view.findViewById(R.id.separator);
        holder.removeButton = (ImageView) view.findViewById(R.id.checkpoint_remove_btn);
        holder.removeButton.setOnClickListener(this);
        holder.handleButton = (ImageView) view.findViewById(R.id.checkpoint_handle_btn);

        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      checkpoint = getItem(position);
      queueInfo = checkpoint.getQueueInfo();

      if (queueInfo != null) {
        int icon;
        // trend 2 = rising queue, 1 = falling queue
        switch (queueInfo.getTrend()) {
          case 2:
            icon = R.drawable.up_ico;
            break;
          case 1:
            icon = R.drawable.down_ico;
            break;
          default:
            icon = R.drawable.nochange_ico;
            break;
        }
        trendIcon = getResources().getDrawable(icon);
      } else {
        trendIcon = null;
      }

      if (shouldShowFlags) {
        Drawable flag;
        // The checkpoint's country code picks the small flag drawn at the end of the name.
        Content.Country country = Content.Country.valueOfCode(checkpoint.getCountry());
        flag = getResources().getDrawable(country.getFlagMiniId());
        holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, flag, null);
      }
      holder.name.setText(checkpoint.getName());
      holder.distance.setText(checkpoint.getDistanceFormated() + getString(R.string.km));
      // Without queue data the time shows a placeholder, and the wait-time cell is hidden further
      // down.
      holder.waitTime.setText(queueInfo != null ? queueInfo.getWaitTimeFormated() : "-:--");
      if (queueInfo != null) {
        String trendDescription;
        if (queueInfo.getTrend() == 2) {
          trendDescription = getString(R.string.content_description_trend_up);
        } else {
          if (queueInfo.getTrend() == 1) trendDescription = getString(R.string.content_description_trend_down);
          else trendDescription = "";
        }
        // The spoken text splits the wait time by 60 into quotient and remainder, so 135 gives 2
        // and 15. The trend words follow, and they are empty for any trend other than 1 or 2.
        holder.waitTime.setContentDescription(
            getString(R.string.content_description_wait_time, queueInfo.getWaitTime() / 60, queueInfo.getWaitTime() % 60) + " " + trendDescription);
      } else {
        holder.waitTime.setContentDescription(getString(R.string.content_description_unknown_wait_time));
      }
      holder.waitTime.setCompoundDrawablesWithIntrinsicBounds(null, null, trendIcon, null);
      holder.removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
      holder.removeButton.setContentDescription(getString(R.string.content_description_remove_favorite));
      // Stores the row's current position for onClick to pass on. It is reset on every bind
      // because rows are recycled.
      holder.removeButton.setTag(position);
      holder.handleButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
      // The wait-time cell and separator turn invisible but keep their space when there is no
      // queue data or Content reports that direction disabled.
      if (queueInfo != null && theContent.isDirectionEnabled(queueInfo.getDirection())) {
        holder.waitTimeCell.setVisibility(View.VISIBLE);
        holder.separator.setVisibility(View.VISIBLE);
      } else {
        holder.waitTimeCell.setVisibility(View.INVISIBLE);
        holder.separator.setVisibility(View.INVISIBLE);
      }
      // Alternates by position: even rows are light and odd rows are dark.
      view.setBackgroundResource(position % 2 == 0 ? R.drawable.selector_table_bg_light : R.drawable.selector_table_bg_dark);
      return view;
    }

    @Override public void onClick(View view) {
      switch (view.getId()) {
        case R.id.checkpoint_remove_btn:
          onRemoveItemClicked((Integer) view.getTag());
          break;
      }
    }

    class ViewHolder {
      TextView name;
      TextView distance;
      TextView waitTime;
      View waitTimeCell;
      View separator;
      ImageView removeButton;
      ImageView handleButton;
    }
  }

  protected boolean shouldShowFlags() {
    return false;
  }
}
