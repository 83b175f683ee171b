/*
 * Asks whether the app may use GPS or, when GPS is allowed in settings but the app reports it
 * unavailable, offers a shortcut to the system location settings instead. onCreateView picks one
 * of these two modes and relabels the buttons to match. onClick then either stores the user's
 * choice and reports it to the tracker, or opens the settings screen. After a stored choice or a
 * cancel, the app refreshes GPS status, traffic service state and widgets, posts
 * APPLICATION_RESUMED and returns to the start page.
 */
package pl.gov.tornetix.pages;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.evtario.lib.Utils;

public class GeolocationAllowPage extends AbstractFragment implements View.OnClickListener
{
	public static final String TAG = "GeolocationAllowPage";
	public static GeolocationAllowPage newInstance(boolean initialAsk) {
		GeolocationAllowPage page = new GeolocationAllowPage();
		Bundle args = new Bundle();
		args.putBoolean("initialAsk", initialAsk);
		page.setArguments(args);
		return page;
	}

	private boolean initialAsk;
	/**
	 * True only while the page offers the location-settings shortcut; onCreateView sets it and
	 * onClick reads it to choose what each button does.
	 */
	private boolean gpsOnOffMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialAsk = getArguments().getBoolean("initialAsk");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.page_geolocation_allow, container, false);

		// Init UI
		Button button = (Button)rootView.findViewById(R.id.b_gps_yes);
		Button noButton = (Button)rootView.findViewById(R.id.b_gps_no);
		Utils.addPressedStateEffect(button);
		Utils.addPressedStateEffect(noButton);
		button.setOnClickListener(this);
		noButton.setOnClickListener(this);

		// Gps jest wl ale nie ma gps
		if(theSettings.isGPSAllowed() && !theApp.isGpsAvailable()){

			this.gpsOnOffMode = true;
			noButton.setText(android.R.string.cancel);
			button.setText(R.string.settings);
			((TextView)rootView.findViewById(R.id.page_geolocation_title)).setText(R.string.gps_not_available);
			((TextView)rootView.findViewById(R.id.page_geolocation_desc)).setText(R.string.gps_not_available_desc);
		}
		return rootView;
	}

	@Override
	public boolean onBackPressed() {
		theActivity.showStartPage();
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// initialAsk, passed through newInstance, shows the start title on the first-run prompt
		// and an empty title otherwise.
		if(initialAsk){
			theActivity.setTopBarStartTitle(getString(R.string.page_title_start));
		} else{
			theActivity.setTopBarStartTitle("");
		}
		refreshScreen();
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
	public void refreshScreen() {
	}

	// Callbacks

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.b_gps_yes:

			if(gpsOnOffMode){

				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(i);

				// The early return skips the status refresh below, so opening the system settings
				// changes no stored preference.
				theActivity.runOnUiThread(new Runnable() {public void run() {theActivity.showStartPage();}});
				return;
			} else{
				theSettings.setGPSAllowed(true);
				theApp.getTracker().sendUserGpsAllowed();
			}
			break;

		case R.id.b_gps_no:

			// Cancel in settings mode keeps the stored choice but still refreshes state and goes
			// back to the start page.
			if(gpsOnOffMode){
				break;
			}else{
				theSettings.setGPSAllowed(false);
				theApp.getTracker().sendUserGpsDisallowed();
				break;
			}
		}
		// Runs on every path except the settings shortcut, so services and widgets follow the
		// choice just stored.
		theApp.updateGpsStatus();
		theApp.updateTrafficServiceState();
		theApp.updateWidgets();

		eventBus.post(Event.APPLICATION_RESUMED);
		theActivity.showStartPage();
	}
}
