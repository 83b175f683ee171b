/*
 * Holds the shared constants for push messaging and three helpers that use them. displayMessage
 * sends an in-app broadcast under a package-specific action. generateNotification posts a
 * status-bar notification that opens MainActivity with the push data as extras. isSpecialPushId
 * picks out the LOCAL_NOTIFICATION_ ids. The sender id and the broadcast action are read from the
 * application object when the class is first loaded, so TheApplication.getApplication() must
 * already return the running application before any member here is touched.
 */
package pl.gov.tornetix.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import pl.gov.tornetix.MainActivity;
import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;
import pl.evtario.lib.ViewCompat;

/**
 * Common configuration and utilities for GCM Sender
 * and Receiver.
 */
public class GCMCommonUtilities {

	/**
	 * Your project id, you can get it from google developer page.
	 */
	public static final String GCM_SENDER_ID = 	TheApplication.getApplication().getString(R.string.google_gcm_sender_id);
	
	

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String GCM_DISPLAY_MESSAGE_ACTION =
							TheApplication.getApplication().getPackageName() + ".GCM_DISPLAY_MESSAGE_ACTION";


	/**
	 * Extra params identifier for message received. (string)
	 */
	public static final String GCM_EXTRA_MESSAGE = "message";
	/**
	 * Optional extra that displayMessage adds only when an action is given, so receivers must
	 * treat it as possibly absent.
	 */
	public static final String GCM_EXTRA_ACTION = "action";
	
	public static final String GCM_UNREGISTER_URL = null;


	
	
  
    /**
     * Same as the three-argument form, but the broadcast carries no action extra.
     */
    public static void displayMessage(Context context, String message)
    {
    	displayMessage(context, message, null);
    }
    
    public static void displayMessage(Context context, String message, String action)
    {
        // The action string includes the package name, so receivers must filter on exactly
        // GCM_DISPLAY_MESSAGE_ACTION to get these messages.
        Intent intent = new Intent(GCM_DISPLAY_MESSAGE_ACTION);
        intent.putExtra(GCM_EXTRA_MESSAGE, message);
        
        if (null != action)
        	intent.putExtra(GCM_EXTRA_ACTION, action);
        
        context.sendBroadcast(intent);
    }
    
    /**
     * The three LOCAL_NOTIFICATION_ values below are the only ids isSpecialPushId accepts.
     */
    public static final String GCM_PUSH_DATA = "pushData";
    public static final String LOCAL_NOTIFICATION_CLOSE_TO_CHECKPOINT = "LOCAL_NOTIFICATION_CLOSE_TO_CHECKPOINT";
    public static final String LOCAL_NOTIFICATION_UNKNOWN = "LOCAL_NOTIFICATION_UNKNOWN";
    public static final String LOCAL_NOTIFICATION_WIDGET = "LOCAL_NOTIFICATION_WIDGET";
    
    public static void generateNotification(Context context, String message, String checkpointId, String pushMessageId, String pushDirectionId)
    {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("pushMessage", message);
        notificationIntent.putExtra("pushChekpointId", checkpointId);
        notificationIntent.putExtra("pushMessageId", pushMessageId);
        notificationIntent.putExtra("pushDirection", pushDirectionId);
        // A data URI that differs on each call makes every Intent distinct under
        // Intent.filterEquals. Without it, PendingIntent.getActivity with request code 0 could
        // return an earlier PendingIntent that still holds old extras.
        notificationIntent.setData(Uri.parse("something://"+System.currentTimeMillis()));
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_MUTABLE);

        
        Notification notification = ViewCompat.getNotification(context,R.drawable.icon_notif, title, message, when, intent);
        
       
        // DEFAULT_ALL turns on the default sound, vibration and lights, and FLAG_AUTO_CANCEL
        // removes the notification once it is tapped.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
       
        
        // The id is always 0, so each new notification replaces the one shown before instead of
        // stacking.
        notificationManager.notify(0, notification);

    }

	/**
	 * Case-sensitive match against the three LOCAL_NOTIFICATION_ constants; a null id or any other
	 * string gives false.
	 */
	public static boolean isSpecialPushId(String id) {

		if (null == id)
			return false;

		if (id.equals(LOCAL_NOTIFICATION_CLOSE_TO_CHECKPOINT))
			return true;

		if (id.equals(LOCAL_NOTIFICATION_UNKNOWN))
			return true;

		if (id.equals(LOCAL_NOTIFICATION_WIDGET))
			return true;

		return false;
	}

		
	
}
