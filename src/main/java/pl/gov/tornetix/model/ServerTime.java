/*
 * Holds a server timestamp as a Long that stays null when no value was set.
 */
package pl.gov.tornetix.model;

public class ServerTime {

	private Long timestamp;

	public Long getTimestamp()
	{
		return timestamp;
	}
}
