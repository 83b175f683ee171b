/*
 * A checkpoint with its descriptive fields, its routes and a list of CheckpointParams keyed by
 * vehicle type and direction ("from" or "to"). It also keeps transient state worked out on the
 * device: the latest Queue, the distance to the user and a nearness flag. setDistance takes off
 * the entrance distance and sets isNear from the parameter thresholds. getDistanceFormated renders
 * the stored distance in kilometres. updateBaseInfoFrom refreshes the descriptive fields but keeps
 * routes, params and the transient state.
 */
package pl.gov.tornetix.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import pl.gov.tornetix.TheApplication;

public class CheckpointDef {

	private String id;
	private String name;
	private String country;
	private Float[] location;
	private String route_to;
	private String route_from;
	private int entrance_distance_to;
	private int entrance_distance_from;
	private long date_modify;
	private long params_date_modify;
	private List<CheckpointParams> params;
	/**
	 * Transient fields are skipped when the object is serialised, so they must be set again after
	 * loading.
	 */
	private transient Queue queueInfo;
	
	//non mapped attributes
	private transient Float distance;
	private transient boolean isNear;
	
	
    public String getId() {
		return id;
	}
    
	public String getName() {
		return name;
	}
	
	public String getCountry() {
		return country;
	}
	
	public Float[] getLocation() {
		return location;
	}
	
	public String getRouteTo() {
		return route_to;
	}

	public String getRouteFrom() {
		return route_from;
	}
	
	public int getEntranceDistance(String direction)
	{
		// direction must be non-null; any value other than "from", "to" included, gives the "to"
		// distance.
		return direction.equals("from") ? entrance_distance_from : entrance_distance_to;
	}

	public void setRouteFrom(String routeFrom) {
		this.route_from = routeFrom;
	}
	
	public void setRouteTo(String routeTo) {
		this.route_to = routeTo;
	}
	
	public List<CheckpointParams> getParams() {
		return params;
	}
	
	public void setParams(List<CheckpointParams> params) {
		this.params = params;
	}
	
	public long getDateModify() {
		return date_modify;
	}
	
	/**
	 * Returns the first entry whose type and direction both match. The int vehicleType is widened
	 * to float for the comparison. Returns null when params is null or nothing matches.
	 */
	public CheckpointParams getParamsFor(int vehicleType, String direction)
	{
		if (null == params)
			return null;
		
		for(CheckpointParams cp : params)
			if ((vehicleType == cp.getType()) && (direction.equals(cp.getDirection())))
				return cp;
		
		return null;
	}
	
	public Long getParamsDateModify() {
		return params_date_modify;
	}
	
	public void setParamsDateModify(long paramsDateModify) {
		this.params_date_modify = paramsDateModify;
	}
	
	public void setDistance(Float distance, int vehicleType, String direction)
	{
		
		if (null != direction)
		{
			// Example: distance 3500 with an entrance distance of 500 gives 3000. An entrance
			// distance larger than the distance clamps the result to 0.
			this.distance = distance - getEntranceDistance(direction);
			this.distance = Math.max(this.distance, 0);
		}
		else
			this.distance = distance;
		
		 CheckpointParams
		 	pFrom = getParamsFor(vehicleType, "from"),
		 	pTo = getParamsFor(vehicleType, "to");
		 
		 // Near if the distance is below the threshold of either direction's params for this
		 // vehicle type, whatever direction was passed. Example: 3000 against a 5 km threshold
		 // (5000) gives near.
		 if (		(null != this.distance) &&
					(
						( (null != pFrom) && (this.distance < pFrom.getDistanceToCheckpointMeter()) )
						|| ( (null != pTo) && (this.distance < pTo.getDistanceToCheckpointMeter()) )
					)
				)
		 
			 isNear = true;
		 
		 else
			 isNear = false;
	}
	
	public Float getDistance() {
		return distance;
	}
	
	public boolean isNear() {
		return isNear;
	}
	
	public String getDistanceFormated() {
		
		// Examples: 12345 gives "12" (truncated, not rounded); 10000 gives "10.0"; 3450 gives
		// "3.5" in the app locale, so some locales use a decimal comma.
		if (null == distance)
			return "-";
		else if (distance > 10000f) //>10km
			return String.format("%d", (int)(distance / 1000f));
		else
			return String.format(TheApplication.getApplication().getAppLocale(), "%.1f", (distance / 1000f));
		
	}
	
	/**
	 * Copies only the descriptive fields and dates. Routes, params, queueInfo, distance and isNear
	 * stay as they were.
	 */
	public void updateBaseInfoFrom(CheckpointDef newCd)
	{
		this.name = newCd.name;
		this.country = newCd.country;
		this.location = newCd.location;
		this.date_modify = newCd.date_modify;
		this.params_date_modify = newCd.params_date_modify;
		this.entrance_distance_from = newCd.entrance_distance_from;
		this.entrance_distance_to = newCd.entrance_distance_to;
	}

	public LatLng getLatLng()
	{
		// location[0] is used as latitude and location[1] as longitude. A missing array, or one
		// with fewer than two values, gives null.
		if ((null != location) && (location.length >= 2))
		{
			return new LatLng(location[0].floatValue(), location[1].floatValue());
		}
		else
			return null;
	}

	public void setQueueInfo(Queue q) {
		queueInfo = q;
	}
	
	public Queue getQueueInfo() {
		return queueInfo;
	}
	
	public boolean isTrafficEnabled(final int vehicleType,final String direction)
	{
		CheckpointParams cp = getParamsFor(vehicleType, direction);

		// True only when params exist for this vehicle type and direction and they report at least
		// one available line.
		return (cp != null) && (cp.getAvailableLines() > 0);

	}
	
}
