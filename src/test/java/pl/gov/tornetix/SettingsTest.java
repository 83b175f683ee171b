/*
 * Tests the settings page: push type choices, vehicle type, language, GPS use, the action buttons,
 * the mobile data restriction and the CompoundButtonGroup behind the push radios. openSettings
 * sets up a returning user in Belarus, launches, delivers a push registration for the given token,
 * waits for the list and opens settings from the side menu. Each test passes its own token, so its
 * entry among the test server's registrations is separate from the others. pushStatus reads the
 * push_status value the server holds for a token.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.evtario.lib.views.CompoundButtonGroup;
import pl.gov.tornetix.pages.SettingsPage;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    private static Settings settings() {
        return TheApplication.getApplication().getSettings();
    }

    /** A returning user with a push registration, on the settings page. */
    private static ActivityController<MainActivity> openSettings(String token) {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> controller = AppHost.launch();
        // The registration intent is handled directly with this test's token, so later
        // registrations reach the server under an id the test knows.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token);
        Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
        MainActivity main = controller.get();
        // Waiting for the list rows before opening the side menu means the settings page opens
        // over a fully started app.
        AppHost.listRows(main);
        AppHost.sideMenu(main, R.id.menu_btn_settings);
        assertTrue(AppHost.page(main) instanceof SettingsPage);
        return controller;
    }

    private static String pushStatus(String token) {
        // This throws when the token is not registered yet, so it is only called after the test
        // has waited for the token to appear on the server.
        return AppHost.server().getRegistrations().get(token).get("push_status");
    }

    @Test
    public void pushChoicesAreStoredAndRegisteredAgain() {
        MainActivity main = openSettings("settings-push").get();
        AppHost.waitFor(() -> AppHost.server().getRegistrations().containsKey("settings-push"));
        // A new user starts with every push enabled.
        assertTrue(((RadioButton) main.findViewById(R.id.rb_settings_push_all)).isChecked());

        AppHost.click(main.findViewById(R.id.rb_settings_push_none));
        assertEquals(Settings.PUSH_NONE, settings().getPushType());
        assertFalse(((RadioButton) main.findViewById(R.id.rb_settings_push_all)).isChecked());
        // Choosing none stores PUSH_NONE and re-registers with push_status "0"; the change reaches
        // the server in the background.
        AppHost.waitFor(() -> "0".equals(pushStatus("settings-push")));

        AppHost.click(main.findViewById(R.id.rb_settings_push_selected));
        assertEquals(Settings.PUSH_SELECTED, settings().getPushType());
        // Choosing "selected" defaults the country to the user's own, here "by", and the status
        // goes back to "1".
        assertEquals("by", settings().getPushSelectedCountry());
        AppHost.waitFor(() -> "1".equals(pushStatus("settings-push")));
        Spinner countries = main.findViewById(R.id.s_settings_push_selected_country);
        assertTrue(countries.isEnabled());
        // Spinner position 2 stands for "ua"; the idle lets the selection listener store it before
        // the check.
        countries.setSelection(2);
        AppHost.idle();
        assertEquals("ua", settings().getPushSelectedCountry());

        AppHost.click(main.findViewById(R.id.rb_settings_push_favorites));
        assertEquals(Settings.PUSH_FAVORITES, settings().getPushType());
        // Switching to favourites clears the selected country and disables the spinner.
        assertNull(settings().getPushSelectedCountry());
        assertFalse(countries.isEnabled());
    }

    @Test
    public void vehicleTypeChangesTheViewWhenLeavingTheSettings() {
        MainActivity main = openSettings("settings-vehicle").get();
        AppHost.click(main.findViewById(R.id.rb_settings_vehicle_type_bus));
        // Choosing bus stores vehicle type 2 but leaves the traffic type at 0 while the settings
        // page is open.
        assertEquals(2, settings().getMyVehicleType());
        assertEquals(0, settings().getTrafficType());
        AppHost.sideMenu(main, R.id.menu_btn_times);
        // Leaving settings for the times page copies the vehicle type into the traffic type, and
        // the top bar icon describes buses.
        assertEquals(2, settings().getTrafficType());
        assertEquals("Buses", main.findViewById(R.id.top_bar_traffic_icon).getContentDescription().toString());
    }

    @Test
    public void languageChoiceRecreatesTheAppOnTheSettingsPage() {
        ActivityController<MainActivity> controller = openSettings("settings-language");
        RadioGroup languages = controller.get().findViewById(R.id.rg_settings_language);
        // Child 3 is the Ukrainian button; the frames call lets the recreation finish before the
        // checks.
        AppHost.click(languages.getChildAt(3));
        AppHost.frames(controller.get(), 300);
        assertEquals("uk", settings().getLanguage());
        assertEquals("uk", TheApplication.getApplication().getAppLocale().getLanguage());
        // After recreation the app comes back to the settings page, with the radio button tagged
        // "uk" checked and the texts loaded in Ukrainian.
        assertTrue(AppHost.page(controller.get()) instanceof SettingsPage);
        assertTrue(((RadioButton) controller.get().findViewById(R.id.rg_settings_language).findViewWithTag("uk")).isChecked());
        assertEquals("Налаштування", ((TextView) controller.get().findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals("Використовувати моє місцезнаходження (GPS)",
                ((CheckBox) controller.get().findViewById(R.id.cb_settings_gps_permission)).getText().toString());
    }

    @Test
    public void gpsUseStopsAndStartsTheTrafficService() {
        MainActivity main = openSettings("settings-gps").get();
        CheckBox gps = main.findViewById(R.id.cb_settings_gps_permission);
        assertTrue(gps.isChecked());
        // tap sends a touch instead of performClick; the first tap unchecks GPS use, stops
        // TrafficReportService and switches the top bar icon to its GPS-off image.
        AppHost.tap(gps);
        assertFalse(settings().isGPSAllowed());
        Intent stopped = Shadows.shadowOf(TheApplication.getApplication()).getNextStoppedService();
        assertEquals(TrafficReportService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(R.drawable.top_bar_ico_gps_off, Shadows.shadowOf(((android.widget.ImageView) main.findViewById(R.id.top_bar_menu_icon)).getDrawable()).getCreatedFromResId());

        // Started services are cleared, so the service read after the second tap comes from that
        // tap alone.
        Shadows.shadowOf(TheApplication.getApplication()).clearStartedServices();
        AppHost.tap(gps);
        assertTrue(settings().isGPSAllowed());
        Intent started = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService();
        assertEquals(TrafficReportService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void buttonsShareTeachOpenThePolicyAndThePhonesLocationSettings() {
        MainActivity main = openSettings("settings-buttons").get();
        // Each button is checked through the next activity it starts: a chooser for sharing, a
        // VIEW of the policy URL resource, and the system location settings.
        AppHost.click(main.findViewById(R.id.b_settings_share));
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(main).getNextStartedActivity().getAction());
        AppHost.click(main.findViewById(R.id.b_settings_privacy));
        Intent policy = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(main.getString(R.string.privacy_policy_url), policy.getDataString());
        AppHost.click(main.findViewById(R.id.b_settings_gps_phone));
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(main).getNextStartedActivity().getAction());

        AppHost.click(main.findViewById(R.id.b_settings_tutorial));
        // The tutorial overlay appears after an animation, so frames are run before its visibility
        // is checked.
        AppHost.frames(main, 600);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tutorial_contener).getVisibility());
        AppHost.click(main.findViewById(R.id.b_tutorial_next));
        AppHost.frames(main, 600);
        // Going through the tutorial from settings returns to the settings page, not the list.
        assertTrue(AppHost.page(main) instanceof SettingsPage);
    }

    @Test
    public void disallowedConnectionStopsDownloadsWithADialogLeadingToSettings() {
        MainActivity main = openSettings("settings-connection").get();
        // Unchecking this box forbids downloads over mobile data, and the active network is then
        // set to a mobile connection.
        AppHost.tap(main.findViewById(R.id.cb_settings_3g_permission));
        assertFalse(settings().is3GAllowed());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Going back leaves the settings page, so the later negative button can be seen returning
        // to it.
        main.onBackPressed();
        AppHost.idle();
        // Dialogs recorded earlier are discarded, so the latest dialog afterwards can only come
        // from the update request.
        ShadowDialog.reset();

        TheApplication.getApplication().getContent().requestUpdateQueues(main, true, true);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connection_not_allowed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's negative button leads back to the settings page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.page(main) instanceof SettingsPage);

        // Wi-Fi is still allowed.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the same request does reach the server, seen as a rise in the count of "queue"
        // calls.
        int before = AppHost.server().calls("queue");
        TheApplication.getApplication().getContent().requestUpdateQueues(main, true, true);
        AppHost.waitFor(() -> AppHost.server().calls("queue") > before);
    }

    @Test
    public void buttonGroupKeepsOneButtonCheckedAcrossRowsAndMapsIndices() {
        MainActivity main = openSettings("settings-group").get();
        CompoundButtonGroup group = main.findViewById(R.id.rg_settings_push);
        // check takes an index into the group rather than a view id: index 3 is the "selected"
        // button and index 1 is "favorites".
        group.check(3);
        assertEquals(R.id.rb_settings_push_selected, group.getCheckedView().getId());
        group.check(1);
        assertEquals(R.id.rb_settings_push_favorites, group.getCheckedView().getId());
        assertFalse(((RadioButton) main.findViewById(R.id.rb_settings_push_selected)).isChecked());
        // A button in a nested row unchecks the others when the user picks it.
        AppHost.click(main.findViewById(R.id.rb_settings_push_selected));
        assertFalse(((RadioButton) main.findViewById(R.id.rb_settings_push_favorites)).isChecked());
        assertEquals(R.id.rb_settings_push_selected, group.getCheckedView().getId());
        // Index -1 clears the group, after which no button counts as checked.
        group.check(-1);
        assertNull(group.getCheckedView());
    }
}
