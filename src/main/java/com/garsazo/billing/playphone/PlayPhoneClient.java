package com.garsazo.billing.playphone;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Billing client backed by PSGN. configChannel must run before init, because both keys are pushed
 * into PSGN properties during init.
 */
class PlayPhoneClient extends AMABillingClient implements PSGNBillingInterface {
    
    private final String TAG = "PlayPhoneClient";
    private static Activity instance = null;
    private String PSGN_SECRET_KEY ="";
    private String PSGN_GOOGLE_KEY ="";
    
    public PlayPhoneClient(Activity activity, Handler messageHandler) {
        super(activity, messageHandler);
        instance = activity; 
        Log.d(TAG, "contructor");
    }
    
    /**
     * Reads the channel configuration, which has the format:
     * int: size of the secret key
     * string: secret key
     * int: number of key/value pairs
     * * List of key/value
     * int: size of the key
     * string: key
     * int: size of the value
     * string: value
     * 
     * @param config Array of bytes from config file
     */
    @Override
    protected void configChannel(byte[] config) {
        // Length prefixes are big-endian ints. A negative length or a truncated config throws.
        // Every key/value pair is read, but only the one matching below is kept.
        ByteBuffer buf = ByteBuffer.wrap(config,0,config.length);
        int length = buf.getInt();
        byte[] stringInBytes = new byte[length]; 
        buf.get(stringInBytes);
        PSGN_SECRET_KEY = new String (stringInBytes);
        
        int mapSize = buf.getInt();
        
        for (int i=0; i<mapSize;i++) {
            String dataName = null;
            String dataContent = null;
            // Get key
            length = buf.getInt();
            stringInBytes = new byte[length]; 
            buf.get(stringInBytes);
            dataName = new String (stringInBytes);
            
            // Get value
            length = buf.getInt();
            stringInBytes = new byte[length]; 
            buf.get(stringInBytes);
            dataContent = new String (stringInBytes);
            // we do something with it            
            if (dataName.toLowerCase().contains("key".toLowerCase()) && 
                dataName.toLowerCase().contains("google".toLowerCase()) && 
                dataName.toLowerCase().contains("playphone".toLowerCase())) 
            {
                PSGN_GOOGLE_KEY = dataContent;
            }
        }

    
    }
    
    /**
     * Set a product as consumed, free up a new quantity for this
     * product, used with MANAGED products (unused feature for this channel).
     * 
     * @param itemId Item to consume
     */
    @Override
    protected void consumeItem(final String itemId) {
        new Thread() {
            public void run() {
                notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, itemId);
            }
        }.start();
    }
    
    
    /**
     * Destroy resources connected with this billing
     * 
     */
    @Override
    public void dispose() {
        super.dispose();
    }
    
    /**
     * Request details of items, items will be transmitted back into
     * onRetrievedItemsDetail
     * 
     * @param items List of items to reveive details
     */
    @Override
    protected void getItemsDetails(final ArrayList<String> items) {
        new Thread() {
            public void run() {
                // unsupportedFeature         
                notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
            }
        }.start();
    }
    
    /**
     * Get item owned by this user, after processing this function, the associated listener will receive item covered.
     * 
     */
    @Override
    protected void getOwnedItems() {
        new Thread() {
            public void run() {
                // unsupportedFeature         
                notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
            }
        }.start();
    }
    
    @Override
    public void init() {
        super.init();
        Log.d(TAG, "init");
        
        // Registered before PSGN.init so that onSuccess, onFail, onCancel and onRestore reach this
        // client.
        PSGN.setBilling(this);
        PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.LEFT | Gravity.TOP), instance);
        PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_HIDE, instance);
        
        PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, PSGN_SECRET_KEY, instance);
        
        // In order to use Google Play Market, you should insert your public key on property
        PSGN.setProperty(PSGNConst.PROPERTY_PLAY_MARKET_PUB_KEY, PSGN_GOOGLE_KEY, instance);
        PSGN.setProperty("PLAY_MARKET_PUB", PSGN_GOOGLE_KEY, instance);
        
        // PSGN.init completes asynchronously. The initialization status is reported only from the
        // handler, and on success the icon is hidden again.
        PSGN.init(instance , new PSGNHandler() {
            @Override
            public void onComplete(HashMap<String, Object> returnParams) {
                Log.d(TAG, "PSGN init completed");
                PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
                notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
            }
            @Override
            public void onFail(HashMap<String, Object> returnParams) {
                Log.d(TAG, "Playphone SDK init failed, continuing in offline mode");
                notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
            }
        });
        
        // The restore is requested right after PSGN.init is called, without waiting for
        // onComplete. Restored items are only logged in onRestore and never reported to the
        // listener.
        PSGN.doAction(PSGNConst.PSGN_RESTORE_PURCHASES);
        
    }
    
    @Override
    public void onCancel(HashMap<String, Object> result) {
        Log.d(TAG, "Purchase canceled !");
        // String concatenation turns a missing "gitem_id" into the text "null" rather than a null
        // id. The same applies in onFail and onSuccess.
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, ""+result.get("gitem_id"));        
    }
    
    @Override
    public void onFail(HashMap<String, Object> result) {
        Log.d(TAG, "Purchase failed!");
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+result.get("gitem_id"));
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "PlayPhone onPause");
    }
    
    @Override
    public void onRestore(HashMap<String, Object> result) {
        Log.d(TAG, "On Restore transaction ! " + result.get("gitem_id"));
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "PlayPhone onResume");
    }

    @Override
    public void onSuccess(HashMap<String, Object> result) {
        Log.d(TAG, "Purchase succeeded!");
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, ""+result.get("gitem_id"));
    }
    
    /**
     * Make a purchase request, asynchrone function (need to waiting
     * onPurchaseStateChanged callback from AMABillingListener class to check the
     * result of this request).
     * 
     * @param sku identifier of item to buy
     * @return always true
     */
    @Override
    protected boolean requestPurchase(final String sku) {
        // The purchase action runs on the UI thread while SENT is reported from another thread.
        // This code does not order SENT relative to the final purchase result.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, sku);
                PSGN.doAction(PSGNConst.PSGN_PURCHASE, params);
            }
        });
        new Thread() {
            public void run() {
                notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, sku);
            }
        }.start();

        return true;        
    }
    

}
