/*
 * Sets up a bare activity as the observer of the shared AMABillingManager. onCreate initializes
 * the singleton with this activity, a Handler and the activity itself as listener, and onDestroy
 * disposes it. Owned items and item details are requested only after onInitializationFinished
 * reports success. Purchase outcomes arrive in onPurchaseStateChanged, which logs each one and
 * turns the listed statuses into toasts.
 */
package com.garsazo.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.garsazo.billingmanager.AMABillingChannel;
import com.garsazo.billingmanager.AMABillingManager;
import com.garsazo.billingmanager.AMABillingObserver;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.util.ArrayList;

public class MyApp extends Activity implements AMABillingObserver{

	/**
	 * Log tag for the purchase-state log line in onPurchaseStateChanged.
	 */
	private static String TAG = "MyApp";
	
	private Handler mHandler;
	private ListView mOwnedItemsTable;
	private SimpleCursorAdapter mOwnedItemsAdapter;
	private Button mBuyButton;
	private Spinner mSelectItemSpinner;
    private String mItemName;    // name of the current item in the spinner
    private String mSku;         // current sku
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, and is then passed to the manager's init.
        mHandler = new Handler();
        
		AMABillingManager lBillingManager = AMABillingManager.getInstance();
		// The activity is passed twice, as the context and as the observer that receives every
		// callback below.
		lBillingManager.init(this, mHandler, this);

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AMABillingManager lBillingManager = AMABillingManager.getInstance();
		// Paired with init in onCreate, so the singleton is released when this activity goes away.
		lBillingManager.dispose();
	}

	@Override
	public void onInitializationFinished(AMAInitializationStatus result) {
		
		switch(result) {
			case INITIALIZATION_STATUS_SUCCEEDED:

				AMABillingManager lBillingManager = AMABillingManager.getInstance();
				
				// Now that SDK is initialized, get list of user owned items
				lBillingManager.getOwnedItems();
				
				// and VGs
				lBillingManager.getItemsDetails(null);
				
				break;
			default:
				break;
		}
	}

	@Override
	public void onRetrieveItemsDetails(AMARetrieveItemsStatus result,
			ArrayList<AMAItem> aValue,AMABillingChannel channel) {
		switch(result) {
			case RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED:{
					break;
			}
		
			default:
				break;
		}
	}

	@Override
	public void onRetrieveItemsOwned(AMARetrieveItemsStatus result,
			ArrayList<String> aValue, AMABillingChannel channel) {
		switch(result) {
			case RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED:
			{
				break;
				
			}
		
			default:
				break;
		}
	}

	@Override
	public void onPurchaseStateChanged(AMAPaymentStatus result, String msg) 
	{
		// Every status is logged first. A status with no case in the switch below gets only this
		// log line and no toast.
		Log.d(TAG, result.toString() + " "+ msg);
		
		switch(result)
		{
			case PAYMENT_STATUS_CANCELED:
				// runOnUiThread lets the toast be shown from whatever thread delivers the
				// callback. It runs at once when the caller is already on the UI thread.
				runOnUiThread(new Runnable() {
					  public void run() {
						Toast.makeText(MyApp.this, "Payment Canceled", Toast.LENGTH_LONG).show();
					  }
				});
				break;
			case PAYMENT_STATUS_SUCCEEDED:
				runOnUiThread(new Runnable() {
					  public void run() {
						Toast.makeText(MyApp.this, "Payment Succeeded", Toast.LENGTH_LONG).show();
					  }
				});
				break;
				
			case PAYMENT_STATUS_FAILED:
				runOnUiThread(new Runnable() {
					  public void run() {
						Toast.makeText(MyApp.this, "Payment Failed", Toast.LENGTH_LONG).show();
					  }
				});
				break;
				
			case PAYMENT_STATUS_ALREADY_ENTITLED:
				runOnUiThread(new Runnable() {
					  public void run() {
						Toast.makeText(MyApp.this, "Item already bought", Toast.LENGTH_LONG).show();
					  }
				});
				break;
				
			case PAYMENT_STATUS_INVALID_ITEM:
				runOnUiThread(new Runnable() {
					  public void run() {
						Toast.makeText(MyApp.this, "Invalid Item", Toast.LENGTH_LONG).show();
					  }
				});
				break;
		}
	}

	@Override
	public void onConsumedFinished(AMAConsumptionStatus status, String item,
			AMABillingChannel channel) {
		
	}
}
