/*
 * Drives the SFR channel through HubActivity and through the dialogs the client shows. Before each
 * test PXInapp is reset, product 12 is added, and a channel file maps "gem" and "coin" to "12" and
 * "13". A test arranges the payment answer on PXInapp, calls purchase, which checks SENT, then
 * clicks dialog views found by their text and checks the result with assertPurchase. press idles
 * the main looper after each click so the next dialog is showing before find or latest look for
 * it, and both of those only ever look at the most recent AlertDialog.
 */
package com.garsazo.billing.sfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsazo.billing.HubActivity;
import com.unity3d.player.UnityPlayer;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.util.ArrayList;
import java.util.Arrays;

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

/**
 * The SFR channel as the game drives it, through the Unity bridge and the client's dialogs, with
 * the game skus "gem" and "coin" sold as products 12 (in the catalogue) and 13 (not in it).
 */
@RunWith(RobolectricTestRunner.class)
public class SFRClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void initializes() throws Exception {
		PXInapp.reset();
		// The price text is reported as given, and the amount, 5, reappears in the item
		// description.
		PXInapp.addProduct(new PXInappProduct(12, "0,99 €", 5));
		byte[] config = HubActivity.ChannelFile.attributes("APPKEY", "sfrtest", "true");
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem", "coin").channel("SFR", config, "12", "13").bytes());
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
	public void detailsOfKnownAndUnknownProductsAndNoOwnedItems() throws Exception {
		// Both skus are mapped but only product 12 exists, so "coin" is listed without a
		// productId.
		activity.getItemsDetails(new ArrayList<String>(Arrays.asList("gem", "coin")));
		JSONObject details = HubActivity.next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		JSONArray items = details.getJSONArray("items");
		JSONObject gem = items.getJSONObject(0);
		assertEquals("12", gem.getString("productId"));
		assertEquals("gem", gem.getString("productMappedId"));
		assertEquals("0,99 €", gem.getString("price"));
		assertEquals("amount5", gem.getString("description"));
		assertFalse(items.getJSONObject(1).has("productId"));
		// A sku missing from the channel file makes the whole request fail.
		activity.getItemsDetails(new ArrayList<String>(Arrays.asList("diamond")));
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", HubActivity.next("onRetrieveItemsDetails").getString("status"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsOwned").getString("status"));
	}

	@Test
	public void buyStartsThePaymentThenConsumptionClearsIt() throws Exception {
		// Answer 0 is an accepted payment: pressing the buy button gives SUCCEEDED and the
		// acceptance dialog.
		PXInapp.answerNext(0);
		purchase();
		press(find("Acheter pour 0,99 €"));
		assertPurchase("PAYMENT_STATUS_SUCCEEDED", "gem");
		assertNotNull(find("Le paiement est accepté"));
		// While the earlier payment is unconsumed, a new request succeeds straight after SENT with
		// no dialog pressed.
		purchase();
		assertPurchase("PAYMENT_STATUS_SUCCEEDED", "gem");
		// The first consume clears the held payment; the second finds nothing and fails.
		String[] consumptions = { "CONSUMPTION_STATUS_SUCCEEDED", "CONSUMPTION_STATUS_FAILED" };
		for (String status : consumptions) {
			activity.consumeItem("gem");
			JSONObject consumed = HubActivity.next("onConsumedFinished");
			assertEquals(status, consumed.getString("status"));
			assertEquals("gem", consumed.getString("item"));
		}
	}

	@Test
	public void retourAndCgvCancelTheConfirmedPurchase() throws Exception {
		PXInapp.putUrl("CGV", "http://cgv.example/");
		// Both buttons cancel, but only CGV opens an activity: after the loop exactly one was
		// started, with the CGV address.
		String[] buttons = { "Retour", "CGV" };
		for (String button : buttons) {
			purchase();
			press(find(button));
			assertPurchase("PAYMENT_STATUS_CANCELED", "gem");
		}
		assertEquals("http://cgv.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void paymentAnswersGiveTheirStatusAndDialog() throws Exception {
		// Codes pair by index with statuses and dialog fragments: -101 INVALID_ITEM, -5 FAILED
		// with the funds text, -116 ALREADY_ENTITLED, -7 FAILED, -1 IN_PROGRESS.
		int[] codes = { -3, -101, -5, -116, -7, -1 };
		String[] statuses = { "PAYMENT_STATUS_FAILED", "PAYMENT_STATUS_INVALID_ITEM", "PAYMENT_STATUS_FAILED",
				"PAYMENT_STATUS_ALREADY_ENTITLED", "PAYMENT_STATUS_FAILED", "PAYMENT_STATUS_IN_PROGRESS" };
		String[] dialogs = { "correctement! Réessayez", "Produit indisponible. Réessayez", "fonds sont insuffisants",
				"Produit déjà acheté", "correctement! Réessayez", "Un paiement est déjà en cours" };
		for (int i = 0; i < codes.length; i++) {
			// Round 0 queues nothing, so -3 is never sent; it checks that an unarranged payment
			// gives FAILED with the retry dialog.
			if (i > 0) {
				PXInapp.answerNext(codes[i]);
			}
			purchase();
			press(find("Acheter pour 0,99 €"));
			assertPurchase(statuses[i], "gem");
			// The fragment doubles as the assertion message, naming the dialog text that was not
			// found.
			assertNotNull(dialogs[i], find(dialogs[i]));
		}
	}

	@Test
	public void timeoutReportsNothingAndShowsTheErrorUnlessAnSmsCodeIsAsked() throws Exception {
		// Answer -4 sends no purchase result either way; only the dialog depends on whether an SMS
		// code is asked for.
		boolean[] asks = { true, false };
		String[] dialogs = { "veuillez patienter", "correctement! Réessayez" };
		for (int i = 0; i < asks.length; i++) {
			PXInapp.askForSmsCode(asks[i]);
			PXInapp.answerNext(-4);
			purchase();
			press(find("Acheter pour 0,99 €"));
			assertNotNull(dialogs[i], find(dialogs[i]));
			// Searches every message sent to Unity, so a purchase result with any status would
			// fail the test.
			assertFalse(UnityPlayer.sentMessages.toString().contains("onPurchaseStateChanged"));
		}
	}

	@Test
	public void codeDialogRefusesEmptyAndWrongCodes() throws Exception {
		String[] codes = { "", "1234" };
		// An empty code gets the generic refusal, while a typed code is quoted back in the
		// message.
		String[] dialogs = { "Le code est incorrect.", "Le code 1234 est incorrect." };
		for (int i = 0; i < codes.length; i++) {
			purchase();
			// The neutral button leads to the code entry dialog, whose EditText is found by a
			// depth-first search of its views.
			press(latest().getButton(AlertDialog.BUTTON_NEUTRAL));
			editText(latest().getWindow().getDecorView()).setText(codes[i]);
			press(find("Valider"));
			// A refused code reports FAILED with no item field, which assertPurchase reads as
			// null.
			assertPurchase("PAYMENT_STATUS_FAILED", null);
			assertNotNull(dialogs[i], find(dialogs[i]));
		}
	}

	private void purchase() throws Exception {
		activity.requestPurchase("gem");
		assertPurchase("PAYMENT_STATUS_SENT", "gem");
	}

	private static void assertPurchase(String status, String item) throws Exception {
		JSONObject message = HubActivity.next("onPurchaseStateChanged");
		assertEquals(status, message.getString("status"));
		// A null fallback lets callers expect a message that has no item.
		assertEquals(item, message.optString("item", null));
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The first view of the latest dialog showing the text, or null. */
	private static View find(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the fragment, ignoring case, so
		// partial dialog text is enough.
		latest().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void press(View view) {
		// Idling runs work the click posted, such as showing the next dialog, before the caller
		// looks for it.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// Depth-first over children; a view that is neither an EditText nor a ViewGroup skips the
		// loop and yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
