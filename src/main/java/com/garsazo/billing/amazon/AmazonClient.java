/*
 * Adapts the Amazon In-App Purchasing service to the AMABillingClient callbacks. Public calls such
 * as init, getItemsDetails, getOwnedItems and requestPurchase start asynchronous PurchasingService
 * requests, and the inner listener turns each response into a notify call. init must run first: it
 * creates the AmazonIapManager, registers the listener and requests user data, and that response
 * reports whether initialization succeeded. The listener shares the item field with
 * requestPurchase to know which SKU a purchase response refers to. It also hands receipts to the
 * AmazonIapManager, which stores entitlements for the current user.
 */
package com.garsazo.billing.amazon;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class AmazonClient extends AMABillingClient
{
    static final String HAS_SUBSCRIPTION = "hasSubscription";
    private static final String TAG = "AmazonClient";
    
    /**
     * Created in init; onPause and onResume call into it, so they assume init has already run.
     */
    private AmazonIapManager amazonIapManager;
    
    /*
     * This class is an implementation of the PurchasingListener interface which
     * will respond to callbacks from the requests made to the PurchasingService
     */
    public class AmazonPurchasingListener implements PurchasingListener
    {
        private static final String TAG = "AmazonPurchaseListener";
        /**
         * The same manager instance that AmazonClient created, so receipts and user ids from every
         * response land in one place.
         */
        private final AmazonIapManager iapManager;

        public AmazonPurchasingListener(AmazonIapManager iapManager)
        {
            this.iapManager = iapManager;
        }

        /**
         * This is the callback for {@link PurchasingService#getProductData(java.util.Set)}.
         *
         * @param response
         */
        @Override
        public void onProductDataResponse(final ProductDataResponse response)
        {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

            // Only SUCCESSFUL and FAILED or NOT_SUPPORTED lead to a notification; any other status
            // is only logged.
            switch (status)
            {
                case SUCCESSFUL:
                    Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                    // Unavailable SKUs are only counted in the log. The caller simply receives
                    // fewer items, while the status still reports that all items succeeded.
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                    final Map<String, Product> productData = response.getProductData();

                    try {
                        AMAItemType type;
                        ArrayList<AMAItem> items = new ArrayList<AMAItem>();
                        // Each product becomes an AMAItem with a null first argument. A
                        // ProductType not matched below keeps TYPE_UNKNOWN.
                        for(String sku : productData.keySet()) {
                            final Product product = productData.get(sku);
                            type = AMAItemType.TYPE_UNKNOWN;
                            if( product.getProductType() == ProductType.CONSUMABLE) {
                                type = AMAItemType.TYPE_CONSUMABLE;
                            } else if( product.getProductType() == ProductType.ENTITLED) {
                                type = AMAItemType.TYPE_ENTITLED;
                            } else if( product.getProductType() == ProductType.SUBSCRIPTION) {
                                type = AMAItemType.TYPE_SUBSCRIPTION;
                            }

                            items.add( new AMAItem(null, product.getSku(), type, product.getPrice(), product.getTitle(), product.getDescription()));
                            Log.d(TAG, "Got sku details: " +
                                    product.getSku() + " " +
                                    product.getPrice() + " " +
                                    product.getDescription() + " " +
                                    product.getProductType());
                        }

                        notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED,items);
                    } catch (JSONException e) {
                        // If anything in the loop or the notify call throws JSONException, only
                        // the stack trace is printed and no retrieval result is delivered.
                        e.printStackTrace();
                    }

                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
                    // Failure is reported with null in place of an item list.
                    notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,null);
                    break;
                default:
                    break;
            }
        }

        /**
         * This is the callback for {@link PurchasingService#purchase(String)}.
         *
         * @param response
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response)
        {
            // The request id and user data are read before the status is checked, so this log line
            // runs for every outcome.
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

            switch (status)
            {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();

                    // Purchase successful, try to deliver the product to the customer!
                    iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

                    Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                    // handleReceipt runs before the success notification, so an entitled purchase
                    // is already saved when the caller hears of it. The SKU reported here comes
                    // from the receipt, not from the item field.
                    iapManager.handleReceipt(receipt, response.getUserData());
                    notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED,response.getReceipt().getSku());
                    // Every handled outcome clears item, which requestPurchase set to the SKU of
                    // the pending request.
                    item = null;
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    // The failure paths report the SKU saved in item by requestPurchase instead of
                    // reading it from the response.
                    notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED,item);
                    item = null;
                    break;

                case INVALID_SKU:
                    Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                    final Set<String> invalidSkus = new HashSet<String>();
                    invalidSkus.add(response.getReceipt().getSku());
                    notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM,item);
                    item = null;
                    break;

                case ALREADY_PURCHASED:
                    Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                    notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED,item);
                    item = null;
                    break;

                default:
                    break;

            }
        }

        /**
         * This is the callback for {@link PurchasingService#getPurchaseUpdates(boolean)}
         *
         * @param response
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
        {
            Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");

            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status)
            {
                case SUCCESSFUL:
                    // Process receipts
                    iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    // Each receipt goes through handleReceipt, which fulfils and saves
                    // non-canceled entitled receipts and handles consumables. Receipts of other
                    // types are ignored.
                    for (final Receipt receipt : response.getReceipts())
                    {
                        Log.d(" purchase updates response ", " " + receipt.getSku());

                        iapManager.handleReceipt(receipt, response.getUserData());
                    }

                    // When more pages exist, a further request is issued and its response comes
                    // back into this method. The owned-items notification below still fires for
                    // the current page, so a caller can receive several of them, each read from
                    // the records stored so far.
                    if (response.hasMore())
                    {
                        PurchasingService.getPurchaseUpdates(false);
                    }

                    // The owned list is read back from storage for the user id just set, not built
                    // from this page's receipts.
                    ArrayList<String> entitledPurchases = iapManager.getEntitledPurchases();
                    notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED,entitledPurchases);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
                    notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED,null);
                    break;
                default:
                    break;
            }
        }

        /**
         * This is the callback for {@link PurchasingService#getUserData()}
         *
         * @param response
         */
        @Override
        public void onUserDataResponse(final UserDataResponse response)
        {
            Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            // This response completes the init sequence. Success records the user and reports that
            // initialization finished. FAILED or NOT_SUPPORTED reports failure and then clears the
            // stored user. Any other status does nothing.
            switch (status)
            {
                case SUCCESSFUL:
                    Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                    iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                    notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
                    iapManager.setAmazonUserId(null, null);
                    break;
            }

        }

    }

    /**
     * SKU of the most recent requestPurchase, read by onPurchaseResponse for failed, invalid and
     * already-purchased outcomes. It starts empty and becomes null once a response is handled.
     */
    private String item = "";
    
    public AmazonClient(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void configChannel(byte[] config) {
        // no channel config needed
    }

    @Override
    public void consumeItem(final String item) {

        // The unsupported result is sent from a new thread, so the caller receives it after
        // consumeItem returns, like the other asynchronous results.
        new Thread()
        {
            @Override
            public void run() {
                notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED,item);
            }
        }.start();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void getItemsDetails(final ArrayList<String> itemIds) {
        // Duplicate ids collapse in the HashSet; the details arrive later in
        // onProductDataResponse.
        PurchasingService.getProductData(new HashSet<String>(itemIds));
    }

    @Override
    public void getOwnedItems() {
        // The results arrive in onPurchaseUpdatesResponse, which may issue follow-up requests for
        // further pages.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void init() {
        super.init();
        
        amazonIapManager = new AmazonIapManager(mActivity);
        // The manager is created and its data source opened before the listener is registered,
        // because every response calls into the manager.
        amazonIapManager.activate();
        
        AmazonPurchasingListener amazonPurchasingListener = new AmazonPurchasingListener(amazonIapManager);
        
        Log.d(TAG, "onCreate: registering PurchasingListener");
        PurchasingService.registerListener(mActivity.getApplicationContext(), amazonPurchasingListener);
        Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
        
        Log.d(TAG, "onResume: call getUserData");
        // Requested last; its response in onUserDataResponse is what reports initialization as
        // finished.
        PurchasingService.getUserData();
    }

    @Override
    protected void onPause() {
        // Closes the data source opened by activate; onResume reopens it.
        amazonIapManager.deactivate();
    }

    @Override
    protected void onResume() {
        amazonIapManager.activate();
        Log.d(TAG, "onResume: getPurchaseUpdates");
    }

    @Override
    public boolean requestPurchase(final String item) {
        // purchase is asynchronous: SENT is reported at once, and item keeps the SKU for
        // onPurchaseResponse. The method always returns true.
        PurchasingService.purchase(item);
        notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT,item);
        this.item = item;
        return true;
    }


}
