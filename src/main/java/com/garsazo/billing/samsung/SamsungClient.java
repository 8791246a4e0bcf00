/*
 * Adapts a Samsung in-app purchase helper to the AMABillingClient callbacks. Configuration bytes
 * fill the attributes map, and init() reads that map to choose the item group and mode. init()
 * then checks the IAP package and starts account authentication; the account result in
 * handleActivityResult binds the service and reports initialization. Item lists, owned items and
 * purchases go through mSamsungIapHelper, whose listener callbacks and activity results become
 * notify calls. The static instance and initSuccess let PackageChangeReceiver and onResume retry
 * init() after the IAP package is installed.
 */
package com.garsazo.billing.samsung;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

class SamsungClient extends AMABillingClient implements SamsungIapHelper.OnInitIapListener, SamsungIapHelper.OnGetItemListListener, SamsungIapHelper.OnGetInboxListListener
{
	private static final String TAG = "SamsungClient";

	/**
	 * Static so PackageChangeReceiver can read it through getInitStatus. It is set true only when
	 * binding succeeds in bindIapService, and reset to false by the constructor and by every
	 * init().
	 */
	private static boolean initSuccess = false;
	private String mItemGroupId = null;
	private String mItemId = null;
	/**
	 * 1 when the testonly attribute equals "true" ignoring case, otherwise 0; passed to
	 * SamsungIapHelper.getInstance.
	 */
	private int mIapMode = 0;

	/**
	 * Last constructed client, cleared by dispose; the receiver and onResume reach the client only
	 * through it.
	 */
	private static SamsungClient instance;

	/**
	 * False until the first onResume, so the first resume only arms it and later resumes may retry
	 * initialization.
	 */
	private boolean doResumeInit = false;

	private PackageChangeReceiver mPackageChangeReceiver;
	SamsungIapHelper mSamsungIapHelper = null;
	/**
	 * configChannel only overwrites keys already present here, so any other key in the config is
	 * dropped.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	Handler samsungHandler;

	static Activity theActivity;

	public SamsungClient(Activity pActivity, Handler uiHandler)
	{
		super(pActivity, uiHandler);

		// Set Default configuration here
		attributes.put("groupid", "");
		attributes.put("testonly", "");

		instance = this;
		samsungHandler = uiHandler;

		initSuccess = false;
		doResumeInit = false;

		theActivity = pActivity;
	}

	public static boolean getInitStatus()
	{
		return initSuccess;
	}

	public static SamsungClient getInstance()
	{
		return instance;
	}

	@Override
	public void OnSucceedGetInboxList(ArrayList<InBoxVO> inboxList)
	{
		// Keeps only inbox entries of type "01", the code onSucceedGetItemList maps to
		// TYPE_ENTITLED, and reports their item ids as owned; an empty inbox still reports
		// success, with an empty list.
		ArrayList<String> items = new ArrayList<String>();

		for (int i = 0; i < inboxList.size(); i++)
		{
			if (inboxList.get(i).getType().equalsIgnoreCase("01"))
			{
				items.add(inboxList.get(i).getItemId());
			}
		}

		notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED, items);
	}

	public void bindIapService()
	{
		// Reached after account authentication succeeds. A bind result of 0 starts IAP init and
		// reports success; any other result reports failure. Each notification runs on a fresh
		// thread rather than inside the bind callback.
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished(int result)
			{
				if (result == 0)
				{
					mSamsungIapHelper.safeInitIap(mActivity);

					new Thread()
					{
						public void run()
						{
							// Set before notifying, so an observer that checks getInitStatus
							// already sees true.
							initSuccess = true;
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
						}
					}.start();
				}
				else
				{
					new Thread()
					{
						public void run()
						{
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}
					}.start();
				}
			}
		});

	}

	// byte[] is a list of attr packed like this <attr_name_len#attr_name>
	// <attr_val_len#attr_value>
	@Override
	public void configChannel(byte[] config)
	{
		// Layout, with ints read big-endian as ByteBuffer does by default: a length and that many
		// header bytes, which are skipped; then a pair count; then each pair as length plus key
		// bytes and length plus value bytes. Example: header length 0, count 1, then
		// 7,"groupid",3,"abc" sets groupid to "abc". Truncated input throws
		// BufferUnderflowException.
		ByteBuffer wrapped = ByteBuffer.wrap(config);
		int bytesToRead = wrapped.getInt();
		byte[] buffer = new byte[bytesToRead];
		wrapped.get(buffer);

		int attrNumber = wrapped.getInt();

		for (int i = 0; i < attrNumber; i++)
		{
			int tempLen = wrapped.getInt();
			buffer = new byte[tempLen];
			wrapped.get(buffer);
			String key = new String(buffer);

			tempLen = wrapped.getInt();
			buffer = new byte[tempLen];
			wrapped.get(buffer);
			String value = new String(buffer);

			for (String confkey : attributes.keySet())
			{
				// Matches the incoming key ignoring case, so "GroupId" updates "groupid"; new
				// String decodes with the platform default charset.
				if (confkey.toLowerCase().equalsIgnoreCase(key))
				{
					attributes.put(confkey, value);
				}
			}
		}
	}

	@Override
	public void consumeItem(final String productId)
	{
		// Consumption isn't handled by this channel; it always reports UNSUPPORTED for the given
		// product, on a new thread.
		new Thread()
		{
			public void run()
			{
				notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, productId);
			}
		}.start();
	}

	@Override
	public void dispose()
	{
		// Looks the helper up again with the current mIapMode instead of using the field, then
		// stops its running task before disposing it.
		mSamsungIapHelper = SamsungIapHelper.getInstance(mActivity.getApplicationContext(), mIapMode);

		if (mSamsungIapHelper != null)
		{
			mSamsungIapHelper.stopRunningTask();
			mSamsungIapHelper.dispose();
		}
		if (mPackageChangeReceiver != null)
		{
			mActivity.getApplicationContext().unregisterReceiver(mPackageChangeReceiver);
		}
		// With the static reference cleared, the receiver's getInstance check fails, so no retry
		// reaches a disposed client.
		instance = null;
		theActivity = null;
		super.dispose();
	}

	public void getItemListService()
	{

		// Binds and starts IAP init without reporting success; only a failed bind reports
		// INITIALIZATION_STATUS_FAILED, after dismissing the progress dialog.
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener()
		{
			@Override
			public void onBindIapFinished(int result)
			{
				if (result == 0)
				{
					mSamsungIapHelper.safeInitIap(mActivity);
				}
				else
				{
					mSamsungIapHelper.dismissProgressDialog();

					new Thread()
					{
						public void run()
						{
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}
					}.start();
				}
			}
		});
	}

	@Override
	public void getItemsDetails(ArrayList<String> itemIds)
	{
		// Requests the configured group with the fixed arguments 1, 20 and "10"; results return
		// through onSucceedGetItemList, registered in init().
		mSamsungIapHelper.safeGetItemList(mActivity, mItemGroupId, 1, 20, "10");
	}

	@Override
	public void getOwnedItems()
	{
		Date curDate = new Date();
		// Formats the current day as yyyyMMdd so the inbox query ends today; results arrive in
		// OnSucceedGetInboxList.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String today = dateFormat.format(curDate);

		mSamsungIapHelper.safeGetItemInboxTask(mActivity, mItemGroupId, 1, 20, "20130101", today);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Error results reported for item list and owned items retrieval
		if (requestCode == -5 && resultCode == -1007)
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
		}
		else if (requestCode == -5 && resultCode == -1008)
		{
			notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null);
		}
		else
		{
			// Defaults used when the result has no extras. statusCode 1 keeps a missing bundle out
			// of the success branch, which reads RESULT_OBJECT from the bundle.
			String thirdPartyName = "";
			int statusCode = 1;
			String errorString = "";
			String itemId = "";

			switch (requestCode)
			{
				// Purchase result
				case 1:
					if (data != null)
					{
						Bundle bundle = data.getExtras();
						if (bundle != null)
						{
							thirdPartyName = bundle.getString("THIRD_PARTY_NAME");
							statusCode = bundle.getInt("STATUS_CODE");
							errorString = bundle.getString("ERROR_STRING");
							itemId = bundle.getString("ITEM_ID");

							Log.i(TAG, "3rdParty Name : " + thirdPartyName + "\n" + "ItemId        : " + itemId + "\n" + "StatusCode    : " + statusCode + "\n"
									+ "errorString   : " + errorString);
						}
						else
						{
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, "");
						}
						// resultCode decides first. RESULT_OK maps statusCode 0 to SUCCEEDED,
						// -1003 to ALREADY_ENTITLED and anything else to FAILED. RESULT_CANCELED
						// maps to CANCELED, and other result codes report nothing.
						if (Activity.RESULT_OK == resultCode)
						{
							if (statusCode == 0)
							{
								PurchaseVO purchaseVo = new PurchaseVO(bundle.getString("RESULT_OBJECT"));
								// Its return value isn't used here; SUCCEEDED is reported right
								// after the call.
								mSamsungIapHelper.verifyPurchaseResult(mActivity, purchaseVo);

								notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, itemId);
							}
							else if (statusCode == -1003)
							{
								notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, itemId);
							}
							else
							{
								notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, itemId);
							}
						}
						else if (Activity.RESULT_CANCELED == resultCode)
						{
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, itemId);
						}
					}
					break;
				// Samsung account authentication result
				case 2:
					if (Activity.RESULT_OK == resultCode)
					{
						// Authentication accepted, so bindIapService binds the service and reports
						// the initialization outcome.
						bindIapService();
					}
					else if (Activity.RESULT_CANCELED == resultCode)
					{
						mSamsungIapHelper.dismissProgressDialog();

						// On cancel no initialization status is reported here; only the dialog
						// informs the user.
						mSamsungIapHelper.showIapDialog(mActivity, "SamsungAccount authentication", "SamsungAccount authentication has been cancelled", false, null);
					}
					break;

				default:
					break;
			}
		}
		// Always claims the result, including request codes this client didn't start.
		return true;
	}

	@Override
	public void init()
	{
		super.init();

		// Cleared first so a repeated init() counts as uninitialized until bindIapService succeeds
		// again.
		initSuccess = false;

		// Init from callback configuration
		mItemGroupId = (String) attributes.get("groupid");
		if (((String) attributes.get("testonly")).equalsIgnoreCase("true"))
		{
			mIapMode = 1;
		}
		else
		{
			mIapMode = 0;
		}

		if (mActivity == null || mActivity.getApplicationContext() == null)
		{
			return;
		}

		// The helper is fetched on every init with the mode just chosen, and the listeners are set
		// before any request so callbacks reach this client.
		mSamsungIapHelper = SamsungIapHelper.getInstance(mActivity.getApplicationContext(), mIapMode);

		// Initialization result
		mSamsungIapHelper.setOnInitIapListener(this);

		// GetAllItemList result
		mSamsungIapHelper.setOnGetItemListListener(this);

		// GetOwnedList result
		mSamsungIapHelper.setOnGetInboxListListener(this);

		// Installed and valid: start account authentication, continued in handleActivityResult
		// under request code 2. Installed but invalid: only a dialog is shown and no status is
		// reported.
		if (mSamsungIapHelper.isInstalledIapPackage(mActivity.getApplicationContext()))
		{
			if (mSamsungIapHelper.isValidIapPackage(mActivity.getApplicationContext()))
			{
				mSamsungIapHelper.startAccountActivity(mActivity);
			}
			else
			{
				mSamsungIapHelper.showIapDialog(mActivity, "In-app Purchase", "Invalild IAP package", true, null);
			}
		}
		else
		{

			// posted, not raced on a thread: the manager registers its observers after init() returns
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
				}
			});

			// runs init again once the IAP app is installed: Android 8+ delivers PACKAGE_ADDED only to a registered receiver
			if (mPackageChangeReceiver == null)
			{
				mPackageChangeReceiver = new PackageChangeReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				filter.addDataScheme("package");
				mActivity.getApplicationContext().registerReceiver(mPackageChangeReceiver, filter);
			}

			// Failure is already reported before the install starts; after installation the
			// receiver or onResume runs init() again.
			mSamsungIapHelper.installIapPackage(mActivity);
		}

	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "Samsung OnPause");
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "Samsung OnResume");
		/**
		 * Reactivate app after install package
		 */
		if (!doResumeInit)
		{
			doResumeInit = true;
		}
		else if (getInstance() != null && !getInitStatus())
		{
			if (mSamsungIapHelper.isInstalledIapPackage(mActivity.getApplicationContext()))
			{
				if (mSamsungIapHelper.isValidIapPackage(mActivity.getApplicationContext()))
				{
					mSamsungIapHelper.startAccountActivity(mActivity);
				}
			}
			else
			{
				getInstance().init();
			}
		}
	}

	@Override
	public void onSucceedGetItemList(ArrayList<ItemVO> itemList)
	{
		ArrayList<AMAItem> items = new ArrayList<AMAItem>();

		AMAItemType type = AMAItemType.TYPE_UNKNOWN;
		// A JSONException from any item getter drops the whole list and reports ALL_ITEMS_FAILED
		// instead of a partial result.
		try
		{
			for (int i = 0; i < itemList.size(); i++)
			{
				ItemVO item = itemList.get(i);

				// Reset for each item so an unrecognized type code gives TYPE_UNKNOWN rather than
				// the previous item's type.
				type = AMAItemType.TYPE_UNKNOWN;

				if (item.getType().equalsIgnoreCase("00"))
				{
					type = AMAItemType.TYPE_CONSUMABLE;
				}
				else if (item.getType().equalsIgnoreCase("01"))
				{
					type = AMAItemType.TYPE_ENTITLED;
				}
				else if (item.getType().equalsIgnoreCase("02"))
				{
					type = AMAItemType.TYPE_SUBSCRIPTION;
				}

				items.add(new AMAItem(null, item.getItemId(), type, item.getItemPriceString(), item.getItemName(), item.getItemDesc()));
			}

			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, items);
		}
		catch (JSONException e)
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			e.printStackTrace();
		}
	}

	@Override
	public void onSucceedInitIap()
	{
		// Only the progress dialog is closed; no status is reported here, since bindIapService
		// reports success when its bind works.
		mSamsungIapHelper.dismissProgressDialog();
	}

	@Override
	public boolean requestPurchase(final String productId)
	{
		// SENT is always reported first, even when the request then fails.
		notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, productId);

		// If sales item has been requested correctly return "true"
		// Otherwise return "false"
		boolean purchaseRequested = true;

		if (mSamsungIapHelper.isInstalledIapPackage(mActivity.getApplicationContext()))
		{
			if (mSamsungIapHelper.isValidIapPackage(mActivity.getApplicationContext()))
			{
				mSamsungIapHelper.dismissProgressDialog();
				// Request code 1 sends the outcome to the purchase case of handleActivityResult.
				mSamsungIapHelper.startPurchase(mActivity, 1, mItemGroupId, productId);
			}
			else
			{
				mSamsungIapHelper.showIapDialog(mActivity, "In-app Purchase", "Invalild IAP package", true, null);
				new Thread()
				{
					public void run()
					{
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, productId);
					}
				}.start();
				purchaseRequested = false;
			}
		}
		else
		{

			new Thread()
			{
				public void run()
				{
					notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, productId);
				}
			}.start();

			// FAILED is reported and false returned; installing the package doesn't resume this
			// purchase.
			mSamsungIapHelper.installIapPackage(mActivity);
			purchaseRequested = false;
		}

		return purchaseRequested;
	}
}
