/*
 * Turns the outcome of one purchase-service exchange into a payment status on the billing client,
 * then clears productId. Android builds it through the no-argument constructor when it is started
 * as a service, and that path takes the client from the static instance. requestPurchase builds it
 * directly with the product id and its own client.
 */
package com.garsazo.billing.wildtangent;

import android.content.Context;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAPaymentStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Service that grants WildTangent purchases and reports them to the billing client.
 */
public class ItemGranter extends PurchaseServiceClient {
	public final static String       GAME_USER_ID = "android_id";
	protected  WildTangentClient mBillingClient;
	private static final String   TAG          = "ItemGranter";
    private String productId="";


    @Override
    public String cancelItem(Context context) {
        mBillingClient.notifyStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, productId);
        productId=null;
        return null;
    }

    @Override
    public String grantItem(Context context, String itemData) {
        String itemName="";


        // The reported name comes from the ItemName field of the item data, not from productId, so
        // data that is not a JSON object or lacks ItemName still reports success with an empty
        // name.
        JSONObject json = safeParseJson(itemData);
        if(json!=null){
            try {

                itemName=json.getString("ItemName");
                json.getString("GameName");

            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + itemData);

            }
        }
        mBillingClient.notifyStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, itemName);
        productId=null;
        // A null return makes confirmPurchase send the confirmation reply; any non-null string
        // would be sent back as error text instead.
        return null;
    }

    /**
     * JSON has some gnarly error handling - this makes it safe
     */
    private static JSONObject safeParseJson(String theJSON) {

        try {
            JSONTokener tokener = new JSONTokener(theJSON);
            Object jsonObject = tokener.nextValue();
            if (jsonObject instanceof JSONObject) {
                return (JSONObject) jsonObject;
            }

            Log.e(TAG, "Failed to parse JSON: " + theJSON);
            return null;

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON: " + theJSON);
            return null;
        }
    }


    @Override
    public String invalidItem(Context context) {
        mBillingClient.notifyStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, productId);
        productId=null;
        return null;
    }

    @Override
    public String getGameUserId() {
        return GAME_USER_ID;
    }

   public ItemGranter()
   {
       // Relies on a WildTangentClient having been constructed earlier in the same process,
       // because getInstance returns whatever the latest constructor stored.
       mBillingClient = WildTangentClient.getInstance();
   }
    /**
     * Used by requestPurchase: the item name doubles as productId, so cancel and invalid replies
     * report the requested product.
     */
    public ItemGranter(Context context, String itemName, AMABillingClient billingClient) {
        super(context, itemName);
        mBillingClient=(WildTangentClient)billingClient;
        productId=itemName;
    }



}
