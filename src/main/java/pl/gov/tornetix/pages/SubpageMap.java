/*
 * Shows a map with one checkpoint, the queued stretch of its route drawn as two polylines, and a
 * camera that keeps the checkpoint, the user's location and the far end of the queue in view.
 * onCreate reads the arguments, loads the route points for the current direction and registers on
 * the EventBus. onCreateView wraps the map so user touches switch autoscale off, and adds a hidden
 * button that switches it back on. onMapReady stores the map. After that, updateUserPosition
 * recomputes queueLength and userDistance from Content, refreshMap redraws everything, and
 * performAutoscale fits the camera. refreshMap does nothing while the map is missing, the activity
 * is gone or Play services are unavailable.
 */
package pl.gov.tornetix.pages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.Settings;
import pl.gov.tornetix.TheApplication;
import pl.gov.tornetix.model.CheckpointDef;
import pl.gov.tornetix.model.Queue;
import pl.gov.tornetix.model.TrafficReport;
import pl.gov.tornetix.view.UserTouchableWrapper;
import pl.evtario.lib.Debug;
import pl.evtario.lib.Utils;

public class SubpageMap extends SupportMapFragment
		implements GoogleMap.OnCameraChangeListener, UserTouchableWrapper.OnMapUserInteraction, View.OnClickListener,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

	public final String TAG = "SubpageMap";
	
	/**
	 * Zoom level for the first, unanimated camera placement in onMapReady.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 12;
	
    private GoogleMap mMap;
    
    private CheckpointDef checkpointDef;
    private String checkpointId;
    
    /**
     * Last fix handled by onMyLocationChange, kept so a new fix with identical coordinates can be
     * ignored.
     */
    private Location lastMyLocation;
    /**
     * The route point where the drawing loop in refreshMap stopped, or null when nothing was
     * drawn; performAutoscale includes it in the framed area.
     */
    private LatLng lastPathPoint;
    
    private Content theContent;
    private Settings theSettings;
    private TheApplication theApp;
    
    private boolean googlePlayAvaiable;
    
    /**
     * Direction that routePoints was loaded for; updateRoutePoints reloads only when the Settings
     * direction differs from it.
     */
    private String routeDirection;
    
    /**
     * Each entry is latitude, longitude and, at index 2, a distance compared against queueLength
     * and userDistance. The drawing loop stops at the first point beyond queueLength, so the
     * points are read in order of growing distance.
     */
    private Float[][] routePoints;
    
    /**
     * Queue length in the same units as routePoints[x][2]; it starts from the argument and is then
     * replaced by the Queue range in updateUserPosition.
     */
    private Integer queueLength = 0;
    /**
     * The user's distance to the checkpoint while they are on route to it, otherwise null.
     */
    private Float userDistance = 0.0f;
    
    /**
     * True until the user moves the map; only while it is true does performAutoscale move the
     * camera.
     */
    private boolean autoscaleMode = true;
    
    private ImageView autoscaleButton;
    
    public static SubpageMap newInstance(String checkpointId, Integer queueLength)
    {
        SubpageMap subpageMap = new SubpageMap();
        Bundle arguments = new Bundle();
        arguments.putString("checkpointId", checkpointId);
        
        // The key is written only for a non-null value, so onCreate can use containsKey and keep
        // the default 0 when it is absent.
        if(queueLength!=null)
        {
        	arguments.putInt("queueLength", queueLength);
        }
        
        subpageMap.setArguments(arguments);

    	return subpageMap;
    }
    
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        this.checkpointId = getArguments().getString("checkpointId");
        
        if(getArguments().containsKey("queueLength"))
        {
        	this.queueLength = getArguments().getInt("queueLength");
        }
        
		// With another Application type, onCreate stops here, before loading content and before
		// registering for events.
		if (!(getActivity().getApplication() instanceof TheApplication)) return;
		
		theApp = (TheApplication) getActivity().getApplication();
		
		theContent = theApp.getContent();
		theSettings = theApp.getSettings();
		
		checkpointDef = theContent.getCheckpointById(checkpointId);
		
		updateRoutePoints();

		// The result is cached once; refreshMap draws nothing when it is false.
		googlePlayAvaiable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(theApp) == ConnectionResult.SUCCESS;
		
		// Registration comes after theContent and theApp are set because both onEvent handlers
		// read them; onDestroy undoes it.
		EventBus.getDefault().register(this);
	}
    
    @Override
    public void onDestroy() {
    	
    	EventBus.getDefault().unregister(this);
        
    	super.onDestroy();
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapContainer = super.onCreateView(inflater, container, savedInstanceState);
		// The wrapper, not the map view, is returned as the fragment's root so that it can report
		// user touches to onMapUserInteraction.
		UserTouchableWrapper utw = new UserTouchableWrapper(inflater.getContext(), this);
		utw.addView(mapContainer);
    	
		// A transparent full-size layer is added to the map container before the button, so the
		// button sits above it.
		FrameLayout peggingDownTop = new FrameLayout(getActivity());
		peggingDownTop.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		ViewGroup root = (ViewGroup) mapContainer;
		root.addView(peggingDownTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		autoscaleButton = new ImageView(getActivity());
		autoscaleButton.setImageResource(R.drawable.scalingmap_btn);
		autoscaleButton.setOnClickListener(this);
		int paddingValue = (int) getResources().getDimension(R.dimen.dp_10);
		// Padding only on the left and top offsets the button from the top-left corner.
		autoscaleButton.setPadding(paddingValue, paddingValue, 0, 0);
		
		Utils.addPressedStateEffect(autoscaleButton);
		
		// The button stays hidden while autoscale is on and is shown by onMapUserInteraction.
		autoscaleButton.setVisibility(View.GONE);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.addView(autoscaleButton, params);
		
		// onMapReady fires later; until then mMap is null and refreshMap returns early.
		getMapAsync(this);
        
		return utw;
    }
    
  
    public void onEvent(Event event)
    {
    	if(event== Event.TRAFFIC_REPORT_SENT || event== Event.USER_MOVED_ON_ROUTE || event== Event.VIEW_TRAFFIC_TYPE_CHANGED)
    	{
    		TrafficReport userRoute = theContent.getUserRoute();
    		
    		// Redraws when the user has no route but a userDistance is still set, so the user's
    		// split can be cleared, or when the user's route signature matches this checkpoint and
    		// the current direction. The update touches the map, so it is posted to the UI thread,
    		// and it is skipped once the fragment has no activity.
    		if((userDistance!=null && userRoute==null) || (userRoute!=null && userRoute.getRouteSignature().equals(Content.getRouteKey(checkpointId, theApp.getSettings().getDirection()))))
    		{
	    		FragmentActivity activity = getActivity();
	    		
	    		if(activity!=null)
	    		{
	    			activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateUserPosition();
							
						}
					});
	    		}
    		}
    	}
    }
    
    public void onEvent(CheckpointDetailsPage.SubpageEvent subpageEvent)
    {
        if(subpageEvent.getType()== CheckpointDetailsPage.SubpageEvent.REFRESH_MAP)
        {
        	updateUserPosition();
        }
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	// Recomputes on every start so that changes made while the fragment was stopped are shown.
    	updateUserPosition();
    }
    
    
	@Override
	public void onMapLoaded() {
		// The first full draw waits until the map has loaded, because performAutoscale uses a
		// bounds-based camera update.
		refreshMap();
	}
    
    
	@Override
	public void onClick(View v) {
		
		if(v==autoscaleButton)
		{
			// Pressing the button restores autoscale and reframes right away.
			autoscaleMode = true;
			autoscaleButton.setVisibility(View.GONE);
			
			refreshMap();
		}
	}
    
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Debug.debug("Camera changed. ");
    }
    
    @Override
	public void onMapUserInteraction(boolean changed) {
		// Only an interaction that changed the view turns autoscale off and reveals the button.
		if(changed)
		{
			autoscaleMode = false;
			autoscaleButton.setVisibility(View.VISIBLE);
		}
	}

    
    @Override
	public void onMyLocationChange(Location location) {
    	
    	// A fix with the same latitude and longitude as the last one is ignored, so the camera is
    	// not animated again; otherwise the framing uses the lastPathPoint from the latest redraw.
    	if(lastMyLocation!=null && lastMyLocation.getLatitude()==location.getLatitude() && lastMyLocation.getLongitude()==location.getLongitude())
    	{
    		return;
    	}
    	
    	lastMyLocation = location;
    	
		performAutoscale(lastPathPoint, location);
	}
    
    
	/**
	 * Does nothing when Content has no queue for this checkpoint, traffic type and direction.
	 * queueLength takes the queue range; while the user is on route, it is raised to the start
	 * report's distance and then to the current distance. For example, range 500, start distance
	 * 800 and current distance 650 give 800, and 800 stays because it is not below 650.
	 */
	public void updateUserPosition() {
		
		Queue queue = theContent.getQueueFor(checkpointId, theApp.getSettings().getTrafficType(), theApp.getSettings().getDirection());
		
		if(queue==null)
		{
			return;
		}
		
		queueLength = queue.getRange();
		
    	if(theContent.isOnRouteTo(checkpointId, theSettings.getTrafficType(), theSettings.getDirection()))
    	{
    		TrafficReport userStartQueueData = theContent.getUserStartQueueData();
    		
            if(userStartQueueData!=null && (queueLength == null || queueLength == 0 || queueLength<userStartQueueData.getDistanceToCheckpoint()))
            {
            	queueLength = (int) userStartQueueData.getDistanceToCheckpoint();
            }
           
    		userDistance = theContent.getUserRoute().getDistanceToCheckpoint();
			
    		if(queueLength==null || queueLength<userDistance)
    		{
    			queueLength = userDistance.intValue();
    		}
    	}
    	else
    	{
    		// A null userDistance turns off the split into a part ahead of the user in refreshMap.
    		userDistance = null;
    	}
    	
    	refreshMap();
	}
	
	private void refreshMap()
	{
		if(getActivity()==null)
		{
			return;
		}
		
		if(!googlePlayAvaiable)
		{
			return;
		}
		
		if(mMap==null)
		{
			return;
		}
		
		updateRoutePoints();
		
		// Removes the previous marker and polylines before everything is drawn again.
		mMap.clear();
		
		BitmapDescriptor borderIco = BitmapDescriptorFactory.fromResource(R.drawable.border_ico);
		
		
	    // The anchor at 0.5, 0.5 centres the icon on the checkpoint position.
	    MarkerOptions markerOptions = new MarkerOptions().position(checkpointDef.getLatLng()).title(checkpointDef.getName()).icon(borderIco).anchor(0.5f, 0.5f).visible(true);
	    mMap.addMarker(markerOptions);
	    
		// While the user is in the queue, points closer than userDistance form the remain line,
		// and the points from there up to queueLength form the down line. For example, with
		// distances 0, 100, 200, 300, 400, userDistance 150 and queueLength 300: 0 and 100 go to
		// remain; 200 goes to both lines as the bridge; 300 goes to down; at 400 nothing is added,
		// lastPathPoint is set to it and the loop breaks.
		if(routePoints!=null && queueLength!=null)
		{
			PolylineOptions remainPolylineOptions = new PolylineOptions();
		    remainPolylineOptions.color(getResources().getColor(R.color.map_route_queue_remain));
		    
			PolylineOptions downPolylineOptions = new PolylineOptions();
			downPolylineOptions.color(getResources().getColor(R.color.map_route_queue_total));
			
			boolean userInQueue = theContent.isUserInQueue();
			
			for(int x = 0; x<routePoints.length; x++)
			{
				Float[] floats = routePoints[x];
				
				LatLng pathPoint = new LatLng(floats[0], floats[1]);
				
				if(userInQueue && userDistance!=null && floats[2]<userDistance)
				{
					remainPolylineOptions.add(pathPoint);
				}
				else 
				{ 
					if(floats[2]<=queueLength)
					{
						if(downPolylineOptions.getPoints().size()==0)
						{
							remainPolylineOptions.add(pathPoint); // the bridge between two queues
						}
						
						downPolylineOptions.add(pathPoint);
					}
				}
				
				// This is set before the break, so lastPathPoint ends as the first point past the
				// queue, or as the last point when none is past it.
				lastPathPoint = pathPoint;
				
				if(floats[2]>queueLength)
				{
					break;
				}
			}
			
			mMap.addPolyline(remainPolylineOptions);
			mMap.addPolyline(downPolylineOptions);
		}
		else
		{
			lastPathPoint = null;
		}
		
		// getMyLocation may give null, in which case only the checkpoint and the path point are
		// framed.
		performAutoscale(lastPathPoint, mMap.getMyLocation());
	}
	
	
	/**
	 * Builds bounds around the checkpoint and whichever of the location and path point are
	 * present. A missing one keeps its distance at 0, so it never triggers a rescale. The camera
	 * padding is 30 dp converted to pixels, for example 60 px at density 2. Any exception inside
	 * leaves the camera where it was.
	 */
	private void performAutoscale(LatLng pathPoint, Location location)
	{
		if(autoscaleMode)
		{
			try {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
			    LatLng checkpointPos = checkpointDef.getLatLng();	    
			    builder.include(checkpointPos);
			    
			    if(location!=null)
			    {
			    	builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
			    }

			    if(pathPoint!=null)
			    {
			    	builder.include(pathPoint);
			    }
			
			    float result[] = {0};
			    float result2[] = {0};
			    
			    if(location!=null)
			    {
			    	Location.distanceBetween(checkpointPos.latitude, checkpointPos.longitude, location.getLatitude(), location.getLongitude(), result);
			    }
			    
			    if(pathPoint!=null)
			    {
			    	Location.distanceBetween(checkpointPos.latitude, checkpointPos.longitude, pathPoint.latitude, pathPoint.longitude, result2);
			    }
			    
			    // rescale only when something lies farther than 200 m from the checkpoint
			    if(result[0]>200 || result2[0]>200)
			    {
				    LatLngBounds latlngBounds = builder.build();
				    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, (int) (30 * theApp.getResources().getDisplayMetrics().density)));
			    }
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * The first call always loads because routeDirection starts as null; later calls reload only
	 * after a direction change.
	 */
	private void updateRoutePoints() {
		if(routeDirection==null || !routeDirection.equals(theApp.getSettings().getDirection()))
		{
			routeDirection = theApp.getSettings().getDirection();
			routePoints = theContent.getRoute(checkpointId, routeDirection);
		}
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		CameraUpdate cameraUpdateFactory = CameraUpdateFactory.newLatLngZoom(checkpointDef.getLatLng(), DEFAULT_ZOOM_LEVEL);
		mMap.moveCamera(cameraUpdateFactory);

		if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(requireContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			mMap.setMyLocationEnabled(true);
		}

		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMapLoadedCallback(this);
	}
}
