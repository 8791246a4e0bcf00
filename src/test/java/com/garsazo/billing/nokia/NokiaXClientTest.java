/*
 * Tests of the "nokia" channel through the bridge against Enabler, an in-process INokiaIAPService
 * whose answers each test sets up. start installs a file mapping gold to n.gold and gem to n.gem
 * and builds the activity. connect calls init and then hands the enabler to the client's service
 * connection by reflection, so the client talks to the enabler without a real bind; tests that
 * skip connect see the client with no service.
 */
package com.garsazo.billing.nokia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.garsazo.billing.HubActivity;
import com.garsazo.billing.HubActivity.ChannelFile;
import com.garsazo.billingmanager.AMABillingChannel;
import com.garsazo.billingmanager.AMABillingManager;
import com.nokia.payment.iap.aidl.INokiaIAPService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class NokiaXClientTest {

	/** The enabler's service as these tests play it: tokens by product id, details made up. */
	static class Enabler extends INokiaIAPService.Stub {
		/**
		 * Returned as-is by isBillingSupported; 0 by default, and a test sets 9 to refuse billing.
		 */
		int supported;
		/**
		 * When set, each detail is the single character "{", which cannot be parsed as JSON.
		 */
		boolean badJson;
		/**
		 * Records the product id of the last getBuyIntent call, so a test can check which channel
		 * sku was bought.
		 */
		String bought;
		/**
		 * Product id to purchase token; getPurchases lists every entry and consumePurchase removes
		 * an entry once its token matches.
		 */
		Map<String, String> tokens = new HashMap<String, String>();

		public int isBillingSupported(int version, String packageName, String type) {
			return supported;
		}

		public Bundle getProductDetails(int version, String packageName, String type, Bundle ids) {
			ArrayList<String> details = new ArrayList<String>();
			// Builds one detail per requested id, so n.gold gets title "T n.gold" and price "1
			// EUR".
			for (String id : ids.getStringArrayList("ITEM_ID_LIST")) {
				details.add(badJson ? "{" : "{\"productId\":\"" + id + "\",\"price\":\"1 EUR\",\"title\":\"T " + id
						+ "\",\"description\":\"D\"}");
			}
			return answer("DETAILS_LIST", details);
		}

		public Bundle getBuyIntent(int version, String packageName, String id, String type, String payload) {
			bought = id;
			Bundle answer = answer(null, null);
			// A PendingIntent for a "buy" action; the bridge starts it as an intent sender, which
			// the test reads back through getLastIntentSenderRequest.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int version, String packageName, String type, Bundle ids, String continuation) {
			ArrayList<String> purchases = new ArrayList<String>();
			// All purchases come back in a single answer; the continuation argument is not read.
			for (String id : tokens.keySet()) {
				purchases.add(purchase(id, tokens.get(id)));
			}
			return answer("INAPP_PURCHASE_DATA_LIST", purchases);
		}

		public int consumePurchase(int version, String packageName, String id, String token) {
			// Returns 0 only when the token equals the one stored for the id and the entry is
			// removed, else 8: with {n.gem: t1}, consuming n.gem with t1 gives 0 and empties the
			// map, and a second try gives 8.
			return token != null && token.equals(tokens.get(id)) && tokens.remove(id) != null ? 0 : 8;
		}

		static Bundle answer(String key, ArrayList<String> list) {
			Bundle answer = new Bundle();
			// Every answer reports response code 0, so failures in these tests come only from
			// support codes, bad JSON or token checks.
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList(key, list);
			return answer;
		}
	}

	private ActivityController<HubActivity> controller;
	private HubActivity activity;
	/**
	 * JUnit makes a new test instance per test, so each test starts with a fresh enabler and no
	 * tokens.
	 */
	private Enabler enabler = new Enabler();

	@Before
	public void start() throws Exception {
		HubActivity.useChannelFile(new ChannelFile("gold", "gem").channel("nokia", new byte[0], "n.gold", "n.gem")
				.bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		controller.destroy();
	}

	static String purchase(String id, String token) {
		return "{\"productId\":\"" + id + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	static String status(String callback) throws Exception {
		return HubActivity.next(callback).getString("status");
	}

	/** Inits the bridge and hands the client's service connection the test's enabler. */
	private void connect() throws Exception {
		activity.init();
		// The manager keeps its clients in a private map keyed by channel; reflection reaches the
		// NokiaXClient that init created.
		Field solutions = AMABillingManager.class.getDeclaredField("mBillingSolutions");
		solutions.setAccessible(true);
		NokiaXClient client = (NokiaXClient) ((Map<?, ?>) solutions.get(AMABillingManager.getInstance()))
				.get(AMABillingChannel.CHANNEL_NOKIAX);
		// Passing the enabler as the binder triggers the client's post-connect checks, which
		// decide how init is reported.
		client.mServiceConnection.onServiceConnected(null, enabler);
	}

	@Test
	public void anEnablerWithAnotherFingerprintIsNotBoundAndEveryRequestFails() throws Exception {
		// A package under the enabler's name whose signature does not match what the client
		// accepts, so the client refuses to bind it and no connection is made.
		PackageInfo enablerPackage = new PackageInfo();
		enablerPackage.packageName = "com.nokia.payment.iapenabler";
		enablerPackage.signatures = new Signature[] { new Signature("0102") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(enablerPackage);
		activity.init();
		assertEquals("INITIALIZATION_STATUS_FAILED", status("onInitializationFinished"));
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", status("onRetrieveItemsDetails"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_FAILED", status("onRetrieveItemsOwned"));
		activity.requestPurchase("gold");
		// Even when refused, the failed purchase message still names the game sku.
		assertEquals("{\"status\":\"PAYMENT_STATUS_FAILED\",\"item\":\"gold\"}",
				HubActivity.next("onPurchaseStateChanged").toString());
		activity.consumeItem("gold");
		assertEquals("CONSUMPTION_STATUS_FAILED", status("onConsumedFinished"));
	}

	@Test
	public void withoutTheEnablerInitFails() throws Exception {
		activity.init();
		assertEquals("INITIALIZATION_STATUS_FAILED", status("onInitializationFinished"));
	}

	@Test
	public void billingUnsupportedByTheEnablerFailsInitAndPurchases() throws Exception {
		// Any nonzero support code here fails init, and purchases then fail too.
		enabler.supported = 9;
		connect();
		assertEquals("INITIALIZATION_STATUS_FAILED", status("onInitializationFinished"));
		activity.requestPurchase("gold");
		assertEquals("PAYMENT_STATUS_FAILED", status("onPurchaseStateChanged"));
	}

	@Test
	public void detailsComeUnderGameSkusAndBadJsonFailsThem() throws Exception {
		connect();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", status("onInitializationFinished"));
		activity.getAllItemsDetails();
		JSONObject answer = HubActivity.next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", answer.getString("status"));
		JSONArray items = answer.getJSONArray("items");
		assertEquals(2, items.length());
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each item maps back to its game sku by position, so productId is "n." plus the
			// mapped id, as in n.gold for gold.
			assertEquals("n." + item.getString("productMappedId"), item.getString("productId"));
			assertEquals("T " + item.getString("productId"), item.getString("title"));
			assertEquals("1 EUR", item.getString("price"));
		}
		// With unparsable details the whole request fails rather than returning a partial list.
		enabler.badJson = true;
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", status("onRetrieveItemsDetails"));
	}

	@Test
	public void ownedItemsKeepTheTokenThatConsumeSends() throws Exception {
		// Seeded before connecting, so the owned query finds gem and consume sends t1, which
		// matches.
		enabler.tokens.put("n.gem", "t1");
		connect();
		activity.getOwnedItems();
		assertEquals("{\"status\":\"RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED\",\"items\":[\"gem\"]}",
				HubActivity.next("onRetrieveItemsOwned").toString());
		activity.consumeItem("gem");
		assertEquals("{\"status\":\"CONSUMPTION_STATUS_SUCCEEDED\",\"item\":\"gem\"}",
				HubActivity.next("onConsumedFinished").toString());
		assertEquals(0, enabler.tokens.size());
		activity.consumeItem("gem");
		assertEquals("CONSUMPTION_STATUS_FAILED", status("onConsumedFinished"));
	}

	@Test
	public void purchaseStartsTheBuyIntentAndItsResultCodesReachTheGame() throws Exception {
		connect();
		activity.requestPurchase("gold");
		assertEquals("{\"status\":\"PAYMENT_STATUS_SENT\",\"item\":\"gold\"}",
				HubActivity.next("onPurchaseStateChanged").toString());
		assertEquals("n.gold", enabler.bought);
		// The request is captured once and every case below answers with its request code.
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// Each row pairs a response code in the result data with the expected status and item:
		// only 0 gives SUCCEEDED with gold, and 1, 7 and 6 give CANCELED, ALREADY_ENTITLED and
		// UNDEFINED with no item.
		String[][] cases = { { "0", "PAYMENT_STATUS_SUCCEEDED", "gold" }, { "1", "PAYMENT_STATUS_CANCELED", null },
				{ "7", "PAYMENT_STATUS_ALREADY_ENTITLED", null }, { "6", "PAYMENT_STATUS_UNDEFINED", null } };
		for (String[] c : cases) {
			Intent data = new Intent().putExtra("RESPONSE_CODE", Integer.parseInt(c[0]))
					.putExtra("INAPP_PURCHASE_DATA", purchase("n.gold", "t2"));
			// The activity result is always RESULT_OK, so only the RESPONSE_CODE extra decides the
			// status.
			shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
			JSONObject answer = HubActivity.next("onPurchaseStateChanged");
			assertEquals(c[1], answer.getString("status"));
			// optString with a null fallback yields null when the message has no item key, which
			// matches the null in the table.
			assertEquals(c[2], answer.optString("item", null));
		}
	}
}
