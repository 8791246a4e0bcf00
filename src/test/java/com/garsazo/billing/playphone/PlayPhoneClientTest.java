/*
 * Drives the PlayPhone channel through HubActivity's bridge calls, with PSGN reset and a channel
 * file mapping "gem" to "playphone.gem" before each test. The channel attributes are read back as
 * PSGN properties, purchases are arranged with PSGN.payNext, and buy accepts the SENT and result
 * messages in either order.
 */
package com.garsazo.billing.playphone;

import static org.junit.Assert.assertEquals;

import com.garsazo.billing.HubActivity;
import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The PlayPhone channel as the game drives it, through the Unity bridge, with the game sku "gem"
 * sold as "playphone.gem".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPhoneClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void initializes() throws Exception {
		PSGN.reset();
		// Of the values after the secret, the test expects "GOOGLE" rather than "other" to become
		// the Play Market key.
		byte[] config = HubActivity.ChannelFile.attributes("SECRET", "PlayPhone_Google_Key", "GOOGLE", "Google_Key", "other");
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem").channel("PlayPhone", config, "playphone.gem").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", HubActivity.next("onInitializationFinished").getString("status"));
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	@Test
	public void configChannelKeepsTheSecretKeyAndTheGoogleKey() {
		assertEquals("SECRET", PSGN.property(PSGNConst.PROPERTY_SECRET_KEY));
		assertEquals("GOOGLE", PSGN.property(PSGNConst.PROPERTY_PLAY_MARKET_PUB_KEY));
		// Reading the same value under the literal name pins the property name independently of
		// the PSGNConst constant.
		assertEquals("GOOGLE", PSGN.property("PLAY_MARKET_PUB"));
	}

	@Test
	public void purchaseReportsSentAndTheResultWithTheItem() throws Exception {
		// Unarranged, the payment ends CANCELED; payNext then makes the following one succeed.
		buy("PAYMENT_STATUS_CANCELED");
		PSGN.payNext();
		buy("PAYMENT_STATUS_SUCCEEDED");
	}

	@Test
	public void detailsOwnedItemsAndConsumptionAreUnsupported() throws Exception {
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsDetails").getString("status"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsOwned").getString("status"));
		activity.consumeItem("gem");
		JSONObject consumed = HubActivity.next("onConsumedFinished");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", consumed.getString("status"));
		assertEquals("gem", consumed.getString("item"));
	}

	/** SENT and the result come from different threads, in no set order. */
	private void buy(String status) throws Exception {
		activity.requestPurchase("gem");
		// A set makes the check order-free, and comparing it with a two-element set also requires
		// SENT and the result to be two different statuses, one each.
		Set<String> statuses = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			JSONObject message = HubActivity.next("onPurchaseStateChanged");
			// Both messages, whichever arrives first, must carry the game sku.
			assertEquals("gem", message.getString("item"));
			statuses.add(message.getString("status"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("PAYMENT_STATUS_SENT", status)), statuses);
	}
}
