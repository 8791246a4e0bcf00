/*
 * Stores and reports the purchase state of the signed-in user. handleReceipt routes each receipt
 * by product type: non-canceled entitled receipts are reported fulfilled to PurchasingService and
 * written to EntitlementsDataSource, and getEntitledPurchases reads the latest record per SKU back
 * as a list of SKUs. activate and deactivate open and close the data source, so reads and writes
 * need activate first. setAmazonUserId keeps userIapData in step with the account reported by
 * responses, and getEntitledPurchases depends on it being set.
 */
package com.garsazo.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;

/**
 * This handles the storage and user switching for In-App Purchasing.
 * 
 */
public class AmazonIapManager
{
    /**
     * Holder for one stored entitlement. Dates are epoch milliseconds, and DATE_NOT_SET marks a
     * missing date, matching what saveEntitlementPurchase writes.
     */
    public static class EntitlementRecord {
        public static final long DATE_NOT_SET = -1L;
        
        private long cancelDate;
        private long purchaseDate;
        private String receiptId;
        private String sku;
        private String userId;
        
        public long getCancelDate() {
            return cancelDate;
        }
        public long getPurchaseDate() {
            return purchaseDate;
        }
        
        public String getReceiptId() {
            return receiptId;
        }
        
        public String getSku() {
            return sku;
        }
        
        public String getUserId() {
            return userId;
        }
        
        public void setCancelDate(final long cancelDate) {
            this.cancelDate = cancelDate;
        }
        
        public void setPurchaseDate(final long purchaseDate) {
            this.purchaseDate = purchaseDate;
        }
        
        public void setReceiptId(final String receiptId) {
            this.receiptId = receiptId;
        }
        
        public void setSku(final String sku) {
            this.sku = sku;
        }
        
        public void setUserId(final String userId) {
            this.userId = userId;
        }
    }
    
    private static final String CONSUMED = "CONSUMED";
    private static final String REMAINING = "REMAINING";
    

    
    private static final String TAG = "AmazonIapManager";
    private final Activity mainActivity;
    private final EntitlementsDataSource dataSource;
    
    private UserIapData userIapData;
    
    private final Context context;
    
    public AmazonIapManager(final Activity activity)
    {
        this.mainActivity = activity;
        this.context = mainActivity.getApplicationContext();
        
        // The data source receives the application context rather than the activity.
        dataSource = new EntitlementsDataSource(context);
    }
    

    

    private void grantConsumablePurchase(final Receipt receipt, final UserData userData)
    {
        // no consumable
    }
    
    /**
     * Fulfillment is reported before saving. Any Throwable from either step is logged and
     * swallowed, so if the save fails the receipt still stays reported as fulfilled.
     */
    private void grantEntitlementPurchase(final Receipt receipt, final UserData userData) {
        try {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            saveEntitlementPurchase(receipt, userData.getUserId());
        } catch (Throwable e) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + e.getMessage());
        }
    }
    
    /**
     * Canceled receipts are only logged; the others are verified and then granted. Any Throwable
     * here is dropped without logging.
     */
    private void handleEntitlementPurchase(final Receipt receipt, final UserData userData)
    {
        try {
            if (receipt.isCanceled()) {
                Log.d("handle entitlement ", " receipt canceled");
            } else {
                if (this.verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                    Log.d("handle entitlement ", " receipt ok, grant entitlement");
                    grantEntitlementPurchase(receipt, userData);
                }
            }
        } catch (Throwable e)
        {}
        
    }
    
    private boolean receiptAlreadyFulfilled(final String receiptId, final UserData userData)
    {
        return true;
    }
    
    private UserIapData reloadUserData(final String userId, final String marketplace)
    {
        return new UserIapData(userId, marketplace);
    }
    
    private void revokeConsumablePurchase(final Receipt receipt, final UserData userData)
    {
        // no consumables
    }
    
    /**
     * A missing purchase date, or a receipt that is not canceled, keeps DATE_NOT_SET (-1) for that
     * column. Otherwise the Date is stored as milliseconds from getTime.
     */
    private void saveEntitlementPurchase(final Receipt receipt, final String userId)
    {
        long purchaseDate = EntitlementRecord.DATE_NOT_SET;
        long cancelDate = EntitlementRecord.DATE_NOT_SET;

        if( receipt.getPurchaseDate() != null ) {
            purchaseDate = receipt.getPurchaseDate().getTime();
        }
        if( receipt.isCanceled() ) {
            cancelDate = receipt.getCancelDate().getTime();
        }
        
        dataSource.insertOrUpdateEntitlementRecord(receipt.getReceiptId(), userId, receipt.getSku(), purchaseDate, cancelDate);
    }
    
    private boolean verifyReceiptFromYourService(final String receiptId, final UserData userData)
    {
        return true;
    }
    
    public void activate()
    {
        // Must run before getEntitledPurchases or any save; deactivate closes it again.
        dataSource.open();
    }
    
    public void deactivate()
    {
        dataSource.close();
    }
    
    public ArrayList<String> getEntitledPurchases() {
        // Filters by the current user id with null as the second argument, so userIapData must
        // already be set by setAmazonUserId. Each record's SKU is copied in the order the data
        // source returns the records.
        EntitlementRecord[] entitlementRecords = dataSource.getLatestEntitlementRecordBySku(this.userIapData.getAmazonUserId(), null);

        ArrayList<String> retrievedSkus = new ArrayList<String>();
        
        for (int i = 0; i < entitlementRecords.length; ++i) {
            Log.d(TAG, " entitled purchases " + entitlementRecords[i].sku);
            retrievedSkus.add(entitlementRecords[i].sku);
        }
        
        return retrievedSkus;
    }
    
    public UserIapData getUserIapData()
    {
        return this.userIapData;
    }
    
    /**
     * A canceled receipt goes to revocation. Otherwise, after verification, a receipt already
     * fulfilled is only reported FULFILLED again, and a new one is granted. Any Throwable is
     * dropped.
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            if( receipt.isCanceled() ) {
                this.revokeConsumablePurchase(receipt, userData);
            }
            
            else {
                if (this.verifyReceiptFromYourService(receipt.getReceiptId(), userData))
                {
                    if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    } else {
                        grantConsumablePurchase(receipt, userData);
                    }
                }
            }
        } catch (Throwable e)
        {}
        
    }
    
    public void handleReceipt(final Receipt receipt, final UserData userData)
    {
        // Only CONSUMABLE and ENTITLED are handled. Other types, such as SUBSCRIPTION, fall to
        // default and are neither fulfilled nor stored.
        switch (receipt.getProductType())
        {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData);
                break;
            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;
            default:
                break;

        }
    }
    
    public void setAmazonUserId(final String userId, final String marketplace)
    {
        // A null user clears the cached data. A new or changed user id rebuilds it. The same id
        // keeps the existing object even when the marketplace differs: for example, "u1" in one
        // marketplace followed by "u1" in another keeps the first marketplace.
        if (userId == null) {
            if (this.userIapData != null) {
                this.userIapData = null;
            }
        }
        
        else if (this.userIapData == null
                || !userId.equals(this.userIapData.getAmazonUserId())) {
            
            this.userIapData = this.reloadUserData(userId, marketplace);
        }
    }
}
