/*
 * Read-only parameters for one vehicle type and direction at a checkpoint; two of the getters
 * convert units.
 */
package pl.gov.tornetix.model;

public class CheckpointParams {

	private float type;
	private String direction;
	private int available_lines;
	private float max_queue_speed;
	private int traffic_interval;
	private int distance_to_route;
	private int distance_to_checkpoint; // in kilometers
	private int checking_time; 
	
	public float getType() {
		return type;
	}
	
	public String getDirection() {
		return direction;
	}
	
	public int getAvailableLines() {
		return available_lines;
	}
	
	public float getMaxQueueSpeed() {
		return max_queue_speed;
	}
	
	public int getTrafficInterval() {
		return traffic_interval;
	}
	
	/**
	 * Minutes to milliseconds, for example 5 gives 300000. The int result overflows above about
	 * 35791 minutes.
	 */
	public int getTrafficIntervalMsec() {
		return traffic_interval * 60 * 1000;
	}
	
	public int getDistanceToRoute() {
		return distance_to_route;
	}
	
	/**
	 * Kilometres to metres, for example 5 gives 5000; CheckpointDef.setDistance compares against
	 * this value.
	 */
	public int getDistanceToCheckpointMeter() {
		return distance_to_checkpoint * 1000;
	}
	
	public int getCheckingTime() {
		return checking_time;
	}
	
}
