package pl.gov.tornetix.model;

/**
 * One hour of a crossing's forecast.
 */
public class ForecastDetails {

	private int hour; // 0..23
	private int time; // minutes of waiting
	private int trend; // 0 none, 1 down, 2 up

	public int getHour()
	{
		return hour;
	}

	public int getTime()
	{
		return time;
	}

	public int getTrend()
	{
		return trend;
	}

	public CharSequence getWaitTimeFormated()
	{
		return Queue.formatWaitingTime(time);
	}
}
