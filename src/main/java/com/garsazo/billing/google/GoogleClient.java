/*
 * Connects the billing manager to the Play Store's in-app billing service, version 3. init binds
 * to the service, and the connection callback checks billing support before reporting init success
 * or failure. Detail and owned-item queries run in AsyncTasks and read the returned JSON with
 * ProductDetails and Purchase. Owned items and successful purchases fill mTokens, which
 * consumeItem needs. A purchase launches the store's buy screen, and its outcome arrives later
 * through handleActivityResult.
 */
package com.garsazo.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garsazo.billing.nokia.ProductDetails;
import com.garsazo.billing.nokia.Purchase;
import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Google Play channel: talks to the Play Store's in-app billing service, version 3. Its answers
 * carry the same JSON as the Nokia enabler's, so the Nokia ProductDetails and Purchase read them.
 */
class GoogleClient extends AMABillingClient
{

	/**
	 * Set as the bind intent's package so the intent resolves to the store's billing service.
	 */
	private static final String VENDING_PACKAGENAME = "com.android.vending";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final int API_VERSION = 3;
	/**
	 * Any value works as long as handleActivityResult checks the same one; activity results with
	 * another code are left to other handlers.
	 */
	private static final int REQUEST_CODE_PURCHASE = 10001;

	// these are the result codes from the billing service response
	private static final int RESULT_ERR = -100; // RESULT_ERR is invented result code to indicate errors.
	private static final int RESULT_OK = 0; // purchase was successful
	private static final int RESULT_USER_CANCELED = 1; // user pressed back or canceled a dialog
	/**
	 * This code can come from getBuyIntent or from the purchase result, and both places map it to
	 * ALREADY_ENTITLED.
	 */
	private static final int RESULT_ITEM_ALREADY_OWNED = 7; // purchase already exists
	private static final String TAG = "GoogleClient";

	/**
	 * Every call to the service asks about in-app products only.
	 */
	private static String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the client.
	 * consumeItem's work and init's bind-failure report both run there.
	 */
	Handler asyncHandler;

	// Purchase tokens by product id, needed to consume purchases
	private HashMap<String, String> mTokens;

	/**
	 * True only while a bindService call has succeeded and dispose has not yet undone it; it
	 * guards unbindService.
	 */
	private boolean mBound;

	public GoogleClient(Activity activity, Handler handler)
	{
		super(activity, handler);
		asyncHandler = new Handler();
		this.mTokens = new HashMap<String, String>();
	}

	@Override
	protected void configChannel(byte[] data)
	{
	}

	/**
	 * Null until the service connects, and null again after a disconnect, a failed support check
	 * or dispose. Every request checks it through isBillingAvailable first.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// A disconnect after a successful init also reports init FAILED, so observers can see
			// init finish more than once.
			mService = null;
			notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
			Log.i(TAG, "Billing service connected");
			// Being connected is not enough: billing must also be supported for in-app items.
			// Otherwise the service is dropped and init fails.
			if (!isBillingAvailable())
			{
				mService = null;
				notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
				return;
			}
			notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
		}
	};

	@Override
	public void init()
	{
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(VENDING_PACKAGENAME);
		// bindService returns false when no service matches, for example on a device without the
		// store. In that case onServiceConnected never runs, so the failure has to be reported
		// from here.
		mBound = mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (!mBound)
		{
			Log.e(TAG, "Google Play billing service is not available.");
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

	public boolean isBillingAvailable()
	{
		try
		{
			// mService is checked for null first, so a missing service yields false instead of
			// throwing. Any response other than OK means billing is unsupported.
			if (mService != null
					&& mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK)
			{
				return true;
			}
			Log.e(TAG, "Billing is not supported.");
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Billing is not supported. " + e.getMessage());
		}
		return false;
	}

	@Override
	protected void consumeItem(final String itemSku)
	{

		// Checked before the token lookup, so a dropped service fails the consume at once.
		if (!isBillingAvailable())
		{
			notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, itemSku);
			return;
		}
		final String packageName = mActivity.getPackageName();
		// Posted to asyncHandler, so the remote consume runs later on that handler's looper
		// thread, not on a background thread.
		asyncHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.i(TAG, "Consuming product: " + itemSku + " PurchaseToken: " + mTokens.get(itemSku));
					// The token comes from mTokens, which only getOwnedItems and successful
					// purchases fill. Consuming a SKU that neither step has seen passes a null
					// token.
					int response = mService.consumePurchase(API_VERSION, packageName, mTokens.get(itemSku));
					if (response == RESULT_OK)
					{
						// The token is removed only after the service confirms the consume, so a
						// failed consume can be retried with the same token.
						mTokens.remove(itemSku);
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

	@Override
	protected void dispose()
	{
		// unbindService is called only after a successful bind, because it throws for a connection
		// that was never registered.
		if (mBound)
		{
			mActivity.unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
		super.dispose();
	}

	@Override
	protected void getItemsDetails(ArrayList<String> itemsSkuList)
	{

		if (!isBillingAvailable())
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}

		final ArrayList<String> itemsSku = itemsSkuList;
		final String packageName = mActivity.getPackageName();
		// getSkuDetails blocks on the remote service, so it runs in doInBackground. The notify
		// calls are made on that background thread too.
		new AsyncTask<Void, String, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				Bundle productIds = new Bundle();
				productIds.putStringArrayList("ITEM_ID_LIST", itemsSku);
				ArrayList<AMAItem> itemsResult = new ArrayList<AMAItem>();
				try
				{
					Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, productIds);
					// A bundle without RESPONSE_CODE reads as RESULT_ERR (-100) and fails like any
					// other non-OK code.
					int result = skuDetails.getInt("RESPONSE_CODE", RESULT_ERR);
					if (result != RESULT_OK)
					{
						Log.e(TAG, "SKU DETAILS - response was not ok: Result was: " + result);
						notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
						return null;
					}
					// Product ids the store does not know are simply absent from DETAILS_LIST, so
					// the result can be shorter than the request.
					for (String itemDetailJsonString : skuDetails.getStringArrayList("DETAILS_LIST"))
					{
						ProductDetails item = new ProductDetails(itemDetailJsonString);
						itemsResult.add(new AMAItem(null, item.mProductId, AMAItemType.TYPE_CONSUMABLE, item.mPrice,
								item.mTitle, item.mDescription));
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "SKU DETAILS PARSING EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
					return null;
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "SKU DETAILS EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
					return null;
				}
				notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, itemsResult);
				return null;
			}
		}.execute();
	}

	@Override
	protected void getOwnedItems()
	{

		if (!isBillingAvailable())
		{
			notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null);
			return;
		}

		final String packageName = mActivity.getPackageName();
		new AsyncTask<Void, String, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				ArrayList<String> ownedItems = new ArrayList<String>();
				try
				{
					// The null continuation token asks the service for the first page of
					// purchases.
					Bundle purchases = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
					int result = purchases.getInt("RESPONSE_CODE", RESULT_ERR);
					if (result != RESULT_OK)
					{
						Log.e(TAG, "GET PURCHASES - response was not ok: Result was: " + result);
						notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null);
						return null;
					}
					for (String receipt : purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
					{
						Purchase productPurchase = new Purchase(receipt);
						ownedItems.add(productPurchase.mProductId);
						// Each purchase's token is stored under its product id so a later
						// consumeItem for that SKU can find it. A second purchase of the same id
						// overwrites the first token.
						mTokens.put(productPurchase.mProductId, productPurchase.mToken);
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "PURCHASE DATA PARSING EXCEPTION: " + e.getMessage(), e);
					// After a parse or remote error, the SKUs read before the error are still
					// handed over, together with a FAILED status.
					notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, ownedItems);
					return null;
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "EXCEPTION: " + e.getMessage(), e);
					notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, ownedItems);
					return null;
				}
				notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED, ownedItems);
				return null;
			}
		}.execute();
	}

	@Override
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false leaves other request codes to the caller; true means this client handled
		// the result.
		if (requestCode != REQUEST_CODE_PURCHASE)
		{
			return false;
		}
		// A non-OK activity result means the purchase screen was closed without a result. The SKU
		// is not known here, so null is reported.
		if (resultCode != Activity.RESULT_OK)
		{
			Log.i(TAG, "User canceled purchase dialog");
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, null);
			return true;
		}
		// Parse the Response Data
		int response = data.getIntExtra("RESPONSE_CODE", RESULT_ERR);
		try
		{
			// A missing RESPONSE_CODE extra reads as RESULT_ERR and lands in default as FAILED.
			switch (response)
			{
				case RESULT_OK:
					// Only a successful result carries parsed purchase data, so only this case
					// knows the SKU. The token saved here is what consumeItem needs next.
					Purchase product = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
					mTokens.put(product.mProductId, product.mToken);
					notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, product.mProductId);
					break;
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
					notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, null);
					break;
			}
		}
		catch (Exception e)
		{
			// Purchase JSON that fails to parse in the OK case ends up here and is reported as
			// UNDEFINED.
			Log.i(TAG, "Exception while parsing payment response: " + e.getMessage());
			e.printStackTrace();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_UNDEFINED, null);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
	}

	@Override
	protected void onResume()
	{
	}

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
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), itemSku,
					ITEM_TYPE_INAPP, developerPayload);
			// ALREADY_OWNED gets its own status. Every other refusal is reported as FAILED, and no
			// purchase screen opens.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", RESULT_ERR);
			if (response != RESULT_OK)
			{
				Log.i(TAG, "Buy intent refused: " + response);
				notifyPurchaseStateChanged(response == RESULT_ITEM_ALREADY_OWNED
						? AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED : AMAPaymentStatus.PAYMENT_STATUS_FAILED,
						itemSku);
				return false;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The store's purchase screen is started with REQUEST_CODE_PURCHASE, so its answer
			// comes back through handleActivityResult.
			mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(),
					0, 0, 0);
			// SENT only means the screen was launched; the final state follows later from
			// handleActivityResult.
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, itemSku);
			return true;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemSku);
		}
		catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemSku);
		}
		return false;
	}

}
