/*
 * Connects the shared billing client base to an Orange payment SDK. configChannel reads a
 * length-prefixed developer key from the config bytes, and init starts the static PaymentManager
 * with that key on a background task and reports success or failure. requestPurchase reports the
 * purchase as sent and then, if a SIM and network are ready, builds a request bundle and sends it
 * from the UI thread. Replies reach a Handler wrapping PaymentCallback, which hands them to
 * onPaymentResult to be mapped onto AMAPaymentStatus notifications. Consumption, item details and
 * owned items are always reported as unsupported from new threads.
 */
package com.garsazo.billing.orange;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import fr.orange.sdk.payment.PaymentConstants;
import fr.orange.sdk.payment.PaymentManager;
import fr.orange.sdk.payment.exception.VersioningException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Because paymentMgr, paymentBundle and instance are static, every instance of this client shares
 * them, and the last one constructed decides which Activity is used.
 */
class OrangeClient extends AMABillingClient {
    
    private final static String TAG = "OrangeClient";
    /**
     * Each constructor overwrites this value; the static checkConnection and the purchase runnable
     * read it.
     */
    private static Activity instance = null;
    
    /**
     * Filled by configChannel and read by init, which passes it to PaymentManager.init, so
     * configChannel should run before init; requestPurchase also sends it as the merchant id.
     */
    private String DEV_KEY ="";
    
    /**
     * Assigned only inside init's background task; purchaseProduct dereferences it, so a purchase
     * is expected only after initialization has succeeded.
     */
    private static PaymentManager paymentMgr; 
    private static Bundle paymentBundle;
    
    /**
     * Bound to the looper of the thread that constructs the client, so init's posted runnable, and
     * the AsyncTask it creates, start on that thread.
     */
    Handler asyncHandler;
    
    static final String HAS_SUBSCRIPTION = "hasSubscription";
    
    public OrangeClient(Activity activity, Handler messageHandler) {
        super(activity, messageHandler);
        instance = activity; 
        Log.d(TAG, "contructor");
        asyncHandler = new Handler();
    }
    
    /**
     * Returns true only when the SIM is ready and the active network is both available and
     * connected; with no ready SIM, ConnectivityManager is not queried at all.
     */
    private static boolean checkConnection() {
        boolean status = false;
        TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE); //context is activity or adapter
            if (cm.getActiveNetworkInfo() != null && (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())) {
                status = true;
            }
        }
        return status;
    }
    
    /**
     * The product id is read before the switch, so every branch can report it; request type 1301
     * is judged by its result key, 1305 reports a cancel, and any other type sends no
     * notification.
     */
    private void onPaymentResult(int requestType, Bundle bundle) {
        String pid = bundle.getString(PaymentConstants.PRODUCT_ID_KEY);    
        switch (requestType) {
        
            case 1301: // buy request
                int response = bundle.getInt(PaymentConstants.RESPONSE_RESULT_KEY);
                if (response == 111) { // payment succeeded
                    boolean autoConfirm = bundle.getBoolean(PaymentConstants.AUTO_CONFIRM_KEY);
                    if (!autoConfirm){
                        TelephonyManager tManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
                    }
                    notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, pid);
                } else { // Payment error
                    // Several SDK error codes share one status here; for example, error 47 reports
                    // INVALID_ITEM for pid, while 10002 and unknown codes report an empty item id
                    // instead.
                    int error = bundle.getInt(PaymentConstants.ERROR_CODE_KEY);
                    switch (error) {
                        case 8:
                        case 19:
                        case 29:
                        case 45:
                        case 52:
                        	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, pid);
                        	break;
                        case 22:
                        case 47:
                        	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, pid);
                        	break;
    					case 10002: // Network connection problem
    						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CHECK_CONNECTION, "");
    						break;
                    	case 10005: //Purchase dialog cancelled by user
    						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, pid);
    						break;
    					default:
    						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_UNDEFINED, "");
    						break;
                    }
                }
                break;
            case 1305:
            	notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, pid);
            	break;
            default:
            	break;
        }
    
    
        return;
    }
    
    /**
     * Claims every message whose what is 17070, even when arg1 is not one of the listed request
     * types, so such replies are swallowed without a notification; all other messages return false
     * and are left to the Handler.
     */
    protected class PaymentCallback implements Handler.Callback{
    
        
        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;
            // 17070 is the payment application's response message
            if (msg.what == 17070) {                
                int requestType = msg.arg1;
                switch (requestType) {
                    case 1301:
                    case 1302:
                    case 1303:
                    case 1304:
                    case 1305:
                        onPaymentResult(msg.arg1, msg.getData());
                        break;
                }
                consumed = true;
            }
            return consumed;
        }
        
    }
    
    /**
     * Percent-encodes the string through Uri.encode before it is placed in the request bundle.
     */
    public static String utf8encode(String string) throws UnsupportedEncodingException {
        return Uri.encode(string);
    }
    
    /**
     * Reads the developer key from the channel configuration, which has the format:
     * int: size of the key
     * string: key
     * 
     * @param config Array of bytes from config file
     */
    @Override
    public void configChannel(byte[] config) {
        Log.d(TAG, "configChannel");
        
        // ByteBuffer reads big-endian by default; for example, bytes 00 00 00 03 followed by three
        // key bytes give a three-character key. Any trailing bytes are ignored, a length larger
        // than the remaining bytes throws BufferUnderflowException, and a negative length throws
        // NegativeArraySizeException.
        ByteBuffer buf = ByteBuffer.wrap(config,0,config.length);
        int length = buf.getInt();
        byte[] stringInBytes = new byte[length]; 
        buf.get(stringInBytes);
        // Decoded with the platform default charset.
        DEV_KEY = new String (stringInBytes);
    }
    
    /**
     * Set a product as consumed, free up a new quantity for this
     * product, used with MANAGED products (unused feature for this channel).
     * 
     * @param itemId Item to consume
     */
    @Override
    public void consumeItem(final String itemId) {
        // The unsupported status is sent from a new thread, so the listener is called after this
        // method returns rather than inside it.
        new Thread() {
            public void run() {
                // unsupportedFeature 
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
    public void getItemsDetails(final ArrayList<String> items) {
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
    public void getOwnedItems() {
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
        
        // doInBackground runs on a worker thread, so both initialization notifications are
        // delivered from that worker thread.
        asyncHandler.post(new Runnable() {

            @Override
            public void run() {
            
                new AsyncTask<Object, Object, Object>() {
                    
                    @Override
                    protected Object doInBackground(Object... params) {
                        paymentMgr = PaymentManager.getInstance();
                        // Every exception type ends the task with FAILED; SUCCEEDED is sent only
                        // after PaymentManager.init has returned normally.
                        try {
                            paymentMgr.init(instance.getApplicationContext(), DEV_KEY);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
                            return null;
                        }catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
                            return null;
                        }catch (VersioningException e) {
                            e.printStackTrace();
                            notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
                            return null;
                        }catch (Exception e) {
                            e.printStackTrace();
                            notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
                            return null;
                        }
                        notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
                        return null;
                    } // doInBackground
                }.execute(new Object()); // execute
                
                
            }
            
        });
        
        
    }
    
    @Override
    protected void onPause() {        
    }
    
    
    @Override
    protected void onResume() {        
    }
    
    /**
     * Sends a buy request to the payment manager, or reports a connection
     * problem when the SIM or the network is not ready.
     * 
     * @param merchantId merchant identifier
     * @param productId identifier of item to buy
     */
    
    protected void purchaseProduct(String merchantId, String productId) {
        
        // When the check fails, CHECK_CONNECTION is reported with the unencoded productId and
        // nothing is sent to the SDK.
        if (checkConnection()) {
            
            paymentBundle = new Bundle();
            // The bundle carries request type 1301, the encoded merchant and product ids,
            // CHARGE_AGAIN set to true and product type 0.
            paymentBundle.putInt(PaymentConstants.REQUEST_TYPE_KEY, 1301);
            try {
                paymentBundle.putString(PaymentConstants.MERCHANT_ID_KEY, utf8encode(merchantId));
                paymentBundle.putString(PaymentConstants.PRODUCT_ID_KEY, utf8encode(productId));         
                
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            paymentBundle.putBoolean(PaymentConstants.CHARGE_AGAIN_KEY, true);
            paymentBundle.putInt(PaymentConstants.PRODUCT_TYPE_KEY, 0);
            
            // send the request on the UI thread
            instance.runOnUiThread(new Runnable(){
            // Asychronous buy
            public void run() {
                try {
                    // The reply Handler is created inside the UI-thread runnable, so
                    // PaymentCallback runs on the main looper. If sendRequest throws, the
                    // exception is only printed and no further status is reported.
                    paymentMgr.sendRequest(instance, paymentBundle, new Handler(new PaymentCallback()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            
            });
            
            return;
            
        }
        
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CHECK_CONNECTION, productId);
    }
    
    /*
     * Reports the purchase as sent, then buys it with the developer key as merchant id
     */
    @Override
    public boolean requestPurchase(String sku) {
        // SENT is reported synchronously before the connection check, so a missing SIM or network
        // produces SENT followed by CHECK_CONNECTION. The method returns true in every case.
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, sku);
        purchaseProduct(DEV_KEY, sku);
        return true;
    }
}
