/*
 * Drives the Samsung channel through HubActivity, playing the IAP app's screens through
 * Robolectric's queue of activities started for a result. setUp only installs a channel file
 * mapping "gem" and "key" to "000001" and "000002"; each test decides whether the IAP app is
 * installed before calling init. answer takes the oldest pending screen, checks its request code
 * (2 for the account screen after init, 1 for a purchase) and feeds back a result.
 * SamsungIapHelper is reset and then stocked with the catalogue and inbox items the retrievals
 * read.
 */
package com.garsazo.billing.samsung;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.garsazo.billing.HubActivity.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SamsungClientTest {

	private ActivityController<HubActivity> controller;
	private HubActivity activity;

	@Before
	public void setUp() throws Exception {
		SamsungIapHelper.reset();
		HubActivity.useChannelFile(new HubActivity.ChannelFile("gem", "key")
				.channel("samsung", HubActivity.ChannelFile.attributes("samsung", "groupid", "100000"), "000001", "000002").bytes());
		controller = Robolectric.buildActivity(HubActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Plays the IAP app's screen started last: checks its request code and returns the result. */
	private Intent answer(int requestCode, int resultCode, Intent data) {
		// Taking the entry removes it, so calls must follow the order the screens were started in;
		// with none pending, started is null and the next line throws.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started.intent;
	}

	/** With the IAP app installed, init and an accepted Samsung account. */
	private void initWithAccount() throws Exception {
		PackageInfo iap = new PackageInfo();
		iap.packageName = "com.sec.android.iap";
		shadowOf(getApplication().getPackageManager()).installPackage(iap);
		activity.init();
		// Answers the account screen OK, which leads to init's success report; that message is
		// left for the caller to read.
		answer(2, RESULT_OK, null);
	}

	private static AlertDialog prompt() {
		// Reads the dialog from the SamsungClient singleton's helper, so it sees whichever prompt
		// the last init showed.
		return SamsungClient.getInstance().mSamsungIapHelper.alertDialog;
	}

	/** Installs the IAP app and broadcasts its PACKAGE_ADDED, as Android does. */
	private static void iapPackageAdded() {
		PackageInfo iap = new PackageInfo();
		iap.packageName = "com.sec.android.iap";
		shadowOf(getApplication().getPackageManager()).installPackage(iap);
		getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sec.android.iap")));
		// Idling the main looper delivers the broadcast before the caller checks what was started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutIapAppInitPromptsAndPackageAddedStartsTheAccountScreenOnceDismissed() throws Exception {
		activity.init();
		assertEquals("INITIALIZATION_STATUS_FAILED", next("onInitializationFinished").getString("status"));
		assertTrue(prompt().isShowing());
		// While the prompt is still showing, the package arrival must not open the account screen.
		iapPackageAdded();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		prompt().dismiss();
		// Once the prompt is dismissed, the same arrival starts the account screen, and its OK
		// produces a second, successful init report.
		iapPackageAdded();
		answer(2, RESULT_OK, null);
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", next("onInitializationFinished").getString("status"));
	}

	@Test
	public void accountResultBindsTheServiceAndReportsSucceeded() throws Exception {
		initWithAccount();
		assertEquals("INITIALIZATION_STATUS_SUCCEEDED", next("onInitializationFinished").getString("status"));
	}

	@Test
	public void purchaseResultsReachTheGameWithItsSku() throws Exception {
		initWithAccount();
		// Pairs of activity result code and STATUS_CODE extra, matched by index to statuses: OK
		// with 0 is SUCCEEDED, OK with -1003 ALREADY_ENTITLED, OK with 1 FAILED, and CANCELED with
		// 0 CANCELED.
		int[][] results = {{RESULT_OK, 0}, {RESULT_OK, -1003}, {RESULT_OK, 1}, {RESULT_CANCELED, 0}};
		String[] statuses = {"SUCCEEDED", "ALREADY_ENTITLED", "FAILED", "CANCELED"};
		for (int i = 0; i < results.length; i++) {
			activity.requestPurchase("gem");
			assertEquals("PAYMENT_STATUS_SENT", next("onPurchaseStateChanged").getString("status"));
			// Peeking leaves the request queued for answer, and its ITEM_ID is echoed back so the
			// result matches the item that was asked for.
			IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
			Intent data = new Intent().putExtra("ITEM_ID", started.intent.getStringExtra("ITEM_ID"))
					.putExtra("STATUS_CODE", results[i][1]).putExtra("RESULT_OBJECT", "{\"mPurchaseId\":\"p1\"}");
			answer(1, results[i][0], data);
			JSONObject result = next("onPurchaseStateChanged");
			assertEquals("PAYMENT_STATUS_" + statuses[i], result.getString("status"));
			// The reported item is the game sku, mapped back from the channel id "000001".
			assertEquals("gem", result.getString("item"));
		}
	}

	@Test
	public void itemListGivesDetailsByType() throws Exception {
		initWithAccount();
		// The second argument sets the type: "00", "01" and "02" come back as consumable, entitled
		// and subscription, in insertion order.
		SamsungIapHelper.addItem("000001", "00", "Gem", "$1", "A gem");
		SamsungIapHelper.addItem("000002", "01", "Key", "$2", "A key");
		// "000003" has no mapping in the channel file yet is still listed as the third item.
		SamsungIapHelper.addItem("000003", "02", "Club", "$3", "A month");
		activity.getAllItemsDetails();
		JSONObject details = next("onRetrieveItemsDetails");
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED", details.getString("status"));
		JSONArray items = details.getJSONArray("items");
		String[] types = {"CONSUMABLE", "ENTITLED", "SUBSCRIPTION"};
		for (int i = 0; i < 3; i++) {
			assertEquals("TYPE_" + types[i], items.getJSONObject(i).getString("type"));
		}
		// Only the first item's mapped id is checked: "000001" maps back to "gem".
		assertEquals("gem", items.getJSONObject(0).getString("productMappedId"));
		assertEquals("A key", items.getJSONObject(1).getString("description"));
	}

	@Test
	public void inboxOwnsOnlyNonConsumables() throws Exception {
		initWithAccount();
		// The consumable "000001" is left out of owned items and the entitled "000002" is reported
		// by its game sku, so the array is exactly ["key"].
		SamsungIapHelper.addInboxItem("000001", "00");
		SamsungIapHelper.addInboxItem("000002", "01");
		activity.getOwnedItems();
		JSONObject owned = next("onRetrieveItemsOwned");
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED", owned.getString("status"));
		assertEquals("[\"key\"]", owned.getJSONArray("items").toString());
	}

	@Test
	public void retrievalsWithoutIapServiceFail() throws Exception {
		SamsungIapHelper.addItem("000001", "00", "Gem", "$1", "A gem");
		SamsungIapHelper.addInboxItem("000002", "01");
		// The IAP app is not installed here, so init fails and both retrievals fail even though
		// items were stocked.
		activity.init();
		activity.getAllItemsDetails();
		assertEquals("RETRIEVE_STATUS_ALL_ITEMS_FAILED", next("onRetrieveItemsDetails").getString("status"));
		activity.getOwnedItems();
		assertEquals("RETRIEVE_STATUS_OWNED_ITEMS_FAILED", next("onRetrieveItemsOwned").getString("status"));
	}
}
