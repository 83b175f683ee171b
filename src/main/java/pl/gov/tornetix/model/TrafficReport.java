/*
 * One traffic report: the checkpoint, direction, vehicle type, location, distance to the
 * checkpoint and timestamp, plus the queueEnd and justRefresh flags. getClone copies the
 * constructor fields and justRefresh but not queueEnd, so a clone starts with queueEnd false. The
 * clone shares the same Location object as the original. getRouteSignature gives the same key for
 * every report about the same checkpoint and direction.
 */
package pl.gov.tornetix.model;

import android.location.Location;

import pl.gov.tornetix.Content;

public class TrafficReport {

	private String checkpointId;
	private String direction;
	private int trafficType;
	private Location location;
	private float distanceToCheckpoint;
	private long timestamp;
	private boolean queueEnd;
	private boolean justRefresh;//used to inform UI that 'refresh only' report is being send.
	
	public TrafficReport(String checkpointId, String direction, int trafficType, Location location, float distanceToCheckpoint,
			long timestamp) 
	{
		super();
		this.checkpointId = checkpointId;
		this.direction = direction;
		this.trafficType = trafficType;
		
		this.location = location;
		this.distanceToCheckpoint = distanceToCheckpoint;
		this.timestamp = timestamp;
		// New reports start as full reports; the refresh-only flag is set afterwards through
		// setJustRefresh.
		this.justRefresh = false;
	}

	public TrafficReport getClone()
	{
		// location is passed by reference, so the clone and the original share one Location
		// object, and queueEnd is left false.
		TrafficReport tr = new TrafficReport(checkpointId, direction, trafficType, location, distanceToCheckpoint, timestamp);
		tr.justRefresh = justRefresh;
		return tr;
	}
	
	public String getCheckpointId() {
		return checkpointId;
	}
	
	public String getDirection()
	{
		return direction;
	}

	public Location getLocation() {
		return location;
	}
	
	public float getDistanceToCheckpoint() {
		return distanceToCheckpoint;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public int getTrafficType()
	{
		return trafficType;
	}

	public void setQueueEnd(boolean queueEnd) {
		this.queueEnd = queueEnd;
	}

	public boolean isQueueEnd() {
		return queueEnd;
	}
	
	public String getRouteSignature()
	{
		// The key is built by Content.getRouteKey from the checkpoint id and direction alone.
		return Content.getRouteKey(checkpointId, direction);
	}

	public void setJustRefresh(boolean justRefresh) {
		this.justRefresh = justRefresh;
	}
	
	public boolean isJustRefresh() {
		return justRefresh;
	}
}
