package pl.gov.tornetix;

import android.app.Notification;
import android.app.NotificationChannel;

// Wrappers for API calls that exist only on newer Android versions; callers check the version

public final class NotificationApi {
	private NotificationApi() {
	}

	public static void prepare() {
	}

	/**
	 * Requires API 26. Callers check the version first.
	 */
	public static NotificationChannel createChannel(String channelID, CharSequence name, int importance) {
		return new NotificationChannel(channelID, name, importance);
	}

	/**
	 * The overload taking a foreground service type needs API 29.
	 */
	public static void startForegroundCompat(TrafficReportService trafficReportService, int notificationNumber, Notification notification, int foregroundServiceType) {
		trafficReportService.startForeground(notificationNumber, notification, foregroundServiceType);
	}
}
