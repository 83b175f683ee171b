/*
 * A news item. The title and text getters return an empty string instead of null, so callers can
 * display them without null checks.
 */
package pl.gov.tornetix.model;

import android.text.format.DateFormat;

public class News {

	private String id;
	private String lang; //pl
	private String title;
	private String text;
	private int priority;
	private long published;
	
	public String getId()
	{
		return id;
	}
	
	public String getLang()
	{
		return lang;
	}
	
	public String getTitle()
	{
		return title == null ? "" : title;
	}
	
	public String getText()
	{
		return text == null ? "" : text;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public long getPublished()
	{
		return published;
	}
	
	public CharSequence getDateFormatted()
	{
		// published holds seconds and is multiplied by 1000 for milliseconds. "h" is the 12-hour
		// clock and no AM/PM marker is printed.
		return DateFormat.format("yyyy-MM-dd h:mm", published * 1000);
	}
}
