/*
 * Drives the WildTangent channel through HubActivity, with InGamePurchaseService bound in-process.
 * Each test calls start, which installs a channel file whose attributes feed GameSettings and then
 * runs init. installGamesApp registers the service under the BIND action so purchases reach it,
 * and InGamePurchaseService's next-purchase calls arrange its answer. assertPurchase expects a
 * result message, while assertNotGranted expects none once the main looper has drained.
 */
package com.garsazo.billing.wildtangent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.garsazo.billing.HubActivity;
import com.unity3d.player.UnityPlayer;
import com.wildtangent.igp.InGamePurchaseService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WildTangentClientTest {
	/**
	 * Action the service is registered and bound under in installGamesApp.
	 */
	private static final String BIND = "com.wildtangent.igp.InGamePurchaseService.BIND";
	private static final ComponentName GAMES_APP = new ComponentName("com.wildtangent.igp", InGamePurchaseService.class.getName());
	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void reset() {
		// Only service state and the signature flag are reset here; the activity is built later by
		// start, so destroy needs every test to have called start.
		InGamePurchaseService.reset();
		// signatures once on stay on for the process
		ReflectionHelpers.setStaticField(GameSettings.class, "use_signatures", false);
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	private void start(String useSignatures, String publicKey) throws Exception {
		// Game sku "coins" maps to "wt.coins"; use_signatures and wt_signature decide whether
		// purchases are checked against the given public key.
		HubActivity.useChannelFile(new HubActivity.ChannelFile("coins").channel("wildtangent",
				HubActivity.ChannelFile.attributes("wt", "partner_name", "garsazo", "site_name", "beehub",
						"game_name", "puzzle", "use_signatures", useSignatures, "wt_signature", publicKey), "wt.coins").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
		activity.init();
	}

	private void installGamesApp() throws Exception {
		// Registers the service, gives it the BIND filter and routes a bind to that intent to the
		// service's binder, so the client's bind lands in-process.
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(GAMES_APP);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(GAMES_APP, new IntentFilter(BIND));
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setComponent(GAMES_APP),
				GAMES_APP, Robolectric.setupService(InGamePurchaseService.class).onBind(null));
	}

	private void assertPurchase(String status) throws Exception {
		activity.requestPurchase("coins");
		JSONObject answer = HubActivity.next("onPurchaseStateChanged");
		assertEquals(status, answer.getString("status"));
		assertEquals("coins", answer.getString("item"));
	}

	private void assertNotGranted() {
		activity.requestPurchase("coins");
		// Draining the looper first lets any posted answer arrive, so the absence check below
		// means something.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UnityPlayer.sentMessages.toString().contains("onPurchaseStateChanged"));
	}

	@Test
	public void initReportsSucceededWithTheChannelSettings() throws Exception {
		start("true", "key");
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", HubActivity.next("onInitializationFinished").getString("status"));
		// Joins the five settings with spaces so one assertion checks the partner, site and game
		// names, the key and the flag as read from the channel attributes.
		assertEquals("garsazo beehub puzzle key true", GameSettings.getPartnerName() + " " + GameSettings.getSiteName() + " "
				+ GameSettings.getGameName() + " " + GameSettings.getPublicSignatureKey() + " " + GameSettings.isUsingSignatures());
	}

	@Test
	public void purchaseWithoutGamesAppOffersToInstallIt() throws Exception {
		start("false", "");
		activity.requestPurchase("coins");
		// Idle so the dialog posted by the purchase is showing.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Games App must be installed"));
		// Accepting the install offer starts an activity for a web address, checked below.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://m.wildtangent.com", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void gamesAppAnswersReachTheGame() throws Exception {
		start("false", "");
		installGamesApp();
		// Unarranged, the service cancels; refuseNextPurchase gives INVALID_ITEM, and completing
		// with no key succeeds since signatures are off.
		assertPurchase("PAYMENT_STATUS_CANCELED");
		InGamePurchaseService.refuseNextPurchase();
		assertPurchase("PAYMENT_STATUS_INVALID_ITEM");
		InGamePurchaseService.completeNextPurchase(null);
		assertPurchase("PAYMENT_STATUS_SUCCEEDED");
	}

	@Test
	public void signedPurchaseGrantedOnlyWithGoodSignatureAndNonce() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh RSA pair per run; its public half, Base64 without line breaks, becomes the
		// channel's wt_signature.
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		start("true", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
		installGamesApp();
		InGamePurchaseService.completeNextPurchase(key.getPrivate());
		assertPurchase("PAYMENT_STATUS_SUCCEEDED");
		// The replay repeats the earlier signed answer, and its nonce must make the client refuse
		// it.
		InGamePurchaseService.replayNextPurchase();
		assertNotGranted();
		// Signed with a different private key, the purchase must also be refused.
		InGamePurchaseService.completeNextPurchase(generator.generateKeyPair().getPrivate());
		assertNotGranted();
	}

	@Test
	public void rebindForThisGameRestartsItemGranterThatReportsToTheClient() throws Exception {
		start("false", "");
		installGamesApp();
		Intent rebind = new Intent("com.wildtangent.igp.REBIND").setPackage(activity.getPackageName())
				.putExtra("com.wildtangent.igp.pn", "garsazo").putExtra("com.wildtangent.igp.gn", "other game")
				.putExtra("com.wildtangent.igp.i", "wt.coins");
		// This first broadcast names a different game, so no service may start.
		activity.sendBroadcast(rebind);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		// "Puzzle" matches the channel's lowercase game_name, so the match ignores case and
		// ItemGranter is started.
		activity.sendBroadcast(rebind.putExtra("com.wildtangent.igp.gn", "Puzzle"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(ItemGranter.class.getName(), started.getComponent().getClassName());
		InGamePurchaseService.completeNextPurchase(null);
		// Runs the started ItemGranter by hand with its intent; the result it reports reaches the
		// game as a direct purchase would.
		Robolectric.buildService(ItemGranter.class, started).create().startCommand(0, 1);
		JSONObject answer = HubActivity.next("onPurchaseStateChanged");
		assertEquals("PAYMENT_STATUS_SUCCEEDED", answer.getString("status"));
		assertEquals("coins", answer.getString("item"));
	}

	@Test
	public void detailsOwnedAndConsumeAreUnsupported() throws Exception {
		start("false", "");
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsDetails").getString("status"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_UNSUPPORTED", HubActivity.next("onRetrieveItemsOwned").getString("status"));
		activity.consumeItem("coins");
		assertEquals("CONSUMPTION_STATUS_UNSUPPORTED", HubActivity.next("onConsumedFinished").getString("status"));
	}
}
