/*
 * Thin wrappers over Android view and notification APIs: removing a global layout listener and
 * building a notification on the application's push channel.
 */
package pl.evtario.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.app.NotificationCompat;

import pl.gov.tornetix.TheApplication;

public class ViewCompat
{
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public static Notification getNotification(Context context, int iconResId, String title, String ticker, long when, PendingIntent intent)
	{
		// The ticker string is shown both as the ticker and as the content text.
		return new NotificationCompat.Builder(context, TheApplication.PUSH_NOTIFICATION_CHANNEL)
				.setSmallIcon(iconResId)
				.setTicker(ticker)
				.setWhen(when)
				.setContentTitle(title)
				.setContentText(ticker)
				.setContentIntent(intent)
				.build();
	}

}
