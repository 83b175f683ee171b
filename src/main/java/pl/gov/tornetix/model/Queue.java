/*
 * Queue state for one direction and vehicle type at a checkpoint. generated holds seconds since
 * the epoch. Wait times are split into a part divided by 60 and a two-digit remainder for display.
 * The open-line count is reported as at least 1.
 */
package pl.gov.tornetix.model;

import android.text.format.DateFormat;

import java.util.Locale;

public class Queue {

	private String direction;
	private int type;
	private int open_lines;
	private int available_lines;
	private int trend;
	private int wait_time;
	private long generated;
	private int quality;
	private String id;
	private Integer range;
	
	
	public String getId() {
		return id;
	}

	public String getDirection() {
		return direction;
	}
	public int getType() {
		return type;
	}
	public int getOpenLines() {
		// A stored 0 or negative value reads as one open line.
		return Math.max(open_lines, 1);
	}
	public int getAvailableLines() {
		return available_lines;
	}
	public int getTrend() {
		return trend;
	}
	public int getWaitTime() {
		return wait_time;
	}
	public long getGenerated() {
		return generated;
	}
	public int getQuality() 
	{
		return quality; 
	}
	
	public void setQuality(int quality) 
	{
		this.quality = quality;
	}

	public Integer getRange()
	{
		return range;
	}

	public CharSequence getWaitTimeFormated() {
		return formatWaitingTime(wait_time);
	}

	public CharSequence getGeneratedFormatted() {
		// Seconds are converted to milliseconds and shown as hour of day and minutes.
		return DateFormat.format("k:mm", generated*1000);
	}

	public void setWaitTime(int wait_time) {
		this.wait_time = wait_time;
	}
	
	public void setRange(Integer range) {
		this.range = range;
	}
	
	public static String formatWaitingTime(int wait_time) {
		// Examples: 135 gives "2:15" and 59 gives "0:59". The number follows the device's default
		// locale.
		return String.format(Locale.getDefault(), "%d:%02d", wait_time / 60, wait_time % 60);
	}
	
}
