/*
 * Builds the request URLs for the border-queue server and the weather service by appending query
 * parameters to a base address. Arguments are appended exactly as given, with no URL encoding.
 * Registration is split into a URL method and a separate body-fragment method.
 */
package pl.gov.tornetix;

public class Api {
	// A run or a test points the app at another server with these system properties.
	private static final String HOST = System.getProperty("tornetix.api", "https://wsmobile.granica.gov.pl/api/v2");
	/**
	 * The weather base already contains a query parameter, so createGetWeather continues it with
	 * '&' rather than '?'.
	 */
	private static final String WEATHER = System.getProperty("tornetix.weather", "https://api.openweathermap.org/data/2.5/weather?APPID=YOUR_OPENWEATHERMAP_APP_ID");

	public static String createGetServerTime() {
		return HOST + "/current_time";
	}

	public static String createGetChekpoints() {
		return HOST + "/checkpoints";
	}

	public static String createGetAllQueues() {
		return HOST + "/queue";
	}

	public static String createGetChekpointDetails(String id, int typ, String language) {
		return HOST + "/checkpoint?id=" + id + "&type=" + typ + "&lang=" + language;
	}

	public static String createGetForecast(String checkpointsIds, String direction, int trafficType, String date) {
		return HOST + "/forecast?checkpoints=" + checkpointsIds + "&direction=" + direction + "&type=" + trafficType + "&date=" + date;
	}

	/**
	 * queueEnd becomes 1 or 0. vehicle_id is appended only for a non-null id, and refresh=1 only
	 * when refresh is true. Example: id null, refresh false, queueEnd true ends the URL at
	 * "&queue_end=1".
	 */
	public static String createReportTraffic(Integer id, String checkpointsId, String direction, int trafficType, float distance, long timeSec, boolean queueEnd, boolean refresh) {
		return HOST + "/report_time?"
				+ "checkpoint_id=" + checkpointsId
				+ "&direction=" + direction
				+ "&type=" + trafficType
				+ "&distance=" + distance
				+ "&timestamp=" + timeSec
				+ "&queue_end=" + (queueEnd ? 1 : 0)
				+ (id != null ? "&vehicle_id=" + id : "")
				+ (refresh != false ? "&refresh=1" : "");
	}

	public static String createRegisterGcmUrl() {
		return HOST + "/register";
	}

	/**
	 * Unlike the other builders, this returns no base address, only a fragment that starts with
	 * '&'.
	 */
	public static String createRegisterGcmPost(String gcmRegId, String language, int pushType) {
		return "&device_type=android" + "&device_token=" + gcmRegId + "&lang=" + language + "&push_status=" + pushType;
	}

	/**
	 * Units are fixed to metric, and the coordinates use Double's default text, e.g. 52.23 and
	 * 21.01 give "&lat=52.23&lon=21.01".
	 */
	public static String createGetWeather(String language, double latitude, double longitude) {
		return WEATHER + "&lang=" + language + "&units=metric&lat=" + latitude + "&lon=" + longitude;
	}
}
