/*
 * Robolectric tests walk the app's first-run screens through AppHost. Each test launches
 * MainActivity, clicks or taps a button on the current page fragment, then checks which page
 * follows and what Settings now holds. Tests that start partway through first call
 * AppHost.returningUser and then clear one stored choice, so the launch stops on that choice's
 * page. Some steps finish later than the click, and AppHost.waitFor polls for those results. After
 * every test, tearDown calls AppHost.endProcess, so each test starts with its own launch.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import pl.gov.tornetix.pages.CheckpointListPage;
import pl.gov.tornetix.pages.CountriesPage;
import pl.gov.tornetix.pages.GeolocationAllowPage;
import pl.gov.tornetix.pages.LanguagesPage;
import pl.gov.tornetix.pages.PolitykaAllowPage;
import pl.gov.tornetix.pages.TrafficTypePage;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Runs after every test, whether it passed or failed, so no test starts inside the process
     * that the previous test left behind.
     */
    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /**
     * The settings are looked up on every call instead of being kept in a field, so they come from
     * whichever application instance is current after a relaunch or a language change.
     */
    private static Settings settings() {
        return TheApplication.getApplication().getSettings();
    }

    @Test
    public void firstRunAsksEachStepInOrderThenShowsTheList() {
        // No returningUser call is made here, so this launch follows the first-run path, which
        // starts at the language page.
        ActivityController<MainActivity> controller = AppHost.launch();
        // All three location permissions are granted before the GPS step is reached, and the test
        // expects the later Yes click on that page to move straight on to the traffic type page.
        Shadows.shadowOf(TheApplication.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(AppHost.page(controller.get()) instanceof LanguagesPage);
        ViewGroup languages = AppHost.page(controller.get()).getView().findViewById(R.id.page_language_buttons_container);
        // Child 1 of the container is the English button, as StartTest checks, so the texts
        // asserted later are the English ones.
        AppHost.click(languages.getChildAt(1));
        assertTrue(AppHost.page(controller.get()) instanceof PolitykaAllowPage);
        AppHost.click(controller.get().findViewById(R.id.b_polityka_yes));
        assertTrue(AppHost.page(controller.get()) instanceof GeolocationAllowPage);
        AppHost.click(controller.get().findViewById(R.id.b_gps_yes));
        assertTrue(AppHost.page(controller.get()) instanceof TrafficTypePage);
        AppHost.click(controller.get().findViewById(R.id.page_traffic_car));
        assertTrue(AppHost.page(controller.get()) instanceof CountriesPage);
        AppHost.click(controller.get().findViewById(R.id.page_countries_belarus));
        // Choosing a country does not lead straight to the list: the tutorial overlay is shown
        // first and has to be dismissed with Next.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_tutorial_contener).getVisibility());
        AppHost.click(controller.get().findViewById(R.id.b_tutorial_next));
        // The list page arrives after the tutorial is closed, not synchronously with the click, so
        // the test polls for it instead of asserting at once.
        AppHost.waitFor(() -> AppHost.page(controller.get()) instanceof CheckpointListPage);
        // The top bar shows the chosen country as a two-letter code, so Belarus appears as "BY".
        assertEquals("BY", ((TextView) controller.get().findViewById(R.id.top_bar_title)).getText().toString());
    }

    @Test
    public void languageChoiceRecreatesInItAndRegistersForPush() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity first = controller.get();
        // The host's part: the push service answers the registration the app asked for at start.
        Intent registration = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService();
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, registration).create().get();
        gcm.onHandleIntent(registration);
        // The registration id is read from the same intent, and the server's registrations are
        // looked up by this id further down.
        String token = registration.getStringExtra("registration_id");

        ViewGroup languages = AppHost.page(first).getView().findViewById(R.id.page_language_buttons_container);
        // Child 0 is the Polish button, so the stored language and the app locale both become
        // "pl".
        AppHost.click(languages.getChildAt(0));

        // Picking a language recreates the activity, so the first instance is destroyed, and
        // controller.get() returns the new activity from here on.
        assertTrue(first.isDestroyed());
        assertEquals("pl", settings().getLanguage());
        assertEquals("pl", TheApplication.getApplication().getAppLocale().getLanguage());
        assertTrue(AppHost.page(controller.get()) instanceof PolitykaAllowPage);
        // The button and title texts come out in Polish, which shows that the recreated activity
        // loaded its resources under the new locale.
        assertEquals("Tak", ((Button) controller.get().findViewById(R.id.b_polityka_yes)).getText().toString());
        assertTrue(((TextView) controller.get().findViewById(R.id.page_polityka_title)).getText().toString()
                .startsWith("Polityka prywatności: aplikacja wysyła"));
        // The language change re-sends the registration to the server in the background, so the
        // test waits until the token shows up there.
        AppHost.waitFor(() -> AppHost.server().getRegistrations().containsKey(token));
        Map<String, String> registered = AppHost.server().getRegistrations().get(token);
        assertEquals("pl", registered.get("lang"));
        // A new registration is sent with push_status "1"; SettingsTest shows this value turning
        // to "0" once pushes are switched off.
        assertEquals("1", registered.get("push_status"));
    }

    @Test
    public void acceptingThePrivacyPolicyStoresItAndRefusingExits() {
        // Only the stored policy consent is cleared after the returning-user setup, so the launch
        // stops on the policy page.
        AppHost.returningUser("en", null, -1);
        settings().setPolitykaAllowed(false);
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.page(main) instanceof PolitykaAllowPage);
        assertTrue(main.findViewById(R.id.drawer) instanceof androidx.drawerlayout.widget.DrawerLayout);
        // The drawer can't be opened while the onboarding locks the top bar.
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer)).getDrawerLockMode(android.view.Gravity.LEFT));

        AppHost.click(main.findViewById(R.id.b_polityka_yes));
        assertTrue(settings().isPolitykaAllowed());
        // For this returning user, accepting the policy skips the GPS page and moves straight on
        // to the traffic type page.
        assertTrue(AppHost.page(main) instanceof TrafficTypePage);

        // The consent is cleared again and the app is relaunched, so the refusal path starts from
        // the policy page as well.
        settings().setPolitykaAllowed(false);
        MainActivity again = AppHost.launch().get();
        // The current manager is saved so that the finally block can put it back and leave later
        // tests unaffected.
        SecurityManager before = System.getSecurityManager();
        // The status is held in a one-element array because the anonymous class can only capture
        // an effectively final local, while it still needs to write a value here; -1 means no exit
        // was requested.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // The empty override lets every other permission check pass, so only exit is
            // intercepted.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status is recorded and then an exception is thrown, so System.exit never
                // ends the test JVM; the exception comes back out of performClick.
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            again.findViewById(R.id.b_polityka_no).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // Status 0 shows that refusing the policy asked for a normal exit, and the check that
        // follows shows that the refusal was not stored as consent.
        assertEquals(0, exitStatus[0]);
        assertFalse(settings().isPolitykaAllowed());
    }

    @Test
    public void thePolicyPageAsksForThePolicyAlsoWithLocationSwitchedOff() {
        AppHost.returningUser("en", null, -1);
        settings().setPolitykaAllowed(false);
        // Location is switched off to check that the policy page keeps its own title and does not
        // turn into a location prompt, unlike the GPS page in
        // gpsAllowedButSwitchedOffOffersThePhonesLocationSettings.
        Shadows.shadowOf((LocationManager) TheApplication.getApplication().getSystemService(LocationManager.class))
                .setLocationEnabled(false);
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.page(main) instanceof PolitykaAllowPage);
        assertEquals(main.getString(R.string.polityka_title), ((TextView) main.findViewById(R.id.page_polityka_title)).getText().toString());
        assertEquals("No", ((Button) main.findViewById(R.id.b_polityka_no)).getText().toString());
        Button yes = main.findViewById(R.id.b_polityka_yes);
        assertEquals("Yes", yes.getText().toString());
        AppHost.click(yes);
        assertTrue(settings().isPolitykaAllowed());
    }

    @Test
    public void gpsConsentStartsTheTrafficServiceOrIsStoredAsRefused() {
        AppHost.returningUser("en", null, -1);
        // Only the GPS consent is cleared, so this launch stops on the geolocation page.
        settings().setGPSAllowed(false);
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.page(main) instanceof GeolocationAllowPage);
        // Services started during launch are discarded, so the next started service read below can
        // only have come from the Yes click.
        Shadows.shadowOf(TheApplication.getApplication()).clearStartedServices();

        AppHost.click(main.findViewById(R.id.b_gps_yes));
        assertTrue(settings().isGPSAllowed());
        Intent service = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService();
        assertEquals(TrafficReportService.class.getName(), service.getComponent().getClassName());

        settings().setGPSAllowed(false);
        // The relaunch shows the GPS page again, this time to test refusal, which is stored as
        // false and moves the flow on to the traffic type page.
        MainActivity again = AppHost.launch().get();
        AppHost.click(again.findViewById(R.id.b_gps_no));
        assertFalse(settings().isGPSAllowed());
        assertTrue(AppHost.page(again) instanceof TrafficTypePage);
    }

    @Test
    public void gpsAllowedButSwitchedOffOffersThePhonesLocationSettings() {
        // This user has completed onboarding with Belarus chosen, and location is then switched
        // off at the system level.
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        Shadows.shadowOf((LocationManager) TheApplication.getApplication().getSystemService(LocationManager.class))
                .setLocationEnabled(false);
        MainActivity main = AppHost.launch().get();
        // Opening the forecast from the side menu with location switched off leads to the
        // geolocation page, whose Yes button now reads "Settings" and whose title reports the
        // switched-off state.
        AppHost.sideMenu(main, R.id.menu_btn_forecast);
        assertTrue(AppHost.page(main) instanceof GeolocationAllowPage);
        Button settingsButton = main.findViewById(R.id.b_gps_yes);
        assertEquals("Settings", settingsButton.getText().toString());
        assertEquals("Location is turned off", ((TextView) main.findViewById(R.id.page_geolocation_title)).getText().toString());

        AppHost.click(settingsButton);
        // The button leaves the app: it starts the system activity for location source settings.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }

    @Test
    public void vehicleAndCountryChoicesAreStoredAndSetTheView() {
        // This user has no country set, so the launch ends on the traffic type page and then the
        // country page, which are the two pages the test clicks through.
        AppHost.returningUser("en", null, -1);
        MainActivity main = AppHost.launch().get();
        AppHost.click(main.findViewById(R.id.page_traffic_truck));
        assertEquals(1, settings().getMyVehicleType());
        // Choosing truck sets both the vehicle type and the traffic type to 1; SettingsTest shows
        // the bus choice setting only the vehicle type until the settings page is left.
        assertEquals(1, settings().getTrafficType());

        AppHost.click(main.findViewById(R.id.page_countries_ukraine));
        assertEquals(Content.Country.UKRAINA, settings().getCountry());
        // The side menu's current-country label is updated by the choice, before the list page is
        // reached.
        assertEquals("Ukraine", ((TextView) main.findViewById(R.id.menu_btn_current_country_textview)).getText().toString());
        AppHost.waitFor(() -> AppHost.page(main) instanceof CheckpointListPage);
        // Ukraine appears as "UA" in the top bar.
        assertEquals("UA", ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
    }

    @Test
    public void tutorialLinksTheTopBarIconsToTheirHintsUntilClosed() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        // The flag is cleared so that this launch shows the tutorial overlay over the list.
        settings().setTutorialAlreadyShown(false);
        MainActivity main = AppHost.launch().get();
        View overlay = main.findViewById(R.id.ll_tutorial_contener);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(main.findViewById(R.id.tv_tutorial_0_hint_0));
        // The flag is already set again while the overlay is still open, so showing the tutorial
        // is what stores it, not closing it.
        assertTrue(settings().isTutorialAlreadyShown());

        // The tutorial opens the side menu; its Close button is drawn over it and takes a finger's tap.
        AppHost.frames(main, 600);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerOpen(Gravity.LEFT));
        AppHost.tap(main.findViewById(R.id.b_tutorial_close));
        // Closing the tutorial hides the overlay, and the list page then appears without a further
        // click.
        assertEquals(View.GONE, overlay.getVisibility());
        AppHost.waitFor(() -> AppHost.page(main) instanceof CheckpointListPage);
    }
}
