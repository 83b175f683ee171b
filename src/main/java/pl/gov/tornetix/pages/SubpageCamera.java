/*
 * Shows one camera image for a checkpoint's current travel direction inside the checkpoint details
 * page. Details arrive as Gson JSON in the arguments or saved state, or later through SubpageEvent
 * events; these events also report page visibility and camera choice, and each one leads to
 * refreshScreen. refreshScreen shows progress while details are missing and an info message when
 * the direction has no cameras. Otherwise, and only while the page is visible, it loads the
 * selected camera's image and description. A double tap opens the displayed bitmap in a fullscreen
 * page.
 */
package pl.gov.tornetix.pages;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.gov.tornetix.MainActivity;
import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.Camera;
import pl.gov.tornetix.model.CheckpointDetails;

public class SubpageCamera extends AbstractFragment {

	private ImageView imageView;
	private View progressView;
	private TextView infoView;
	private TextView descView;
	
	private CheckpointDetails checkpointDetails;
	/**
	 * Starts false and is set only by CAMERA_PAGE_SELECTED events; image loading waits for it.
	 */
	private boolean isPageVisible;
	/**
	 * Index into the current direction's camera list; refreshScreen resets it to 0 when it is out
	 * of range.
	 */
	private int selectedCamera = 0;
	/**
	 * Description of the camera last shown, passed to the fullscreen page on double tap; null when
	 * it has none.
	 */
	private String camDescription;
	/**
	 * Direction used by the last refresh that had details.
	 */
	private String currentDirection;

	private static final String TAG = "SubpageCamera";

	/**
	 * Details travel as Gson JSON in the arguments; when null, the page shows progress until a
	 * CHECKPOINT_DETAILS_CHANGED event supplies them.
	 */
	public static SubpageCamera newInstance(String checkpointId, CheckpointDetails checkpointDetails) {
		SubpageCamera subpageCamera = new SubpageCamera();
		Bundle bdl = new Bundle();
		bdl.putString("checkpointId", checkpointId);
		if (checkpointDetails != null) {
			bdl.putString("checkpointDetails", TheApplication.getGson().toJson(checkpointDetails));
		}
		subpageCamera.setArguments(bdl);
		return subpageCamera;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		Bundle args = getArguments();
		String checkpointDetailsJson = null;
		// Saved state wins over the arguments because it holds the details current at save time,
		// which an event may have replaced since creation.
		if (savedInstanceState != null && savedInstanceState.containsKey("checkpointDetails")) {
			checkpointDetailsJson = savedInstanceState.getString("checkpointDetails");
		} else if (args.containsKey("checkpointDetails")) {
			checkpointDetailsJson = args.getString("checkpointDetails");
		}
		if (checkpointDetailsJson != null) {
			checkpointDetails = TheApplication.getGson().fromJson(checkpointDetailsJson, CheckpointDetails.class);
		}

		if(savedInstanceState!=null){
			// If details were null at save time the key is absent and getInt yields 0.
			selectedCamera = savedInstanceState.getInt("selectedCamera");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.subpage_camera, container, false);

		imageView = (ImageView) root.findViewById(R.id.subpage_camera_image);
		final GestureDetector gesture = new GestureDetector(theActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				String title = null;
				// Any failure, including details still being null, leaves the fullscreen title
				// null instead of blocking the double tap.
				try{title = theContent.getCheckpointById(checkpointDetails.getId()).getName();
				}
				catch( Exception ex){ex.printStackTrace();}
				
				// The fullscreen page opens only once a bitmap drawable with a bitmap is
				// displayed.
				BitmapDrawable bm = (BitmapDrawable) imageView.getDrawable();
				if (bm != null) {
					Bitmap camBitmap = bm.getBitmap();
					if (camBitmap != null) {
						CameraFullscreenPage camFullScreen = CameraFullscreenPage.newInstance(title, camDescription, camBitmap);
						theActivity.showFragment(camFullScreen, true, "CameraFullscreenPage", MainActivity.InsertMode.ADD);
					}
				}
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gesture.onTouchEvent(event);
				// Consuming every event gives the detector the full touch sequence, including the
				// down events that a double tap is detected from.
				return true;
			}
		});
		progressView = root.findViewById(R.id.subpage_camera_progress);
		infoView = (TextView) root.findViewById(R.id.subpage_camera_info);
		descView = (TextView) root.findViewById(R.id.subpage_camera_description);
		// Draws with whatever details onCreate restored, which may still be progress only.
		refreshScreen();

		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The camera index is saved only together with the details.
		if (checkpointDetails != null) {
			outState.putString("checkpointDetails", gson.toJson(checkpointDetails));
			outState.putInt("selectedCamera", selectedCamera);
		}
		super.onSaveInstanceState(outState);
	}

	public void onEvent(CheckpointDetailsPage.SubpageEvent event) {
		int type = event.getType();
		Object arg = event.getTag();
		switch (type) {
		case CheckpointDetailsPage.SubpageEvent.CAMERA_PAGE_SELECTED:
			isPageVisible = (Boolean)arg;
			refreshScreen();
			break;
		case CheckpointDetailsPage.SubpageEvent.CHECKPOINT_DETAILS_CHANGED:
			// Compares by reference: the same object delivered again is ignored unless the
			// direction setting changed since the last refresh.
			if (checkpointDetails != arg || !theSettings.getDirection().equals(currentDirection)) {
				checkpointDetails = (CheckpointDetails)arg;
				refreshScreen();
			}
			break;
		case CheckpointDetailsPage.SubpageEvent.CAMERA_CHANGED:
			// The index is range-checked later in refreshScreen.
			selectedCamera = (Integer) arg;
			refreshScreen();
			break;
		}
	}

	@Override
	public String getName() {
		return TAG;
	}

	public int getSelectedCamera() {
		return selectedCamera;
	}

	@Override
	public void refreshScreen() {
		// Events can arrive before the fragment is attached; nothing is drawn then.
		if (theActivity == null) {
			return;
		}

		if (checkpointDetails == null) {
			descView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.GONE);
			return;
		}

		// currentDirection is recorded here so a CHECKPOINT_DETAILS_CHANGED event can detect a
		// direction change.
		String direcion = currentDirection = theSettings.getDirection();
		List<Camera> cameras = checkpointDetails.getCameras(direcion);
		// The no-cameras state is drawn even while the page is not visible.
		if (cameras.size() == 0) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundResource(R.color.subpage_bg);
			progressView.setVisibility(View.GONE);
			descView.setVisibility(View.GONE);
			infoView.setVisibility(View.VISIBLE);
			return;
		}

		// Visibility is checked after the empty case, so the image is loaded only once the page is
		// shown.
		if (!isPageVisible) {
			return;
		}

		infoView.setVisibility(View.GONE);
		imageView.setBackgroundResource(android.R.color.black);

		// A camera chosen on another side or in older details may be past this list: the first
		// camera shows then.
		if (selectedCamera >= cameras.size()) {
			selectedCamera = 0;
		}
		Camera cam = cameras.get(selectedCamera);
		if (cam.getDescription() != null && cam.getDescription().length() > 0) {
			descView.setVisibility(View.VISIBLE);
			camDescription = cam.getDescription();
			descView.setText(camDescription);
		} else {
			descView.setVisibility(View.GONE);
			camDescription = null;
		}
		// Loads the camera's video value into imageView with progressView passed along.
		theActivity.loadWithPicasso(cam.getVideo(), imageView, progressView, null, null, false, false);
	}

	@Override
	public boolean onTopBarClick(View v) {
		return false;
	}
}
