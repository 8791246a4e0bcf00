/*
 * Tests of the "amazon" channel driven through the bridge against the PurchasingService class on
 * the test classpath, whose products and payment outcome each test sets up. The channel file maps
 * game sku gold_pack to com.garsazo.gold and no_ads to com.garsazo.noads by position. setUp resets
 * the service, installs the file, starts the activity and requires a successful init, so every
 * test begins from an initialised client. Each test then calls one bridge method and reads the
 * callback message with HubActivity.next.
 */
package com.garsazo.billing.amazon;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.garsazo.billing.HubActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Amazon channel as the game drives it through the Unity bridge. */
@RunWith(RobolectricTestRunner.class)
public class AmazonClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	/** Starts the bridge on an Amazon channel file; init reports success with the store's user. */
	@Before
	public void setUp() throws Exception {
		// Runs before the activity starts, so no product or payment setting from an earlier test
		// can reach this one.
		PurchasingService.reset();
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gold_pack", "no_ads")
				.channel("amazon", new byte[0], "com.garsazo.gold", "com.garsazo.noads").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
		// Init reports asynchronously; next blocks until the message arrives or five seconds pass.
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", HubActivity.next("onInitializationFinished").getString("status"));
	}

	@After
	public void tearDown() {
		// Walks the activity through its full lifecycle so the client can release what it holds
		// before the next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void detailsComeBackMappedWithTheirTypes() throws Exception {
		PurchasingService.addProduct("com.garsazo.gold", ProductType.CONSUMABLE, "$0.99", "Gold", "100 gold");
		PurchasingService.addProduct("com.garsazo.noads", ProductType.ENTITLED, "$1.99", "No ads", "No more ads");
		activity.getAllItemsDetails();
		JSONObject details = HubActivity.next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		JSONArray items = details.getJSONArray("items");
		assertEquals(2, items.length());
		// The order of the items is not asserted; each item's expectations are chosen from its
		// productId instead.
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			boolean gold = item.getString("productId").equals("com.garsazo.gold");
			assertEquals(gold ? "gold_pack" : "no_ads", item.getString("productMappedId"));
			assertEquals(gold ? "TYPE_CONSUMABLE" : "TYPE_ENTITLED", item.getString("type"));
			assertEquals(gold ? "$0.99" : "$1.99", item.getString("price"));
		}
	}

	/** Bought twice, the entitlement is listed once, from the device's store once the store forgets it. */
	@Test
	public void paidEntitlementIsStoredAndOwned() throws Exception {
		PurchasingService.addProduct("com.garsazo.noads", ProductType.ENTITLED, "$1.99", "No ads", "No more ads");
		// payNextPurchase is called inside the loop so both purchases are paid, and each yields
		// SENT and then SUCCEEDED in that order.
		for (int i = 0; i < 2; i++) {
			PurchasingService.payNextPurchase();
			activity.requestPurchase("no_ads");
			assertPurchase("PAYMENT_STATUS_SENT", "no_ads");
			assertPurchase("PAYMENT_STATUS_SUCCEEDED", "no_ads");
		}
		// After the lifecycle cycle the store's state is reset, so the single no_ads entry below
		// has to come from what the device recorded, and buying twice still lists it once.
		controller.pause().resume();
		PurchasingService.reset();
		activity.getOwnedItems();
		JSONObject owned = HubActivity.next("onRetrieveItemsOwned");
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED", owned.getString("status"));
		assertEquals("[\"no_ads\"]", owned.getJSONArray("items").toString());
	}

	@Test
	public void unpaidPurchaseFailsAndOwnsNothing() throws Exception {
		PurchasingService.addProduct("com.garsazo.noads", ProductType.ENTITLED, "$1.99", "No ads", "No more ads");
		// Without payNextPurchase the purchase is not paid, so SENT is followed by FAILED.
		activity.requestPurchase("no_ads");
		assertPurchase("PAYMENT_STATUS_SENT", "no_ads");
		assertPurchase("PAYMENT_STATUS_FAILED", "no_ads");
		activity.getOwnedItems();
		assertEquals(0, HubActivity.next("onRetrieveItemsOwned").getJSONArray("items").length());
	}

	@Test
	public void consumeIsUnsupported() throws Exception {
		// Needs no product: consume is rejected for this channel and the reply still names the
		// game sku.
		activity.consumeItem("gold_pack");
		JSONObject consumed = HubActivity.next("onConsumedFinished");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", consumed.getString("status"));
		assertEquals("gold_pack", consumed.getString("item"));
	}

	/**
	 * Reads the next purchase message in arrival order, so calls must follow the order the bridge
	 * sends statuses.
	 */
	private static void assertPurchase(String status, String item) throws Exception {
		JSONObject purchase = HubActivity.next("onPurchaseStateChanged");
		assertEquals(status, purchase.getString("status"));
		assertEquals(item, purchase.getString("item"));
	}
}
