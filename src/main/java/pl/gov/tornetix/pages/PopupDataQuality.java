/*
 * Shows an info box with an action that shares the app, its bottom edge lined up with a y position
 * the caller passes. The box is moved once, after the first layout gives it a height. Tapping
 * anywhere other than the share action closes the popup.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.nineoldandroids.view.ViewHelper;

import pl.gov.tornetix.R;
import pl.gov.tornetix.utils.Utils;
import pl.evtario.lib.ViewCompat;

public class PopupDataQuality extends AbstractFragment implements View.OnClickListener
{
	public static final String TAG = "PopupDataQuality";
	public static PopupDataQuality newInstance(int y) {
		PopupDataQuality dataQuality = new PopupDataQuality();
		
		Bundle args = new Bundle();
		args.putInt("bottomY", y);
		dataQuality.setArguments(args);
		
		return dataQuality;
	}
	
	/**
	 * The caller's y for the box's bottom edge; onGlobalLayout converts it to root coordinates.
	 */
	private int bottomY;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bottomY = getArguments().getInt("bottomY");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.popup_data_quality, container, false);
		rootView.setOnClickListener(this);
		
		final View box = rootView.findViewById(R.id.page_data_quality_box);
		View shareApp = rootView.findViewById(R.id.page_data_share_app);
		shareApp.setOnClickListener(this);
		
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
	            public void onGlobalLayout() {

	            	// Until a layout pass measures the box its height is 0 and no position can be
	            	// computed, so wait for a later pass.
	            	if(box.getHeight() == 0)
	            		return;
	            	
	            	// Removed so later layout passes do not move the box again.
	            	ViewCompat.removeOnGlobalLayoutListener(rootView, this);
	            	DisplayMetrics dm = getResources().getDisplayMetrics();
	            	
	            	// The gap between display height and root height, e.g. 1920 - 1800 = 120; with
	            	// bottomY 1000 and a 300px box, y = max(1000 - 300 - 120, 0) = 580, and the
	            	// clamp keeps the box from rising above the root's top.
	            	int bottom = dm.heightPixels - rootView.getHeight();
	            	int y = Math.max(bottomY - box.getHeight() - bottom, 0);
	            	
	            	ViewHelper.setY(box, y);
	            }
		});
		
		return rootView;
	}

	// CALLBACKS
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.page_data_share_app) {
			Utils.shareApplication(theActivity);
		}else {
			// Any click other than share, including one on the backdrop, closes the popup by this
			// TAG.
			theActivity.popBackStack(TAG, true);
		}
	}

	@Override
	public String getName()
	{
		return TAG;
	}
	
	@Override
	public boolean onTopBarClick(View v) {
		return false;
	}
	
	@Override
	public void refreshScreen() {}

}
