package pl.gov.tornetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;

/**
 * The app's helpers on top of the library ones.
 */
public class Utils extends pl.evtario.lib.Utils {

	/**
	 * Offers the app's store link to any app that shares text, and counts the share.
	 */
	public static void shareApplication(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
				+ ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.app_name)));
		TheApplication.getApplication().getTracker().sendShare();
	}

	/**
	 * "2024-06-10" becomes the long date in the app's language, e.g. "June 10, 2024". Text that
	 * is not such a date is returned as it is.
	 */
	public static CharSequence reformatDateLong(Context context, String yyyyMMdd) {
		Locale locale = TheApplication.getApplication().getAppLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			parser.setLenient(false);
			return DateFormat.getDateInstance(DateFormat.LONG, locale).format(parser.parse(yyyyMMdd));
		} catch (ParseException e) {
			return yyyyMMdd;
		}
	}
}
