/*
 * Registers the device's push registration id with the app's backend by HTTP POST, retrying with
 * exponential backoff. register gets the URL and form body from Api and sends them through
 * performHttpRequest. On the first response it marks the device as registered in GCMRegistrar and
 * returns that response text. After five failed attempts it broadcasts a failure message through
 * GCMCommonUtilities.displayMessage and returns null. performHttpRequest turns every failure
 * except ConnectionNotAllowedException into an IOException so the retry loop can handle it.
 * register blocks in Thread.sleep, so it must not run on the main thread.
 */
package pl.gov.tornetix.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Random;

import pl.gov.tornetix.Api;
import pl.evtario.lib.ConnectionNotAllowedException;
import pl.evtario.lib.Debug;
import pl.evtario.lib.FileDownloader;

/**
 * Helper class used to communicate with the server.
 */
public final class GCMServerUtilities {

	private static final String TAG = "GCMServerUtilities";

	/**
	 * Worked example: with a jitter of 500, the waits between the five attempts are 2500, 5000,
	 * 10000 and 20000 ms. There is no wait after the fifth attempt.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();


	/**
	 * Register this account/device pair within the server.
	 * @throws ConnectionNotAllowedException 
	 *
	 */
	public static String register(Context context, String regId, String name, boolean eventAlgorithm) throws ConnectionNotAllowedException {
		Log.i(TAG, "GCM. registering device (regId = " + regId + ")");
		
		String serverUrl = Api.createRegisterGcmUrl();

		

		// Random jitter of 0 to 999 ms is added to the first wait only; each later wait doubles
		// it.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "GCM. Attempt #" + i + " to register");
			
			try {
				
				// eventAlgorithm is sent as 1 or 0. ConnectionNotAllowedException is not caught in
				// this loop, so it leaves register at once and skips the remaining attempts.
				String response = performHttpRequest(serverUrl, 
						Api.createRegisterGcmPost(regId, name, eventAlgorithm ? 1 : 0));
				
				Log.d(TAG, "GCM. Server registered (3-rd party).");
				Log.d(TAG, "GCM. Server response: " + response);
    			GCMRegistrar.setRegisteredOnServer(context, true);
				
				Debug.debug("Registered on 3rd party server: " + response);
				return response;
			} catch (IOException e) {
				// Retries on any error.
				Log.e(TAG, "GCM. Failed to register on attempt " + i, e);
				// Leaves the loop without sleeping after the last attempt and goes on to the
				// failure broadcast.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "GCM. Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted - exit.
					Log.d(TAG, "GCM. Thread interrupted: abort remaining retries!");
					// Sets the interrupt flag again so the caller can still see the interruption.
					// This path returns null without the failure broadcast.
					Thread.currentThread().interrupt();
					return null;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		Log.e(TAG, "GCM. Max attepmts reached. NOT registered on 3-rd party server.");

		GCMCommonUtilities.displayMessage(context, "GCM. Max attepmts reached. NOT registered on 3-rd party server.");
		return null;
	}

	
	/**
	 * Does nothing; unregistering on the server is not supported.
	 */
	public static void unregister(Context context, String regId) {
	}

	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param content request body.
	 *
	 * @throws IOException when no response was received.
	 * @throws ConnectionNotAllowedException 
	 */
	public static String performHttpRequest(String endpoint, String content) throws IOException, ConnectionNotAllowedException 
	
	{
		FileDownloader fd = new FileDownloader(endpoint);
		// The body from the caller is sent as a form-encoded POST.
		fd.setHeaders(new String[]{"Content-Type: application/x-www-form-urlencoded"});
		fd.setPostData(content);
		
		String retVal = null; 
		try
		{
			retVal = fd.downloadString();
		}
		catch (ConnectionNotAllowedException e)
		{
			// Rethrown as is so callers can tell a refused connection apart from an ordinary I/O
			// failure.
			throw e;
		}
		catch (Throwable e) {
			
			// Any other error is logged and turned into a null result, which the check below
			// reports as an IOException carrying the HTTP response code.
			Debug.noticeException(e);
			retVal = null;
		}

		if (null == retVal)
			throw new IOException("HTTP Error " + fd.getResponseCode());
		
		return retVal;
	}

}
