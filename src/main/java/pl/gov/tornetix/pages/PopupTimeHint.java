/*
 * Shows a hint box whose top edge sits at a y position the caller passes, and closes on a tap. The
 * position is applied once, after the first layout gives the box a height.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.nineoldandroids.view.ViewHelper;

import pl.gov.tornetix.R;
import pl.evtario.lib.ViewCompat;

public class PopupTimeHint extends AbstractFragment implements View.OnClickListener
{
	public static final String TAG = "PopupDataQuality";
	
	public static PopupTimeHint newInstance(int y) {
		PopupTimeHint timeHint = new PopupTimeHint();
		
		Bundle args = new Bundle();
		args.putInt("topY", y);
		timeHint.setArguments(args);
		
		return timeHint;
	}
	
	/**
	 * Used as the box's y within the root view exactly as given, with no offset or clamp; e.g. 400
	 * puts the box's top 400px below the root's top.
	 */
	private int topY;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		topY = getArguments().getInt("topY");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container,
			Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.popup_time_hint, container, false);
		rootView.setOnClickListener(this);
		
		final View box = rootView.findViewById(R.id.page_data_quality_box);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
	            public void onGlobalLayout() {
	            	// Waits for a layout pass that has measured the box, then removes the listener
	            	// so the box is placed only once.
	            	if(box.getHeight() == 0)
	            		return;
	            	ViewCompat.removeOnGlobalLayoutListener(rootView, this);
	            	ViewHelper.setY(box, topY);
	            }
		});
		
		return rootView;
	}
	
	@Override
	public void onClick(View v)
	{
		// A tap on the root, which holds the box, closes the popup by this TAG.
		theActivity.popBackStack(TAG, true);
	}

	@Override
	public String getName() {return TAG;}
	
	@Override
    public boolean onTopBarClick(View v) {
        return false;
    }
	
	@Override
	public void refreshScreen() {}
}
