/*
 * Shows three country choices and turns a tap on one into a saved country setting, a bus event and
 * a tracker report. newInstance stores the initialSelection flag in the fragment arguments and
 * onCreate reads it back. onCreateView tags each choice view with its Content.Country, and onClick
 * reads that tag to decide what to save and which of two events to post.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;

public class CountriesPage extends AbstractFragment implements View.OnClickListener {

    public static final String TAG = "CountriesPage";

    /**
     * Set only from the fragment arguments in onCreate, so it is restored along with those
     * arguments when the fragment is recreated.
     */
    private boolean initialSelection;

    /**
     * Build the page through this factory: onCreate calls getArguments() without a null check, so
     * the page needs its arguments set here.
     */
    public static CountriesPage newInstance(boolean initialSelection) {
        CountriesPage ret = new CountriesPage();
        Bundle args = new Bundle();
        args.putBoolean("initialSelection", initialSelection);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        initialSelection = args.getBoolean("initialSelection");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.page_country, container, false);
        View b = ret.findViewById(R.id.page_countries_belarus);
        View r = ret.findViewById(R.id.page_countries_russia);
        View u = ret.findViewById(R.id.page_countries_ukraine);
        b.setOnClickListener(this);
        r.setOnClickListener(this);
        u.setOnClickListener(this);
        // The tags carry each country to onClick, which is the one listener shared by all three
        // views.
        b.setTag(Content.Country.BIALORUS);
        r.setTag(Content.Country.ROSJA);
        u.setTag(Content.Country.UKRAINA);

        return ret;
    }

    @Override
    public void refreshScreen() {
    }

    @Override
    public void onClick(View v) {
        Content.Country c = (Content.Country) v.getTag();
        // A view without a Content.Country tag is ignored, so nothing is saved, posted or tracked
        // for it.
        if(c != null) {
            theSettings.setCountry(c);
            if(initialSelection) {
                EventBus.getDefault().post(Event.INITIAL_COUNTRY_SELECTED);
            } else {
                EventBus.getDefault().post(Event.COUNTRY_SELECTED);
            }
            
            theApp.getTracker().sendUserCountrySelected(c.getCode());
            
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        theActivity.setTopBarStartTitle(getString(R.string.page_title_start));
    }

    @Override
    public boolean onTopBarClick(View v) {
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

}
