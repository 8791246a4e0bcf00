/*
 * Adapts the shared billing-client base class to the in-app payment enabler service, which it
 * reaches through an AIDL binder. init() checks the SHA-1 of the enabler package's signing
 * certificate and then binds to it. The connection callback stores the service stub and sets
 * npayAvailable, and every request checks both through isBillingAvailable() before it calls the
 * stub. Product details and owned purchases are fetched on AsyncTask threads, consumption runs
 * through a Handler, and purchase outcomes come back through handleActivityResult(). Owned-item
 * queries fill a map from product id to token that consumeItem() reads, so owned items must be
 * fetched before anything is consumed.
 */
package com.garsazo.billing.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.nokia.payment.iap.aidl.INokiaIAPService;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Results go back to the caller through the base class notify methods, not return values; only
 * requestPurchase and handleActivityResult also return a boolean.
 */
class NokiaXClient extends AMABillingClient
{

	/**
	 * The package whose certificate is checked and whose service is bound.
	 */
	private static final String ENABLER_PACKAGENAME = "com.nokia.payment.iapenabler";
	/**
	 * Compared byte for byte with the SHA-1 digest of the enabler's certificate, after
	 * hexStringToByteArray converts it.
	 */
	private static final String EXPECTED_SHA1_FINGERPRINT = "C476A7D71C4CB92641A699C1F1CAC93CA81E0396";

	// these are the result codes from the billing service response
	private static final int RESULT_ERR = -100; // RESULT_ERR is invented result code to indicate errors.
	private static final int RESULT_OK = 0; // purchase was successful
	private static final int RESULT_USER_CANCELED = 1; // user pressed back or canceled a dialog
	private static final int RESULT_BILLING_UNAVAILABLE = 3; // billing not available
	private static final int RESULT_ITEM_UNAVAILABLE = 4; // the product requested for a purchase is not available
	private static final int RESULT_DEVELOPER_ERROR = 5; // type of payment not supported
	private static final int RESULT_ERROR = 6; // incorrect input parameter for API
	private static final int RESULT_ITEM_ALREADY_OWNED = 7; // purchase already exists
	private static final int RESULT_ITEM_NOT_OWNED = 8; // purchase doesn't exists
	private static final int RESULT_NO_SIM_CARD = 9; // no SIM card was found
	private static final String TAG = "NokiaXClient";

	/**
	 * Because it is static, it holds the Activity of the client constructed most recently, and
	 * every bind, package-name and purchase-intent call goes through it.
	 */
	private static Activity instance;
	private static String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Created with no Looper argument, so it posts to the thread that built the client, and that
	 * thread must have a Looper.
	 */
	Handler asyncHandler;

	// Purchase tokens by product id, needed to consume purchases
	private HashMap<String, String> mTokens;

	/**
	 * Gates the remote call in isBillingAvailable: while it is false, availability stays
	 * RESULT_ERR and mService is never touched. It is cleared when the fingerprint check fails,
	 * when the check after connecting fails, and in dispose.
	 */
	private boolean npayAvailable;

	public NokiaXClient(Activity activity, Handler handler)
	{
		super(activity, handler);
		instance = activity;
		Log.d(TAG, "contructor");
		asyncHandler = new Handler();
		this.mTokens = new HashMap<String, String>();
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first: "A1" gives (10 << 4) + 1 =
	 * 161, which is stored as the byte -95. The length must be even, because an odd length makes
	 * charAt(i + 1) throw.
	 */
	private static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Returns true only when the enabler package is installed, has exactly one signature, and that
	 * signature's SHA-1 matches the expected fingerprint. A missing package or a missing digest
	 * algorithm is logged and gives false.
	 */
	private boolean verifyFingreprint()
	{
		try
		{
			PackageInfo info = instance.getBaseContext().getPackageManager()
					.getPackageInfo(ENABLER_PACKAGENAME, PackageManager.GET_SIGNATURES);

			// A package signed by several certificates is rejected outright instead of being
			// matched against any one of them.
			if (info.signatures.length == 1)
			{
				Signature sig = info.signatures[0];
				byte[] sha1 = MessageDigest.getInstance("SHA1").digest(sig.toByteArray());
				byte[] expectedSha1 = hexStringToByteArray(EXPECTED_SHA1_FINGERPRINT);

				if (Arrays.equals(sha1, expectedSha1))
				{
					Log.i("isBillingAvailable", "NIAP signature verified");
					return true;
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void configChannel(byte[] data)
	{
	}

	/**
	 * Stub taken from the connected binder; it is null until onServiceConnected runs, and set back
	 * to null after a disconnect or a failed availability check.
	 */
	INokiaIAPService mService;
	ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
			notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = INokiaIAPService.Stub.asInterface(service);
			Log.i("onServiceConnected", "IAP service connected");
			// This must be true before isBillingAvailable() runs, or the check below would never
			// reach the service and would always fail.
			npayAvailable = true;
			// A bound service that still refuses billing, for example because there is no SIM,
			// counts as a failed initialization, and its stub is dropped.
			if (!isBillingAvailable())
			{
				mService = null;
				npayAvailable = false;
				notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
				return;
			}
			notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
		}
	};

	/**
	 * Throws before binding when the certificate check fails, leaving npayAvailable false; init()
	 * turns that into a posted failure notification.
	 */
	public void connectToService() throws GeneralSecurityException
	{
		if (!verifyFingreprint())
		{
			npayAvailable = false;
			Log.e(TAG, "Nokia In-App Payment Enabler is not available.");
			throw new GeneralSecurityException("Enabler fingerprint incorrect. Billing unavailable");
		}

		Intent serviceIntent = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the enabler whose certificate was
		// just checked can answer the bind.
		serviceIntent.setPackage(ENABLER_PACKAGENAME);
		instance.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Success is reported here as soon as the bind request is made, and onServiceConnected
		// reports again once the stub arrives.
		notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
	}

	/**
	 * Consumes using the token that getOwnedItems recorded; if that product was never listed
	 * there, HashMap.get returns null and null is sent as the token. The remote call runs on
	 * asyncHandler's thread, not on a background thread, and any non-zero response is reported as
	 * a failure.
	 */
	@Override
	protected void consumeItem(final String itemSku)
	{

		if (!isBillingAvailable())
		{
			notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, itemSku);
			return;
		}
		else
		{
			asyncHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.i(TAG, "Consuming product: " + itemSku + " PurchaseToken: "
								+ mTokens.get(itemSku));
						int response = mService.consumePurchase(3, instance.getPackageName(), itemSku,
								mTokens.get(itemSku));
						if (response == RESULT_OK)
						{
							notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_SUCCEEDED, itemSku);
						}
						else
						{
							Log.i(TAG, "Consuming product: " + itemSku + " error response: " + response);
							notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, itemSku);
						}
					}
					catch (RemoteException e)
					{
						Log.e(TAG, e.getMessage(), e);
						notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, itemSku);
					}
				}
			});
		}
	}

	/**
	 * mServiceConnection is set by a field initializer and never cleared, so the null check always
	 * passes and unbind always runs.
	 */
	@Override
	protected void dispose()
	{
		super.dispose();
		if (mServiceConnection != null)
		{
			instance.unbindService(mServiceConnection);
			npayAvailable = false;
		}
	}

	/**
	 * Every returned item is reported as consumable with a null first argument. A non-OK response
	 * code is only logged, so the caller still gets SUCCEEDED with an empty list; only parse or
	 * remote failures report ALL_ITEMS_FAILED. Notifications are sent from the AsyncTask worker
	 * thread.
	 */
	@Override
	protected void getItemsDetails(ArrayList<String> itemsSkuList)
	{

		if (!isBillingAvailable())
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}

		final ArrayList<String> itemsSku = itemsSkuList;
		final ArrayList<AMAItem> itemsResult = new ArrayList<AMAItem>();
		new AsyncTask<Void, String, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				Bundle productIds = new Bundle();
				productIds.putStringArrayList("ITEM_ID_LIST", itemsSku);
				try
				{
					Bundle priceInfo = mService.getProductDetails(3, instance.getPackageName(), ITEM_TYPE_INAPP,
							productIds);
					int result = priceInfo.getInt("RESPONSE_CODE", RESULT_ERR);
					if (result == RESULT_OK)
					{
						ArrayList<String> details = priceInfo.getStringArrayList("DETAILS_LIST");
						for (String itemDetailJsonString : details)
						{
							ProductDetails item = new ProductDetails(itemDetailJsonString);
							AMAItemType itemType = AMAItemType.TYPE_CONSUMABLE;
							AMAItem amaItem = new AMAItem(null, item.mProductId, itemType, item.mPrice, item.mTitle,
									item.mDescription);
							itemsResult.add(amaItem);
						}
					}
					else
					{
						Log.e(TAG, "PRICE - priceInfo was not ok: Result was: "
								+ priceInfo.getInt("RESPONSE_CODE", RESULT_ERR));
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "PRODUCT DETAILS PARSING EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,
							null);
					return null;
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "PRICE EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,
							null);
					return null;
				}
				notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED,
						itemsResult);
				return null;
			}
		}.execute();
	}

	/**
	 * Asks for purchases of every SKU the base class has mapped, in a single call that starts with
	 * a null continuation token. Each receipt adds its product id and stores its purchase token in
	 * mTokens, replacing any earlier token for the same id. On a parse or remote failure, the ids
	 * gathered so far are still passed along with the failed status.
	 */
	@Override
	protected void getOwnedItems()
	{

		if (!isBillingAvailable())
		{
			notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null);
			return;
		}

		final ArrayList<String> itemsSku = getSkus(getAllMappedSkus());
		final ArrayList<String> ownedItems = new ArrayList<String>();

		new AsyncTask<Void, String, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				Bundle productIds = new Bundle();
				productIds.putStringArrayList("ITEM_ID_LIST", itemsSku);
				String continuationToken = null;
				try
				{
					Bundle purchases = mService.getPurchases(3, instance.getPackageName(),
							ITEM_TYPE_INAPP, productIds, continuationToken);
					Log.i(TAG, "GET PURCHASES RESPONSE CODE: " + purchases.getInt("RESPONSE_CODE", RESULT_ERR));
					if (purchases.getInt("RESPONSE_CODE", RESULT_ERR) == RESULT_OK)
					{
						ArrayList<String> purchaseDataList = purchases
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						for (String receipt : purchaseDataList)
						{

							Purchase productPurchase = new Purchase(receipt);
							ownedItems.add(productPurchase.mProductId);
							mTokens.put(productPurchase.mProductId, productPurchase.mToken);
						}
					}
					else
					{
						Log.e("getPurchases", "GET PURCHASES - response was not ok: Result was: "
								+ purchases.getInt("RESPONSE_CODE", RESULT_ERR));
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "PURCHASE DATA PARSING EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED,
							ownedItems);
					return null;
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED,
							ownedItems);
					return null;
				}
				notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED,
						ownedItems);
				return null;
			}
		}.execute();
	}

	/**
	 * Returns true only when the response code is RESULT_OK, and requestCode is never checked. A
	 * resultCode other than Activity.RESULT_OK sends no notification. Cancel, already-owned and
	 * other codes notify with a null SKU and return false; a successful response that carries no
	 * purchase data returns true but notifies nothing.
	 */
	@Override
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// Parse the Response Data
			int response = data.getIntExtra("RESPONSE_CODE", RESULT_ERR);
			try
			{
				switch (response)
				{
					case RESULT_OK:
						if (data.getStringExtra("INAPP_PURCHASE_DATA") != null)
						{
							Purchase product = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED,
									product.mProductId);
						}
						return true;
					case RESULT_USER_CANCELED:
						Log.i(TAG, "User canceled purchase dialog");
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, null);
						break;
					case RESULT_ITEM_ALREADY_OWNED:
						Log.i(TAG, " User already bought the item");
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, null);
						break;
					default:
						Log.i(TAG, "Purchase failed: " + response);
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_UNDEFINED, null);
						break;
				}
			}
			catch (Exception e)
			{
				Log.i(TAG, "Exception while parsing payment response: " + e.getMessage());
				e.printStackTrace();
				notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_UNDEFINED, null);
			}
		}
		return false;
	}

	@Override
	public void init()
	{
		try
		{
			connectToService();
		}
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
			// posted, not notified here: the manager registers its observers after init() returns
			asyncHandler.post(new Runnable()
			{
				public void run()
				{
					notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
				}
			});
		}
	}

	/**
	 * Makes a blocking remote call each time it runs, and every request method calls it first.
	 * RESULT_ERR means the service is not connected: that default value survives when
	 * npayAvailable is false. Only a response of 0 returns true; a missing SIM, a missing enabler
	 * and any other code just log different messages.
	 */
	public boolean isBillingAvailable()
	{
		int availabilityCode = RESULT_ERR;
		try
		{
			if (npayAvailable)
			{
				availabilityCode = mService.isBillingSupported(3, instance.getPackageName(), ITEM_TYPE_INAPP);
			}
			switch (availabilityCode)
			{
				case RESULT_OK:
					return true;
				case RESULT_NO_SIM_CARD:
					Log.e(TAG, "No SIM. Please Insert SIM card.");
					break;
				case RESULT_ERR:
					Log.e(TAG, "Nokia In-App Payment Enabler is not available.");
					break;
				default:
					Log.e(TAG, "Billing is not supported. " + availabilityCode);
					break;
			}
			return false;
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Billing is not supported. " + e.getMessage());
		}
		return false;
	}

	@Override
	protected void onPause()
	{
	}

	@Override
	protected void onResume()
	{
	}

	/**
	 * Opens the enabler's purchase screen through the Activity with request code 0 and reports
	 * SENT right away; the real outcome arrives later through handleActivityResult. Returns false
	 * and reports FAILED when billing is unavailable or when the buy intent cannot be fetched or
	 * sent.
	 */
	@Override
	protected boolean requestPurchase(String itemSku)
	{

		if (!isBillingAvailable())
		{
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemSku);
			return false;
		}

		String developerPayload = "";
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, instance.getPackageName(), itemSku,
					ITEM_TYPE_INAPP, developerPayload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			instance.startIntentSenderForResult(pendingIntent.getIntentSender(),
					0, new Intent(), 0, 0, 0);
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, itemSku);
			return true;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemSku);
			return false;
		}
		catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemSku);
		}
		return false;
	}

}
