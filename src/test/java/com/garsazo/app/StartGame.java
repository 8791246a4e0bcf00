/*
 * Runs the app's start path under Robolectric as a single JUnit test. MyApp is launched and torn
 * down first. Then the bridge activity runs init, item details, owned items, and a purchase and a
 * consume of the first mapped sku, followed by dispose. idle() after each step drains the main
 * looper so posted results arrive before the next call.
 */
package com.garsazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsazo.billing.UnityBillingHUBActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, run by the README's start command (mvn -q test -Dtest=StartGame), not by
 * the tests: launches MyApp with the shipped beeHub.bin, then the Unity bridge, and does the Unity
 * game's part on a device without any store app. The log and every UnitySendMessage go to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		ActivityController<MyApp> app = Robolectric.buildActivity(MyApp.class).setup();
		idle();
		app.pause().stop().destroy();

		UnityBillingHUBActivity game = Robolectric.buildActivity(UnityBillingHUBActivity.class).setup().get();
		game.init();
		idle();
		ArrayList<String> skus = game.getMappedSku();
		System.out.println("Mapped skus: " + skus);
		game.getAllItemsDetails();
		idle();
		game.getOwnedItems();
		idle();
		// skus.get(0) throws if the mapping produced no skus.
		game.requestPurchase(skus.get(0));
		idle();
		game.consumeItem(skus.get(0));
		idle();
		game.dispose();
	}

	/** Lets the stores' answers and the billing threads run. */
	private static void idle() throws InterruptedException {
		// Ten rounds of looper idling with a 20 ms sleep each give worker threads about 200 ms to
		// post their results back to the main looper.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
