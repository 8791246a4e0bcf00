/*
 * Tests of the "mobilestreams" channel, whose purchases run through the library's own screens:
 * ProductActivity lists payment methods, a confirmation dialog sends the purchase,
 * PurchaseActionActivity shows its outcome, and MainService does the work. Android does not start
 * these in a unit test, so each step is built by hand from the intent or service the previous step
 * started. Query holds the store's products and can fail its next request; CommandHelper decides
 * whether a purchase is paid. setUp maps gem, coin and gold to Gem, Coin and Gold, and open stocks
 * only Gem and Coin before starting the bridge.
 */
package com.garsazo.billing.mobileStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsazo.app.R;
import com.garsazo.billing.HubActivity;
import com.mobilestreams.msap.iap.v1.android.common.UnexpectedServerException;
import com.mobilestreams.msap.iap.v1.android.store.CommandHelper;
import com.mobilestreams.msap.iap.v1.android.store.Price;
import com.mobilestreams.msap.iap.v1.android.store.Product;
import com.mobilestreams.msap.iap.v1.android.store.Query;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileStreamsClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity hub;

	@Before
	public void setUp() throws Exception {
		// Clears products and queued failures from earlier tests before the channel file is
		// installed.
		Query.reset();
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem", "coin", "gold")
				.channel("mobilestreams", HubActivity.ChannelFile.attributes("ms", "app_id", "game",
						"app_key", "1,2,3"), "Gem", "Coin", "Gold").bytes());
	}

	@After
	public void tearDown() {
		// controller is assigned in open, so every test has to pass through open.
		controller.destroy();
	}

	/** Starts the bridge with the store selling Gem and Coin, each by card for 0.99 USD. */
	private void open() {
		// Gold is mapped in the channel file but never added, which is the gap the details test
		// checks.
		for (String name : new String[] { "Gem", "Coin" }) {
			Product product = new Product(name.toLowerCase(), name, 1);
			product.putAttribute("description", "A " + name);
			product.putPaymentMethod("card", "Card", null, new Price(0.99, "USD"));
			Query.addProduct(product);
		}
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		hub = controller.get();
		hub.init();
	}

	private static String status(String callback) throws Exception {
		return HubActivity.next(callback).getString("status");
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Plays Android's part: runs MainService for the next intent started for it. */
	private static void runService() {
		// Takes the next service intent the app started, then runs onCreate and onStartCommand
		// with flags 0 and start id 1; each call processes the purchase once.
		Robolectric.buildService(MainService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create()
				.startCommand(0, 1);
	}

	/** Buys gem as a player does: its product screen, its payment method, the confirmation. */
	private Activity buyGem() throws Exception {
		// Init and item details are awaited first, so the purchase starts from a client that
		// already holds the catalogue.
		open();
		status("onInitializationFinished");
		hub.getAllItemsDetails();
		HubActivity.next("onRetrieveItemsDetails");
		hub.requestPurchase("gem");
		Activity product = Robolectric.buildActivity(ProductActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup().get();
		assertEquals("Gem", text(product.findViewById(R.id.activity_product_child_title)));
		assertEquals("A Gem", text(product.findViewById(R.id.activity_product_child_description)));
		LinearLayout methods = product.findViewById(R.id.activity_product_child_purchase_option_list);
		assertEquals(1, methods.getChildCount());
		View card = methods.getChildAt(0);
		assertEquals("Card", text(card.findViewById(R.id.component_purchase_option_list_item_child_name)));
		// The product screen shows the currency before the amount, while the details sent to the
		// game put it after ("0.99 USD").
		assertEquals("USD 0.99", text(card.findViewById(R.id.component_purchase_option_list_item_child_price)));

		card.performClick();
		// Clicking the method opens a confirmation; its positive button sends the purchase, which
		// reports SENT for the game sku.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject sent = HubActivity.next("onPurchaseStateChanged");
		assertEquals("PAYMENT_STATUS_SENT", sent.getString("status"));
		assertEquals("gem", sent.getString("item"));
		Activity action = Robolectric.buildActivity(PurchaseActionActivity.class,
				shadowOf(product).getNextStartedActivity()).setup().get();
		// A single service run here; a paid purchase needs a second run to finish.
		runService();
		return action;
	}

	private static String result(Activity action) {
		return text(action.findViewById(R.id.activity_purchase_action_state_result_child_message));
	}

	@Test
	public void initSucceedsWhenTheStoreAnswersItsProbe() throws Exception {
		open();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", status("onInitializationFinished"));
	}

	@Test
	public void detailsArePaddedForMappedSkusTheStoreLacks() throws Exception {
		open();
		status("onInitializationFinished");
		hub.getAllItemsDetails();
		JSONObject details = HubActivity.next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		JSONArray items = details.getJSONArray("items");
		// Three items: coin and gem from the store in that order, then an entry without productId
		// for the mapped sku gold, which the store lacks.
		assertEquals(3, items.length());
		JSONObject coin = items.getJSONObject(0);
		assertEquals("coin", coin.getString("productMappedId"));
		assertEquals("0.99 USD", coin.getString("price"));
		assertEquals("TYPE_CONSUMABLE", coin.getString("type"));
		assertEquals("gem", items.getJSONObject(1).getString("productMappedId"));
		assertFalse(items.getJSONObject(2).has("productId"));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		Activity action = buyGem();
		// Without payment the first service run already ends the purchase as FAILED and the screen
		// says so.
		assertEquals("PAYMENT_STATUS_FAILED", status("onPurchaseStateChanged"));
		assertEquals("Your purchase has failed.", result(action));
	}

	@Test
	public void paidPurchaseSucceedsAndIsOwned() throws Exception {
		CommandHelper.payNextPurchase();
		Activity action = buyGem();
		// With payment the first run reports IN_PROGRESS and only the second run reports
		// SUCCEEDED.
		assertEquals("PAYMENT_STATUS_IN_PROGRESS", status("onPurchaseStateChanged"));
		runService();
		assertEquals("PAYMENT_STATUS_SUCCEEDED", status("onPurchaseStateChanged"));
		assertEquals("Your purchase has completed.", result(action));

		hub.getOwnedItems();
		JSONObject owned = HubActivity.next("onRetrieveItemsOwned");
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED", owned.getString("status"));
		assertEquals("[\"gem\"]", owned.getJSONArray("items").toString());
	}

	@Test
	public void consumeIsUnsupported() throws Exception {
		open();
		hub.consumeItem("gem");
		JSONObject consumed = HubActivity.next("onConsumedFinished");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", consumed.getString("status"));
		assertEquals("gem", consumed.getString("item"));
	}

	@Test
	public void storeFailureReportsNothingButReleasesTheNextRequest() throws Exception {
		// The failure hits the store probe that init sends, so init reports failure.
		Query.failNextRequest(new UnexpectedServerException("unexpected answer"));
		open();
		assertEquals("INITIALIZATION_STATUS_FAILED", status("onInitializationFinished"));

		Query.failNextRequest(new IOException("no network"));
		hub.getAllItemsDetails();
		shadowOf(Looper.getMainLooper()).idle();
		// The network failure of the details request sends no message at all; the next request
		// goes through, so the failure did not leave the client blocked.
		assertEquals("[]", UnityPlayer.sentMessages.toString());
		hub.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", status("onRetrieveItemsDetails"));
	}
}
