/*
 * Tests of the "google" channel through the bridge against the InAppBillingService class on the
 * test classpath, which Robolectric hands out when the bridge binds the billing action. start
 * resets that service and installs a file mapping gold to g.gold and gem to g.gem; each test then
 * either registers the service with startWithPlayStore or declares the action unbindable before
 * starting the activity. A purchase runs in three steps: requestPurchase sends SENT and starts an
 * intent sender, the test builds PurchaseActivity from the activity that was started, and its
 * result goes back through onActivityResult.
 */
package com.garsazo.billing.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.garsazo.billing.HubActivity;
import com.garsazo.billing.HubActivity.ChannelFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleClientTest {

	/**
	 * The same action string both registers the service and declares it unbindable, so it has to
	 * match the action the client binds with.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void start() throws Exception {
		// Products, payments and purchases from an earlier test are cleared before the channel
		// file is installed.
		InAppBillingService.reset();
		HubActivity.useChannelFile(new ChannelFile("gold", "gem").channel("google", new byte[0], "g.gold", "g.gem")
				.bytes());
	}

	@After
	public void stop() {
		// Each test assigns controller before it ends; with none assigned, tearDown would fail.
		controller.destroy();
	}

	/** Starts the bridge on a device with the Play Store and waits for the channel's init. */
	private void startWithPlayStore() throws Exception {
		// Binding an intent for this action in the com.android.vending package now connects to a
		// new InAppBillingService, so init can succeed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app));
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", status("onInitializationFinished"));
	}

	static String status(String callback) throws Exception {
		return HubActivity.next(callback).getString("status");
	}

	/** Buys through the store's purchase screen and hands its result to the bridge. */
	private JSONObject buy(String sku) throws Exception {
		activity.requestPurchase(sku);
		// Comparing the whole JSON also proves the SENT message carries no keys other than status
		// and item.
		assertEquals("{\"status\":\"PAYMENT_STATUS_SENT\",\"item\":\"" + sku + "\"}",
				HubActivity.next("onPurchaseStateChanged").toString());
		// The intent the bridge started opens the store's purchase screen; create runs its
		// onCreate, which sets the result read below.
		Activity screen = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity())
				.create().get();
		// The request code is taken from the bridge's last intent sender request, so the result is
		// matched to the purchase it started.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return HubActivity.next("onPurchaseStateChanged");
	}

	@Test
	public void withoutThePlayStoreEveryRequestFails() throws Exception {
		// With binding refused, init fails and every later request fails at once, a purchase
		// included, with no SENT before its failure.
		shadowOf(app).declareActionUnbindable(BIND);
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
		assertEquals("INITIALIZATION_STATUS_FAILED", status("onInitializationFinished"));
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", status("onRetrieveItemsDetails"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_FAILED", status("onRetrieveItemsOwned"));
		activity.requestPurchase("gold");
		assertEquals("PAYMENT_STATUS_FAILED", status("onPurchaseStateChanged"));
		activity.consumeItem("gold");
		assertEquals("CONSUMPTION_STATUS_FAILED", status("onConsumedFinished"));
	}

	@Test
	public void detailsOfTheCatalogueComeUnderGameSkus() throws Exception {
		// Only g.gem is in the catalogue, so one item comes back under game sku gem with a
		// consumable type.
		InAppBillingService.addProduct("g.gem", "0,99 €", "Gem", "A gem");
		startWithPlayStore();
		activity.getAllItemsDetails();
		assertEquals("{\"status\":\"RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED\",\"items\":[{\"productId\":\"g.gem\","
				+ "\"productMappedId\":\"gem\",\"type\":\"TYPE_CONSUMABLE\",\"price\":\"0,99 €\",\"title\":\"Gem\","
				+ "\"description\":\"A gem\"}]}", HubActivity.next("onRetrieveItemsDetails").toString());
	}

	@Test
	public void anUnpaidPurchaseIsCanceledAndLeavesNothingOwned() throws Exception {
		InAppBillingService.addProduct("g.gold", "1 €", "Gold", "Gold");
		startWithPlayStore();
		// A canceled purchase carries no item key, and nothing is owned afterwards.
		assertEquals("{\"status\":\"PAYMENT_STATUS_CANCELED\"}", buy("gold").toString());
		activity.getOwnedItems();
		assertEquals("{\"status\":\"RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED\",\"items\":[]}",
				HubActivity.next("onRetrieveItemsOwned").toString());
	}

	@Test
	public void aPaidPurchaseIsOwnedOnceAndItsTokenConsumesIt() throws Exception {
		InAppBillingService.addProduct("g.gold", "1 €", "Gold", "Gold");
		// Paid before the activity starts, so the first purchase succeeds.
		InAppBillingService.payNextPurchase();
		startWithPlayStore();
		assertEquals("{\"status\":\"PAYMENT_STATUS_SUCCEEDED\",\"item\":\"gold\"}", buy("gold").toString());
		activity.requestPurchase("gold");
		// The first purchase message after this request is ALREADY_ENTITLED, since the item is
		// still owned.
		assertEquals("PAYMENT_STATUS_ALREADY_ENTITLED", status("onPurchaseStateChanged"));
		activity.consumeItem("gold");
		assertEquals("{\"status\":\"CONSUMPTION_STATUS_SUCCEEDED\",\"item\":\"gold\"}",
				HubActivity.next("onConsumedFinished").toString());
		// The first consume used the item's token, so a second consume has nothing to spend and
		// fails.
		activity.consumeItem("gold");
		assertEquals("CONSUMPTION_STATUS_FAILED", status("onConsumedFinished"));
	}

	@Test
	public void ownedItemsAfterARestartKeepTheTokensConsumeSends() throws Exception {
		InAppBillingService.addProduct("g.gem", "1 €", "Gem", "Gem");
		InAppBillingService.payNextPurchase();
		startWithPlayStore();
		buy("gem");
		// The restart leaves only the service's state, so the owned list and the token that lets
		// consume succeed must come back from the service.
		controller.destroy();
		startWithPlayStore();
		activity.getOwnedItems();
		assertEquals("{\"status\":\"RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED\",\"items\":[\"gem\"]}",
				HubActivity.next("onRetrieveItemsOwned").toString());
		activity.consumeItem("gem");
		assertEquals("CONSUMPTION_STATUS_SUCCEEDED", status("onConsumedFinished"));
	}
}
