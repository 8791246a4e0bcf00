/*
 * Billing backend that supports only purchases: consumption, item details and owned-item queries
 * all report unsupported. Settings arrive as an encoded map through configChannel and are copied
 * into GameSettings by init. requestPurchase hands the product to an ItemGranter that binds to the
 * purchase service. The constructor publishes the instance statically, so an ItemGranter created
 * by Android can report back through notifyStateChanged.
 */
package com.garsazo.billing.wildtangent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class WildTangentClient extends AMABillingClient {
	private static final String TAG="WildTangentClient";
	private static final String NO_APP_MSG = "The WildTangent Games App must be installed for item purchases. Would you like to visit wildtangent.com to download it?";
	private static final String NO_APP_URL = "http://m.wildtangent.com";
	private PurchaseServiceClient _client;
	/**
	 * Holds only the five keys the constructor seeds, because configChannel updates existing keys
	 * and never adds new ones.
	 */
	private HashMap<String, Object> attributes=new HashMap<String, Object>();
	/**
	 * Overwritten by each constructor call, so it always points at the latest client.
	 */
	private static WildTangentClient instance;

	public WildTangentClient(Activity activity, Handler processPurchaseHandler) {
		super(activity, processPurchaseHandler);
		attributes.put("PARTNER_NAME", "");
		attributes.put("SITE_NAME","");
		attributes.put("GAME_NAME","");
		attributes.put("USE_SIGNATURES", "false");
		attributes.put("WT_SIGNATURE", "");
		instance = this;
	}

	/**
	 * @return the live client, for the ItemGranter that Android creates to finish a purchase
	 */
	public static WildTangentClient getInstance() {
		return instance;
	}

	/**
	 * Reads big-endian int length-prefixed blocks: a skipped name block, an entry count, then that
	 * many key and value pairs decoded with the default charset. Keys match attributes ignoring
	 * case, unknown keys are dropped and a later duplicate overwrites an earlier one. Example:
	 * count 1, key use_signatures and value true sets USE_SIGNATURES to "true". Input that ends
	 * early throws BufferUnderflowException.
	 */
	@Override
	public void configChannel(byte[] data) {
		ByteBuffer buffer=ByteBuffer.wrap(data);
		// skip the leading payload name
		int length=buffer.getInt();
		byte[] payload=new byte[length];
		buffer.get(payload);
		int maplength=buffer.getInt();
		for (int i=0;i<maplength;i++)
		{
			length=buffer.getInt();
			payload=new byte[length];
			buffer.get(payload);
			String key=new String(payload);
			length=buffer.getInt();
			payload=new byte[length];
			buffer.get(payload);
			String value=new String(payload);
			Iterator<String> iter=attributes.keySet().iterator();
			while (iter.hasNext())
			{
				String attributeKey=iter.next();
				if (attributeKey.toLowerCase().equalsIgnoreCase(key))
					attributes.put(attributeKey, value);
			}

		}
	}
	
	@Override
	public void consumeItem(final String consumableId) {
		// The unsupported result is reported from a new thread rather than inside this call.
		new Thread() {
			@Override
			public void run(){
				notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, consumableId);
			}
		}.start();
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Releases a binding still held by a purchase that never received a final reply.
		if (_client!=null){
			_client.unbind();
			_client=null;
		}
	}
	
	@Override
	public void getItemsDetails(final ArrayList<String> productList) {
		new Thread() {
			@Override
			public void run(){
				notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
			}
		}.start();
	}
	
	@Override
	public void getOwnedItems() {
		new Thread() {
			@Override
			public void run(){
				notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
			}
		}.start();
	}
	
	@Override
	public void init() {
		super.init();
		// Must run after configChannel, because settings are copied only here. Signatures turn on
		// only for the text true in any letter case.
		GameSettings.initGameSettings((String)attributes.get("PARTNER_NAME"), (String)attributes.get("SITE_NAME"), (String)attributes.get("GAME_NAME"), Boolean.parseBoolean((String)attributes.get("USE_SIGNATURES")),(String)attributes.get("WT_SIGNATURE") );
		// posted, not raced on a thread: the manager registers its observers after init() returns
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run(){
				notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
			}
		});
	}
	
	/**
	 * Takes untyped values from ItemGranter and silently ignores any status that is not an
	 * AMAPaymentStatus.
	 */
	public void notifyStateChanged(Object status, Object productId) {
		if (status instanceof AMAPaymentStatus) {
			notifyPurchaseStateChanged((AMAPaymentStatus)status, (String)productId);
		}
	}

	
 

	@Override
	protected void onPause() {
		
	}

	@Override
	protected void onResume() {
		
	}


	@Override
	public boolean requestPurchase(String productId) {
		// A new ItemGranter is built per request, and this request's product id becomes its
		// productId.
		_client=new ItemGranter (this.mActivity, productId, this);
		
		try{
			Thread.yield();
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// False means no installed service answers the bind action or binding failed, which is
		// treated as the games app being absent.
		boolean bound=_client.bind();
		
        try{
			Thread.yield();
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


	    // The prompt is built on the UI thread because this method may run elsewhere. YES opens
	    // NO_APP_URL through an ACTION_VIEW intent, and NO simply closes.
	    if (!bound) { 
	    	mActivity.runOnUiThread(new Runnable() {
				public void run() { 

	    	Log.d(TAG," !bind success, show the dialog");
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {

	    	    	 	try
	    	    	 	{
	    	    	    	Log.d(TAG," before intent start");
				    	 	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    	 	Uri uri = Uri.parse(NO_APP_URL);
				    	 	Log.d(TAG," after intent parse");
				    	 	intent.setData(uri); 
				    	 	mActivity.startActivity(intent);
				    	 	Log.d(TAG," after intent start");

				    	    dialog.dismiss();
	    	    	 	}
	    	    	 	catch (Exception e)
	    	    	 	{
	    	    	 		Log.d(TAG," exception  intent start ");
	    	    	 		e.printStackTrace();
	    	    	 	}
	    	    }

	    	};

	    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    	builder.setMessage(NO_APP_MSG).setPositiveButton("YES", dialogClickListener)
	    	    .setNegativeButton("NO", null).create().show();
			} 
	    });
	}

	
	// Always true, so a missing games app shows up only through the dialog, never through the
	// return value.
	return true;
	}


}
