/*
 * Traffic report result with default field values. The constructor is private, and getFakeReport
 * returns an instance holding only the defaults: vehicle id -1, distance 0, remaining time 0,
 * speed 0 and empty text.
 */
package pl.gov.tornetix.model;

public class ReportTrafficResponse {

	private int vehicle_id = -1;
	private Integer distance = 0;
	private int remaining_time = 0;
	private float speed = 0f;
	private String text = "";
	private Integer quality;
	
	public int getVehicleId() {
		return vehicle_id;
	}
	
	public int getRemainingTime() {
		return remaining_time;
	}
	
	/**
	 * A null distance reads as 0.
	 */
	public Integer getDistance() {
		return distance != null ? distance : 0;
	}
	
	public String getText() {
		return text;
	}
	
	public float getAvgSpeed() {
		return speed;
	}
	
	/**
	 * A null quality reads as 0.
	 */
	public int getQuality() {
		return quality != null ? quality : 0;
	}

	private ReportTrafficResponse()
	{
		
	}
	
	public static ReportTrafficResponse getFakeReport()
	{
		return new ReportTrafficResponse();
	}
}
