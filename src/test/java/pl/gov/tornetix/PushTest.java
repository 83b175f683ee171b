/*
 * Tests push handling: registering with the server, showing a notification for an incoming push,
 * and opening the message when the notification is tapped. deliver builds GCMIntentService for an
 * intent, calls onHandleIntent directly and then idles, the way a message from the push service
 * would reach the app. push builds a receive intent carrying the id, message and checkpoint_id
 * extras, and posted reads notification 0 from the shadow NotificationManager. Each test sets up a
 * returning user and launches before delivering anything.
 */
package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import pl.gov.tornetix.pages.MessageFullPage;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** The host's part: the push service delivers an intent to the app's GCMIntentService. */
    private static void deliver(Intent intent) {
        // AppHost.idle runs after the handler, so work the handler queued has finished before the
        // caller asserts on notifications or server state.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
        AppHost.idle();
    }

    private static Intent push(String id, String message, String checkpointId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("id", id).putExtra("message", message).putExtra("checkpoint_id", checkpointId);
    }

    private static Notification posted() {
        NotificationManager nm = (NotificationManager) TheApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is read and getNotification returns null when none is posted, which
        // the filtering test relies on; pushes that do show reuse this id, so the test cancels
        // between pushes it wants to tell apart.
        return Shadows.shadowOf(nm).getNotification(0);
    }

    @Test
    public void aNewRegistrationIdReachesTheServerAtOnce() {
        AppHost.returningUser("uk", Content.Country.UKRAINA, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        // The registration the app asked for when it started.
        Intent registration = null;
        // Every started service is drained, and the last one aimed at GCMIntentService is kept,
        // because the app also starts other services at launch; if there were none, the next line
        // would fail on null.
        for (Intent i = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService(); i != null;
                i = Shadows.shadowOf(TheApplication.getApplication()).getNextStartedService()) {
            if (GCMIntentService.class.getName().equals(i.getComponent().getClassName())) {
                registration = i;
            }
        }
        String token = registration.getStringExtra("registration_id");
        deliver(registration);
        AppHost.waitFor(() -> AppHost.server().getRegistrations().containsKey(token));
        // The "uk" language is registered on the server as "ua".
        assertEquals("ua", AppHost.server().getRegistrations().get(token).get("lang"));
        assertEquals("android", AppHost.server().getRegistrations().get(token).get("device_type"));
    }

    @Test
    public void aPushIsNotifiedAndItsTapOpensTheMessage() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        // The crossing list is brought up before the push arrives; the tapped notification is then
        // expected to open a message for crossing 3.
        AppHost.listRows(main.get());
        deliver(push("n3-1", "Roadworks at Slawatycze", "3"));
        Notification notification = posted();
        assertEquals("Roadworks at Slawatycze", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's saved intent is handed to the running activity as a new intent, the
        // way a tap on the notification would deliver it.
        main.newIntent(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
        AppHost.waitFor(() -> AppHost.page(main.get()) instanceof MessageFullPage);
        // The page shows the stored message title for this push, not the short text from the
        // notification.
        assertEquals("Roadworks before Slawatycze – Domachevo",
                ((TextView) main.get().findViewById(R.id.message_item_title)).getText().toString());
    }

    @Test
    public void aPushWithoutACrossingOpensTheFirstCrossingsMessage() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.listRows(main.get());
        String first = TheApplication.getApplication().getContent().getCheckpoins().get(0).getId();
        // checkpoint_id "0" names no crossing, and the push id is built as "n" plus the first
        // crossing's id plus "-1", matching the "n3-1" form used for crossing 3.
        deliver(push("n" + first + "-1", "General notice", "0"));
        main.newIntent(Shadows.shadowOf(posted().contentIntent).getSavedIntent());
        AppHost.waitFor(() -> AppHost.page(main.get()) instanceof MessageFullPage);
    }

    @Test
    public void pushTypeFiltersWhichPushesAreShown() {
        AppHost.returningUser("en", Content.Country.BIALORUS, 0);
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.listRows(main.get());
        Settings settings = TheApplication.getApplication().getSettings();
        NotificationManager nm = (NotificationManager) TheApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // PUSH_NONE: no notification is posted for any push.
        settings.setPushType(Settings.PUSH_NONE, null);
        deliver(push("a", "none", "1"));
        assertNull(posted());

        settings.setPushType(Settings.PUSH_FAVORITES, null);
        // PUSH_FAVORITES: a push for crossing 1 is dropped until that crossing is made a
        // favourite, and after that it is shown.
        deliver(push("b", "not a favourite", "1"));
        assertNull(posted());
        TheApplication.getApplication().getContent().toggleFavorite("1");
        deliver(push("c", "a favourite", "1"));
        assertEquals("a favourite", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The posted notification is cancelled, so the next posted() reads only what the following
        // push produces.
        nm.cancelAll();

        settings.setPushType(Settings.PUSH_SELECTED, "ua");
        // PUSH_SELECTED with "ua": a push for crossing 1 is dropped, crossing 11 is shown, and a
        // push with checkpoint_id "0" is shown whichever country is selected.
        deliver(push("d", "Belarus", "1"));
        assertNull(posted());
        deliver(push("e", "Ukraine", "11"));
        assertEquals("Ukraine", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        nm.cancelAll();
        deliver(push("f", "for everyone", "0"));
        assertTrue(posted() != null);
    }
}
