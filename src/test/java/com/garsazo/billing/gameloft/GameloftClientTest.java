/*
 * Tests of the "gameloft" channel through the bridge against GameloftShop, a local shop started
 * per test with game id "42" and key "secret" and serving two product profiles. open writes a
 * channel file whose config attributes point the client at the shop URL plus a path, so the path
 * decides whether init finds a shop. Purchases show an AlertDialog whose button the test clicks;
 * HTTP profiles charge through the shop, SMS profiles send a text. Every test must call open,
 * since tearDown destroys the controller it creates.
 */
package com.garsazo.billing.gameloft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;

import com.garsazo.billing.HubActivity;
import com.garsazo.billing.HubActivity.ChannelFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The Gameloft channel through the Unity bridge, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameloftClientTest {

	private String shop;
	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void setUp() throws Exception {
		// start returns the shop's base URL; the id and key match the game_id and game_key written
		// into the config in open.
		shop = GameloftShop.start("42", "secret");
		// The last argument is the product's profile: here a text table whose purchase_confirm and
		// ok entries feed the dialog title and positive button.
		GameloftShop.addProduct("glcoins", GameloftProfile.TYPE_HTTP, "1.99", "EUR",
				"<texts><text key=\"purchase_confirm\">Coins?</text><text key=\"ok\">Pay</text></texts>");
		// An SMS profile: the shortcode is the destination number and the alias starts the message
		// body.
		GameloftShop.addProduct("glgems", GameloftProfile.TYPE_SMS, "3", "INR",
				"<shortcode>5566</shortcode><alias>GEMS</alias>");
	}

	@After
	public void tearDown() {
		controller.destroy();
		// The controller is destroyed before the shop stops, so the client cannot reach a stopped
		// shop while shutting down.
		GameloftShop.stop();
	}

	/** Starts the game with the shop at the given path and checks how init ended. */
	private void open(String path, String status) throws Exception {
		// Game skus coins, gems and stars map by position to glcoins, glgems and glstars; the shop
		// sells only the first two, which leaves stars mapped but unsold.
		HubActivity.useChannelFile(new ChannelFile("coins", "gems", "stars")
				.channel("gameloft", ChannelFile.attributes("gameloft", "shop_url", shop + path, "game_id", "42",
						"game_key", "secret"), "glcoins", "glgems", "glstars").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
		assertEquals(status, HubActivity.next("onInitializationFinished").getString("status"));
	}

	/** Asks to buy the game SKU, answers the dialog with the given button and returns the result. */
	private JSONObject buy(String sku, int button) throws Exception {
		activity.requestPurchase(sku);
		// requestPurchase shows the confirmation dialog; the latest dialog is that one, and button
		// is a DialogInterface button id such as BUTTON_POSITIVE.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		return HubActivity.next("onPurchaseStateChanged");
	}

	@Test
	public void initFailsOnAReplyThatIsNoShop() throws Exception {
		// The /nothing path does not return a shop reply, so init reports failure.
		open("/nothing", "INITIALIZATION_STATUS_FAILED");
	}

	@Test
	public void detailsComeFromTheProfiles() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		activity.getAllItemsDetails();
		JSONObject details = HubActivity.next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		JSONArray items = details.getJSONArray("items");
		// Two items, not three: glstars has no profile at the shop, so stars is left out.
		assertEquals(2, items.length());
		for (int i = 0; i < 2; i++) {
			JSONObject item = items.getJSONObject(i);
			boolean coins = item.getString("productMappedId").equals("coins");
			// The price is the profile's amount, a space, then its currency, for example "1.99
			// EUR".
			assertEquals(coins ? "1.99 EUR" : "3 INR", item.getString("price"));
			// the profile's text, or else the game's own
			assertEquals(coins ? "Coins?" : "Buy this item?", item.getString("title"));
		}
	}

	@Test
	public void purchaseOfAnUnsoldSkuIsInvalid() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		// An unsold sku is rejected as INVALID_ITEM straight away, with no dialog to answer.
		activity.requestPurchase("stars");
		JSONObject result = HubActivity.next("onPurchaseStateChanged");
		assertEquals("PAYMENT_STATUS_INVALID_ITEM", result.getString("status"));
		assertEquals("stars", result.getString("item"));
	}

	@Test
	public void laterCancelsThePurchase() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		activity.requestPurchase("coins");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive label comes from the profile's ok text; the negative button carries the
		// game's own "Later".
		assertEquals("Pay", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("PAYMENT_STATUS_CANCELED", HubActivity.next("onPurchaseStateChanged").getString("status"));
	}

	@Test
	public void httpChargeFailsUnlessTheShopIsPaid() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		// The first charge is not paid and fails; payNext makes only the following charge succeed.
		assertEquals("PAYMENT_STATUS_FAILED", buy("coins", DialogInterface.BUTTON_POSITIVE).getString("status"));
		GameloftShop.payNext();
		JSONObject result = buy("coins", DialogInterface.BUTTON_POSITIVE);
		assertEquals("PAYMENT_STATUS_SUCCEEDED", result.getString("status"));
		assertEquals("coins", result.getString("item"));
	}

	@Test
	public void smsChargeSendsTheAliasAndKeepsTheTransaction() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		// An SMS charge reports IN_PROGRESS rather than success, since the payment is only settled
		// after the text goes out.
		assertEquals("PAYMENT_STATUS_IN_PROGRESS", buy("gems", DialogInterface.BUTTON_POSITIVE).getString("status"));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5566", sms.getDestinationAddress());
		// The body is the alias, a space and the transaction number GameloftUtils stores, and the
		// stored content id is the channel sku.
		assertEquals("GEMS " + GameloftUtils.getTransactionRandomNo(activity), sms.getText());
		assertEquals("glgems", GameloftUtils.getTransactionContentID(activity));
	}

	@Test
	public void ownedItemsAndConsumptionAreUnsupported() throws Exception {
		open("/shop", "INITIALIZATION_STATUS_SUCCEEDED");
		// Owned items and consumption are both reported as unsupported by this channel.
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsOwned").getString("status"));
		activity.consumeItem("coins");
		JSONObject result = HubActivity.next("onConsumedFinished");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", result.getString("status"));
		assertEquals("coins", result.getString("item"));
	}
}
