/*
 * Android service that owns one CommandHelper for its whole lifetime. onCreate builds and starts
 * it with a fresh MainConfiguration and the shared MainClock.clock, onStartCommand forwards
 * supported intents to it, and onDestroy stops it.
 */
package com.garsazo.billing.mobileStreams;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mobilestreams.msap.iap.v1.android.store.CommandHelper;

// Service that hosts the SDK's CommandHelper and hands it the commands
// it supports.
public class MainService extends Service {

	private CommandHelper helper;

	@Override
	public IBinder onBind(Intent intent) {
		// We do not publish a public interface, so this
		// method just returns null.
		return null;
	}

	@Override
	public void onCreate() {
		// The service triggers the construction and start of the helper.
		helper = new CommandHelper(new MainConfiguration(this),
				MainClock.clock);
		helper.start();
	}

	@Override
	public void onDestroy() {
		// The service triggers the shutdown of the helper.
		helper.stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents the helper supports are handled.

		if (helper.isCommandSupported(intent)) {
			helper.handleCommand(intent, startId);
		}

		// START_STICKY asks the system to recreate the service if it is killed, which rebuilds and
		// restarts the helper through onCreate.
		return Service.START_STICKY;
	}
}
