/*
 * Runs the client side of a Messenger exchange with a separate purchase service and hands the
 * result to subclass callbacks. bind resolves and binds that service, and on connection
 * PurchaseServiceConnection sends a first request from createMessage with PurchaseMessageHandler
 * as its reply target. The handler checks a completed purchase, calls grantItem, cancelItem or
 * invalidItem, replies to the sender, then stops the service and unbinds. A random nonce made per
 * instance travels in every request and must come back inside the item data.
 */
package com.garsazo.billing.wildtangent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

	abstract class PurchaseServiceClient extends Service  {
		
	  
	 

	  private final static String TAG = "PurchaseServiceClient";

	  private Context _context;
	  private String _itemName;

	  /**
	   * Null whenever no binding is held or pending; isBound, bind and unbind all key off this
	   * field.
	   */
	  private PurchaseServiceConnection _serviceConnection;
	  private Messenger _handlerMessenger;
	  /**
	   * Set in onServiceConnected and cleared on disconnect; the already-bound branch of bind
	   * sends through it.
	   */
	  private Messenger _serviceMessenger;

	  private RedemptionRequestVerifier _verifier;
	  /**
	   * Compared later by verifyNonce against the Nonce field of the returned item data.
	   */
	  private int _nonce;

	  /**
	   * Used when Android instantiates the service; context, connection and item name are filled
	   * in later by onStartCommand.
	   */
	  public PurchaseServiceClient() {
	    _nonce = new SecureRandom().nextInt();
	    _verifier = new RedemptionRequestVerifier(_nonce);
	  }
	  
	  /**
	   * Used for a purchase started from the app itself; bind later supplies a type 1 first
	   * message because none is queued here.
	   */
	  public PurchaseServiceClient(Context context, String itemName) {

	    _context = context;
	    _serviceConnection = new PurchaseServiceConnection(_context);

	    _nonce = new SecureRandom().nextInt();
	    _verifier = new RedemptionRequestVerifier(_nonce);
	 
	     
	    _itemName = itemName;
	  }
	 
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	  
	  /**
	   * onStartCommand reads the item name back under the same extra key, so the two must stay in
	   * step.
	   */
	  public static void startService (Context context, String itemName)
	  {
		  final Intent purchaseIntent = new Intent();       
		  purchaseIntent.setClass(context, GameSettings.ITEM_GRANTER );
		  purchaseIntent.putExtra("com.wildtangent.igp.i",itemName);
		  context.startService(purchaseIntent);	
	  }

	  /**
	   * Each start rebinds using the service itself as context and queues a type 5 first message,
	   * which bind keeps instead of the default type 1.
	   */
	  public int onStartCommand (Intent intent, int flags, int startId) {
	    _serviceConnection = new PurchaseServiceConnection(this);
	    _context = this;

	    _itemName = intent.getStringExtra("com.wildtangent.igp.i");

	    _serviceConnection.firstMessage = createMessage(5);
	    Log.d(TAG, "onStartCommand, Service has started with item name "+_itemName);
	    bind();
	    return super.onStartCommand(intent, flags, startId);
	  }
	  

	  
	  public abstract String grantItem(Context context, String itemData);

	  public abstract String cancelItem(Context context);

      public abstract String invalidItem(Context context);

      public abstract String getGameUserId();

	  /**
	   * When unbound, it resolves and binds the purchase service, and the first message goes out
	   * only once the connection arrives. When already bound, it sends a fresh type 1 request at
	   * once and reports whether that send worked.
	   */
	  public boolean bind() {
	    boolean isBound;
	    if (!isBound()) {
	      Log.d(TAG, "bind() called and client is not currently bound to service");
	      if (_context == null) {
	         // Falls back to the application context when neither a constructor nor onStartCommand
	         // supplied one.
	         _context = getApplicationContext();
	      }
	      
	      if (_serviceConnection == null) {
	        _serviceConnection = new PurchaseServiceConnection(_context);
	      }
	      // Only an empty slot gets the default type 1 request, so a type 5 message queued by
	      // onStartCommand survives.
	      if (_serviceConnection.firstMessage == null) {
	        _serviceConnection.firstMessage = createMessage(1);
	      }


	      Intent bindIntent = new Intent("com.wildtangent.igp.InGamePurchaseService.BIND");
	      // Android 5+ refuses implicit service intents: name the service that answers this one
	      ResolveInfo purchaseService = _context.getPackageManager().resolveService(bindIntent, 0);
	      if (purchaseService == null) {
	        _serviceConnection = null; // never bound, so there is nothing to unbind
	        return false;
	      }
	      bindIntent.setClassName(purchaseService.serviceInfo.packageName, purchaseService.serviceInfo.name);
		  // Started as well as bound, the purchase service is not destroyed merely because this
		  // client later unbinds.
		  _context.startService(bindIntent);
	 
	      isBound = _context.bindService(bindIntent,
	                                     _serviceConnection,
	                                     Context.BIND_AUTO_CREATE);
	      Log.d(TAG, " after tried to bind WtConstants.BIND_INTENT " + isBound);
	      if (!isBound) {
	        Log.e(TAG, "Failed to bind to service");
	        // unbind releases the connection registered by the failed call and nulls it, so the
	        // next bind starts from scratch.
	        unbind();
	      }
	    } else {
	      Log.d(TAG, "bind() called and client is already bound to service");
	      Message msg = createMessage(1);
	      try {
	        _serviceMessenger.send(msg);
	        isBound = true;
	      } catch (RemoteException exception) {
	        Log.e(TAG, "We were bound, but the process died as we called it");
	        isBound = false;
	      }
	    }
	    return isBound;

	  }

	  /**
	   * Does nothing when no connection exists, so a second call after a finished exchange is a
	   * no-op.
	   */
	  public void unbind() {
	    if (_serviceConnection != null) {
	      _context.unbindService(_serviceConnection);

	      // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
	      _serviceConnection.boundToService = false;
	      _serviceConnection = null;
	    }
	  }
    public boolean isBound() {
      // boundToService turns true only when onServiceConnected sends the first message, so between
      // bindService and that callback this still reports false.
      return (_serviceConnection != null) && _serviceConnection.boundToService;
    }

	  /**
	   * Every request type shares one bundle layout: it names the game, item and user and carries
	   * this instance's nonce and the signature flag.
	   */
	  private Message createMessage(int messageType) {
	    Message returnMessage = Message.obtain(null, messageType);
	    Bundle data = returnMessage.getData();
	    
	    data.putInt("com.wildtangent.igp.version", 1);    
	    data.putString("com.wildtangent.igp.pn", GameSettings.getPartnerName());
	    data.putString("com.wildtangent.igp.sn", GameSettings.getSiteName());
	    data.putString("com.wildtangent.igp.gn", GameSettings.getGameName());
	    data.putString("com.wildtangent.igp.i", _itemName);
	    data.putString("com.wildtangent.igp.uid", getGameUserId());
	  data.putLong("com.wildtangent.igp.nonce", _nonce);
	    data.putBoolean("com.wildtangent.igp.signature",GameSettings.isUsingSignatures());
	    // Still null when the first message is built before any connection exists; sendMessage
	    // sets replyTo again just before sending.
	    returnMessage.replyTo = _handlerMessenger;

	    return returnMessage;
	  }

	  /**
	   * Built in onServiceConnected, so it runs on the thread that delivers connection callbacks,
	   * which for a service binding is the main thread.
	   */
	  private class PurchaseMessageHandler extends Handler {
	    private Context _context;

	    /**
	     * Build a message handler.
	     * 
	     * @param context
	     *          The Context passed to the item callbacks.
	     */
	    public PurchaseMessageHandler(Context context) {
	      _context = context;
	    }

	    /**
	     * The reply is decided by two flags. sigValid needs the nonce and then the signature to
	     * pass when signatures are on, and granted needs grantItem to return null. Every path ends
	     * by stopping the service and unbinding.
	     */
	    private void confirmPurchase(Message msg) {
	      boolean sigValid = false;
	      boolean granted = false;

	      Bundle data = msg.getData();
	      String gameServiceJSON = data.getString("com.wildtangent.igp.item_data");
	   
	      String errorText = null;
	      String igpSignature = data.getString("com.wildtangent.igp.signature");
	   

	      Log.d(TAG, "Confirm purchase, transaction ID: "
	            + data.getString("com.wildtangent.igp..transaction_id"));

	      // Without signatures the games app is trusted
	      if (!GameSettings.isUsingSignatures()) {
	        sigValid = true;
	      } else {
	        // The nonce is checked before the costlier signature, so data answering another
	        // instance's request is rejected early.
	        if (_verifier.verifyNonce(gameServiceJSON)) {
	          if (_verifier.verifySignature(gameServiceJSON, igpSignature)) {
	            Log.d(TAG, "Signature valid");
	            sigValid = true;
	          } else {
	            Log.e(TAG, "Signature invalid!");
	          }
	        } else {
	          Log.e(TAG, "Nonce invalid!");
	        }
	      }

	      if (!sigValid) {
	        // No signature, no item
	        granted = false;
	      } else {
	        errorText = grantItem(_context, gameServiceJSON);
	        // Any non-null string from the subclass becomes the error text sent back to the games
	        // app.
	        granted = errorText == null;
	      }

	      // That pair of booleans is enough information to have a full state
	      // machine for which message we need to send. Do so.
	      if (sigValid && granted) {
	        Log.d(TAG, "Sending redemption confirmation to games app");
	        sendConfirmationMessage(msg);
	      } else if (!sigValid) {
	        Log.d(TAG, "Signature wasn't valid! Sending error message to games app");
	       sendErrorMessage(msg, "Invalid Signature");
	      } else if (!granted) {
	        Log.d(TAG, "Item grant failed! Sending error message to games app");
	       sendErrorMessage(msg, errorText);
	      }

	      PurchaseServiceClient.this.stopSelf();
	      PurchaseServiceClient.this.unbind();
	    }

	    
	    
	    private void sendConfirmationMessage(Message nonceMsg) {
	      sendMessageToGamesApp(nonceMsg,4,null);
	    }

	    private void sendErrorMessage(Message msg, String errorText) {
	      sendMessageToGamesApp(msg,6,errorText);
	    }

	    /**
	     * Replies go to the replyTo of the incoming message, so they reach whoever sent the
	     * result. A failed send is only logged, and any grant already made stands.
	     */
	    private void sendMessageToGamesApp(Message nonceMsg, int what, String errorText) {
	      if (nonceMsg.replyTo != null) {
	        Log.d(TAG,"Sending item redemption confirmation message");
	        Message msg = Message.obtain(null, what);
	        // Only an error carries a bundle; a type 4 confirmation is a bare message.
	        if (errorText != null) {
		        Bundle bundle = new Bundle();
		        bundle.putString("com.wildtangent.igp.error_text",errorText);
		        msg.setData(bundle);
	        }
	        try {
	          nonceMsg.replyTo.send(msg);
	        } catch (RemoteException rx) {
	          Log.e(TAG,"Failed to send item redemption confirmation message: " + rx.getMessage());
	        }
	      } else {
	        Log.e(TAG,"No replyTo, so we can't send the message back to the purchase activity");
	      }
	    }

	    
	    /**
	     * Cancel and invalid replies report through the subclass callback and then end the
	     * exchange the same way confirmPurchase does.
	     */
	    @Override
	    public void handleMessage(Message msg) {
	      Log.d(TAG, "Received message from purchase service: " + msg.what);
	      switch (msg.what) {
	        case 2: // purchase completed
	          confirmPurchase(msg);
	          Log.i(TAG, "Purchase confirmed");
	          break;
	        case 3: // user cancelled
	          Log.i(TAG, "Purchase cancelled - shutting down game service");
	          PurchaseServiceClient.this.cancelItem(_context);
	          PurchaseServiceClient.this.stopSelf();
	          PurchaseServiceClient.this.unbind();
	          break;
                case 7: // invalid request
                    Log.e(TAG, "Received invalid request message from purchase service!");
                    PurchaseServiceClient.this.invalidItem(_context);
                    PurchaseServiceClient.this.stopSelf();
                    PurchaseServiceClient.this.unbind();
                    break;

                // Other types are only logged, and the binding stays open.
                default:
	          Log.e(TAG, "Unexpected message from purchase service: " + msg.what);
	      }
	    }
	  }

	  /**
	   * firstMessage is the request sent as soon as the binder arrives, and boundToService records
	   * that it was sent.
	   */
	  private class PurchaseServiceConnection implements ServiceConnection {
	    private Context _context;
	    public Message firstMessage;
	    public boolean boundToService;

	    public PurchaseServiceConnection(Context context) {
	      _context = context;
	    }

	    public void onServiceConnected(ComponentName className, IBinder service) {
	      Log.d(TAG, "Connected!");

	      // Both messengers are rebuilt on every connection, so a reconnect gets a new handler and
	      // sends firstMessage again.
	      PurchaseServiceClient.this._serviceMessenger = new Messenger(service);
	      PurchaseServiceClient.this._handlerMessenger = new Messenger(
	          new PurchaseMessageHandler(_context));

	      sendMessage(firstMessage);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	      Log.d(TAG, "Disconnected!");
	      PurchaseServiceClient.this._serviceMessenger = null;
	      // _handlerMessenger is left as is; the next onServiceConnected replaces it.
	      boundToService = false;
	    }

	    public void sendMessage(Message message) {
	      boundToService = true;
	      // Needed because createMessage may have run before the handler messenger existed.
	      message.replyTo = PurchaseServiceClient.this._handlerMessenger;
	      try {
	        PurchaseServiceClient.this._serviceMessenger.send(message);
	      } catch (RemoteException e) {
	        Log.e(TAG, "Failed to send message", e);
	      }
	    }
	  }
	}
