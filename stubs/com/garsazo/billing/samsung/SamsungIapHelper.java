/*
 * Stand-in for Samsung's IAP helper, which ships with Samsung's in-app purchase SDK and talks to
 * the Samsung IAP app. It looks the IAP app up in the package manager, starts its account and
 * payment screens for result, binds its service, and answers item list and inbox requests from
 * the store's catalogue, which is empty (nothing owned) unless a test fills it.
 */
package com.garsazo.billing.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SamsungIapHelper {

	private static final String TAG = "SamsungIapHelper";

	/** The Samsung IAP app's package. */
	private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";

	/** The request code of the Samsung account screen. */
	private static final int ACCOUNT_REQUEST_CODE = 2;

	/** The request code and result codes with which a failed retrieval reaches the activity. */
	private static final int RETRIEVAL_REQUEST_CODE = -5;
	private static final int ITEM_LIST_FAILED = -1007;
	private static final int INBOX_LIST_FAILED = -1008;

	private static SamsungIapHelper instance;

	/** The store's items and the user's inbox: filled by tests alone. */
	private static final ArrayList<ItemVO> storeItems = new ArrayList<ItemVO>();
	private static final ArrayList<InBoxVO> inboxItems = new ArrayList<InBoxVO>();

	/** The prompt to install the IAP app. */
	public AlertDialog alertDialog;

	private final Context mContext;
	private final int mMode;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;
	private ServiceConnection mServiceConnection;
	private boolean mBound;

	private OnInitIapListener mOnInitIapListener;
	private OnGetItemListListener mOnGetItemListListener;
	private OnGetInboxListListener mOnGetInboxListListener;

	public interface OnInitIapListener {
		void onSucceedInitIap();
	}

	public interface OnGetItemListListener {
		void onSucceedGetItemList(ArrayList<ItemVO> itemList);
	}

	public interface OnGetInboxListListener {
		void OnSucceedGetInboxList(ArrayList<InBoxVO> inboxList);
	}

	public interface OnIapBindListener {
		/** @param result 0 when the IAP service is bound, non-zero otherwise */
		void onBindIapFinished(int result);
	}

	private SamsungIapHelper(Context context, int mode) {
		mContext = context;
		mMode = mode;
	}

	/** @param mode 1 for the IAP app's test mode, 0 for real purchases */
	public static SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new SamsungIapHelper(context, mode);
		}
		return instance;
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
		mOnInitIapListener = listener;
	}

	public void setOnGetItemListListener(OnGetItemListListener listener) {
		mOnGetItemListListener = listener;
	}

	public void setOnGetInboxListListener(OnGetInboxListListener listener) {
		mOnGetInboxListListener = listener;
	}

	public boolean isInstalledIapPackage(Context context) {
		try {
			context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/** Samsung's signature of the IAP app can't be had here, so an installed IAP app counts as valid. */
	public boolean isValidIapPackage(Context context) {
		return isInstalledIapPackage(context);
	}

	/** Starts the IAP app's Samsung account screen; the wait lasts until the IAP service is ready. */
	public void startAccountActivity(Activity activity) {
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(activity, "In-app Purchase", "Waiting for the Samsung account");
		activity.startActivityForResult(iapIntent("AccountActivity"), ACCOUNT_REQUEST_CODE);
	}

	/** Starts the IAP app's payment screen, which returns the purchase to the activity. */
	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
		Intent intent = iapIntent("PaymentActivity");
		intent.putExtra("THIRD_PARTY_NAME", activity.getPackageName());
		intent.putExtra("ITEM_GROUP_ID", itemGroupId);
		intent.putExtra("ITEM_ID", itemId);
		intent.putExtra("IAP_MODE", mMode);
		activity.startActivityForResult(intent, requestCode);
	}

	private Intent iapIntent(String activityName) {
		return new Intent().setComponent(new ComponentName(IAP_PACKAGE_NAME, IAP_PACKAGE_NAME + "." + activityName));
	}

	public void bindIapService(final OnIapBindListener listener) {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBound = true;
				listener.onBindIapFinished(0);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBound = false;
			}
		};
		Intent intent = new Intent(IAP_PACKAGE_NAME + ".service.IAPService").setPackage(IAP_PACKAGE_NAME);
		if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			mServiceConnection = null;
			mHandler.post(new Runnable() {
				public void run() {
					listener.onBindIapFinished(-1);
				}
			});
		}
	}

	/** Initializes the bound IAP service, then tells the init listener. */
	public void safeInitIap(Activity activity) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mBound && mOnInitIapListener != null) {
					mOnInitIapListener.onSucceedInitIap();
				}
			}
		});
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	/** Answers the store's items numbered startNum to endNum (from 1), or a failure when the service is not bound. */
	public void safeGetItemList(final Activity activity, String itemGroupId, final int startNum, final int endNum, String itemType) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mBound) {
					sendFailure(activity, ITEM_LIST_FAILED);
				} else if (mOnGetItemListListener != null) {
					mOnGetItemListListener.onSucceedGetItemList(range(storeItems, startNum, endNum));
				}
			}
		});
	}

	/** Answers the user's inbox items numbered startNum to endNum (from 1), or a failure when the service is not bound. */
	public void safeGetItemInboxTask(final Activity activity, String itemGroupId, final int startNum, final int endNum, String startDate, String endDate) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mBound) {
					sendFailure(activity, INBOX_LIST_FAILED);
				} else if (mOnGetInboxListListener != null) {
					mOnGetInboxListListener.OnSucceedGetInboxList(range(inboxItems, startNum, endNum));
				}
			}
		});
	}

	private static <T> ArrayList<T> range(List<T> items, int startNum, int endNum) {
		return new ArrayList<T>(items.subList(Math.min(startNum - 1, items.size()), Math.min(endNum, items.size())));
	}

	/** Hands a failed retrieval to the activity's onActivityResult, as the IAP app's screens hand their results. */
	private void sendFailure(Activity activity, int resultCode) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, RETRIEVAL_REQUEST_CODE, resultCode, null);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "The failure can't reach the activity", e);
		}
	}

	/** The store's verification server can't be reached here, so the purchase is only logged. */
	public void verifyPurchaseResult(Activity activity, PurchaseVO purchaseVO) {
		Log.i(TAG, "Purchase not verified: " + purchaseVO);
	}

	public void showIapDialog(final Activity activity, String title, String message, final boolean finishActivity, final Runnable onOk) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) {
							onOk.run();
						}
						if (finishActivity) {
							activity.finish();
						}
					}
				}).show();
	}

	/** Asks the user to install the IAP app; the OK button opens its page in the Samsung store. */
	public void installIapPackage(final Activity activity) {
		alertDialog = new AlertDialog.Builder(activity).setTitle("In-app Purchase")
				.setMessage("Purchases need the Samsung IAP app. Install it now?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
		alertDialog.show();
	}

	/** Drops the answers not given yet. */
	public void stopRunningTask() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void dispose() {
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
		mBound = false;
		dismissProgressDialog();
		instance = null;
	}

	/** Test use only: puts an item in the store's catalogue. */
	public static void addItem(String itemId, String type, String itemName, String itemPriceString, String itemDesc) {
		storeItems.add(new ItemVO(itemId, type, itemName, itemPriceString, itemDesc));
	}

	/** Test use only: puts an item in the user's inbox. */
	public static void addInboxItem(String itemId, String type) {
		inboxItems.add(new InBoxVO(itemId, type));
	}

	/** Test use only: empties the catalogue and the inbox. */
	public static void reset() {
		storeItems.clear();
		inboxItems.clear();
	}
}
