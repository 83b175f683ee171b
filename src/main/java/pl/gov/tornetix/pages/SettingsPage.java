/*
 * Builds the settings screen from the stored settings and writes each user change back through
 * theSettings. onCreateView fills the push-type and vehicle-type groups, one radio button per
 * language, a country spinner and three permission checkboxes from the current values. It attaches
 * this fragment as the listener for all of them only afterwards. Each change callback stores the
 * new value, then re-registers push, posts an event bus event or reports to the tracker. A
 * vehicle-type change is only flagged here; onStop applies it to the activity and broadcasts it.
 * The spinner position is used as an index into borders, so the spinner labels and borders must
 * share order and length.
 */
package pl.gov.tornetix.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.gov.tornetix.Settings;
import pl.gov.tornetix.utils.Constants;
import pl.gov.tornetix.utils.Utils;
import pl.evtario.lib.views.CompoundButtonGroup;

public class SettingsPage extends AbstractFragment implements View.OnClickListener, CompoundButtonGroup.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	private CompoundButtonGroup pushGroup;
	/**
	 * Starts true and is set true again in onStart; each change callback returns early while it is
	 * false.
	 */
	private boolean pageStarted = true;
	public static final String TAG = "SettingsPage";
	/**
	 * Language codes; a language radio button's id is its index in this array, which the
	 * RadioGroup callback uses to find the code.
	 */
	private String[] languages;
	private RadioGroup languageGroup;
	/**
	 * Set when a vehicle type is picked and reset in onStop, so several picks while the page is
	 * open lead to one apply with the last stored type.
	 */
	private boolean trafficTypeChanged;
	private View rootView;
	private Spinner countriesSpinner;
	/**
	 * Country codes in Content.Country.codeValues() order; a spinner position such as 2 maps to
	 * borders.get(2).
	 */
	ArrayList <String> borders;
	
	public static SettingsPage newInstance() {
		return new SettingsPage();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.page_settings, container, false);

		pushGroup = (CompoundButtonGroup) rootView.findViewById(R.id.rg_settings_push);
		CompoundButtonGroup trafficTypeGroup = (CompoundButtonGroup) rootView.findViewById(R.id.rg_settings_vehicle_type);
		// The spinner is looked up inside pushGroup, so the push group layout must contain it.
		countriesSpinner = (Spinner) pushGroup.findViewById(R.id.s_settings_push_selected_country);

		Button share = (Button) rootView.findViewById(R.id.b_settings_share);
		Button tutorial = (Button) rootView.findViewById(R.id.b_settings_tutorial);
		Button privacy = (Button) rootView.findViewById(R.id.b_settings_privacy);
		Button gpsSettings = (Button) rootView.findViewById(R.id.b_settings_gps_phone);
		CheckBox gpsCheckbox = (CheckBox) rootView.findViewById(R.id.cb_settings_gps_permission);
		CheckBox g3Checkbox = (CheckBox) rootView.findViewById(R.id.cb_settings_3g_permission);
		CheckBox wifiCheckbox = (CheckBox) rootView.findViewById(R.id.cb_settings_wifi_permission);

		// Push
		pushGroup.check(theSettings.getPushType());
		// The listener is attached only after the stored push type is checked, so restoring it
		// does not store or report anything.
		pushGroup.setOnCheckedChangeListener(this);

		// Traffic type
		trafficTypeGroup.check(theSettings.getMyVehicleType());
		trafficTypeGroup.setOnCheckedChangeListener(this);

		// Language
		languages = theApp.getLanguages();
		
		//Borders - choose push borders
		borders = Content.Country.codeValues();

		languageGroup = (RadioGroup) rootView.findViewById(R.id.rg_settings_language);
		for (int i = 0; i < languages.length; i++) {
			String lang = languages[i];
			RadioButton rb = (RadioButton) inflater.inflate(R.layout.view_settings_lang_button, languageGroup, false);
			// The label comes from a string resource named "lang_name_" plus the code, so each
			// code in languages needs a matching string resource.
			int id = getResources().getIdentifier("lang_name_" + lang, "string", theActivity.getPackageName());
			rb.setText(id);
			rb.setTag(lang);
			// The id is the array index i, which ties the button back to languages[id] when it is
			// checked.
			rb.setId(i);
			rb.setOnClickListener(this);
			Utils.addPressedStateEffect(rb);
			languageGroup.addView(rb);

		}
		// The stored language must be one of the codes in languages, because its button is found
		// by tag and cast straight to RadioButton.
		String lang = theSettings.getLanguage();
		((RadioButton) languageGroup.findViewWithTag(lang)).setChecked(true);
		// Attached after the stored language is checked, so restoring it posts no
		// LANGUAGE_SELECTED event.
		languageGroup.setOnCheckedChangeListener(this);
		
		// Only the closed spinner's view is overridden, with its text size set in pixels from the
		// sp_14 dimension; drop-down rows keep the standard layout's size.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getBorderNames()) {
	    	@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView myTextView = (TextView) v;
                myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theApp.getResources().getDimension(
						R.dimen.sp_14));
                return v;
            }
	    };
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    countriesSpinner.setAdapter(spinnerArrayAdapter);
	    // Shows the stored country, or position 0 when none matches.
	    countriesSpinner.setSelection(getSpinerSelectionPosition());
	    // The spinner is editable only when a selected-country code is stored.
	    countriesSpinner.setEnabled(theSettings.getPushSelectedCountry() == null ? false : true);
	    countriesSpinner.setOnItemSelectedListener(this);


		share.setOnClickListener(this);
		Utils.addPressedStateEffect(share);
		tutorial.setOnClickListener(this);
		Utils.addPressedStateEffect(tutorial);
		privacy.setOnClickListener(this);
		Utils.addPressedStateEffect(privacy);
		gpsSettings.setOnClickListener(this);
		Utils.addPressedStateEffect(gpsSettings);
		
		// GPS allowed toggle
		gpsCheckbox.setChecked(theSettings.isGPSAllowed());
		gpsCheckbox.setOnCheckedChangeListener(this);
		Utils.addPressedStateEffect(gpsCheckbox);
		
		// 3G allowed toggle
		g3Checkbox.setChecked(theSettings.is3GAllowed());
		g3Checkbox.setOnCheckedChangeListener(this);
		Utils.addPressedStateEffect(g3Checkbox);
		
		// WiFi allowed toggle
		wifiCheckbox.setChecked(theSettings.isWifiAllowed());
		wifiCheckbox.setOnCheckedChangeListener(this);
		Utils.addPressedStateEffect(wifiCheckbox);


		return rootView;
	}

	@Override
	public void onDestroyView() {
		pushGroup = null;
		super.onDestroyView();
	}
	
	/**
	 * Returns labels in Content.Country.values() order; the spinner relies on this matching the
	 * order of the codes in borders.
	 */
	private String[] getBorderNames(){
		Content.Country[] borders = Content.Country.values();
		String [] names = new String[borders.length];
		for (int i = 0; i < borders.length; i++){
			names[i]=borders[i].getLabel();
		}
		return names;
	}

	/**
	 * Linear scan that keeps the last matching index. For example, with borders [A, B, C] and
	 * stored B it returns 1; with no stored code or no match it returns 0.
	 */
	private int getSpinerSelectionPosition(){
		int pos = 0;
		for (int i = 0; i < borders.size(); i++){
			if (borders.get(i).equals(theSettings.getPushSelectedCountry())) pos = i;
		}
		return pos;
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public boolean onTopBarClick(View v) {
		// A tap on the traffic icon is consumed with no action; any other top bar view returns
		// false.
		switch (v.getId()) {
		case R.id.top_bar_traffic_icon:
			return true;
		}
		return false;
	}

	@Override
	public void refreshScreen() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_settings_tutorial:
			theActivity.startTutorial(true);

			break;
		case R.id.b_settings_share:
			Utils.shareApplication(theActivity);

			break;
		case R.id.b_settings_privacy:			
			theActivity.handleUrlClick(getString(R.string.privacy_policy_url));
			break;
		case R.id.b_settings_gps_phone:
			// Opens the system location-source settings screen.
			Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(i);
			break;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		theActivity.setTopBarTitleNoVehicle(getString(R.string.settings));

		pageStarted = true;
	}

	@Override
	public void onStop() {
		// The flag is cleared before the activity switches its traffic type;
		// MY_VEHICLE_TYPE_CHANGED is posted after that switch.
		if (trafficTypeChanged) {
			trafficTypeChanged = false;
			theActivity.changeTrafficTypeTo(theSettings.getMyVehicleType());
			EventBus.getDefault().post(Event.MY_VEHICLE_TYPE_CHANGED);
		}

		super.onStop();

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		if (!pageStarted) {
			return;
		}
		// Only the language group is handled; id is the button index set in onCreateView, so
		// languages[id] gives its code.
		if (group.getId() == R.id.rg_settings_language) {
			theSettings.setLanguage(languages[id]);
			EventBus.getDefault().post(Event.LANGUAGE_SELECTED);
			theApp.getTracker().sendUserLangSelected(theSettings.getLanguage());
		}
	}

	@Override
	public void onCheckedChanged(View v) {
		if (!pageStarted) {
			return;
		}
		// Whichever group changed, the spinner is enabled only while the selected-country option
		// is checked.
		countriesSpinner.setEnabled(pushGroup.getCheckedView().getId() == R.id.rb_settings_push_selected);
		switch (v.getId()) {
		case R.id.rb_settings_push_all:
			// Only the selected-country push type carries a country code.
			theSettings.setPushType(Settings.PUSH_ALL, null);
			// The push type is stored before registerToGcm3rdPartyServer runs, and the same order
			// holds in every push case.
			theActivity.registerToGcm3rdPartyServer();
			theApp.getTracker().sendUserPushSelected(theSettings.getPushType(), null);
			break;
		case R.id.rb_settings_push_favorites:
			theSettings.setPushType(Settings.PUSH_FAVORITES, null);
			theActivity.registerToGcm3rdPartyServer();
			theApp.getTracker().sendUserPushSelected(theSettings.getPushType(), null);
			break;
		case R.id.rb_settings_push_none:
			theSettings.setPushType(Settings.PUSH_NONE, null);
			theActivity.registerToGcm3rdPartyServer();
			theApp.getTracker().sendUserPushSelected(theSettings.getPushType(), null);
			break;
		case R.id.rb_settings_push_selected:
			// The country comes from the spinner's current position, mapped to its code through
			// borders.
			theSettings.setPushType(Settings.PUSH_SELECTED, borders.get(countriesSpinner.getSelectedItemPosition()));
			theActivity.registerToGcm3rdPartyServer();
			countriesSpinner.setSelection(countriesSpinner.getSelectedItemPosition());
			theApp.getTracker().sendUserPushSelected(theSettings.getPushType(), theSettings.getPushSelectedCountry());
			break;
		case R.id.rb_settings_vehicle_type_car:
			theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_CAR);
			theApp.getTracker().sendUserReportTrafficTypeChanged(theSettings.getMyVehicleType());
			// Vehicle type changes are stored and reported at once, but applied to the activity
			// only in onStop.
			trafficTypeChanged = true;
			break;
		case R.id.rb_settings_vehicle_type_truck:
			theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_TRUCK);
			theApp.getTracker().sendUserReportTrafficTypeChanged(theSettings.getMyVehicleType());
			trafficTypeChanged = true;
			break;
		case R.id.rb_settings_vehicle_type_bus:
			theSettings.setMyVehicleType(Constants.TRAFFIC_TYPE_BUS);
			theApp.getTracker().sendUserReportTrafficTypeChanged(theSettings.getMyVehicleType());
			trafficTypeChanged = true;
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// A country pick is stored only while the selected-country option is checked and it differs
		// from the stored one; other picks, like the spinner's first report, just move the spinner.
		if (pushGroup.getCheckedView().getId() == R.id.rb_settings_push_selected
				&& !borders.get(pos).equals(theSettings.getPushSelectedCountry()))
		{	theSettings.setPushType(Settings.PUSH_SELECTED, borders.get(pos));
			theActivity.registerToGcm3rdPartyServer();
			theApp.getTracker().sendUserPushSelected(theSettings.getPushType(), theSettings.getPushSelectedCountry());
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> av) {
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Only changes made while the box is pressed by a user tap are acted on; setChecked calls
		// made in code are ignored.
		if (!pageStarted || button.isPressed() == false) {
			return;
		}
		switch (button.getId()) {
		case R.id.cb_settings_gps_permission:
			toggleGpsAllowed(isChecked);
			break;
		case R.id.cb_settings_3g_permission:
			toggle3GEnabled(isChecked);
			break;
		case R.id.cb_settings_wifi_permission:
			toggleWifiEnabled(isChecked);
			break;
		}
	}
	
	/**
	 * The flag is stored before the app updates GPS status, service state and widgets, and before
	 * APPLICATION_RESUMED is posted; the tracker gets an allowed or disallowed report to match.
	 */
	private void toggleGpsAllowed(boolean checked) {
		theSettings.setGPSAllowed(checked);
		theApp.updateGpsStatus();
		theApp.updateTrafficServiceState();
		theApp.updateWidgets();
		eventBus.post(Event.APPLICATION_RESUMED);

		if (checked) {
			theApp.getTracker().sendUserGpsAllowed();
		} else {
			theApp.getTracker().sendUserGpsDisallowed();
		}
	}
	
	/**
	 * The 3G and WiFi toggles only store the flag and trigger no further updates.
	 */
	private void toggle3GEnabled(boolean checked) {
		theSettings.set3GAllowed(checked);
	}
	
	private void toggleWifiEnabled(boolean checked) {
		theSettings.setWifiAllowed(checked);
	}	
}
