/*
 * Tests of the "kurio" channel through the bridge against the AppbillingHelper class on the test
 * classpath, whose products and next purchase answer each test sets up. setUp resets the helper,
 * installs a file mapping gem to kurio.gem and key to kurio.key with App_Key and app_secret
 * attributes, and builds the activity; each test calls init itself. Init succeeds only when the
 * helper has products, and purchase results are mapped from the helper's result codes.
 */
package com.garsazo.billing.kurio;

import static com.garsazo.billing.HubActivity.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsazo.billing.HubActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KurioClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void setUp() throws Exception {
		// Clears products and queued answers left by an earlier test before the activity exists.
		AppbillingHelper.reset();
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem", "key")
				.channel("kurio", HubActivity.ChannelFile.attributes("kurio", "App_Key", "k1", "app_secret", "s1"), "kurio.gem", "kurio.key").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static String status(String callback) throws Exception {
		return next(callback).getString("status");
	}

	@Test
	public void initUsesTheConfiguredAppAndSucceedsOnlyWhenTheStoreHasProducts() throws Exception {
		// With no products init sends nothing at all, so the test idles the looper and checks the
		// list is empty rather than calling next, which would wait five seconds and fail.
		activity.init();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		// The attribute values from the channel config reach the helper's appKey and appSecret
		// fields.
		assertEquals("k1", KurioClient.getInstance().mHelper.appKey);
		assertEquals("s1", KurioClient.getInstance().mHelper.appSecret);

		// dispose comes before the second init, so this init starts over and now finds a product.
		activity.dispose();
		AppbillingHelper.addProduct("kurio.gem", "Gem", "1 EUR", "A gem");
		activity.init();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", status("onInitializationFinished"));
	}

	@Test
	public void detailsOfTheStoreProducts() throws Exception {
		AppbillingHelper.addProduct("kurio.gem", "Gem", "1 EUR", "A gem");
		AppbillingHelper.addProduct("kurio.key", "Key", "2 EUR", "A key");
		activity.init();
		activity.getAllItemsDetails();
		JSONObject details = next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		// The second item is expected to be key, the second product added, with its store fields
		// and a consumable type.
		assertEquals("{\"productId\":\"kurio.key\",\"productMappedId\":\"key\",\"type\":\"TYPE_CONSUMABLE\",\"price\":\"2 EUR\",\"title\":\"Key\",\"description\":\"A key\"}",
				details.getJSONArray("items").getJSONObject(1).toString());
	}

	@Test
	public void ownedItemsFollowThePurchasedFlags() throws Exception {
		activity.init();
		activity.getOwnedItems();
		// Before the store has products the owned query fails; with products but no purchase it is
		// reported unsupported; after a successful purchase the item is listed.
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_FAILED", status("onRetrieveItemsOwned"));
		AppbillingHelper.addProduct("kurio.gem", "Gem", "1 EUR", "A gem");
		AppbillingHelper.addProduct("kurio.key", "Key", "2 EUR", "A key");
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", status("onRetrieveItemsOwned"));

		// Code 0 is answered as a success, so key is recorded as purchased.
		AppbillingHelper.answerNextPurchase(0);
		activity.requestPurchase("key");
		assertEquals("PAYMENT_STATUS_SENT", status("onPurchaseStateChanged"));
		assertEquals("PAYMENT_STATUS_SUCCEEDED", status("onPurchaseStateChanged"));
		activity.getOwnedItems();
		JSONObject owned = next("onRetrieveItemsOwned");
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED", owned.getString("status"));
		assertEquals("[\"key\"]", owned.getJSONArray("items").toString());
	}

	@Test
	public void purchaseResultsByCode() throws Exception {
		AppbillingHelper.addProduct("kurio.gem", "Gem", "1 EUR", "A gem");
		activity.init();
		activity.getAllItemsDetails();
		next("onRetrieveItemsDetails");
		// Each code pairs with the status at the same index, for example 7 gives ALREADY_ENTITLED
		// and 4 gives INVALID_ITEM. For index 0 no answer is queued, so the helper's default
		// answer gives CANCELED and -1005 is not passed to it.
		int[] codes = {-1005, 6, 7, -1002, 1, 4, 99, 0};
		String[] statuses = {"CANCELED", "FAILED", "ALREADY_ENTITLED", "CANCELED", "CANCELED", "INVALID_ITEM", "FAILED", "SUCCEEDED"};
		for (int i = 0; i < codes.length; i++) {
			if (i > 0) {
				AppbillingHelper.answerNextPurchase(codes[i]);
			}
			activity.requestPurchase("gem");
			assertEquals("PAYMENT_STATUS_SENT", status("onPurchaseStateChanged"));
			JSONObject result = next("onPurchaseStateChanged");
			assertEquals("PAYMENT_STATUS_" + statuses[i], result.getString("status"));
			assertEquals("gem", result.getString("item"));
		}
		// kurio.key was never added to the store, so after SENT the purchase of key ends as
		// INVALID_ITEM.
		activity.requestPurchase("key");
		assertEquals("PAYMENT_STATUS_SENT", status("onPurchaseStateChanged"));
		assertEquals("PAYMENT_STATUS_INVALID_ITEM", status("onPurchaseStateChanged"));
	}

	@Test
	public void consumeIsUnsupported() throws Exception {
		activity.init();
		// Consumption is rejected for this channel, and the reply names the item.
		activity.consumeItem("gem");
		JSONObject consumed = next("onConsumedFinished");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", consumed.getString("status"));
		assertEquals("gem", consumed.getString("item"));
	}
}
