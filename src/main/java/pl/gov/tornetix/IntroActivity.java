/*
 * Shows the splash screen. onCreate sets the traffic type to the user's vehicle type and starts
 * direction detection, server time sync, the checkpoint database download and the queue download.
 * onStart starts a background thread that waits about two seconds, then opens MainActivity and
 * finishes. The activityDestroyed flag stops that navigation once the activity is finishing or
 * destroyed.
 */
package pl.gov.tornetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import pl.evtario.lib.Debug;

public class IntroActivity extends Activity {
	/**
	 * Written on the UI thread and read on the splash thread, hence volatile.
	 */
	private volatile boolean activityDestroyed;
	// Splash screen timer
	private int mSplashTime = 2000;
	private Thread splashTread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		TheApplication app = (TheApplication) getApplication();

		activityDestroyed = false;

		// wyświetlenie wersji (tryb debug)
		if (Debug.getMode() >= Debug.DEBUG) {
			try {
				TextView splashVersion = (TextView) findViewById(R.id.splash_version);
				splashVersion.setText("v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n" + "build " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		//ustawienie danych
		Settings settings = app.getSettings();
		//ustaw typ ruchu na typ mojego pojazdu
		int vehicleType = settings.getMyVehicleType();
		settings.setTrafficType(vehicleType);

		//kierunek
		app.getContent().requestDetectDirection(app);

		//synchronizacja czasu serwera
		app.requestSynchronizeServerTime(this, false);

		//pobierz dane z serwera
		app.getContent().requestUpdateCheckpointsDatabase(this, true);

		//pobierz kolejki
		app.getContent().requestUpdateQueues(this,true,false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityDestroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing pause, e.g. pressing back, cancels navigation. A plain pause lets the
		// thread still open MainActivity.
		if (this.isFinishing()) {
			activityDestroyed = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The thread to wait for splash screen events
		if (splashTread == null) {
			splashTread = new Thread() {
				@Override
				public void run() {
					try {
						int waited = 0;
						while (waited < mSplashTime) {
							sleep(100);
							waited += 100;
						}
					} catch (InterruptedException e) {
						// do nothing
					} finally {
						// This runs in finally, so an interrupt also leads to navigation.
						gotoMainMenu();
					}
				}
			};
			splashTread.start();
		}
	}

	protected void gotoMainMenu() {
		if (activityDestroyed) {
			return;
		} else {
			// This runs on the splash thread. finish drops the splash from the back stack.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}
}
