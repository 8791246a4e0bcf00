/*
 * Sells SKUs through a remote shop. configChannel fills the shop address, game id and key from a
 * packed byte array, and init then reads the shop's XML on a background thread to fill the shop
 * info and the product profiles. Items, prices and texts are answered from those profiles. A
 * purchase shows a confirmation dialog on the UI thread, then charges either by SMS or by two
 * encrypted HTTP posts. configChannel must run before init, because readShop takes shop_url from
 * the attributes it fills.
 */
package com.garsazo.billing.gameloft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.Xml;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Billing client for Gameloft's shop: init reads the shop info and the product profiles from the
 * shop's reply; a purchase is charged over HTTP (after the limit validation) or by SMS, as the
 * SKU's profile says.
 */
class GameloftClient extends AMABillingClient {

	private static final String TAG = "GameloftClient";
	private static final String TAG_INFO = "info";
	private static final String TAG_PROFILE = "profile";

	/**
	 * Set by every constructor call, so getInstance returns the last client built, which need not
	 * be one that was initialized.
	 */
	private static GameloftClient instance = null;

	/** shop_url: the shop's address; game_id and game_key: the game's id and its cipher key. */
	private HashMap<String, String> attributes = new HashMap<String, String>();

	private GameloftShopInfo info;
	/**
	 * Filled by readShop in document order. findProfile returns the first match, so this order
	 * decides which profile a SKU listed in two profiles gets.
	 */
	private ArrayList<GameloftProfile> profiles = new ArrayList<GameloftProfile>();

	public GameloftClient(Activity activity, Handler handler) {
		super(activity, handler);
		// Seeding the keys matters: configChannel only overwrites keys already present, so a
		// setting whose name is not listed here is ignored.
		attributes.put("shop_url", "");
		attributes.put("game_id", "");
		attributes.put("game_key", "");
		instance = this;
	}

	/**
	 * @return The most recently built client.
	 */
	static GameloftClient getInstance() {
		return instance;
	}

	Activity getActivity() {
		return mActivity;
	}

	/**
	 * Reads the settings: an int length + the channel name, an int count of attributes, then for
	 * each an int length + the attribute's name and an int length + its value.
	 */
	@Override
	protected void configChannel(byte[] config) {
		ByteBuffer buffer = ByteBuffer.wrap(config);
		// The channel name is read only to move past it; its bytes are overwritten below.
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		int count = buffer.getInt();
		// For a count of 2 the loop reads four length-prefixed strings in the order name, value,
		// name, value. Each getInt reads four bytes big-endian, ByteBuffer's default order.
		for (int i = 0; i < count; i++) {
			bytes = new byte[buffer.getInt()];
			buffer.get(bytes);
			// new String(bytes) decodes with the platform's default charset.
			String attribute = new String(bytes);
			bytes = new byte[buffer.getInt()];
			buffer.get(bytes);
			String value = new String(bytes);
			// Names match case-insensitively, so "SHOP_URL" sets shop_url. Unknown names are
			// dropped, and a name sent twice keeps its last value.
			for (String key : attributes.keySet()) {
				if (key.equalsIgnoreCase(attribute)) {
					attributes.put(key, value);
				}
			}
		}
	}

	/**
	 * Asks the shop for its info and profiles on a background thread and reports the result on the
	 * handler's thread.
	 */
	@Override
	protected void init() {
		// The base setup runs first on the caller's thread. The shop read goes to a new thread
		// because openStream blocks on the network.
		super.init();
		new Thread() {
			public void run() {
				final AMAInitializationStatus status = readShop();
				// Posting through mHandler delivers the status on the handler's thread rather than
				// on the worker thread.
				mHandler.post(new Runnable() {
					public void run() {
						notifyInitializationFinished(status);
					}
				});
			}
		}.start();
	}

	private AMAInitializationStatus readShop() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new URL(attributes.get("shop_url")).openStream(), null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// Only start tags are examined. A later info tag replaces the earlier info, and
				// tags with other names are skipped.
				if (parser.getName().equals(TAG_INFO)) {
					info = GameloftShopInfo.read(parser);
				} else if (parser.getName().equals(TAG_PROFILE)) {
					profiles.add(GameloftProfile.read(parser));
				}
			}
			// Reaching the end of the document counts as success, whether or not any info or
			// profile tag was found.
			return AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED;
		} catch (IOException e) {
			Log.e(TAG, "Shop not read", e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Shop reply malformed", e);
		} catch (GameloftClientException e) {
			Log.e(TAG, "Shop info invalid", e);
		}
		// Every caught failure falls through to FAILED, and the profiles read before the failure
		// stay in the list.
		return AMAInitializationStatus.INITIALIZATION_STATUS_FAILED;
	}

	/**
	 * @return The profile whose contents hold the SKU, or null if none does.
	 */
	private GameloftProfile findProfile(String sku) {
		for (GameloftProfile profile : profiles) {
			// A profile without contents is skipped rather than causing a NullPointerException.
			if (profile.getContents() != null && profile.getContents().contains(sku)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * @return The profile's text for the key, or else the game's text resource of that name.
	 */
	private String getText(GameloftProfile profile, String key) {
		String text = profile.getText(key);
		// The profile's own text wins; the game's text resource is used only when the profile has
		// none.
		return text != null ? text : GameloftUtils.getGameTextResource(key);
	}

	/**
	 * Reports the requested SKUs the shop sells: the profile's formatted price, its purchase
	 * confirmation as the title and its legal text as the description.
	 */
	@Override
	protected void getItemsDetails(ArrayList<String> skus) {
		ArrayList<AMAItem> items = new ArrayList<AMAItem>();
		try {
			for (String sku : skus) {
				GameloftProfile profile = findProfile(sku);
				if (profile != null) {
					// Every item is reported as consumable. SKUs with no profile are left out of
					// the list rather than reported as failed.
					items.add(new AMAItem(null, sku, AMAItemType.TYPE_CONSUMABLE, profile.getFormattedPrice(),
							getText(profile, GameloftProfile.TEXT_KEY_PURCHASE_CONFIRM),
							getText(profile, GameloftProfile.TEXT_KEY_LEGAL)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}
		notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, items);
	}

	/**
	 * Asks the user to confirm with the profile's texts, then charges the SKU by its profile.
	 */
	@Override
	protected boolean requestPurchase(final String sku) {
		// An unknown SKU fails at once with INVALID_ITEM and a false return, and no dialog is
		// shown.
		final GameloftProfile profile = findProfile(sku);
		if (profile == null) {
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, sku);
			return false;
		}
		// The dialog is built on the UI thread, since requestPurchase may be called from another
		// thread. The method returns true as soon as the dialog is queued, before the user
		// answers.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is not cancelable, so the user leaves it only through OK, which
				// charges, or Later, which reports CANCELED.
				new AlertDialog.Builder(mActivity)
						.setMessage(getText(profile, GameloftProfile.TEXT_KEY_PURCHASE_CONFIRM))
						.setCancelable(false)
						.setPositiveButton(getText(profile, GameloftProfile.TEXT_KEY_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								charge(profile, sku);
							}
						})
						.setNegativeButton(getText(profile, GameloftProfile.TEXT_KEY_LATER), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, sku);
							}
						})
						.show();
			}
		});
		return true;
	}

	/**
	 * sms_2d: sends the alias and a random code to the profile's shortcode and keeps the
	 * transaction; the shop's reply comes later by SMS. http_2d: has the shop validate the limits,
	 * then charges at the profile's URL, both with the limits encrypted by the game's key.
	 */
	private void charge(final GameloftProfile profile, final String sku) {
		// The SMS path does not wait for the shop. It stores the SKU together with the code sent,
		// so a later reply can be matched to it, and reports IN_PROGRESS.
		if (GameloftProfile.TYPE_SMS.equals(profile.getType())) {
			String code = GameloftUtils.getRandomCode();
			// The message text is the profile's alias, a space, then the random code. No sent or
			// delivery intents are passed, so the outcome of sending is not reported here.
			SmsManager.getDefault().sendTextMessage(profile.getShortCode(), null, profile.getAlias() + " " + code, null, null);
			GameloftUtils.saveTransaction(mActivity, sku, code);
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, sku);
			return;
		}
		// The HTTP path runs on a new thread because both posts block on the network.
		new Thread() {
			public void run() {
				// A fresh UUID and a fresh random code are built for each charge, so two charges
				// of the same SKU send different limits.
				String limits = profile.getValidationLimitsFormatted(attributes.get("game_id"),
						UUID.randomUUID().toString(), GameloftUtils.getRandomCode(), GameloftConfig.SIGN_VERSION);
				// The same encrypted body goes to both URLs, so the charge carries exactly the
				// limits the validation accepted.
				byte[] request = XXTEA.encrypt(limits.getBytes(), attributes.get("game_key").getBytes());
				AMAPaymentStatus status = AMAPaymentStatus.PAYMENT_STATUS_FAILED;
				try {
					// && short-circuits, so the charge URL is posted only after the validation
					// post returns true. Any IOException leaves the status at FAILED.
					if (post(info.limitValidationURL, request) && post(new URL(profile.getURL()), request)) {
						status = AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED;
					}
				} catch (IOException e) {
					Log.e(TAG, "Charge not sent", e);
				}
				// Reported on the worker thread, unlike the init result, which is posted through
				// mHandler.
				notifyPurchaseStateChanged(status, sku);
			}
		}.start();
	}

	/**
	 * @return Whether the shop accepted the request; its refusal is logged.
	 */
	private boolean post(URL url, byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		// The body must be written before getResponseCode, because reading the response code is
		// what sends the request.
		connection.getOutputStream().write(request);
		// Only 200 counts as accepted. Any other code, including other 2xx codes, is read as an
		// error body.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Log.d(TAG, url + ": " + GameloftUtils.readStream(connection.getInputStream()));
			return true;
		}
		HashMap<String, String> error = GameloftUtils.readJsonError(connection.getErrorStream());
		Log.e(TAG, url + " refused: " + error.get("code") + " " + error.get("message"));
		return false;
	}

	@Override
	protected void getOwnedItems() {
		// This channel cannot list owned items, so the answer is given at once on the calling
		// thread.
		notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
	}

	@Override
	protected void consumeItem(String sku) {
		// Consumption is unsupported as well; the SKU is simply passed back with that status.
		notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, sku);
	}

	@Override
	protected void onResume() {
	}

	@Override
	protected void onPause() {
	}
}
