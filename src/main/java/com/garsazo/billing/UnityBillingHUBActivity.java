/*
 * Bridges the billing manager to a Unity game. Public methods called from the Unity side forward
 * to the AMABillingManager singleton. Each observer callback packs its status and data into a JSON
 * object and sends it with UnityPlayer.UnitySendMessage to the GameObject named by
 * AMABillingHUBGameObject, using the callback's own name as the method name. init has to run
 * before the other calls, and lifecycle hooks pause, resume and dispose the manager.
 */
package com.garsazo.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garsazo.billingmanager.AMABillingChannel;
import com.garsazo.billingmanager.AMABillingManager;
import com.garsazo.billingmanager.AMABillingObserver;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityBillingHUBActivity extends UnityPlayerActivity implements AMABillingObserver {

	static final String TAG = "UnityBillingHUBActivity";
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage here. A scene object with
	 * exactly this name must exist for the messages to arrive.
	 */
	static final String AMABillingHUBGameObject = "AMABillingHUB";
	
    void UIfunctionality() {
	   }
    
    
    public void init() {
    	
    	Log.d(TAG, "init");
    	
    	// Posted to the UI thread so that new Handler() is created on the main looper. A plain
    	// calling thread without a looper would make the Handler constructor throw.
    	runOnUiThread(new Runnable() {
			  public void run() {
				
					//Init the manager
			    	   AMABillingManager lBillingManager = AMABillingManager.getInstance();
			    	   lBillingManager.init(UnityBillingHUBActivity.this, new Handler(), UnityBillingHUBActivity.this);
			  }
    	});
    }
    
    public void dispose(){
    	Log.d(TAG, "dispose");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	lBillingManager.dispose();
    }
    
    public void getAllItemsDetails(){
    	Log.d(TAG, "getAllItemsDetails");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	// Requests details for every SKU listed in the manager's config, whereas getItemsDetails
    	// takes a list chosen by the caller.
    	lBillingManager.getItemsDetails(lBillingManager.getMappedSkusFromConfig());
    }
    
    public void getItemsDetails(ArrayList<String> mappedSkus){
    	Log.d(TAG, "getItemsDetails");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	lBillingManager.getItemsDetails(mappedSkus);
    }
    
    public void getOwnedItems(){	
    	Log.d(TAG, "getOwnedItems");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	lBillingManager.getOwnedItems();
    }
    
    public void requestPurchase(String mappedSku){
    	Log.d(TAG, "requestPurchase");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	// This activity is passed so the manager can start the purchase flow. Results that come
    	// back through onActivityResult are routed to the manager first, and the outcome is
    	// reported to onPurchaseStateChanged.
    	lBillingManager.requestPurchase(this, mappedSku);
    }
    
    public void consumeItem(final String mappedSku){
    	Log.d(TAG, "consumeItem");
    	
    	// Unlike requestPurchase, consumption is posted to the UI thread. mappedSku is final so
    	// the Runnable can capture it.
    	runOnUiThread(new Runnable() {
			  public void run() {
				AMABillingManager lBillingManager = AMABillingManager.getInstance();
			    lBillingManager.consume(mappedSku);
			  }
		});
    	
    }
    
    public ArrayList<String> getMappedSku()
    {
    	Log.d(TAG, "getMappedSku");
    	
    	AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	return lBillingManager.getMappedSkusFromConfig();
    }
 
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing manager checks whether this activity result belongs to it
		
		if (!AMABillingManager.getInstance().handleActivityResult(requestCode, resultCode, data)) 
		{
			// If this not the case, call the Unity Activity implementation
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	// The toast is queued before super.onCreate and shown for the long duration.
    	Toast.makeText(this,  "更多精彩游戏请访问moregames.example", Toast.LENGTH_LONG).show();
	
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}
	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		AMABillingManager lBillingManager = AMABillingManager.getInstance();
		lBillingManager.dispose();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics agent's pause and resume calls are paired across onPause and onResume. The
		// billing manager is paused or resumed after the superclass call.
		MobclickAgent.onPause(this);
		
		AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	lBillingManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		AMABillingManager lBillingManager = AMABillingManager.getInstance();
    	lBillingManager.resume();
	}
	
	@Override
	public void onInitializationFinished(AMAInitializationStatus result) {
		
		/*
		 * onInitializationFinished()
		 * Sends the initialization status to Unity in JSONObject format
		 */
		
		JSONObject object = new JSONObject();
		// A JSONException only prints a stack trace. The message is still sent with whatever
		// fields were added, so in the worst case it carries "{}".
		try {
			object.put("status", result.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(AMABillingHUBGameObject,"onInitializationFinished", object.toString());
	}

	@Override
	public void onRetrieveItemsDetails(AMARetrieveItemsStatus result,
			ArrayList<AMAItem> aValue, AMABillingChannel channel) {
		
		/*
		 * onRetrieveItemsDetails()
		 * Returns aValue in JSONArray format 
		 */
		
		ArrayList<JSONObject> list_items = new ArrayList<JSONObject>();
		
		// A null list still yields an "items" key holding an empty array. Null entries are
		// skipped. Each remaining item's toString must parse as a JSON object, otherwise that item
		// is dropped after a stack trace. For example, three items of which one is null and one
		// fails to parse produce a one-element array.
		if (aValue != null)
		{
			for(int i =0; i < aValue.size(); i++)
			{
				AMAItem item = aValue.get(i);
				if (item != null)
					{
						String s = item.toString();
						Log.d(TAG, s);
						
						try {
							JSONObject json_item = new JSONObject(s);
							list_items.add(json_item);
						
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			}
		}
		else
		{
			Log.d(TAG, "Items list is null");
		}
		
		JSONObject object = new JSONObject();
		try {
			object.put("status", result.toString());
			
			// Wraps the JSONObjects that are already parsed, so each element is nested as an
			// object rather than as a string.
			JSONArray array_items = new JSONArray(list_items);
			object.put("items", array_items);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(AMABillingHUBGameObject,"onRetrieveItemsDetails", object.toString());

	}

	@Override
	public void onRetrieveItemsOwned(AMARetrieveItemsStatus result,
			ArrayList<String> aValue, AMABillingChannel channel) {
		
		/*
		 * onRetrieveItemsOwned()
		 * Returns aValue in JSONArray format
		 */
		
		JSONObject object = new JSONObject();
		try {
			object.put("status", result.toString());
			
			// Owned items are plain SKU strings, so the list is wrapped directly with no parsing
			// of each entry.
			JSONArray array_items = new JSONArray(aValue);
			object.put("items", array_items);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(AMABillingHUBGameObject,"onRetrieveItemsOwned", object.toString());
	}

	@Override
	public void onPurchaseStateChanged(AMAPaymentStatus result, String msg) {
		
		// A null msg is only logged. org.json's put removes the key when given null, so the
		// message Unity receives then has no "item" field.
		if(msg == null)
		{
			Log.d(TAG, "Item is null");
		}
		
		/*
		 * onPurchaseStateChanged()
		 * Returns aValue in JSONObject format
		 */

		JSONObject object = new JSONObject();
		try {
			object.put("status", result.toString());
			object.put("item", msg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(AMABillingHUBGameObject,"onPurchaseStateChanged", object.toString());
	}
	
	@Override
	public void onConsumedFinished(AMAConsumptionStatus aResult, String aValue, AMABillingChannel channel) {

		/*
		 * onConsumedFinished()
		 * Returns aValue in JSONObject format
		 */
		
		JSONObject object = new JSONObject();
		try {
			// The status string is whatever toString gives for the status value, the same form
			// used by every other callback here.
			object.put("status", aResult.toString());
			object.put("item", aValue);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The method name must match a method on a script attached to the AMABillingHUB
		// GameObject, or Unity discards the message.
		UnityPlayer.UnitySendMessage(AMABillingHUBGameObject,"onConsumedFinished", object.toString());
	}
}
