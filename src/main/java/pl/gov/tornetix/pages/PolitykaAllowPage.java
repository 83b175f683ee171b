/*
 * Asks the user to accept the policy before using the app. Accepting stores the consent in
 * settings, posts APPLICATION_RESUMED and returns to the start page. Declining ends the process.
 * newInstance passes initialAsk, which onStart uses to choose the top bar title.
 */
package pl.gov.tornetix.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pl.gov.tornetix.Event;
import pl.gov.tornetix.R;
import pl.evtario.lib.Utils;

public class PolitykaAllowPage extends AbstractFragment implements View.OnClickListener {

    public static final String TAG = "PolitykaAllowPage";

    public static PolitykaAllowPage newInstance(boolean initialAsk) {
        PolitykaAllowPage page = new PolitykaAllowPage();
        Bundle args = new Bundle();
        args.putBoolean("initialAsk", initialAsk);
        page.setArguments(args);
        return page;
    }

    /**
     * True when shown among the first-run prompts, which shows the start title instead of an empty
     * one.
     */
    private boolean initialAsk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialAsk = getArguments().getBoolean("initialAsk");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_polityka_allow, container, false);

        // Init UI
        Button button = (Button) rootView.findViewById(R.id.b_polityka_yes);
        Button noButton = (Button) rootView.findViewById(R.id.b_polityka_no);
        Utils.addPressedStateEffect(button);
        Utils.addPressedStateEffect(noButton);
        button.setOnClickListener(this);
        noButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the start page without storing any choice.
        theActivity.showStartPage();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (initialAsk) {
            theActivity.setTopBarStartTitle(getString(R.string.page_title_start));
        } else {
            theActivity.setTopBarStartTitle("");
        }
        refreshScreen();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean onTopBarClick(View v) {
        return false;
    }

    @Override
    public void refreshScreen() {
    }

    // Callbacks

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_polityka_yes:

                theSettings.setPolitykaAllowed(true);
                break;

            case R.id.b_polityka_no:
                // System.exit ends the process, so the event post and navigation below run only
                // after the yes button.
                System.exit(0);
                break;
        }

        // Posted after the consent is stored, so listeners of APPLICATION_RESUMED see the new
        // setting.
        eventBus.post(Event.APPLICATION_RESUMED);
        theActivity.showStartPage();
    }
}
