/*
 * Adapts the AMABillingClient callbacks to AppbillingHelper. configChannel fills the attributes
 * map from a length-prefixed byte message, and init reads the app key and secret from that map,
 * builds the helper, starts the billing service and queries the inventory before reporting
 * initialization. Purchase, owned-item and item-detail requests each run an asynchronous purchase
 * or inventory query on the helper and report back through the base class notify methods.
 * Inventory results are copied by index into the shared mProductsAvailable array, which
 * requestPurchase then searches by sku. Calls must come in the order constructor, configChannel,
 * init, and every method that touches mHelper needs init to have run.
 */
package com.garsazo.billing.kurio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Extends AMABillingClient allowing services code to communicate with Kurio ADK to request or restore purchases 
 */
class KurioClient extends AMABillingClient
{
	private final String TAG = "KurioClient";
	/**
	 * Filled from attributes in init; these stay empty strings if configChannel never supplied a
	 * value.
	 */
	private String KURIO_APP_KEY				= "";
	private String KURIO_APP_SECRET				= "";
	/**
	 * Request code handed to the helper's purchaseItem for the purchase activity.
	 */
	private static final int KURIO_PURCHASE_CODE= 1001;
	
	/*
	 * Test Mode
	 */
	private boolean	testMode				= false;
	
	private AlertDialog alert;
	/**
	 * Only the keys put here by the constructor can be changed by configChannel, which ignores any
	 * other attribute name.
	 */
	private HashMap<String,Object> attributes	= new HashMap<String, Object>();
	/**
	 * Every constructor call overwrites this, so getInstance returns the most recently built
	 * client, or null before any client exists.
	 */
	private static KurioClient instance			= null;
	Handler asyncHandler;
	
	/*
	 * Kurio ADK class instances
	 */
	AppbillingHelper mHelper;
	/**
	 * Twenty slots, filled in inventory list order by the query callbacks and searched by sku in
	 * requestPurchase.
	 */
	Product mProductsAvailable[] = new Product[20];
	
	
	/**
	 * Builds an KurioClient object
	 * 
	 * @param activity
	 *            the activity that created the Kurio Client. Must not be null
	 * @param handler
	 *            the calling thread's handler. Must not be null. Handler's
	 *            provided method will be executed on the caller's thread.
	 */
	public KurioClient(Activity activity, Handler handler) {
		super(activity, handler);		
											
		Log.d(TAG, "KurioClient constructor");
		
		// Registers the only two attributes configChannel may set; init reads these empty defaults
		// if no message overrides them.
		attributes.put("app_key", "");
		attributes.put("app_secret", "");
							
		asyncHandler = new Handler();		
		
		// store current object staticly
		instance = this;
	}
	
	/**
	 * 
	 * @return KurioClient's instance (Singleton)
	 */
	public static KurioClient getInstance() {
		return instance;
	}

	
	/**
	 * Initialize Kurio billing support and retrieve skus details
	 */
	private void launchHelperAndInventory() {
		// Starts the service and, once setup reports back, queries the inventory, copies its
		// products into mProductsAvailable and logs each one; unlike init it sends no
		// initialization notification.
		mHelper.startBillingService(new AppbillingHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(Error error) {
				mHelper.queryInventoryAsync(null, new AppbillingHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(Error error,
							Inventory inventory) {
						// Error code 0 is treated as success; a missing or empty product list
						// leaves the array unchanged.
						if (error.getCode() == 0) {

							if (inventory.getProducts()==null || inventory.getProducts().size()<=0) {
								
							} else {
								for (int i = 0; i < inventory.getProducts().size(); i++) {
									System.out.println("Product " + i + " "+ inventory.getProducts().get(i)); 
									mProductsAvailable[i] = inventory.getProducts().get(i); 
									System.out.println("Item " + i 
											+ " Name " + mProductsAvailable[i].getName() 
											+ " price " + mProductsAvailable[i].getPriceFormatted()
											+ " sku " + mProductsAvailable[i].getSku()
											+ " type " + mProductsAvailable[i].getType()
											+ " descr " + mProductsAvailable[i].getDescription()); 									
								}
							}
						} else {        
							Log.d(TAG, "KurioClient QInvFinished error " + error.getMessage());
						}		    			
					}

				});
			}

		});
		
	}
	
	
	/**
	 * Reads the configured app credentials, starts the billing service and queries the inventory
	 */
	@Override
	public void init() {
		super.init();
		Log.d(TAG, "KurioClient init");	
		
		// from Kurio ADK
		KURIO_APP_KEY 		= (String)attributes.get("app_key"); 			// App Key from Kurio
		KURIO_APP_SECRET 	= (String)attributes.get("app_secret"); 		// App Secret from Kurio	

		// Logs the key together with the number of skus the base class has mapped.
		Log.d(TAG, "APP_KEY: " + KURIO_APP_KEY + " mapped length " + this.getAllMappedSkus().size());

		// Resets all 20 slots to empty products whose sku is null, so requestPurchase cannot match
		// any entry left from an earlier inventory.
		for(int i=0; i < 20; i++) {
			mProductsAvailable[i]= new Product();	
		}
		
		// init helper
		mHelper = new AppbillingHelper(mActivity, KURIO_APP_KEY, KURIO_APP_SECRET);
		// start billing service
		mHelper.startBillingService(new AppbillingHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(Error error) {
				// Initialization is reported only after the inventory query returns. Success needs
				// code 0 and at least one product; a non-zero code reports failure. This query
				// does not copy products into mProductsAvailable.
				mHelper.queryInventoryAsync(null, new AppbillingHelper.QueryInventoryFinishedListener() {
					
					@Override
					public void onQueryInventoryFinished(Error error, Inventory inventory) {
						if (error.getCode() == 0)
						{						
				        	if (inventory.getProducts()==null || inventory.getProducts().size()<=0)
				        	{				
				        	} 
				        	else 
				        	{
					        	notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
				        	}
				       } 
					   else
					   {        
							Log.d(TAG, "KurioClient QInvFinished error " + error.getMessage());
						    notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}		    			
					}
				});			
			}
		});
	}
	
	
	/**
	 * Receives informations (initialization settings) from application on connection
	 */
	@Override
	public void configChannel(byte[] inputData) 
	{
		Log.d(TAG, "KurioClient configChannel");

		// Big-endian layout, the ByteBuffer default: an int length and that many leading bytes,
		// which are skipped; an int pair count; then, for each pair, an int-prefixed name and an
		// int-prefixed value. E.g. 0,0,0,0 then 0,0,0,1 then 0,0,0,3,'a','b','c' then 0,0,0,1,'v'
		// carries one pair abc=v, which is then dropped because abc is not a key. A short buffer
		// throws BufferUnderflowException.
		ByteBuffer inputBuffer = ByteBuffer.wrap(inputData); 
		byte[] buffer = new byte[inputBuffer.getInt()];
		inputBuffer.get(buffer);
		int length = inputBuffer.getInt();
		for (int i=0; i<length; i++)
		{
			buffer = new byte[inputBuffer.getInt()];
			inputBuffer.get(buffer);
			// Bytes are decoded with the platform default charset.
			String attribute = new String(buffer);
			buffer = new byte[inputBuffer.getInt()];
			inputBuffer.get(buffer);
			String value = new String(buffer);
			// search the corresponding attribute
			for(String key : attributes.keySet())
				if(key.toLowerCase().equalsIgnoreCase(attribute)){
					attributes.put(key, value);
				}
		}
	}
	
	
	@Override
	protected void onResume() {
		Log.d(TAG, "KurioClient onResume");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "KurioClient onPause");
	}
		
	
	/**
	 * Dismisses the alert and disposes the billing helper
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (alert!=null)
		{
			alert.cancel();
			alert = null;
		}
		// Requires init to have run, since mHelper is only created there.
		mHelper.dispose();
	}

	/***************************** AMABillingClient interface **************************************/


	/**
	 * Handle activity results
	 * 
	 * @param requestCode Request code for the launched activity.
	 * @param resultCode  Result code for the launched activity.
	 * @param data Data returned by the launched activity.
	 * @return true if the result was consumed by the method, false otherwise.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("activityResult Kurio");
		// Whether the result is consumed is decided entirely by the helper; this also needs init
		// to have created mHelper.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
		
	
	/**
	 * Requests purchase for a given productId
	 */
	@Override
	public boolean requestPurchase(final String productId) {
		Log.d(TAG, "KurioClient requestPurchase");
		
		//			notify purchase in progress
		notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, productId);		
		
		// look up the product matching the sku (the manager has already mapped it)
		Product aProduct = null;
		// Case-insensitive linear scan in which the last matching slot wins. Slots only hold real
		// products after an inventory query copies them (getOwnedItems, getItemsDetails or
		// launchHelperAndInventory). Before one of those completes, every sku is reported as
		// INVALID_ITEM, which follows the SENT status already sent.
		for(int i = 0; i < mProductsAvailable.length; i ++){
			if(mProductsAvailable[i] != null 
					&& mProductsAvailable[i].getSku() != null
					&& mProductsAvailable[i].getSku().equalsIgnoreCase(productId)) {
				aProduct = mProductsAvailable[i];
			}
		}
		
		if (aProduct != null) {
			
			// The helper is given the stored product's own sku, but every status is reported under
			// productId exactly as the caller passed it.
			mHelper.purchaseItem(mActivity, aProduct.getSku(),KURIO_PURCHASE_CODE, new AppbillingHelper.OnIabPurchaseFinishedListener() {
				
				@Override
				public void onIabPurchaseFinished(Error error, PurchaseResponse purchase) {
					if (error.getCode() == 0)
					{
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, productId);
					}
					else {
						// Non-zero codes map to statuses as follows: 7 gives ALREADY_ENTITLED; 1,
						// -1002 and -1005 give CANCELED; 4 gives INVALID_ITEM; 6 and any unlisted
						// code give FAILED.
						switch (error.getCode()) {
						case 6:
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, productId);
							break;
						case 7:
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, productId);
							break;
						case -1005:
						case -1002:
						case 1:
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, productId);
							break;
						case 4:
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, productId);
							break;
						default:
							Log.d(TAG, "KurioClient RequestPurchase default " + error.getCode());
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, productId);
							break;
						}
						Log.d(TAG, "KurioClient RequestPurchase error " + error.getMessage());
					}
				}
			},null);
		} else {
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, productId);
		}
		// Always returns true; the outcome arrives only through the notifications.
		return true;
	}


	/**
	 * Retrieves the skus of the purchased products
	 */
	@Override
	public void getOwnedItems() {

		// Ownership is read from each product's purchased flag in a fresh inventory query, and
		// this overwrites the mProductsAvailable slots in list order.
		mHelper.queryInventoryAsync(null, new AppbillingHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(Error error, Inventory inventory) {
				
				ArrayList<String> aList = new ArrayList<String>();
				
				if (error.getCode() == 0)
				{
					// An empty inventory reports OWNED_ITEMS_FAILED. If products exist but none is
					// purchased, the status is UNSUPPORTED with a null list, not an empty one.
					if (inventory.getProducts()==null || inventory.getProducts().size()<=0) 
					{
						notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED,null);
						
					} else 
					{
						for(int i = 0; i < inventory.getProducts().size(); i ++){
							mProductsAvailable[i] = inventory.getProducts().get(i); 
								
							if(mProductsAvailable[i].isPurchased()){
								aList.add(mProductsAvailable[i].getSku());
							
								System.out.println("Item " + i 
										+ " Name " + mProductsAvailable[i].getName() 
										+ " descr " + mProductsAvailable[i].getDescription() 
										+ " was purchased " + mProductsAvailable[i].isPurchased()); 
							}		
						}
						if(aList.size()>0)
							notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_SUCCEEDED, aList);
						else
							notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED,null);
					}
				} else 
				{        
					Log.d(TAG, "KurioClient QInvFinished error " + error.getMessage());
					notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED,null);
				}		    			
			}

		});
	}
		
	
	/**
	 * Consumption is not supported; always reports an unsupported status.
	 */
	@Override
	public void consumeItem(String productId) {
		
		notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_UNSUPPORTED, productId);
	}
	
	/**
	 * Requests item details for the given catalog items
	 * 
	 * @param productIds
	 *            List of Product IDs for which information was requested
	 */
	@Override
	public void getItemsDetails(ArrayList<String> productIds) {
		// Only whether productIds is empty is checked; the reply describes every product in the
		// inventory, not just the requested ids.
		if (productIds == null || productIds.size() == 0) {
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}
		
		mHelper.queryInventoryAsync(null, new AppbillingHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(Error error, Inventory inventory) {
				
				AMAItem details_object =  null;
				ArrayList<AMAItem> aList = new ArrayList<AMAItem>();
				
				if (error.getCode() == 0)
				{
					if (inventory.getProducts()==null || inventory.getProducts().size()<=0) 
					{				
						notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
					} else 
					{
						for(int i = 0; i < inventory.getProducts().size(); i ++){
							mProductsAvailable[i] = inventory.getProducts().get(i); 
								
							if(mProductsAvailable[i] != null)
							{
								try {
									// Every item is reported as consumable, and ""+ turns a null
									// sku into the text null. If AMAItem throws JSONException, a
									// null entry is still added, so list positions match the
									// inventory.
									details_object = new AMAItem(null,""+mProductsAvailable[i].getSku(),
																	AMAItemType.TYPE_CONSUMABLE,
																	mProductsAvailable[i].getPriceFormatted(),
																	mProductsAvailable[i].getName(),
																	mProductsAvailable[i].getDescription());
								} catch (JSONException e) {
									e.printStackTrace();
									details_object = null;
								}
								aList.add(details_object);
								
							} 
							else
							{
								
								try {
									// A null inventory entry becomes a placeholder item of unknown
									// type with an empty name.
									details_object = new AMAItem(null, null, AMAItemType.TYPE_UNKNOWN, null, "", null);
								} catch (JSONException e) {
									e.printStackTrace();
									details_object = null;
								}
								aList.add(details_object);
							}
							System.out.println("Item " + i 
									+ " Name " + mProductsAvailable[i].getName() 
									+ " price " + mProductsAvailable[i].getPriceFormatted()
									+ " sku " + mProductsAvailable[i].getSku()
									+ " type " + mProductsAvailable[i].getType()
									+ " descr " + mProductsAvailable[i].getDescription()
									+ " is purchased " + mProductsAvailable[i].isPurchased()); 									
							}
						// SUCCEEDED is sent even when some list entries are null or placeholders.
						notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED,aList);
					}
				} else 
				{        
					Log.d(TAG, "KurioClient QInvFinished error " + error.getMessage());
					notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED,null);
				}		    			
			}

		});
	}
	
}// end of class
