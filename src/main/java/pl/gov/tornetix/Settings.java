/*
 * Holds the user's preferences in memory and mirrors them to the private SharedPreferences file
 * "SETTINGS". The constructor loads every stored key through initialize(), using defaults for
 * absent keys. Each persisting setter changes one field and then calls save(), which rewrites the
 * whole set of keys in one apply(). trafficType and sortMethod are never written by save() or read
 * by initialize(), so they start from their defaults on every construction. The PUSH_* constants
 * are the values pushType takes.
 */
package pl.gov.tornetix;

import android.content.Context;
import android.content.SharedPreferences;

import pl.gov.tornetix.utils.Constants;

public class Settings {

	/**
	 * Only PUSH_NONE turns pushes off in isPushEnabled(), and PUSH_ALL is what initialize() uses
	 * when no value is stored.
	 */
	public static final int PUSH_ALL = 0;
	public static final int PUSH_FAVORITES = 1;
	public static final int PUSH_NONE = 2;
	public static final int PUSH_SELECTED = 3;

	private static final String TAG_SETTINGS = "SETTINGS";

	public enum SortMethod {
		DEFAULT, DEFAULT_DESC, DISTANCE, DISTANCE_DESC, NAME, NAME_DESC, TIME, TIME_DESC
	}

	private final TheApplication theApplication;
	private Content.Country country;
	private String language;
	/**
	 * Starts at TRAFFIC_TYPE_NOT_SELECTED and is reset to it by initialize() when no value is
	 * stored.
	 */
	private int myVehicleType = Constants.TRAFFIC_TYPE_NOT_SELECTED;
	public String direction = "from";
    private Settings.SortMethod sortMethod = Settings.SortMethod.DEFAULT;
	private int pushType;
	/**
	 * Changed only together with pushType through setPushType; may be null.
	 */
	private String pushSelectedCountry;
	private boolean isGPSAllowed = false;
	private boolean isPolitykaAllowed;
	private boolean is3GAllowed;
	private boolean isWifiAllowed;
	private int trafficType;
	private boolean isTutorialAlreadyShown;
	private boolean isAskedForBackgroundPermission;

	public Settings(TheApplication theApplication) {
		this.theApplication = theApplication;
		initialize();
	}

	/**
	 * Reloads only the persisted keys; trafficType, sortMethod and direction keep their current
	 * in-memory values.
	 */
	public void initialize() {
		SharedPreferences settings = theApplication.getSharedPreferences(TAG_SETTINGS, Context.MODE_PRIVATE);
		if (null != settings) {
			String code = settings.getString("country", null);
			if (code != null) {
				// valueOf needs the exact constant name and throws IllegalArgumentException for
				// any other string, so what save() writes via toString() must stay equal to the
				// constant's name.
				country = Content.Country.valueOf(code);
			}
			language = settings.getString("language", null);
			pushType = settings.getInt("pushType", PUSH_ALL);
			pushSelectedCountry = settings.getString("pushSelectedCountry", null);
			// When a key is absent, GPS and the Polityka flag default to not allowed, while both
			// network flags default to allowed.
			isGPSAllowed = settings.getBoolean("isGPSAllowed", false);
			is3GAllowed = settings.getBoolean("is3GAllowed", true);
			isPolitykaAllowed = settings.getBoolean("isPolitykaAllowed", false);
			is3GAllowed = settings.getBoolean("is3GAllowed", true);
			isWifiAllowed = settings.getBoolean("isWifiAllowed", true);			
			this.myVehicleType = settings.getInt("myVehicleType", Constants.TRAFFIC_TYPE_NOT_SELECTED);
            isTutorialAlreadyShown = settings.getBoolean("isTutorialAlreadyShown", false);
            isAskedForBackgroundPermission = settings.getBoolean("isAskedForBackgroundPermission", false);
		}
	}

	/**
	 * Writes every persisted key at once, so calling it after any single change is enough. apply()
	 * updates the in-memory preferences immediately and writes to disk in the background. A null
	 * country or string passed to putString removes that key.
	 */
	public void save() {
		SharedPreferences settings = theApplication.getSharedPreferences(TAG_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("country", country != null ? country.toString() : null);
		editor.putString("language", language);
		editor.putInt("pushType", pushType);
		editor.putInt("myVehicleType", this.myVehicleType);
		editor.putString("pushSelectedCountry", pushSelectedCountry);
		editor.putBoolean("isGPSAllowed", isGPSAllowed);
		editor.putBoolean("isPolitykaAllowed", isPolitykaAllowed);
		editor.putBoolean("is3GAllowed", is3GAllowed);
		editor.putBoolean("isWifiAllowed", isWifiAllowed);
        editor.putBoolean("isTutorialAlreadyShown", isTutorialAlreadyShown);
        editor.putBoolean("isAskedForBackgroundPermission", isAskedForBackgroundPermission);
        editor.apply();
    }

    public Content.Country getCountry() {
        return country;
    }

    public void setCountry(Content.Country country) {
        this.country = country;
        save();
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Maps two language codes to the ones the API expects: "uk" gives "ua" and "be" gives "by".
     * Any other value, including null, is returned unchanged.
     */
    public String getLanguageForAPI() {
        if ("uk".equals(this.language)) return "ua";
        if ("be".equals(this.language)) return "by";
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
        save();
    }

    /**
     * Kept only in memory, with no save() call.
     */
    public void setTrafficType(int trafficType) {
        this.trafficType = trafficType;
    }

    public int getTrafficType() {
        return trafficType;
    }
    
    public void setMyVehicleType(int myVehicleType){
    	this.myVehicleType = myVehicleType;
    	save();
    }
    
    public int getMyVehicleType(){
    	return this.myVehicleType;
    }

    public void setDirection(String direction) {
        this.direction = direction;
        save();
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Replaces both values together, so a previously selected country is overwritten even when
     * selectedCountry is null.
     */
    public void setPushType(int pushType, String selectedCountry) {
        this.pushType = pushType;
        this.pushSelectedCountry = selectedCountry;
        save();
    }

    /**
     * True for PUSH_ALL, PUSH_FAVORITES and PUSH_SELECTED, and for any other int except PUSH_NONE.
     */
    public boolean isPushEnabled() {
        return (pushType != PUSH_NONE);
    }

    public String getPushSelectedCountry() {
        return pushSelectedCountry;
    }

    public int getPushType() {
        return pushType;
    }

    public boolean isGPSAllowed() {
        return isGPSAllowed;
    }

    public boolean isPolitykaAllowed() {
        return isPolitykaAllowed;
    }

    public boolean isTutorialAlreadyShown() {
        return isTutorialAlreadyShown;
    }

    public void setisPolitykaAllowed( boolean isPolitykaAllowed) {
        this.isPolitykaAllowed = isPolitykaAllowed;
        save();
    }

    public void setTutorialAlreadyShown(boolean isTutorialAlreadyShown) {
        this.isTutorialAlreadyShown = isTutorialAlreadyShown;
        save();
    }

    public boolean isAskedForBackgroundPermission() {
        return isAskedForBackgroundPermission;
    }

    public void setAskedForBackgroundPermission(boolean isAskedForBackgroundPermission) {
        this.isAskedForBackgroundPermission = isAskedForBackgroundPermission;
        save();
    }

    public void setGPSAllowed(boolean gpsAllowed) {
        this.isGPSAllowed = gpsAllowed;
        save();
    }

    public void setPolitykaAllowed(boolean politykaAllowed) {
        this.isPolitykaAllowed = politykaAllowed;
        save();
    }

    public void set3GAllowed(boolean is3GAllowed) {
        this.is3GAllowed = is3GAllowed;
        save();
    }

    public void setWifiAllowed(boolean isWifiAllowed) {
        this.isWifiAllowed = isWifiAllowed;
        save();
    }

    public boolean is3GAllowed() {
        return is3GAllowed;
    }

    public boolean isWifiAllowed() {
        return isWifiAllowed;
    }

    public Settings.SortMethod getSortMethod() {
        return sortMethod;
    }

    /**
     * Kept only in memory, like trafficType.
     */
    public void setSortMethod(Settings.SortMethod sortMethod) {
        this.sortMethod = sortMethod;
    }

    /**
     * Flips between "from" and "to"; any value other than "from" becomes "from". Unlike
     * setDirection, it does not call save().
     */
    public void toggleDirection() {
        if (this.direction.equals("from")) {
            this.direction = "to";
        } else {
            this.direction = "from";
        }
    }
}
