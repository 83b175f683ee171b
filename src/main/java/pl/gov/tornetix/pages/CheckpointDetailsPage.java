/*
 * Shows the queue state of one checkpoint (wait time, open lines, last update) above a four-page
 * ViewPager of map, camera, messages and weather child fragments. App-wide Event values and
 * finished QueueableTask objects arrive through the two onEvent methods, and most of them lead to
 * refreshScreen. When no CheckpointDetails are held, refreshScreen asks the activity for them and
 * keeps the returned tag, so that only the matching GetCheckpointDetailsTask result is stored.
 * Results reach the subpages as SubpageEvent objects on the event bus. A push-message request
 * passed in the arguments is held until the details are present, then opened once and cleared.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.MainActivity;
import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.model.Camera;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.CheckpointDetails;
import pl.gov.tornetix.model.News;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.model.ReportTrafficResponse;
import pl.gov.tornetix.model.TrafficReport;
import pl.gov.tornetix.tasks.GetCheckpointDetailsTask;
import pl.gov.tornetix.utils.RequestShowPushMessage;
import pl.gov.tornetix.utils.Utils;
import pl.gov.tornetix.view.TableRow;
import pl.evtario.lib.Debug;
import pl.evtario.lib.MessageBox;
import pl.evtario.lib.QueueableTask;

/**
 * Screen with checkpoint details. It shows queue/openlines info and have a ViewPager inside, handling 4 "subpages":
 * <ul>
 * 	<li>Map
 * 	<li>Camera
 * 	<li>List of messages
 * 	<li>Weather
 * </ul>
 * 
 */
public class CheckpointDetailsPage extends AbstractCheckpointFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Pager positions: the adapter, the navigation buttons and onPageSelected all switch on these
	 * values, and getCount returns 4, so they must stay 0 to 3.
	 */
	private static final int SUBPAGE_WEATHER = 3;
	private static final int SUBPAGE_MESSAGES = 2;
	private static final int SUBPAGE_MAP = 0;
	private static final int SUBPAGE_CAMERA = 1;
	public static final String TAG = "CheckpointDetailsPage";

	/** Tag of the request for checkpoint details */
	private String taskTag;
	/**
	 * Null until a matching GetCheckpointDetailsTask succeeds or saved state restores it, and set
	 * back to null when the traffic type changes so that refreshScreen fetches it again. Many
	 * methods check for null before using it.
	 */
	private CheckpointDetails checkpointDetails;

	/** Checkpoint ID as came from fragment arguments */
	private String checkpointId;

	/** Checkpoint def got from current content */
	private CheckpointDef checkpointDef;

	private View pleaseWaitView;
	private TextView headerLeftPane;
	private View rootView;
	private TableRow globalWaitTime, individualWaitTime, rowOpenLines, lastUpdate;
	private View btnMap, btnCamera, btnInfo, btnWeather;
	private ImageView btnInfoIcon;
	private TextView btnInfoCounter;

	private ViewPager viewPager;

	private View cameraSelectionBox;
	private LinearLayout cameraSelectionContainer;
	private ImageView cameraSelectionArrow;
	/**
	 * Index into the camera list for the current direction. It is saved in instance state and
	 * marks the selected row when the camera box is rebuilt.
	 */
	private int currentCameraSelected;

	/**
	 * Parsed from the fragment arguments and set to null once the message has been shown.
	 */
	private RequestShowPushMessage requestShowPushMessage;

	/**
	 * Event dispatched to the subpages of the ViewPager:
	 * <ul>
	 * 	<li>Map
	 * 	<li>Camera
	 * 	<li>Info
	 * 	<li>Weather
	 * </ul>
	 */
	public class SubpageEvent {

		/**
		 * The tag depends on the type: a Boolean for the two page-selected types, the Integer
		 * camera index for CAMERA_CHANGED, the CheckpointDetails (possibly null) for
		 * CHECKPOINT_DETAILS_CHANGED, and none for REFRESH_MAP.
		 */
		public static final int CAMERA_PAGE_SELECTED = 1;
		public static final int WEATHER_PAGE_SELECTED = 2;
		public static final int CAMERA_CHANGED = 3;
		public static final int CHECKPOINT_DETAILS_CHANGED = 4;
		public static final int REFRESH_MAP = 5;

		private int type;

		private Object tag;

		public SubpageEvent(int type) {
			super();
			this.type = type;
		}

		public SubpageEvent(int type, Object tag) {
			super();
			this.type = type;
			this.tag = tag;
		}

		public int getType() {
			return type;
		}

		public Object getTag() {
			return tag;
		}
	}

	/**
	 * Pager Adapter for ViewPager
	 * 
	 */
	public class CheckpointSupagesAdapter extends FragmentPagerAdapter {

		public CheckpointSupagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			switch (i) {
			case SUBPAGE_MAP:
				// Stays null when the content has no queue for the current traffic type and
				// direction, and the map subpage then gets a null range.
				Integer range = null;
				Queue queue = theContent.getQueueFor(checkpointId, theSettings.getTrafficType(),
						theSettings.getDirection());
				if (queue != null) {
					range = queue.getRange();
				}
				return SubpageMap.newInstance(checkpointId, range);
			case SUBPAGE_CAMERA:
				// The details passed here may still be null when the pager first builds the page;
				// later values are posted as CHECKPOINT_DETAILS_CHANGED events.
				return SubpageCamera.newInstance(checkpointId, checkpointDetails);
			case SUBPAGE_MESSAGES:
				return SubpageMessages.newInstance(checkpointId, checkpointDetails);
			case SUBPAGE_WEATHER:
				return SubpageWeather.newInstance(checkpointId);
			default:
				// Not reached, because getCount limits positions to 0 to 3.
				return null;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager treat every page as changed when the adapter is
			// notified, so the pages are rebuilt instead of kept.
			return POSITION_NONE;
		}

	}

	/**
	 * Opens the user message details.
	 * 
	 * @param messageId
	 */
	private void showMessageDetails(String messageId) {
		// A null ID means there is nothing to open.
		if (messageId == null) {
			return;
		}

		// check if message id is an existing message
		News foundNews = null;
		// Both callers check that checkpointDetails is not null first, so this only has to check
		// the news list.
		if (checkpointDetails.getNews() != null) {
			for (News news : checkpointDetails.getNews()) {
				if (messageId.equals(news.getId())) {
					foundNews = news;
					break;
				}
			}
		}
		if (foundNews != null) {
			theActivity.showNewsDetails(foundNews, false);
		} else {
			// IDs for local notifications are left alone with no message; any other unknown ID
			// shows a "message does not exist" box.
			if (!GCMCommonUtilities.isSpecialPushId(messageId)) {
				MessageBox.show(theActivity, 0, null, theApp.getString(R.string.message_not_exists),
						theApp.getString(R.string.ok));
			}
		}
	}

	/**
	 * Creates new instance of CheckpointDetailsPage.
	 * 
	 * @param checkpointId
	 * @param requestShowPushMessage
	 */
	public static CheckpointDetailsPage newInstance(String checkpointId, RequestShowPushMessage requestShowPushMessage) {
		CheckpointDetailsPage page = new CheckpointDetailsPage();
		Bundle args = new Bundle();
		args.putString("checkpointId", checkpointId);
		// The request is stored in the Bundle as a Gson JSON string. A null request becomes the
		// text "null", which onCreate parses back to null.
		args.putString("requestShowPushMessage", gson.toJson(requestShowPushMessage));
		page.setArguments(args);
		return page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		checkpointId = args.getString("checkpointId");
		// Looked up once here. Later code uses it without a null check, so the ID must exist in
		// the current content.
		checkpointDef = theContent.getCheckpointById(checkpointId);

		requestShowPushMessage = gson.fromJson(getArguments().getString("requestShowPushMessage"),
				RequestShowPushMessage.class);

		// Restores the details and the camera choice so the screen does not need to fetch again.
		// Saved null details come back as null, and refreshScreen then makes a new request.
		if (savedInstanceState != null) {
			checkpointDetails = TheApplication.getGson().fromJson(
					savedInstanceState.getString("checkpointDetails"), CheckpointDetails.class);
			currentCameraSelected = savedInstanceState.getInt("currentCameraSelected");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.page_checkpoint_details, container, false);
		View header = rootView.findViewById(R.id.page_details_header);
		headerLeftPane = (TextView) header.findViewById(R.id.header_left_column_label);
		// Called before the header's right pane is set up. It needs only headerLeftPane, which has
		// just been assigned.
		updateDistanceView();
		headerRightPane = header.findViewById(R.id.header_right_column_label);
		headerRightPane.setOnClickListener(this);
		updateDirectionInfo(headerRightPane);
		// two-column layout
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) headerLeftPane.getLayoutParams();
		// Equal weights split the header into two halves.
		lp1.weight = 0.5f;
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) headerRightPane.getLayoutParams();
		lp2.weight = 0.5f;

		globalWaitTime = (TableRow) rootView.findViewById(R.id.page_details_global_time);
		individualWaitTime = (TableRow) rootView.findViewById(R.id.page_details_individual_time);
		individualWaitTime.setBold();
		// Hidden until refreshScreen finds that the user is on a route to this checkpoint.
		individualWaitTime.setVisibility(View.GONE);

		rowOpenLines = (TableRow) rootView.findViewById(R.id.page_details_open_lines);

		lastUpdate = (TableRow) rootView.findViewById(R.id.page_details_last_update);

		// Both wait-time rows open the time hint popup; the last-update row opens the data quality
		// popup.
		View refIndTime = globalWaitTime.findViewById(R.id.table_row_right_pane);
		Utils.addPressedStateEffect(refIndTime);
		refIndTime.setOnClickListener(onClickedTimeHint);

		View indTime = individualWaitTime.findViewById(R.id.table_row_right_pane);
		Utils.addPressedStateEffect(indTime);
		indTime.setOnClickListener(onClickedTimeHint);

		View updateTime = lastUpdate.findViewById(R.id.table_row_right_pane);
		Utils.addPressedStateEffect(updateTime);
		updateTime.setOnClickListener(onClickedDataQuality);

		btnMap = rootView.findViewById(R.id.page_details_btn_map);
		btnCamera = rootView.findViewById(R.id.page_details_btn_camera);
		btnInfo = rootView.findViewById(R.id.page_details_btn_info);
		btnWeather = rootView.findViewById(R.id.page_details_btn_weather);
		btnInfoIcon = (ImageView) rootView.findViewById(R.id.page_details_btn_info_icon);
		btnInfoCounter = (TextView) rootView.findViewById(R.id.page_details_btn_info_counter);
		btnMap.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnInfo.setOnClickListener(this);
		btnWeather.setOnClickListener(this);
		Utils.addPressedStateEffect(btnMap);
		Utils.addPressedStateEffect(btnCamera);
		Utils.addPressedStateEffect(btnInfo);
		Utils.addPressedStateEffect(btnWeather);

		cameraSelectionArrow = (ImageView) rootView.findViewById(R.id.page_details_btn_camera_arrow);
		cameraSelectionBox = rootView.findViewById(R.id.page_details_camera_selection);
		cameraSelectionContainer = (LinearLayout) rootView.findViewById(R.id.page_details_camera_selection_container);

		viewPager = (ViewPager) rootView.findViewById(R.id.page_details_view_pager);
		// Uses the child fragment manager so the subpage fragments belong to this fragment.
		viewPager.setAdapter(new CheckpointSupagesAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(this);

		pleaseWaitView = rootView.findViewById(R.id.page_details_progress);

		TextView debugView = (TextView) rootView.findViewById(R.id.page_details_debug_vehicle_id);
		debugView.setOnClickListener(this);

		// Any message ID other than the two local-notification IDs opens the messages page. The
		// argument is cleared so that rebuilding the view does not handle the same request again.
		if (requestShowPushMessage != null) {
			// clear arguments - the push message request is consumed
			getArguments().putString("requestShowPushMessage", null);

			if (!GCMCommonUtilities.LOCAL_NOTIFICATION_CLOSE_TO_CHECKPOINT.equals(requestShowPushMessage.getMessageId())
					&& !GCMCommonUtilities.LOCAL_NOTIFICATION_WIDGET.equals(requestShowPushMessage.getMessageId())) {
				// show messages page
				viewPager.setCurrentItem(SUBPAGE_MESSAGES);
				// Called directly because setCurrentItem reports no page change when the position
				// stays the same, as with the default position 0, so buttons and subpage events
				// would otherwise not be set.
				onPageSelected(SUBPAGE_MESSAGES);
				// With restored details the message opens at once. Otherwise the request stays set
				// and onEvent(task) opens it after the details load.
				if (checkpointDetails != null) {
					showMessageDetails(requestShowPushMessage.getMessageId());
					requestShowPushMessage = null;
				}
			} else {
				// go to map page
				onPageSelected(SUBPAGE_MAP);
			}
		} else {
			// page default - map
			viewPager.setCurrentItem(SUBPAGE_MAP);
			onPageSelected(SUBPAGE_MAP);
		}

		return rootView;
	}

	@Override
	public void onEvent(Event event) {
		// Events may arrive off the main thread, so screen updates go through
		// refreshScreenInUiThread.
		switch (event) {
		case VIEW_TRAFFIC_TYPE_CHANGED:
			// Clearing the details makes refreshScreen request them again for the new traffic
			// type.
			checkpointDetails = null;
			refreshScreenInUiThread();
			break;
		case TRAFFIC_REPORT_SENT:
		case USER_MOVED_ON_ROUTE:
			// REFRESH only if vehicle is marked on checkpoint in current direction
			String routeKey = null;
			TrafficReport report = theContent.getUserRoute();
			if (report != null) {
				routeKey = report.getRouteSignature();
			}
			// Refreshes when the user's route key matches this checkpoint in the selected
			// direction.
			if (routeKey != null && routeKey.equals(Content.getRouteKey(checkpointId, theSettings.getDirection()))) {
				refreshScreenInUiThread();
			} else if (individualWaitTime.getVisibility() == View.VISIBLE) {
				// REFRESH if user is showing his marked checkpoint, but user has moved to other one
				refreshScreenInUiThread();
			}
			// The progress view is hidden by a task posted to the main looper, because this event
			// may arrive on another thread.
			if (event == Event.TRAFFIC_REPORT_SENT) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						if (pleaseWaitView != null) {
							pleaseWaitView.setVisibility(View.GONE);
						}
					}
				};
				mainHandler.post(myRunnable);
			}
			refreshDebugData();
			break;
		case QUEUES_INFO_UPDATED:
		case DIRECTION_CHANGED:
			refreshScreenInUiThread();
			break;
		case UNREAD_MESSAGES_CHANGED:
			updateUnreadMessageCounter();
			break;
		case GPS_LOCATION_UPDATED:
			updateDistanceView();
			break;
		case REQUEST_REFRESH_REMAINING_TIME:
			// Shows the progress view and hides it after 15 * 1000 = 15000 ms, whether or not new
			// data has arrived by then. The Handler uses the calling thread's looper.
			pleaseWaitView.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pleaseWaitView.setVisibility(View.GONE);
				}
			}, 15 * 1000);
			break;
		default:
			break;
		}
	}

	private void updateDistanceView() {
		// Null before onCreateView, and GPS events can arrive before the view exists.
		if (headerLeftPane == null) {
			return;
		}
		headerLeftPane.setText(checkpointDef.getDistanceFormated() + getString(R.string.km));
	}

	private void refreshScreenInUiThread() {
		// View changes must run on the main thread. If the fragment has no activity, a call from a
		// background thread does nothing.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// already on the UI thread
			refreshScreen();
		} else {
			if (theActivity != null) {
				theActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshScreen();
					}
				});
			}
		}
	}

	/**
	 * Updates selection states of view pager navigation buttons (map, camera, info, weather).
	 * 
	 * @param currentPosition
	 *            position of the currently selected subpage
	 */
	private void updateViewPagerButtons(int currentPosition) {
		// Clears every button first, so exactly one is selected for positions 0 to 3 and none for
		// any other value.
		btnMap.setSelected(false);
		btnCamera.setSelected(false);
		btnInfo.setSelected(false);
		btnWeather.setSelected(false);

		switch (currentPosition) {
		case SUBPAGE_CAMERA:
			btnCamera.setSelected(true);
			break;
		case SUBPAGE_MESSAGES:
			btnInfo.setSelected(true);
			break;
		case SUBPAGE_MAP:
			btnMap.setSelected(true);
			break;
		case SUBPAGE_WEATHER:
			btnWeather.setSelected(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// On the camera page a second tap on the camera button opens or closes the camera box;
		// from another page the first tap only switches pages.
		switch (v.getId()) {
		case R.id.page_details_btn_camera:
			if (viewPager.getCurrentItem() != SUBPAGE_CAMERA) {
				viewPager.setCurrentItem(SUBPAGE_CAMERA);
			} else {
				toggleCameraBox();
			}
			break;
		// Each row's tag is the Integer index set in toggleCameraBox. After a row is chosen, the
		// toggle closes the box, which is open at that point.
		case R.id.view_camera_selection_item: // one of the items in camera selection box
			int camIndex = 0;
			Object camIndexObj = v.getTag();
			if (camIndexObj != null) {
				camIndex = (Integer) camIndexObj;
				currentCameraSelected = camIndex;
				eventBus.post(new SubpageEvent(SubpageEvent.CAMERA_CHANGED,
						camIndex));
			}
			toggleCameraBox();
			break;
		case R.id.page_details_btn_info:
			// The camera box is hidden whenever the user leaves for another subpage.
			hideCameraBox();
			if (viewPager.getCurrentItem() != SUBPAGE_MESSAGES) {
				viewPager.setCurrentItem(SUBPAGE_MESSAGES);
			}
			break;
		case R.id.page_details_btn_map:
			hideCameraBox();
			if (viewPager.getCurrentItem() != SUBPAGE_MAP) {
				viewPager.setCurrentItem(SUBPAGE_MAP);
			}
			break;
		case R.id.page_details_btn_weather:
			hideCameraBox();
			if (viewPager.getCurrentItem() != SUBPAGE_WEATHER) {
				viewPager.setCurrentItem(SUBPAGE_WEATHER);
			}
			break;
		case R.id.page_details_debug_vehicle_id:
			Debug.sendLogsToMail(theActivity);
			break;
		}
	}

	private void toggleCameraBox() {
		// The box is only shown when the current direction has more than one camera.
		if (!hasMoreCameras()) {
			// User has no other camera - do nothing

		} else {
			if (cameraSelectionBox.getVisibility() == View.GONE) {
				// Rebuilt on every opening from the cameras of the current direction. Each row
				// stores its index as the default tag and its Camera under TAG_RELATED_OBJECT.
				cameraSelectionContainer.removeAllViews();
				final List<Camera> cameras = checkpointDetails.getCameras(theSettings.getDirection());
				for (int i = 0; i < cameras.size(); i++) {
					Camera cam = cameras.get(i);
					TextView tv = (TextView) LayoutInflater.from(theActivity).inflate(R.layout.view_camera_selection_item,
							cameraSelectionContainer, false);
					Utils.addPressedStateEffect(tv);
					tv.setText(cam.getName());
					tv.setOnClickListener(this);
					tv.setTag(i);
					tv.setTag(R.id.TAG_RELATED_OBJECT, cam);
					cameraSelectionContainer.addView(tv);

					// For example, with three cameras and currentCameraSelected 1, the second row
					// is marked as selected.
					if (i == currentCameraSelected) {
						tv.setSelected(true); // mark selected view
					}
				}
				cameraSelectionBox.setVisibility(View.VISIBLE);
				// The arrow image changes with the box: drop_camera_1 when open and drop_camera_0
				// when hidden.
				cameraSelectionArrow.setImageResource(R.drawable.drop_camera_1);
			} else {
				hideCameraBox();
			}
		}
	}

	private void hideCameraBox() {
		cameraSelectionBox.setVisibility(View.GONE);
		cameraSelectionArrow.setImageResource(R.drawable.drop_camera_0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sets the title and favorite star, refreshes the screen, then sends the page selection
		// again so the subpages get the current state after a restart.
		theActivity.setTopBarCheckpointDetailTitle(checkpointDef.getName(), theContent.isFavorite(checkpointId));
		refreshScreen();
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Null details are saved as the JSON text "null" and come back as null in onCreate.
		outState.putString("checkpointDetails",
				TheApplication.getGson().toJson(checkpointDetails));
		outState.putInt("currentCameraSelected", currentCameraSelected);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public boolean onTopBarClick(View v) {
		// Returns true only for the two top-bar icons handled here; any other view is left to the
		// caller.
		switch (v.getId()) {
		case R.id.top_bar_traffic_icon:
			theActivity.toggleTrafficTypeMenu(checkpointDef);
			return true;
		case R.id.top_bar_star_icon:
			theContent.toggleFavorite(checkpointId);
			// After toggling, the title and star are redrawn and the widgets updated, so they show
			// the new favorite state.
			theActivity.setTopBarCheckpointDetailTitle(checkpointDef.getName(), theContent.isFavorite(checkpointId));
			theApp.updateWidgets();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void refreshScreen() {
		// Nothing is drawn without an activity, before the views exist, or when the content has no
		// queue for the current traffic type and direction.
		if (theActivity == null) {
			return;
		}

		if (globalWaitTime == null) {
			return;
		}
		String direction = theSettings.getDirection();
		int trafficType = theSettings.getTrafficType();
		Queue queue = theContent.getQueueFor(checkpointId, trafficType, direction);
		if (queue == null) {
			return;
		} else {
			boolean individualWatingMode = false;
			boolean isOnRoute = theContent.isOnRouteTo(checkpointId, trafficType, direction);
			// On a route to this checkpoint, the range and quality from the traffic response
			// replace the values on the queue object taken from the content.
			if (isOnRoute) {
				ReportTrafficResponse data = theContent.getTrafficResponseData();
				if (data != null) {
					queue.setRange(data.getDistance());
					queue.setQuality(data.getQuality());
				}
			}

			if (isOnRoute) {
				Integer visibleTime = theContent.getRouteRemainingTime();
				if (visibleTime != null) {
					// A remaining time of 0 falls back to the queue's general wait time. Inside
					// the checkpoint area a fixed "on checkpoint" label is shown in place of any
					// time.
					if (visibleTime == 0) {
						visibleTime = queue.getWaitTime();
					}
					String timeText = theContent.userOnCheckpointArea(checkpointDef, direction)
							? getString(R.string.on_checkpoint) : Queue.formatWaitingTime(visibleTime);
					individualWaitTime.setRemainingTime(timeText);
					individualWatingMode = true;
				}
			}

			// The general row is hidden when the individual time is shown or when this direction
			// is disabled.
			boolean globalWatingModeAvailable = theContent.isDirectionEnabled(direction);
			globalWaitTime
					.setVisibility((individualWatingMode || !globalWatingModeAvailable) ? View.GONE : View.VISIBLE);

			globalWaitTime.setWaitTime(queue);

			individualWaitTime.setVisibility(individualWatingMode ? View.VISIBLE : View.GONE);

			// In individual mode the current time is passed as the update time; otherwise null is
			// passed.
			lastUpdate.setLastUpdateTime(queue, individualWatingMode ? System.currentTimeMillis() : null,
					individualWatingMode);
			refreshDebugData();

			// Without details it sends a request, keeps its tag for onEvent(task), shows the
			// open-lines row as loading and returns. The camera arrow, the unread counter and the
			// subpage events then wait until the details arrive.
			if (checkpointDetails == null) {
				taskTag = theActivity.requestCheckpointDetails(checkpointId);
				rowOpenLines.setLoading(true);
				return;
			} else {
				int backendLinesFrom = 0;
				// Any direction other than "from" uses the "to" count.
				if (direction.equals("from")) {
					backendLinesFrom = checkpointDetails.getOpenLinesFrom();
				} else {
					backendLinesFrom = checkpointDetails.getOpenLinesTo();
				}
				int availableLines = queue.getAvailableLines();
				// The shown total is never below the backend's open count: with backend 3 and
				// queue 2 the row gets (3, 3).
				availableLines = Math.max(availableLines, backendLinesFrom);
				rowOpenLines.setOpenLines(backendLinesFrom, availableLines);

			}

			cameraSelectionArrow.setVisibility(hasMoreCameras() ? View.VISIBLE : View.GONE);

			updateUnreadMessageCounter();

			// Sends the new details to the subpages and asks the map page to redraw.
			eventBus.post(new SubpageEvent(SubpageEvent.CHECKPOINT_DETAILS_CHANGED, checkpointDetails));
			eventBus.post(new SubpageEvent(SubpageEvent.REFRESH_MAP));

		}
	}

	private void refreshDebugData() {
		// The debug overlay is filled only when the debug mode is DEBUG or higher. Unset values
		// show "---".
		if (Debug.getMode() >= Debug.DEBUG && theActivity != null) {
			theActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final TextView debugView = (TextView) rootView.findViewById(R.id.page_details_debug_vehicle_id);
					final String vId0 = theContent.__initialSpeed != null ? String.format("%.1f",
							theContent.__initialSpeed)
							: "---";
					final String vId = theContent.getVehicleId() != null ? theContent.getVehicleId() + "" : "---";
					final String dist = theContent.__debugDistance != null ? String.format("%.0f",
							theContent.__debugDistance) : "---";
					String timeTreshold = theContent.__timeTreshold != null ? String.format("%d",
							theContent.__timeTreshold) : "---";
					String timeDiff = theContent.__timeDiff != null ? String.format("%.0f", theContent.__timeDiff)
							: "---";
					String avgSpeed = theContent.__avgSpeed != null ? String.format("%.1f", theContent.__avgSpeed)
							: "---";
					String accuracy = theContent.__accuracy != null ? String.format("%.0f", theContent.__accuracy)
							: "---";
					String distToRoute = theContent.__distToRoute != null ? String.format("%.0f",
							theContent.__distToRoute) : "---";

					// Ten values in this order: checkpoint, direction, vehicle, move distance,
					// time difference over threshold, average speed, initial speed, accuracy,
					// distance to route.
					debugView
							.setText(String
									.format("cId=%s \ndir=%s \nvId=%s \nmove=%s \nt_diff=%s / %s \nspeed=%s \ninit=%s \naccuracy=%s \ntoRoute=%s",
											theContent.getUserRoute() != null ? theContent.getUserRoute()
													.getCheckpointId() : "---",
											theContent.getUserRoute() != null ? theContent.getUserRoute()
													.getDirection() : "---", vId, dist, timeDiff, timeTreshold,
											avgSpeed, vId0, accuracy, distToRoute));
					debugView.setVisibility(View.VISIBLE);
					debugView.postInvalidate();
				}
			});
		}
	}

	private void updateUnreadMessageCounter() {
		// Without details the badge is left unchanged.
		if (checkpointDetails == null) {
			// details are still being loaded
			return;
		}
		List<News> newsList;
		int unreadMessagesCounter = 0;
		newsList = checkpointDetails.getNews();
		if (newsList != null) {
			for (News news : checkpointDetails.getNews()) {
				// A message counts as unread when the content has not marked its ID as read.
				if (!theContent.isMessageRead(news.getId())) {
					unreadMessagesCounter++;
				}
			}
		}
		int icon = unreadMessagesCounter > 0 ? R.drawable.selector_ico_info_unread : R.drawable.selector_ico_info;
		btnInfoIcon.setImageResource(icon);
		btnInfoCounter.setVisibility(unreadMessagesCounter > 0 ? View.VISIBLE : View.GONE);
		// The badge is capped at 99: with 120 unread it shows "99", and with 0 it is hidden.
		btnInfoCounter.setText(String.valueOf(Math.min(unreadMessagesCounter, 99)));
	}

	private boolean hasMoreCameras() {
		// False until the details are loaded, and false with exactly one camera for the current
		// direction.
		if (checkpointDetails != null
				&& checkpointDetails.getCameras(theSettings.getDirection()).size() > 1) {
			return true;
		}
		return false;
	}

	public void onEvent(QueueableTask<?, ?> task) {
		// Only the details task whose tag matches the latest request is used, so results of older
		// requests are ignored.
		if (task instanceof GetCheckpointDetailsTask && task.getTag().equals(taskTag)) {
			switch (task.getResult()) {
			case RESULT_OK:
				GetCheckpointDetailsTask taskCasted = (GetCheckpointDetailsTask) task;
				// A failed response or non-OK result leaves the details as they are, so the
				// open-lines row stays loading.
				if (taskCasted.getResponse().isSuccess()) {
					checkpointDetails = taskCasted.getData();
					refreshScreenInUiThread();
					// Opens a push message that was waiting for the details, then clears it so it
					// opens only once.
					if (requestShowPushMessage != null && checkpointDetails != null) {
						showMessageDetails(requestShowPushMessage.getMessageId());
						requestShowPushMessage = null;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private View.OnClickListener onClickedDataQuality = new View.OnClickListener() {

		@Override
		public void onClick(View updatedTimeView) {
			// Ignores the tapped view and uses the last-update value view, so the popup is placed
			// at the vertical window position of that value.
			updatedTimeView = lastUpdate.findViewById(R.id.table_row_value);
			int[] pos = new int[2];
			updatedTimeView.getLocationInWindow(pos);
			PopupDataQuality popupFragment = PopupDataQuality.newInstance(pos[1]);
			theActivity.showFragment(popupFragment, true, "PopupDataQuality",
					MainActivity.InsertMode.ADD_TO_FULLSCREEN);

		}

	};

	private View.OnClickListener onClickedTimeHint = new View.OnClickListener() {

		@Override
		public void onClick(View timeHintBtn) {
			int[] pos = new int[2];
			// getLocationInWindow fills x and y; only the y value pos[1] is used to place the
			// popup next to the tapped time row.
			timeHintBtn.getLocationInWindow(pos);
			PopupTimeHint popupFragment = PopupTimeHint.newInstance(pos[1]);
			theActivity.showFragment(popupFragment, true, "PopupDataQuality",
					MainActivity.InsertMode.ADD_TO_FULLSCREEN);
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateViewPagerButtons(position);
		// Each page-selected event carries a Boolean telling the camera or weather subpage whether
		// it is now the current page.
		eventBus.post(new SubpageEvent(SubpageEvent.CAMERA_PAGE_SELECTED, position == SUBPAGE_CAMERA));
		eventBus.post(new SubpageEvent(SubpageEvent.WEATHER_PAGE_SELECTED, position == SUBPAGE_WEATHER));

		// Page views are tracked for map, camera and messages. Only the map event includes the
		// traffic type, and the weather page is not tracked.
		if (position == SUBPAGE_MAP) {
			theApp.getTracker().sendPageDetailsMap(checkpointId, theSettings.getDirection(),
					theSettings.getTrafficType());
		} else if (position == SUBPAGE_CAMERA) {
			theApp.getTracker().sendPageDetailsCam(checkpointId, theSettings.getDirection());
		} else if (position == SUBPAGE_MESSAGES) {
			theApp.getTracker().sendPageDetailsNews(checkpointId);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
