/*
 * Page where the user picks car, truck or bus. Each button stores the choice both as the user's
 * vehicle type and as the current traffic type. Every click then invalidates cached queue times,
 * posts INITIAL_VEHICLE_TYPE_SELECTED on the default EventBus, and reports the stored vehicle type
 * to the tracker. The page has no refresh work and does not handle top bar clicks.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.utils.Constants;

public class TrafficTypePage extends AbstractFragment implements View.OnClickListener{
	public static final String TAG = "TrafficTypePage";

	public static TrafficTypePage newInstance() {
		return new TrafficTypePage();
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title is set in onStart, so it is applied again each time the page returns to the
		// foreground.
		theActivity.setTopBarStartTitle(getString(R.string.page_title_start));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_traffic_type, container, false);
		
		// Only these three views get this listener, which is why onClick switches on their ids
		// alone.
		v.findViewById(R.id.page_traffic_car).setOnClickListener(this);
		v.findViewById(R.id.page_traffic_truck).setOnClickListener(this);
		v.findViewById(R.id.page_traffic_bus).setOnClickListener(this);

		return v;
	}

	@Override
	public void refreshScreen() {
	}

	@Override
	public boolean onTopBarClick(View v) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.page_traffic_car:
				theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_CAR);
				theSettings.setTrafficType(Constants.TRAFFIC_TYPE_CAR);
				break;

			case R.id.page_traffic_truck:
				theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_TRUCK);
				theSettings.setTrafficType(Constants.TRAFFIC_TYPE_TRUCK);
				break;

			case R.id.page_traffic_bus:
				theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_BUS);
				theSettings.setTrafficType(Constants.TRAFFIC_TYPE_BUS);
				break;
		}

		// Cached queue times belong to the previous traffic type, so they are invalidated before
		// anything reacts to the new choice.
		theContent.invalidateQueuesTimesInCheckpoints();

		EventBus.getDefault().post(Event.INITIAL_VEHICLE_TYPE_SELECTED );

		// The value is read back from settings, so the report shows what was actually stored.
		theApp.getTracker().sendUserReportTrafficTypeChanged(theSettings.getMyVehicleType());
	}

}
