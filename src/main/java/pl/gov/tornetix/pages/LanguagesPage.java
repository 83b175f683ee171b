/*
 * Lists one button per language code from the application and stores the tapped one as the app
 * language. Each code travels as its button's tag from onCreateView to onClick. onClick saves the
 * code, posts INITIAL_LANGUAGE_SELECTED on the default event bus and reports the selection to the
 * tracker.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.evtario.lib.Utils;

public class LanguagesPage extends AbstractFragment implements View.OnClickListener {

	public static final String TAG = "LanguagePage";
	
	public static LanguagesPage newInstance() {
		return new LanguagesPage();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.page_language, container, false);
		
		LinearLayout buttonsContainer = (LinearLayout)rootView.findViewById(R.id.page_language_buttons_container);
		for (String lang : theApp.getLanguages()) {
			Button btn = (Button)inflater.inflate(R.layout.view_page_language_btn, buttonsContainer, false);
			// The label resource is looked up by name, so code "pl" needs a string named
			// lang_name_pl; getIdentifier returns 0 when no such resource exists.
			int nameResId = getResources().getIdentifier("lang_name_" + lang, "string", theActivity.getPackageName());
			btn.setText(nameResId);
			btn.setTag(lang);
			btn.setOnClickListener(this);
			Utils.addPressedStateEffect(btn);
			buttonsContainer.addView(btn);
		}
		
		return rootView;
	}
	
	// Callbacks
	
	@Override
	public void onClick(View v) {
		String lang = (String)v.getTag();
		// Views that carry no language tag are ignored.
		if (lang != null) {
			theSettings.setLanguage(lang);
			EventBus.getDefault().post(Event.INITIAL_LANGUAGE_SELECTED);
			// The tracker gets the language read back from settings after it was stored.
			theApp.getTracker().sendUserLangSelected(theSettings.getLanguage());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		theActivity.setTopBarStartTitle(getString(R.string.page_title_start));
	}
	
	@Override
	public String getName() {
		return TAG;
	}
	
	@Override
	public void refreshScreen() {}
	
	@Override
	public boolean onTopBarClick(View v) {
		return false;
	}
}
