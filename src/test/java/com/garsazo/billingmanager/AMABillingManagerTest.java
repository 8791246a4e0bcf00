/*
 * Drives AMABillingManager end to end: each test hands HubActivity a channel file, builds the
 * activity through Robolectric, calls init and then reads the callbacks sent to the game one at a
 * time with HubActivity.next, checking their status strings and items. The file lists the game's
 * skus and, for each channel, a name, attribute bytes and that channel's store skus in the same
 * order, which lets answers map skus both ways. PurchasingService and PaymentManager keep static
 * state, so resetStores clears it before each test, and destroy closes whatever activity the test
 * left in controller.
 */
package com.garsazo.billingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.garsazo.app.MyApp;
import com.garsazo.billing.HubActivity;
import com.garsazo.billing.HubActivity.ChannelFile;
import com.unity3d.player.UnityPlayer;

import fr.orange.sdk.payment.PaymentManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The manager as MyApp and the Unity bridge drive it, on the Amazon and Orange stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AMABillingManagerTest {

	private ActivityController<HubActivity> controller;
	private HubActivity game;

	@Before
	public void resetStores() {
		// Both store services hold static catalogues and flags that would otherwise carry a listed
		// or paid product into the next test.
		PurchasingService.reset();
		PaymentManager.reset();
		// Only this Amazon sku is listed, so Amazon details for gold_pack succeed and any other
		// store sku comes back unavailable.
		PurchasingService.addProduct("com.garsazo.gold", ProductType.CONSUMABLE, "$0.99", "Gold", "100 gold");
	}

	@After
	public void destroy() {
		if (controller != null) {
			controller.destroy();
		}
	}

	@Test
	public void myAppStartsOnTheShippedFile() {
		ActivityController<MyApp> app = Robolectric.buildActivity(MyApp.class).setup();
		// Idling the main looper runs the answers the stores posted during setup before the
		// mapping is read.
		shadowOf(Looper.getMainLooper()).idle();
		AMABillingManager manager = AMABillingManager.getInstance();
		ArrayList<String> skus = manager.getMappedSkusFromConfig();
		// Sorted because the order of the mapped skus is not what this test checks.
		Collections.sort(skus);
		assertEquals(Arrays.asList("gold_pack", "no_ads"), skus);
		app.destroy();
		// Destroying MyApp leaves getInstance with a manager that has no billing solutions.
		assertFalse(AMABillingManager.getInstance().hasBillingSolutions());
	}

	@Test
	public void sizePrefixedLayoutCreatesOnlyTheFlaggedChannels() throws Exception {
		// Builds the size-prefixed layout by hand: each record is a big-endian int of its whole
		// length, that int included, then the name length, the name bytes, one flag byte and the
		// attribute bytes; the Amazon record has no attributes, so its size is 4 + 4 + 6 + 1 = 15.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] orange = ChannelFile.attributes("DEVKEY");
		out.writeInt(4 + 4 + 6 + 1);
		out.writeInt(6);
		out.writeBytes("amazon");
		// Flag 1: the Amazon channel is created.
		out.writeByte(1);
		out.writeInt(4 + 4 + 6 + 1 + orange.length);
		out.writeInt(6);
		out.writeBytes("orange");
		// Flag 0: Orange is skipped even though it carries attributes, so only one init answer
		// comes.
		out.writeByte(0);
		out.write(orange);
		start(bytes.toByteArray());
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", HubActivity.next("onInitializationFinished").getString("status"));

		// One channel: no dialog, and without a mapping the store gets the game's sku.
		game.requestPurchase("com.garsazo.gold");
		assertNull(ShadowDialog.getLatestDialog());
		// With no payNextPurchase call, PurchasingService answers FAILED, so SENT is followed by
		// FAILED.
		assertPurchase("PAYMENT_STATUS_SENT", "com.garsazo.gold");
		assertPurchase("PAYMENT_STATUS_FAILED", "com.garsazo.gold");
	}

	/** An unknown channel or a missing file fails init; then every request fails. */
	@Test
	public void withoutChannelsInitAndEveryRequestFail() throws Exception {
		// Two ways to end up with no channel: a file naming only an unknown channel, and no file
		// at all.
		byte[][] files = { new ChannelFile("gold_pack").channel("atari", new byte[0], "a.gold").bytes(), null };
		for (byte[] file : files) {
			HubActivity.useChannelFile(file);
			controller = Robolectric.buildActivity(HubActivity.class).setup();
			game = controller.get();
			AMABillingManager.getInstance().registerObserver(game);
			game.init();
			assertEquals("INITIALIZATION_STATUS_FAILED", HubActivity.next("onInitializationFinished").getString("status"));
			assertFalse(AMABillingManager.getInstance().hasBillingSolutions());

			game.getAllItemsDetails();
			assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", HubActivity.next("onRetrieveItemsDetails").getString("status"));
			game.getOwnedItems();
			assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_FAILED", HubActivity.next("onRetrieveItemsOwned").getString("status"));
			game.requestPurchase("gold_pack");
			// With no channel, requestPurchase shows a dialog whose first list entry is this
			// message.
			assertEquals("No active payment method!", dialogText(0));
			// Each round builds its own activity, so each is destroyed here; controller is then
			// set to null so destroy() does not close the last one twice.
			controller.destroy();
		}
		controller = null;
	}

	@Test
	public void detailsAndOwnedItemsReachEveryChannelMappedBothWays() throws Exception {
		startTwoChannels();
		// The requests below run after a pause and resume, so the channels must still answer after
		// that lifecycle round.
		controller.pause().resume();
		// gold_pack maps to com.garsazo.gold on Amazon, which is listed, and to orange.gold on
		// Orange, which answers RETRIEVE_STATUS_UNSUPPORTED; each channel sends its own answer in
		// no fixed order, hence the set.
		game.getItemsDetails(new ArrayList<String>(Arrays.asList("gold_pack")));
		HashSet<String> answers = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			JSONObject details = HubActivity.next("onRetrieveItemsDetails");
			answers.add(details.getString("status"));
			if (details.getString("status").equals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED")) {
				// Only the succeeded answer carries items: productId is the store sku,
				// productMappedId the game's sku.
				JSONObject item = details.getJSONArray("items").getJSONObject(0);
				assertEquals("com.garsazo.gold", item.getString("productId"));
				assertEquals("gold_pack", item.getString("productMappedId"));
				assertEquals("TYPE_CONSUMABLE", item.getString("type"));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", "RETRIEVE_STATUS_UNSUPPORTED")), answers);

		// Amazon has no paid receipts, yet its owned-items request succeeds; Orange again answers
		// unsupported.
		game.getOwnedItems();
		answers.clear();
		answers.add(HubActivity.next("onRetrieveItemsOwned").getString("status"));
		answers.add(HubActivity.next("onRetrieveItemsOwned").getString("status"));
		assertEquals(new HashSet<String>(Arrays.asList("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED", "RETRIEVE_STATUS_UNSUPPORTED")), answers);
	}

	/** The first purchase of a sku that the one channel doesn't map is invalid and never reaches the store. */
	@Test
	public void firstPurchaseOfAnUnmappedSkuIsInvalid() throws Exception {
		// The game sku gold_pack maps to com.garsazo.gold; silver_pack is not in the file at all.
		start(new ChannelFile("gold_pack").channel("amazon", new byte[0], "com.garsazo.gold").bytes());
		HubActivity.next("onInitializationFinished");
		game.requestPurchase("silver_pack");
		assertPurchase("PAYMENT_STATUS_INVALID_ITEM", "silver_pack");
		// Idling runs anything a store posted; the empty message list then shows that no callback
		// followed the invalid answer, so the store was never asked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", UnityPlayer.sentMessages.toString());
	}

	/**
	 * With several channels the user picks one (or cancels); the pick then serves the later
	 * purchases, unknown skus and consumption.
	 */
	@Test
	public void purchaseWithSeveralChannelsAsksForThePaymentMethod() throws Exception {
		startTwoChannels();
		game.requestPurchase("gold_pack");
		// Index 0 of the chooser is its title text; the channel names follow at 1 and 2.
		assertEquals("Choose a payment method!", dialogText(0));
		ShadowDialog.getLatestDialog().cancel();
		JSONObject canceled = HubActivity.next("onPurchaseStateChanged");
		assertEquals("PAYMENT_STATUS_CANCELED", canceled.getString("status"));
		// assertPurchase can't read this answer: it has no item, and getString would throw.
		assertFalse(canceled.has("item"));

		game.requestPurchase("gold_pack");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(new HashSet<String>(Arrays.asList("Amazon", "Orange")), new HashSet<String>(Arrays.asList(dialogText(1), dialogText(2))));
		// Set before the click so that Amazon's purchase answer is SUCCESSFUL.
		PurchasingService.payNextPurchase();
		button(dialog, "Amazon").performClick();
		assertFalse(dialog.isShowing());
		assertPurchase("PAYMENT_STATUS_SENT", "gold_pack");
		// Both answers carry the game sku, mapped back from com.garsazo.gold.
		assertPurchase("PAYMENT_STATUS_SUCCEEDED", "gold_pack");

		game.requestPurchase("silver_pack");
		assertPurchase("PAYMENT_STATUS_INVALID_ITEM", "silver_pack");
		// The pick is kept: the unmapped sku is rejected on the Amazon mapping and no new chooser
		// opens.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		game.consumeItem("gold_pack");
		JSONObject consumed = HubActivity.next("onConsumedFinished");
		// Consumption goes to the picked Amazon channel, which answers unsupported but still names
		// the item.
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", consumed.getString("status"));
		assertEquals("gold_pack", consumed.getString("item"));
	}

	/** A disposed manager drops the stores' late answers and starts anew, without channels. */
	@Test
	public void disposeDropsLateAnswers() throws Exception {
		start(new ChannelFile("gold_pack").channel("amazon", new byte[0], "com.garsazo.gold").bytes());
		HubActivity.next("onInitializationFinished");
		AMABillingManager manager = AMABillingManager.getInstance();
		// Request code 1 is not claimed by the Amazon-only manager.
		assertFalse(manager.handleActivityResult(1, Activity.RESULT_OK, null));
		game.getItemsDetails(new ArrayList<String>(Arrays.asList("gold_pack")));
		// Dispose runs before Amazon's posted details answer has a chance to run.
		game.dispose();
		// About 200 ms of idling and sleeping lets late answers arrive, whether posted or from
		// other threads; none may reach Unity.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		// getInstance after dispose yields a fresh manager, which has no channels until init runs
		// again.
		assertNotSame(manager, AMABillingManager.getInstance());
		assertFalse(AMABillingManager.getInstance().hasBillingSolutions());
	}

	/**
	 * Leaves the init answers unread; callers take them with HubActivity.next.
	 */
	private void start(byte[] file) throws Exception {
		HubActivity.useChannelFile(file);
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		game = controller.get();
		game.init();
	}

	private void startTwoChannels() throws Exception {
		// gold_pack and no_ads map in order to com.garsazo.gold and com.garsazo.noads on Amazon
		// and to orange.gold and orange.noads on Orange, the only channel given attributes.
		start(new ChannelFile("gold_pack", "no_ads")
				.channel("amazon", new byte[0], "com.garsazo.gold", "com.garsazo.noads")
				.channel("orange", ChannelFile.attributes("DEVKEY"), "orange.gold", "orange.noads").bytes());
		// One init answer per channel; both must succeed before a test goes on.
		for (int i = 0; i < 2; i++) {
			assertEquals("INITIALIZATION_STATUS_SUCCEEDED", HubActivity.next("onInitializationFinished").getString("status"));
		}
	}

	/** The text of the view at the given index of the latest dialog's list. */
	private static String dialogText(int index) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The first child of the content view is taken as the list; a different dialog layout
		// fails here with a cast error.
		ViewGroup list = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) list.getChildAt(index)).getText().toString();
	}

	private static View button(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case;
		// found.get(0) throws if no view matches.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static void assertPurchase(String status, String item) throws Exception {
		// Reads the next purchase callback; an answer without an item makes getString throw, so
		// this fails on such answers.
		JSONObject purchase = HubActivity.next("onPurchaseStateChanged");
		assertEquals(status, purchase.getString("status"));
		assertEquals(item, purchase.getString("item"));
	}
}
