/*
 * Full-screen page for one camera image. newInstance packs the name, description and bitmap into
 * the fragment arguments, onCreate reads them back, and onCreateView shows the bitmap in a
 * TouchImageView together with the description text. On each start the name becomes the top-bar
 * title and the top-bar icons are hidden. refreshScreen and onTopBarClick do nothing, so the page
 * never reloads and leaves top-bar taps unhandled.
 */
package pl.gov.tornetix.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.gov.tornetix.R;
import pl.gov.tornetix.view.TouchImageView;

public class CameraFullscreenPage extends AbstractFragment {
  public static final String TAG = "CameraFullscreenPage";

  private TouchImageView cameraImageView;
  private Bitmap cameraBitmap;
  private String cameraName;
  private String cameraDesc;

  public static CameraFullscreenPage newInstance(String name, String desc, Bitmap bitmap) {
    CameraFullscreenPage cameraFullscreenPage = new CameraFullscreenPage();
    Bundle args = new Bundle();
    args.putString("cameraName", name);
    args.putString("cameraDesc", desc);
    args.putParcelable("cameraBitmap", bitmap);
    cameraFullscreenPage.setArguments(args);
    return cameraFullscreenPage;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The values come from the arguments bundle, which the framework keeps when it recreates the
    // fragment, so they survive a restart of the page.
    cameraBitmap = getArguments().getParcelable("cameraBitmap");
    cameraName = getArguments().getString("cameraName");
    cameraDesc = getArguments().getString("cameraDesc");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.page_camera_full, container, false);

    cameraImageView = (TouchImageView) view.findViewById(R.id.camera_image);
    cameraImageView.setImageBitmap(cameraBitmap);

    ((TextView) view.findViewById(R.id.camera_fullscreen_description)).setText(cameraDesc);

    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Drops the reference to the destroyed view. The bitmap stays in cameraBitmap for the next
    // onCreateView.
    cameraImageView = null;
  }

  @Override public void onStart() {
    super.onStart();
    theActivity.setTopBarStartTitle(cameraName);
    theActivity.setTopBarHideIcons();
    refreshScreen();
  }

  @Override public void refreshScreen() {
  }

  @Override public String getName() {
    return TAG;
  }

  @Override public boolean onTopBarClick(View v) {
    return false;
  }

}
