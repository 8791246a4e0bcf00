/*
 * Drives the Orange channel through HubActivity's bridge calls and checks the JSON messages it
 * sends back to the game. Each test starts from a reset PaymentManager, a channel file mapping the
 * game sku "gem" to "orange.gem", and an activity whose init has already reported success. A
 * purchase's answer is arranged on PaymentManager (payNext, failNext) before the call, and buy
 * then reads the two onPurchaseStateChanged messages in order.
 */
package com.garsazo.billing.orange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.garsazo.billing.HubActivity;

import fr.orange.sdk.payment.PaymentManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Orange channel as the game drives it, through the Unity bridge, with the game sku "gem"
 * sold as "orange.gem".
 */
@RunWith(RobolectricTestRunner.class)
public class OrangeClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void initializes() throws Exception {
		// Reset before the channel file and activity are built, so each test arranges its own
		// payment answers.
		PaymentManager.reset();
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem")
				.channel("Orange", HubActivity.ChannelFile.attributes("DEVKEY"), "orange.gem").bytes());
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
	public void buyReportsSentThenTheMappedResult() throws Exception {
		// With nothing queued the payment ends CANCELED, the baseline the arranged answers below
		// differ from.
		buy("PAYMENT_STATUS_CANCELED", "gem");
		PaymentManager.payNext();
		buy("PAYMENT_STATUS_SUCCEEDED", "gem");
		// Codes pair by index with status and item: 8 gives FAILED and 22 INVALID_ITEM, both still
		// naming "gem", while 10002 gives CHECK_CONNECTION and 77 UNDEFINED, both with an empty
		// item.
		int[] errors = { 8, 22, 10002, 77 };
		String[] statuses = { "PAYMENT_STATUS_FAILED", "PAYMENT_STATUS_INVALID_ITEM", "PAYMENT_STATUS_CHECK_CONNECTION",
				"PAYMENT_STATUS_UNDEFINED" };
		String[] items = { "gem", "gem", "", "" };
		// Each round queues one failure; for example i = 2 calls failNext(10002) and expects
		// CHECK_CONNECTION with item "".
		for (int i = 0; i < errors.length; i++) {
			PaymentManager.failNext(errors[i]);
			buy(statuses[i], items[i]);
		}
	}

	@Test
	public void buyWithoutSimOrConnectedNetworkAsksToCheckTheConnection() throws Exception {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved before any change so the real active network can be put back for the last
		// purchase.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Without a SIM the purchase still reports SENT first, then CHECK_CONNECTION for "gem".
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		buy("PAYMENT_STATUS_CHECK_CONNECTION", "gem");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		// With the SIM ready, both no active network (null) and a mobile network in DISCONNECTED
		// state must still be refused.
		NetworkInfo[] networks = { null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED) };
		for (NetworkInfo info : networks) {
			shadowOf(connectivity).setActiveNetworkInfo(info);
			buy("PAYMENT_STATUS_CHECK_CONNECTION", "gem");
		}
		// Restoring the saved network brings back the unarranged CANCELED answer, so the checks
		// pass once SIM and network are present.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		buy("PAYMENT_STATUS_CANCELED", "gem");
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

	/**
	 * Requests the game sku, not "orange.gem", and expects exactly two messages in this order:
	 * SENT, always naming "gem", then the result, whose item is what the caller expects and may be
	 * empty.
	 */
	private void buy(String status, String item) throws Exception {
		activity.requestPurchase("gem");
		JSONObject sent = HubActivity.next("onPurchaseStateChanged");
		assertEquals("PAYMENT_STATUS_SENT", sent.getString("status"));
		assertEquals("gem", sent.getString("item"));
		JSONObject result = HubActivity.next("onPurchaseStateChanged");
		assertEquals(status, result.getString("status"));
		assertEquals(item, result.getString("item"));
	}
}
