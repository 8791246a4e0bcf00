package com.garsazo.billingmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * The class responsible with the communication between the AMA SDK client 
 * and a specific billing client API of a billing solution.
 *
 */
public class AMABillingManager extends AMABillingObservable {
	
	public final static int ALWAYS_CHOOSE_PAYMENT_METHOD = 1;
	
	/**
	 *  The available version of the configuration file
	 */
	private final static String VERSION_CONFIG_2 		= "vbh002";
	
	/** 
	 * The lenght of the version text in the configuration file
	 */
	private final static int VERSION_CONFIG_LENGTH 		= 6;
	
	/**
	 * Shadows AMABillingObservable.TAG, so log lines from this class carry this tag while
	 * inherited methods keep their own.
	 */
	private final static String TAG = "AMABillingManager";

	/** 
	 * This class implements the singleton pattern. There is one instance of this class per process.
	 */
	private static AMABillingManager instance = null;

	/**
	 * Holds the first six bytes of the configuration file. Only a match with VERSION_CONFIG_2
	 * selects the marker-based layout; any other header falls back to the size-prefixed layout.
	 */
	private String mCurrentConfigVersion = null;
	
	/** 
	 * The path of the configuration file
	 */
	private final String	mConfigFile		= "beeHub.bin";
	
	
	/** 
	 * Maps for each channel a billing client instance
	 */
	private HashMap<AMABillingChannel, AMABillingClient> mBillingSolutions;

	private boolean mConfigured;
	
	/**
	 * Indicates if the parseConfigFile was successfully
	 */
	private boolean mConfiguredFromFile;
	
	private int mFlags;

	/**
	 * The reference to the active billing client. The active billing client is the billing client that is responsible with the payment process.
	 */
	private AMABillingClient mActiveBillingClient = null;
	
	/** 
	 * This class is implemented as singleton, the private constructor prevents direct instantiation.
	 */
	private AMABillingManager() {
		mBillingSolutions	= new HashMap<AMABillingChannel, AMABillingClient>();
		// The base constructor has already created this list; this replaces it with a new empty
		// one before any observer is registered.
		mBillingObserver = new ArrayList<AMABillingObserver>();
		mConfigured = false;
	}

	/** Creates and configures a billing client instance, in other words it initializes a specific billing client API that claims 
	 * 	to serve a specific channel.
	 * @param c The context of the caller activity.
	 * @param h A handler on which the billing manager will offload processing of intensive tasks.
	 * @param channel The billing channel requested to be served by the billing client API.
	 * @param configData It contains the information of items that are available for purchase for the requested channel.
	 * @return A billing client instance or <code>null</code> if the selected channel is not supported, 
	 * 	0r the required permissions for the selected channel has not been declared in the AndroidManifest file, 
	 * 	or any of the parameters is invalid.
	 * @see AMABillingChannel 
	 * @see AMABillingClient 
	 */
	private AMABillingClient addBillingClient(Context c, Handler h, AMABillingChannel channel, byte[] configData){
		// A channel already in the map returns its existing client without reconfiguring it, so
		// configData is ignored on a second call for the same channel.
		AMABillingClient billingClient = null;
		
		Log.d(TAG, "Add channel:" + channel);

		if (mBillingSolutions.containsKey(channel)) {
			Log.w(TAG, "Channel " + channel + "already added");
			billingClient = mBillingSolutions.get(channel);
		}
		else {
			try {				
				// Creation, configuration with the channel data, then init run in this order. If
				// any step throws one of the three caught exceptions, the client is never stored
				// and null is returned; other exceptions reach the caller.
				billingClient = channel.createBillingClientInstance(c, h);
				billingClient.configChannel(configData);
				billingClient.init();
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
			catch (SecurityException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidParameterException e) {
				e.printStackTrace();
				return null;
			} 
			// Only reached when all three steps succeeded, so the map holds configured and
			// initialized clients only.
			mBillingSolutions.put(channel, billingClient);
		}
		return billingClient;
	}

	/**
	 * Returns an instance of the AMABillingManager class.
	 * @return An instance of the AMABillingManager class.
	 */
	public static AMABillingManager getInstance() {
		// Created lazily on first use. dispose() resets this field, so the next call builds a
		// fresh manager with no clients, which needs init() again.
		if (instance == null) {
			instance = new AMABillingManager();
		}
		return instance;
	}
		
	/**
	 * Sends a consumption request to the active billing client.
	 * @param sku The item SKU to be consumed.
	 */
	public void consume(String sku) {
		// The argument is a mapped SKU, which the active client translates with getSku. With no
		// active client and exactly one configured solution, that solution becomes active;
		// otherwise the request is dropped without notification.
		if (mActiveBillingClient != null) {
			mActiveBillingClient.consumeItem(mActiveBillingClient.getSku(sku));
		} else if (mBillingSolutions.size() == 1) {
			try {
				setActiveBillingClient(mBillingSolutions.entrySet().iterator().next().getKey());
				mActiveBillingClient.consumeItem(mActiveBillingClient.getSku(sku));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Disposes the resources allocated by this class.
	 */
	@Override
	public void dispose() {
		 // Observers are cleared first, then every client is disposed. Afterwards
		 // hasBillingSolutions() returns false.
		 super.dispose();
		 mActiveBillingClient = null;
		 if(mBillingSolutions != null){
			 Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			 while (it.hasNext()) {
				AMABillingClient client = it.next();
				client.dispose();
			}
			mBillingSolutions.clear();
			mBillingSolutions = null;
		}
		// Lets getInstance() create a new manager after disposal.
		instance = null;
	}
	
	/**
	 * Initiates the process of obtaining item details for the provided list of items.
	 * @param items An array of item SKUs on which details are requested.
	 */
	public void getItemsDetails(final ArrayList<String> items) {
		if (hasBillingSolutions()) {
			if (items != null && items.size() > 0)  {
				// Every configured client receives the list translated through its own mapping, so
				// one call fans out to all channels.
				Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
				while (it.hasNext()) {
					AMABillingClient client = it.next();
					client.getItemsDetails(client.getSkus(items));	
				}
			} else {
				// A null or empty list produces only this log entry; no observer is notified.
				Log.e(TAG, "The items list is null or empty");
				return;
			}
		} else {
			// The failure is delivered on a new thread, so observers are called after this method
			// has returned and not on the caller's thread.
			new Thread() {
				public void run() {
					if (hasRegisteredObservers()) {
						Iterator<AMABillingObserver> it = mBillingObserver.iterator();
						while (it.hasNext()) {
							it.next().onRetrieveItemsDetails(
									AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null,
									null);
						}
						Log.e(TAG, "Invalid request getItemsDetails");
						return;
					} else {
						Log.e(TAG, "Invalid request getItemsDetails");
						return;
					}

				}
			}.start();
		}
	}
	
	public ArrayList<String> getMappedSkusFromConfig() {
		ArrayList<String> mappedSkus = null;
		// Returns null when no solution is configured or the lookup throws.
		if(hasBillingSolutions()){
			if(mActiveBillingClient != null){
				mappedSkus = mActiveBillingClient.getAllMappedSkus();
			} else {
				try {
					// Makes the first map entry the active client for later calls too. HashMap
					// iteration order is unspecified, so with several channels which one is chosen
					// is not defined.
					setActiveBillingClient(mBillingSolutions.entrySet().iterator().next().getKey());
					mappedSkus = mActiveBillingClient.getAllMappedSkus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		return mappedSkus;
	}
	
	/**
	 * Initiates the process of obtaining the list of owned items.
	 */
	public void getOwnedItems() {
		if (hasBillingSolutions()) {
			Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			while (it.hasNext()) {
				AMABillingClient client = it.next();
				client.getOwnedItems();
			}
		} else {
			new Thread() {
				public void run() {
					if (hasRegisteredObservers()) {
						Iterator<AMABillingObserver> it = mBillingObserver.iterator();
						while (it.hasNext()) {
							it.next().onRetrieveItemsOwned(
									AMARetrieveItemsStatus.RETRIEVE_STATUS_OWNED_ITEMS_FAILED, null, null);
						}
						Log.e(TAG, "Invalid request getOwnedItems");
						return;
					} else {
						Log.e(TAG, "Invalid request getOwnedItems");
						return;
					}

				}
			}.start();
		}
	}
	
	/**
	 * Forwards an activity result to the active billing client.
	 * @param requestCode The request code of the activity result.
	 * @param resultCode The result code of the activity result.
	 * @param data The data of the activity result.
	 * @return Whether the result was handled by the active billing client.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean wasHandled = false;
		if (mActiveBillingClient != null) {
			wasHandled = mActiveBillingClient.handleActivityResult(requestCode, resultCode, data);
		} else if (mBillingSolutions.size() == 1) {
			try {
				setActiveBillingClient(mBillingSolutions.entrySet().iterator().next().getKey());
			} catch (Exception e) {
				e.printStackTrace();
				return wasHandled;
			}
			if (mActiveBillingClient != null) {
				wasHandled = mActiveBillingClient.handleActivityResult(requestCode, resultCode, data);
			} 
		} 
		return wasHandled;
	}
	
	public boolean hasBillingSolutions() {
		// Also false after dispose(), when the map has been set to null.
		if (mBillingSolutions == null || mBillingSolutions.size() == 0) {
			Log.e(TAG, "No billing solutions configured");
			return false;
		} else {
			return true;
		}
	}

	/** Initializes this billing manager.
	 * It has the following duties:
	 * <ul>
	 * <li>Reads a configuration file and creates and configures all billing client APIs.</li>
	 * <li>Registers the specified {@link AMABillingObserver AMABillingObserver} 
	 * if the parameter <code>r</code> is not <code>null</code>.</li>
	 * <li>Passes the handler used by billing clients to offload the processing.</li>
	 * </ul>
	 * @param c The context of the caller activity.
	 * @param h A handler on which the billing manager will offload processing of intensive tasks.
	 * @param r A reference to an AMABilling observer. If it is not <code>null</code> then it is 
	 * automatically registered.
	 * @see AMABillingObserver
	 */
	public void init(final Context c ,final Handler h, final AMABillingObserver r){
		Log.d(TAG, "Initialize billing manager");
		
		// Observers registered before init() are told about a failed parse; on success nothing is
		// sent from here.
		mConfiguredFromFile = parseConfigFile(c, h);
		if (!mConfiguredFromFile) {
			Iterator<AMABillingObserver> it = mBillingObserver.iterator();
			while (it.hasNext()) {
				it.next().onInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
			}
		}
		// Registered after parsing so that registerObserver() can also attach r to every client
		// the file created. An r not registered before is not told of a failed parse.
		if (r != null) {
			registerObserver(r);
		}		
	}
	
	/**
	 * Reads the configuration file from the assets and adds the billing clients it describes.
	 * @param c The context used to open the configuration file.
	 * @param h The handler passed to the created billing clients.
	 * @return Whether the configuration file was parsed successfully.
	 */
	protected boolean parseConfigFile(Context c, Handler h) {
		// Two layouts are read. Layout VERSION_CONFIG_2 has the six-byte version, an int count of
		// global keys (each an int length plus bytes), then marker-delimited channel blocks. Any
		// other header is read as size-prefixed records. Any exception yields false, leaving
		// clients added so far in the map.
		Log.d(TAG, "Parse configuration file");
		boolean status = true;
		try {
			InputStream is = c.getAssets().open(mConfigFile);
			DataInputStream dis = new DataInputStream(is);
			byte[] version = new byte[VERSION_CONFIG_LENGTH];
			// Reads at most six bytes. A shorter read leaves the rest of the buffer zero, which
			// never matches the version string.
			dis.read(version, 0, VERSION_CONFIG_2.getBytes().length);
			mCurrentConfigVersion = new String(version);
			if(mCurrentConfigVersion.equals(VERSION_CONFIG_2)) {
				String[] keys = null;
				// A negative count makes the array allocation throw, which the generic catch turns
				// into a false result.
				int globalEntriesNo = dis.readInt();
				keys = new String[globalEntriesNo];
				for (int i = 0; i < globalEntriesNo; i++) {
					int recordSize = dis.readInt();
					byte[] recordName = new byte[recordSize];
					dis.read(recordName);
					keys[i] = new String(recordName);
				}
				String startChannelMarker = "bMbChN";
				String endChannelMarker = "bMbCiT";
				byte[] startTagSeq = startChannelMarker.getBytes();
				byte[] endTagSeq = endChannelMarker.getBytes();
				byte[] currentTag = new byte[startTagSeq.length];
				
				dis.read(currentTag);
				// A block is read only while the last six bytes read equal the start marker and data
				// remains.
				while (( dis.available() > 0 ) && Arrays.equals(currentTag, startTagSeq)) {
					AMABillingChannel channel;
					int size = dis.readInt();
					byte[] name = new byte[size];
					dis.read(name);
					String channelToAdd = new String(name);
					int dataSize = 0;
					boolean isEndTag = false;
					int auxCount = 0;
					// Scan ahead to the end marker to find the size of the channel data
					dis.mark(0);
					while (dis.available() > 0 && !isEndTag) {
						byte b = dis.readByte();
						dataSize++;
						if (b == endTagSeq[auxCount]) {
							auxCount ++;
						} else {
							auxCount = 0;
						}
						if (auxCount == endTagSeq.length ) {
							isEndTag = true;
						}
						
					}
					dis.reset();
					// The count includes the marker: 10 data bytes followed by the six-byte marker
					// give dataSize 16 and a 10-byte array.
					byte[] configData = new byte[dataSize-endTagSeq.length];
					dis.read(configData);
					
					AMABillingClient client = null;
					channel = null;
					for (AMABillingChannel billingChannel : AMABillingChannel.values()) {
						// Case-insensitive substring match against the enum constant names. The
						// first constant in declaration order that contains the file's name wins.
						if (billingChannel.toString().toLowerCase().contains(channelToAdd.toLowerCase())) {
							channel = billingChannel;
							client = addBillingClient(c, h, channel, configData);
							break;
						}
					}
					// If no channel matched or addBillingClient returned null, client is null and
					// this throws, so the whole parse reports failure.
					client.setMappingAvailable(true);
					// Steps over the end marker that the config data read stopped before.
					dis.skip(endTagSeq.length);
					
					int entries = dis.readInt();
					String[] vals = new String[entries];
					for (int i = 0; i < entries; i++) {
						int recordSize = dis.readInt();
						byte[] recordName = new byte[recordSize];
						dis.read(recordName);
						vals[i] = new String(recordName);
					}
					// Values pair with the global keys by position, keys[i] to vals[i]. With
					// differing counts no entry is added, although the client stays flagged as
					// having a mapping.
					if (keys.length == vals.length) {
						for (int i = 0; i < keys.length; i++) {
							client.addMappingEntry(keys[i], vals[i]);
						}
					}
					// Reads the tag that decides whether another channel block follows.
					dis.read(currentTag);
				}
			} else {

				dis.reset();
				// In this layout each record starts with its total size. The size counts this int,
				// the name-length int, the name and the flag byte.
				int size = dis.readInt();
				while (size >= 0) {
					AMABillingChannel channel;
					int val = dis.readInt();

					byte[] name = new byte[val];
					dis.read(name);
					String channelToAdd = new String(name);

					boolean isMappingAvailable = dis.readByte() != 0;

					// Example: size 30 with a 6-byte name leaves 30 - 4 - 4 - 6 - 1 = 15 bytes of
					// config data.
					byte[] configData = new byte[size - 4 - 4 - val - 1];

					dis.read(configData);

					// Records with a zero flag are read past but create no client.
					if (isMappingAvailable) {
						// Add billing client
						channel = null;
						for (int i = 0; i < AMABillingChannel.values().length; i++) {
							AMABillingChannel currentChannel = AMABillingChannel
									.valueOf(i);
							if (currentChannel.toString().toLowerCase()
									.contains(channelToAdd.toLowerCase())) {
								channel = currentChannel;
								addBillingClient(c, h, channel, configData);
								break;
							}

						}
					}

					try {
						// The loop ends at end of stream or on a negative size.
						size = dis.readInt();
					} catch (EOFException eofEx) {
						break;
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "Configuration file is missing!");
			e.printStackTrace();
			status = false;
		}
		catch (IOException e) {
			Log.e(TAG, "Configuration file is missing or is malformed!");
			e.printStackTrace();
			status = false;
		}
		catch (Exception e) {
			// Also catches runtime errors from malformed data, such as negative sizes or an
			// unmatched channel.
			Log.e(TAG, "Error");
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Notifies all billing client APIs that the activity was paused.
	 */
	public void pause() {
		if (mBillingSolutions != null) {
			Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			while (it.hasNext()) {
				AMABillingClient client = it.next();
				client.onPause();
			}
		}
	}
	
	@Override
	public boolean registerObserver(AMABillingObserver r) {
		Log.d(TAG, "Register observer");
		// status is true only if the manager and every client accepted r. With no configured
		// solution false is returned, though r stays registered with the manager itself.
		boolean status =  super.registerObserver(r);
		if(this.hasBillingSolutions()){
			Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			while(it.hasNext()){
				AMABillingClient client = it.next();
				status &= client.registerObserver(r);
			}
			return status;
		}
		else return false;
	}
	
	/**
	 * Initiates the purchase of the given item. If there is an active billing client or only one billing solution 
	 * configured then the payment process will be initiated and managed via the corresponding billing client API. 
	 * Otherwise a dialog pops up where the user can choose his desired payment method.
	 * @param context The context of the caller activity.
	 * @param itemMappedSku The mapped sku of the item that the user wishes to buy.
	 * @return It returns the status of the initiation process.
	 */
	public boolean requestPurchase(final Context context,final String itemMappedSku){
		boolean success = false;
		
		if (mActiveBillingClient != null) {
			// An unknown mapped SKU is reported as an invalid item on a new thread, so the
			// callback arrives after this method returns false.
			String sku = mActiveBillingClient.getSku(itemMappedSku);
			if (sku == null) {
				new Thread() {
					public void run() {
						mActiveBillingClient.notifyPurchaseStateChanged(
								AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, itemMappedSku);
					}
				}.start();
				return false;
			} else {
				success = mActiveBillingClient.requestPurchase(sku);
			}
		}
		else if (mBillingSolutions.size()== 1 ) {
			try {
				// The single solution becomes active for later calls. success is set whenever no
				// exception is thrown, whatever requestPurchase returns.
				setActiveBillingClient(mBillingSolutions.entrySet().iterator().next().getKey());
				requestPurchase(context, itemMappedSku);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			final Dialog dialog = new Dialog(context);
			LinearLayout l = new LinearLayout(context);
			l.setOrientation(LinearLayout.VERTICAL);
			// With several solutions, the user's pick becomes the active client, so later
			// purchases skip this dialog. success here means the dialog was shown, not that a
			// purchase started.
			if (mBillingSolutions.size() > 1) {
				try {
					TextView v = new TextView(context);
					v.setText("Choose a payment method!");
					v.setPadding(10, 0, 10, 10);
					l.addView(v);
					Iterator<Entry<AMABillingChannel, AMABillingClient>> it = mBillingSolutions.entrySet()
							.iterator();
					while (it.hasNext()) {
						final Entry<AMABillingChannel, AMABillingClient> entry = it.next();
						Button currentButton = new Button(context);
						currentButton.setText(entry.getValue().getName());
						currentButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								AMABillingManager.this.setActiveBillingClient(entry.getKey());
								dialog.dismiss();		
								AMABillingManager.this.requestPurchase(context, itemMappedSku);
							}
						});
						l.addView(currentButton);
					}
					dialog.setContentView(l);
					dialog.show();
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new OnCancelListener() {
				
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancellation is reported through the first client in map order, with
							// a null SKU.
							mBillingSolutions.entrySet().iterator().next().getValue()
									.notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, null);
						}
					});
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				// With no solution configured, only an informational dialog is shown and false is
				// returned.
				TextView v = new TextView(context);
				v.setText("No active payment method!");
				v.setPadding(10, 0, 10, 10);
				l.addView(v);
				dialog.setContentView(l);
				dialog.show();
				dialog.setCancelable(true);
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * Notifies all billing client APIs that the activity was resumed.
	 */
	public void resume() {
		if (mBillingSolutions != null) {
			Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			while (it.hasNext()) {
				AMABillingClient client = it.next();
				client.onResume();
			}
		}
	}
	
	protected boolean setActiveBillingClient(AMABillingChannel channel) {
		// With no solutions the active client is left unchanged. An unknown channel sets it to
		// null and returns false.
		if (!hasBillingSolutions()) {
			return false;
		} else {
			mActiveBillingClient = mBillingSolutions.get(channel);
		}
		return mActiveBillingClient != null;
	}
	
	/**
	 * Unregisters the specified observer.
	 * @param r The reference to an AMABillingObserver that will be unregistered.  
	 * If the observer was not registered then a warning will be logged.
	 * Please note that if <code>null</code> is passed no observer will be unregistered
	 * @return If the operation was successful or not.
	 */
	@Override
	public boolean unregisterObserver(AMABillingObserver r) {
		Log.d(TAG, "Unregister observer");
		boolean status =  super.unregisterObserver(r);
		// Same aggregation as registerObserver(): true only if the manager and every client
		// removed r.
		if(this.hasBillingSolutions()){
			Iterator<AMABillingClient> it = mBillingSolutions.values().iterator();
			while(it.hasNext()){
				AMABillingClient client = it.next();
				status &= client.unregisterObserver(r);
			}
			return status;
		}
		else return false;
	}
	
}
