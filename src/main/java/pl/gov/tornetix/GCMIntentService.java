/*
 * Handles GCM push callbacks. A new registration id goes to EventBus subscribers, and an
 * unregistration is passed to the server only if the registrar marks the device as registered
 * there. Each incoming message is filtered by the user's push setting and then becomes a
 * notification. A SERVICE_NOT_AVAILABLE error waits 10 to 20 seconds and registers again.
 * messageReceived is public and static, so it takes any intent that has the same extras.
 */
package pl.gov.tornetix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.greenrobot.event.EventBus;

import pl.gov.tornetix.gcm.GCMCommonUtilities;
import pl.gov.tornetix.gcm.GCMServerUtilities;
import pl.gov.tornetix.model.CheckpointDef;
import pl.evtario.lib.Debug;

public class GCMIntentService extends GCMBaseIntentService {
	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
	/**
	 * This is the base wait in ms. onError adds a random extra of up to the same amount.
	 */
	private static final long REGISTER_RETRY_DELAY = 10000;

	public GCMIntentService() {
		super(GCMCommonUtilities.GCM_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Debug.info("GCM. Device registered.");
		Debug.debug("GCM. Device registered: regId = " + registrationId);

		// The id is not sent to the server here. Subscribers receive it as a bare Intent with the
		// extra "regId".
		Intent intent = new Intent();
		intent.putExtra("regId", registrationId);
		EventBus.getDefault().post(intent);
	}

	@Override
	protected void onUnregistered(final Context context, String registrationId) {
		Debug.info("GCM. Device unregistered");
		GCMCommonUtilities.displayMessage(context, "Unregistered: " + registrationId);
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMServerUtilities.unregister(context, registrationId);
		} else {
			Log.i(TAG, "GCM. Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		messageReceived(context, intent);
	}

	/**
	 * Needs TheApplication to exist, because it reads content and settings from it. A missing id
	 * falls back to LOCAL_NOTIFICATION_UNKNOWN.
	 */
	public static void messageReceived(Context context, Intent intent) {
		if (intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			Debug.info("GCM. Received message");
			String id = bundle.getString("id");
			if (id == null) {
				id = GCMCommonUtilities.LOCAL_NOTIFICATION_UNKNOWN;
			}
			String message = bundle.getString("message");
			String checkpointId = bundle.getString("checkpoint_id");
			// "0" means no particular checkpoint. With a null checkpoint, the favorites and
			// selected filters leave show true, so the message is shown.
			if ("0".equals(checkpointId)) {
				checkpointId = null;
			}
			Debug.info("GCM. Received message " + message + "  (" + checkpointId + ")");

			TheApplication app = TheApplication.getApplication();
			Content content = app.getContent();
			Settings settings = app.getSettings();
			boolean show = true;
			// Any push type other than all, favorites and selected country shows nothing.
			switch (settings.getPushType()) {
				case Settings.PUSH_ALL:
					show = true;
					break;

				case Settings.PUSH_FAVORITES:
					if (checkpointId != null) {
						show = content.isFavorite(checkpointId);
					}
					break;

				case Settings.PUSH_SELECTED:
					if (checkpointId != null) {
						CheckpointDef chp = content.getCheckpointById(checkpointId);
						String country = settings.getPushSelectedCountry();
						// A checkpoint missing from local content hides the message, as does one
						// whose country differs from the selected country.
						show = (chp != null && chp.getCountry().equals(country));
					}
					break;

				default:
					show = false;
					break;
			}

			// generate notification
			if (show) {
				GCMCommonUtilities.generateNotification(context, message, checkpointId, id, null);
			} else {
				Debug.info("GCM. Message ignored.");
			}
		} else {
			Debug.info("GCM. Received message (no-extras)");
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Debug.info("GCM. Received error: " + errorId);
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
			// Math.random is in [0,1), so backoff runs from 10000 up to just under 20000 ms, e.g.
			// 0.5 gives 15000.
			long backoff = REGISTER_RETRY_DELAY + (long) (Math.random() * REGISTER_RETRY_DELAY);
			Debug.info("GCM. GCM not registered. Trying again in ms.");
			try {
				// Blocks the callback thread. An interrupt ends the wait early, and registration
				// is then retried at once.
				Thread.sleep(backoff);
			} catch (InterruptedException e) {
			}
			GCMRegistrar.register(this, GCMCommonUtilities.GCM_SENDER_ID);
		} else {
			// Any other error id is not retried, only reported.
			GCMCommonUtilities.displayMessage(context, "GCM. Received error: " + errorId, errorId);
		}
	}
}
