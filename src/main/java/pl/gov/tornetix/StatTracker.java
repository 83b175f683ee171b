/*
 * Sends Google Analytics events through one Tracker configured from the R.xml.analytics resource.
 * Every helper funnels into the four-argument sendTrackerEvent. Each uses category "page", "user"
 * or "vehicle", a fixed action name and a label that joins its arguments with commas in argument
 * order. Only sendVehicleLeaveRoute passes a numeric value; the others go through the
 * three-argument form, which passes null.
 */
package pl.gov.tornetix;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class StatTracker {

	private Tracker tracker;

	/**
	 * Built once per StatTracker; TheApplication.getTracker() keeps a single StatTracker, so the
	 * app shares this one Tracker.
	 */
	public StatTracker(TheApplication application){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
		tracker = analytics.newTracker(R.xml.analytics);
	}

	public void sendTrackerEvent(String category, String action, String label){
		sendTrackerEvent(category, action, label, null);
	}

	/**
	 * A null value leaves the event without a numeric value; otherwise the value is set on the
	 * builder before the hit is built and sent.
	 */
	public void sendTrackerEvent(String category, String action, String label, Long value){
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
		if (value != null)
			builder.setValue(value);
		tracker.send(builder.build());
	}

	/**
	 * Label example: country "DE", section "cars" and listSize 12 give "DE,cars,12". A null string
	 * argument appears as "null" through concatenation.
	 */
	public void sendPageTimes(String country, String section, int listSize){
		sendTrackerEvent("page", "times", country + "," + section + "," + listSize );
	}

	public void sendPageDetails(String country, String section, int detailSize){
		sendTrackerEvent("page", "details", country + "," + section + "," + detailSize );
	}

	public void sendPageDetailsMap(String country, String section, int detailSize){
		sendTrackerEvent("page", "detail_map", country + "," + section + "," + detailSize );
	}

	/**
	 * Here the count already arrives as a String and is appended as it is.
	 */
	public void sendPageDetailsCam(String country, String listSize){
		sendTrackerEvent("page", "detail_cams", country + "," + listSize );
	}

	public void sendPageDetailsNewsFull(String countryCode){
		sendTrackerEvent("page", "news_detail", countryCode );
	}

	public void sendPageDetailsNews(String countryCode){
		sendTrackerEvent("page", "detail_news", countryCode );
	}

	public void sendPageFavorites(){
		sendTrackerEvent("page", "favorites", null );
	}

	public void sendPageForecastList(){
		sendTrackerEvent("page", "forecast_list", null );
	}

	public void sendPageForecastDetails(String countryCode, String countryId, int forecastListSize){
		sendTrackerEvent("page", "forecast_details", countryCode + "," + countryId + "," + forecastListSize);
	}

	public void sendPageSettings(){
		sendTrackerEvent("page", "settings", null );
	}

	public void sendPageTutorial() {
         sendTrackerEvent("page", "tutorial", null);
    }

	/**
	 * The traffic type is sent as its decimal string, so 2 becomes "2".
	 */
	public void sendUserReportTrafficTypeChanged(int trafficType){
		sendTrackerEvent("user", "report_traffic_type_changed", String.valueOf(trafficType));
	}

	public void sendUserViewTrafficTypeChanged(int trafficType){
		sendTrackerEvent("user", "view_traffic_type_changed", String.valueOf(trafficType));
	}

	public void sendUserDirectionChanged(String direction){
		sendTrackerEvent("user", "direction_changed", direction);
	}

	public void sendUserLangSelected(String language){
		sendTrackerEvent("user", "lang_selected", language);
	}

	/**
	 * The label is the push type alone or followed by the country: push 3 with "DE" gives "3,DE",
	 * and push 3 with null gives "3".
	 */
	public void sendUserPushSelected(int push, String country){
		sendTrackerEvent("user", "push_selected", push + (country != null ? "," + country  : ""));
	}

	public void sendUserCountrySelected(String countryCode){
		sendTrackerEvent("user", "country_selected", countryCode);
	}

	public void sendUserGpsAllowed() {
		sendTrackerEvent("user", "gps_allowed", null);
	}

	public void sendUserGpsDisallowed() {
		sendTrackerEvent("user", "gps_disallowed", null);
	}

	public void sendUserFavoriteAdd(String countryCode){
	    sendTrackerEvent("user", "favorite_add", countryCode);
	}

	public void sendUserFavoriteRemove(String countryCode){
		sendTrackerEvent("user", "favorite_remove", countryCode);
	}

	public void sendShare() {
		sendTrackerEvent("user", "share", null);
	}

	public void sendWebPage() {
		sendTrackerEvent("user", "web_page", null);
	}

	/**
	 * The label is countryCode,reportId,speed, for example "DE,17,40" for report 17 at speed 40.
	 */
	public void sendVehicleNear(String countryCode, String reportId, int speed){
		sendTrackerEvent("vehicle", "near", countryCode + "," + reportId + "," + speed);
	}

	public void sendVehicleOnRoute(String countryCode, String reportId, int speed){
		sendTrackerEvent("vehicle", "on_route", countryCode + "," + reportId + "," + speed);
	}

	/**
	 * routeDurationMins becomes the event's numeric value, so a null duration sends the event
	 * without one.
	 */
	public void sendVehicleLeaveRoute(String countryCode, String reportId, int speed, Long routeDurationMins){
		sendTrackerEvent("vehicle", "leave_route", countryCode + "," + reportId + "," + speed, routeDurationMins);
	}

}
