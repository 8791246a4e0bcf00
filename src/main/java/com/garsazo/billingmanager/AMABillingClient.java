package com.garsazo.billingmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for channel implementations. Mapping is keyed by game sku, with the channel sku as
 * the value. Purchase, consume, owned-items and details results are translated back to game skus
 * before observers see them.
 */
public abstract class AMABillingClient extends AMABillingObservable{
    /** Log tag*/
	private static final String TAG = "AMABillingClient";
    protected String mName;
            
    protected Activity mActivity;
    protected Handler mHandler;
    
    protected boolean mbSupported;
    /**
     * While false, skus pass through unchanged in both directions, even if entries have been
     * added.
     */
    boolean mMappingAvailable;
    
    Map<String, String> mMappedSku;
    
    public AMABillingClient(){
    	mActivity = null;
		mHandler = null;
		
		// Both constructors start as supported, with an empty map and mapping off. Implementations
		// must enable mapping themselves after adding entries.
		mbSupported = true;
		
		mMappedSku = new HashMap<String, String>();
		mMappingAvailable = false;
    }
    
    protected AMABillingClient(Activity activity, Handler handler){
    	mActivity = activity;
		mHandler = handler;
		
		mbSupported = true;
		
		mMappedSku = new HashMap<String, String>();
		mMappingAvailable = false;
    }
    
    /**
     * Initialize the payment channel
     * Init the payment channel, you need to override the init method
     * in your implementation and perform all the necessary jobs to initialize
     * the library. In your payment channel implementation you need to call
     * notifyInitializationFinished() with the initialization result 
     * AMAInitializationStatus.INITIALIZATION_OK if successful   
     **/
    protected void init() {
    	// The default neither initializes nor notifies. Observers hear of initialization only if
    	// an implementation calls notifyInitializationFinished.
    	return;
    };   
    
    /**
     * On Result
     * In case that you perform a startActivityForResult you must override 
     * this method and call it's result on your payment channel implementation 
     * in order to proper disposal of objects and other operations performed when the stepping
     * back activity occurs
     * 
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from. 
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult(). 
     * @return            True if you have handled the result otherwise return false
     **/
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	// Returning false tells the caller the result was not consumed by this channel.
    	return false;
    }
    
    /**
     * Purchase a item method
     * Purchase a item method, you need to implement this method in your 
     * implementation and perform all the necessary jobs to purchase the item 
     * and you need to notify the AMABillingObservers of the purchase state with 
     * a proper PaymentStatus 
     * 
     * @param sku The sku (Stock Keeping Unit) is the alphanumeric or decimal 
     * representation of an item
     **/
    protected abstract boolean requestPurchase(String sku);
	
    /**
     * Retrieve the owned items
     * Retrieve the current owned items, you need to implement this method in 
     * your implementation and perform all the necessary jobs to retrieve the owned
     * items and you need to notify the AMABillingObservers the result of that   
     **/
    protected abstract void getOwnedItems();

    /**
     * Consume a item
     * Consume a item method, you need to implement this method in your 
     * implementation and perform all the necessary jobs to consume the item 
     * if allowed by the payment channel implementation and you need to 
     * notify the onConsumedFinished() whith the proper AMAConsumeStatus and 
     * the sku of the consumed item
     * 
     * @param sku The sku (Stock Keeping Unit) is the alphanumeric or decimal 
     * representation of an item
     **/
    protected abstract void consumeItem(String sku) ;
    
    /**
     * Retrieve details of a collection of skus
     * Retrieve the details of a collection of items identified by it's skus, you 
     * need to implement this method in your implementation and perform all 
     * the necessary jobs to retrieve the detils of the item and you need to 
     * notify the AMABillingObservers the result of that
     * 
     * @param aSkus a collection of sku (Stock Keeping Units) of each
     *              of the item you want to get it's details for   
     *      
     **/
    protected abstract void getItemsDetails(ArrayList<String> aSkus);

    /**
     * Configure the payment channel
     * Configure the payment channel using a configuration byte array, you need 
     * to implement this method in your implementation and perform all the 
     * necessary jobs to configure the implementation and you need to set's it 
     * initialization state proper   
     **/
    protected abstract void configChannel(byte[] config);
    
    /**
     * On Resume Application
     * Called when the application returns to the foreground, so the payment
     * channel implementation can perform all the necessary jobs related to that   
     **/
    protected abstract void onResume();
    
    /**
     * On Pause Application
     * Called when the application goes to the background, so the payment
     * channel implementation can perform all the necessary jobs related to that   
     **/	
    protected abstract void onPause();
    
    /**
     * Name of the payment channel being used
     * Name of the payment channel being used
     * 
     * @return The payment channel name  
     **/
    protected String getName() {
    	// The name comes from matching the concrete class against AMABillingChannel, so an
    	// unlisted class reports "Unknown".
    	return AMABillingChannel.getChannelName(this);
    }
    
    /**
     * These mapping methods use a HashMap to perform the channel-game
     * skus mapping. The game sku is the key and the channel sku the value. 
     **/
    
    /**
     * Add each mapped sku in order to perform sku mapping when the channel-game skus
     * are different for some reason. Client code must add all the mapped skus when
     * initializing
     * 
     * @param key the sku used on the game
     * @param value the sku used on the payment channel side.
     **/
    protected void addMappingEntry(String key, String value){
    	// A repeated key replaces the earlier channel sku.
    	mMappedSku.put(key, value);
    }
    
    /**
     * Get the mapped item sku.
     * 
     * If mappingAvailable is false, returns same sku provided as parameter
     * 
     * @param originalSku the internal sku (When item is added to mMappedSku it 
     * acts like the key)
     *          
     * @return the mapped item sku, null if mapping is available and the sku is
     * not in the collection of explicitly mapped skus, or the original one if 
     * mapping has not been set as available 
     **/
    protected String getSku(String originalSku){
    	// With mapping on, an unmapped sku yields null rather than itself. For example, with entry
    	// "a"->"b": getSku("a") is "b", and getSku("c") is null when mapping is on or "c" when it
    	// is off.
    	return mMappingAvailable ? mMappedSku.get(originalSku) : originalSku;
    }
    
    /**
     * Returns a list of skus using the getSku method on a list of provided originalSkus
     * 
     * @param originalSkus the sku (Stock Keeping Unit) list used on the game
     * 
     * @return a list of mapped skus or a direct translation if no mapping is available 
     **/
    protected ArrayList<String> getSkus(ArrayList<String> originalSkus) {
    	ArrayList<String> skus = new ArrayList<String>();
    	// The result keeps the input order and length, so null entries can appear for unmapped
    	// skus when mapping is on.
    	for(String aux: originalSkus) {
    		skus.add(getSku(aux));
    	}
		return skus;
	} 
    
    /** 
     * @param mappedSku the channel sku (When an item is added to mMappedSku it 
     * acts like the value) 
     * 
     * @return The item's internal sku, or the provided sku if it is not mapped
     */    
    protected String getMappedSku(String mappedSku){
    	
    	if (mMappingAvailable) {
    	    // This is a reverse lookup by linear scan over every entry. If two game skus map to
    	    // the same channel sku, the one returned depends on HashMap iteration order.
    	    for(String key : mMappedSku.keySet()) {
    	    	if (mMappedSku.get(key).equals(mappedSku)) {
    	    		Log.d(TAG, "getMappedSku exists + sku " + mappedSku + " + mappedSku " + key);
    	    		return key;
    	    	}
    	    }	
    	} 
    	
    	// This error line is also logged on every call while mapping is off, where returning the
    	// sku unchanged is the expected outcome.
    	Log.e(TAG, "getMappedSku does not exist + sku " + mappedSku);
    	return mappedSku;
    }    

    /** 
     * @return The current state of the mapping property.
     */  
    protected boolean getMappingAvailable(){
	   return this.mMappingAvailable;
    }    

    /**
     * true if mapping is available, false otherwise 
     * 
     * @param mappingAvailable the {@code boolean} value indicating that a
     * mapping is available
     * 
     */	
	protected void setMappingAvailable(boolean mappingAvailable) {
		this.mMappingAvailable = mappingAvailable;
	}
	
	/**
     * Returns a list containing all the skus explicitly mapped
     * 
     * @return A list containing all the skus explicitly mapped
     **/    
	protected ArrayList<String> getAllMappedSkus(){
		// The keys come from a HashMap, so the list order is not the order in which entries were
		// added.
		ArrayList<String> skus = new ArrayList<String>() ;  
    	for(String key : mMappedSku.keySet()) {
    		skus.add(key);
    	}	
		return skus;
	} 
	
	/**
     * Notify App the payment state change
     * Notify to a registered AMABillingObserver the payment state change set it's
     * item param to null if any else return the purchased item when the PuchaseStatus
     * is PURCHASE_OK for future use of AMABillingObserver
     * 
     * @param status The new status
     * @param item The purchased item sku on the game 
     *             reference if it has been fulfilled
     *               
     **/	
    protected boolean notifyPurchaseStateChanged(AMAPaymentStatus status, Object item){
    	
    	Log.d(TAG, "Purchase state changed:" + status) ;
		// With no observers registered, the notification is dropped and false is returned. Nothing
		// is queued for later observers.
		if(hasRegisteredObservers()){
    		
    		String itemSku = null ; 
    		if( item != null ) {
    			// A non-null item must be a String, otherwise the cast throws ClassCastException.
    			itemSku = getMappedSku( (String)item ) ;
    		}
    		
			for(AMABillingObserver observer : mBillingObserver){
					
				observer.onPurchaseStateChanged(status, itemSku) ;
			}
			return true;
		}
		
		return false;
    }
 
    /**
     * Notify Retrieved items owned
     * Notify to the registered AMABillingObserver the result of the retrieve 
     * items owned operation
     * 
     * @param status The retrieve status
     * @param ownedItems The list of owned items id
     *  
     **/
    protected boolean notifyRetrievedItemsOwned(AMARetrieveItemsStatus status, ArrayList<String> ownedItems){
		
		Log.d(TAG, "Retrieveng owned items:" + status) ;
    	if(hasRegisteredObservers()){
    		
    		ArrayList<String> ownedItemsGameSkus = null ;
    		
    		// A null list is forwarded as null. Otherwise a new list of game skus is built in the
    		// same order, and the caller's list is left unchanged.
    		if( ownedItems != null ) {
    			ownedItemsGameSkus = new ArrayList<String>() ;
    			for(String aux : ownedItems) {
    				ownedItemsGameSkus.add( getMappedSku(aux) ) ;
    			}
    		}
    		
    		for(AMABillingObserver observer : mBillingObserver){
				observer.onRetrieveItemsOwned(status, ownedItemsGameSkus, AMABillingChannel.getChannel(this));
			}
    		return true;
    	}
    	return false;
    }

    /**
     * Notify Retrieved items details
     * Notify to the registered AMABillingObserver the result of the retrieve 
     * if items details operation
     *
     * @param status The retrieve status
     * @param requestedItems The details of the requested items
     * 
     **/
    protected boolean notifyRetrievedItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> requestedItems){
		
		Log.d(TAG, "Retrieveng items details:" + status) ;
    	if(hasRegisteredObservers()){
    		
    		// Map channel skus to game skus
    		
    		if ( requestedItems != null ){
    			for(AMAItem aux : requestedItems){
    				// This mutates the caller's AMAItem objects in place. getSku keeps the channel
    				// sku, and the game sku goes into the mapped field.
    				aux.setMappedSku( getMappedSku(aux.getSku()) ) ;
    			}	
    		}
    		
    		for(AMABillingObserver observer : mBillingObserver){
				observer.onRetrieveItemsDetails(status, requestedItems, AMABillingChannel.getChannel(this));
			}
    		return true;
    	}
    	return false;
    }
    
    /**
     * Notify the finished state of channel initialization
     * Notify to a registered AMABillingObserver the finished state of channel 
     * initialization
     * 
     * @param status The actual state of initialization
     *  
     **/
    protected boolean notifyInitializationFinished( AMAInitializationStatus status) {
    	
    	Log.d(TAG, "Initialization status finished:" + status) ;
    	if(hasRegisteredObservers()){
			for(AMABillingObserver observer : mBillingObserver){
				observer.onInitializationFinished( status);
			}
			return true;
		}
		return false;
    }
    
    /**
     * Notify the finished state of item consumption
     * Notify to a registered AMABillingObserver the finished state of item consumption
     * 
     * @param status The consumption status
     * @param consumedSku The sku Id of the consumed item
     * 
     **/    
    protected boolean notifyConsumedFinished(AMAConsumptionStatus status, String consumedSku){
    	
    	Log.d(TAG, "Consuming items state changed:" + status) ;
    	
    	if(hasRegisteredObservers()){
    		
    		// A null sku is forwarded as null rather than passed to getMappedSku.
    		String consumedGameSku = consumedSku == null ? null : getMappedSku(consumedSku) ;
    		
    		for(AMABillingObserver observer : mBillingObserver){
    			observer.onConsumedFinished(status, consumedGameSku, AMABillingChannel.getChannel(this));
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * Disposes all the channel resources
     **/
    @Override
    protected void dispose() {
		// The superclass is disposed first. The activity and handler references are then cleared
		// so the client does not hold them after disposal.
		super.dispose();
		
		mActivity = null;
		mHandler  = null;
	}
}
