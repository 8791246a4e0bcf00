/*
 * Connects the shared billing-manager callbacks to the PXInapp payment library and drives the
 * purchase UI with alert dialogs built in code. configChannel must run before init, because init
 * reads the app key and the sfrtest attribute that configChannel fills in. init then creates the
 * library, reports the initialization result asynchronously and registers this object as the
 * payment callback. A purchase starts in requestPurchase, which reports success, shows a waiting
 * dialog or shows a confirmation dialog; later results arrive in onPayment and become payment
 * statuses and matching dialogs. Every dialog is stored in the single alert field, so showing a
 * new one replaces the previous reference and dismissProgressDialog cancels whichever dialog is
 * current.
 */
package com.garsazo.billing.sfr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements PXInapp.PaymentCallback so the library can deliver purchase results to onPayment;
 * each constructed client also becomes the static instance.
 */
class SFRClient extends AMABillingClient implements PXInapp.PaymentCallback
{

	private final String TAG="SFRClient";
	/**
	 * Filled by configChannel and passed to PXInapp.create in init; it stays empty if init runs
	 * before any configuration.
	 */
	private String SFR_APP_KEY="";
	/**
	 * Derived in init from the sfrtest attribute; only the text true, in any letter case, turns it
	 * on.
	 */
	private boolean testMode=false;
	/**
	 * Holds only the keys seeded in the constructor; configChannel overwrites a value only when an
	 * incoming name matches an existing key, so unknown names are dropped.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Header text placed at the top of every dialog this class builds.
	 */
	String DIALOG_TITLE=" Paiement SFR ";
	/**
	 * Last constructed client; a later construction replaces it.
	 */
	private static SFRClient instance;
	/**
	 * Created in the constructor, so it is bound to the looper of the constructing thread; init
	 * posts its result reporting through it.
	 */
	Handler asyncHandler;
	/**
	 * The one tracked dialog; each show method overwrites it, and cancel or dismiss calls act on
	 * whatever it last held.
	 */
	private AlertDialog alert;
	

	/**
	 * Opens the URL the library returns for the CGV key in an external viewer through an
	 * ACTION_VIEW intent, and does nothing when that URL is null.
	 */
	private void GotoCGV()
	{
		
		String cgvUrl=PXInapp.getUrl("CGV");
		if (cgvUrl!=null)
        {
        	Intent cgv = new Intent(android.content.Intent.ACTION_VIEW);
            cgv.setData (Uri.parse(cgvUrl));
            mActivity.startActivity(cgv);
        }
		
	}
	/**
	 * Passes the activity and callback handler to the base class, prepares the attribute table and
	 * handler, and registers itself as the static instance.
	 */
	public SFRClient(Activity activity, Handler callbackHandler)
	{
		super(activity, callbackHandler);
		// Seeding sfrtest lets configChannel match it and lets init read it as a String without a
		// null check.
		attributes.put("sfrtest", "");
		asyncHandler=new Handler(); 
		instance=this;
		
	
	}
	
	
	/**
	 * Returns the most recently constructed client, or null before any has been built.
	 */
	public static SFRClient getInstance() {
		return instance;
	}
	/**
	 * Length prefixes are read as big-endian ints, the ByteBuffer default. Example: int 3, three
	 * key bytes, int 1, int 7, the bytes of sfrtest, int 4, the bytes of true sets the sfrtest
	 * attribute to true. A truncated buffer throws BufferUnderflowException and a negative length
	 * throws NegativeArraySizeException, either of which aborts the whole call.
	 */
	@Override
	public void configChannel(byte[] data)
	{
		// reads the configuration: length-prefixed app key, then a count of length-prefixed key/value attribute pairs
		ByteBuffer buffer = ByteBuffer.wrap(data);
		//SFR APP KEY
		int i = buffer.getInt();
		byte[] appKey = new byte[i];
		buffer.get(appKey);
		// Decoded with the platform default charset, as are the attribute names and values below.
		SFR_APP_KEY=new String(appKey);
		i = buffer.getInt();
		// i now holds the number of name/value pairs; a count of zero or less skips the loop.
		for (int z=0;z<i;z++)
		{
			int nameLength = buffer.getInt();
			byte[] bytes = new byte[nameLength];
			buffer.get(bytes);
			String attributeName = new String( bytes);
			bytes = new byte[buffer.getInt()];
			buffer.get(bytes);
			String attributeValue = new String(bytes);
			// Case is ignored on both sides, so an incoming SFRTEST still updates the sfrtest key.
			// Replacing the value of an existing key does not change the HashMap's structure, so
			// the keySet iteration is not interrupted.
			for (String key : attributes.keySet())
				if (key.toLowerCase().equalsIgnoreCase(attributeName))
				{
					attributes.put(key, attributeValue);
				}
		}
	}
	
	/**
	 * The id must be a decimal integer string because it is parsed for PXInapp.clearPayment; a
	 * non-numeric id throws NumberFormatException before any notification. A negative result is
	 * reported as a failed consumption, and any other result, zero included, as success.
	 */
	@Override
	public void consumeItem(String itemId) {
		int ret=PXInapp.clearPayment(Integer.parseInt(itemId));
		if (ret < 0)
		{
			Log.i(TAG,"Consume Error "+ret);
			notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, itemId); 
		}
		else
		{
			Log.i(TAG,"Consume finished ok");
			
			notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_SUCCEEDED, itemId); 
		}
		
	}
	
	/**
	 * Cancels whatever dialog alert currently references, not only a progress dialog, and leaves
	 * the field set.
	 */
	void dismissProgressDialog()
	{

		if (alert!=null)
			alert.cancel();
			
	}

	@Override
	public void dispose() 
	{
		
		// The base class is disposed first, then the tracked dialog is closed and forgotten, and
		// the library is torn down last.
		super.dispose();
		
		if (alert!=null)
		{
			alert.cancel();
			alert=null;
		}
			
		try
		{
			// Any exception from PXInapp.destroy is swallowed so it cannot escape dispose.
			PXInapp.destroy();
		}
		catch (Exception e)
		{}
	}
	/**
	 * Null or empty input is reported as a failure with a null list. Otherwise each id is parsed
	 * and looked up in turn, so the result keeps the input order and size. Any exception, such as
	 * a non-numeric id, discards the partial list and reports failure instead.
	 */
	@Override
	public void getItemsDetails(ArrayList<String> itemIds) {
		
		ArrayList<AMAItem> items = new ArrayList<AMAItem>();
		
		if (itemIds==null)
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}
		else if (itemIds.size() == 0)
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			return;
		}

		try
		{
			
			// unknown products are added as empty items
			for (int i=0; i < itemIds.size(); i++)
			{
				PXInappProduct product=PXInapp.getInappProduct(Integer.parseInt(itemIds.get(i)));
				if (product!=null)
				{
					// The item id comes back from product.id, the price from priceString, and the
					// last field is the word amount followed by the product amount, so an amount
					// of 100 gives amount100.
					items.add(new AMAItem(null,""+product.id,AMAItemType.TYPE_UNKNOWN, product.priceString,"", "amount"+product.amount));
				}
				else{
					items.add(new AMAItem(null,null,AMAItemType.TYPE_UNKNOWN, null,"", null));
				}
			
				
			}
			
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, items);
			return;

		}
		catch (Exception e)
		{
			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			e.printStackTrace();
		}
		
		return;
	}

	/**
	 * Owned items are not supported here; the unsupported status is sent from a new thread, so it
	 * is delivered off the calling thread.
	 */
	@Override
	public void getOwnedItems() {

		new Thread(){
			public void run() {

				notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
			}
		}.start();
	}
	
	/**
	 * Consumes every activity result by returning true, whatever the request code, without passing
	 * anything to the library.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("activityResult SFR");
		return true;
	}
	
	/**
	 * Must run after configChannel has set the key and attributes. PXInapp.create runs
	 * synchronously on the calling thread; only the reporting of its result is deferred, first by
	 * posting to asyncHandler and then by notifying from an AsyncTask background thread.
	 */
	@Override
	public void init() 
	{
		super.init();
		
		// The cast holds because the constructor seeds a String and configChannel only stores
		// Strings.
		if (((String)attributes.get("sfrtest")).equalsIgnoreCase("true"))
			testMode=true;
		else
			testMode=false;
		
		// Declared final so the posted runnable and the task can capture it.
		final int result=PXInapp.create(mActivity, SFR_APP_KEY, testMode);
		asyncHandler.post(new Runnable()
		{
            public void run()
            {
           	new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... arg0) {
						
						try
						{
							// A result of 1 reports success and -114 reports failure.
							if (result == 1) // success
							{
								notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
								
							}
							else if (result == -114)
							{
								notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
							}
						}
						catch (SecurityException s)
						{
							s.printStackTrace();
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}
						return null;
					}
				}.execute(new Object());
            }
			});
		
		// Payment outcomes reported by the library after this registration arrive in onPayment.
		PXInapp.setPaymentCallback(this); 
	}
	
	
	/**
	 * Pausing does nothing here, while onResume forwards to the library.
	 */
	@Override
	protected void onPause() {
		
	}
	
	
	/**
	 * Results with a null product are ignored. A non-negative code counts as success: the success
	 * dialog is shown, then SUCCEEDED is sent. Negative codes map to statuses as the log lines
	 * below name them; each case that breaks out of the switch ends in showErrorDialog with the
	 * collected message, while -1 returns early without an error dialog.
	 */
	public void onPayment(PXInappProduct produit, int code)
	{
		
		String message="";

		if (produit!=null)
		{
			
			if (code < 0)
			{
				// message is placed between two fixed sentences in showErrorDialog, so each
				// non-empty text here ends with a space to separate it from the closing sentence.
				switch (code)
				{
					case -101:
						Log.i(TAG, "Baaaaad Product");
						message="Produit indisponible. ";
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, ""+produit.id);
						break;
					// -4 sends no purchase status; if the library reports that an SMS code is
					// awaited the method stops here, otherwise it breaks out to the generic error
					// dialog with an empty message.
					case -4:
						Log.i(TAG, "Payment Timeout -> go to buy with code");
						if (PXInapp.getPaymentAskforSmsCode()==1)
						{
			        		System.out.println("ASK FOR SMS -> TIMEOUT ERROR");
			        		return;
			        		
						}
						
						break;
					case -5:
						Log.i(TAG, "Insufficient Credit");
						message="Vos fonds sont insuffisants pour poursuivre votre achat. ";
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+produit.id);
						break;
					case -3:
						Log.i(TAG, "Payment Error");
						message="";
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+produit.id);
						break;
					case -116:
						Log.i(TAG, "Already Purchased");
						message="Produit déjà acheté. ";
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, ""+produit.id);
						break;
					// -1 shows the in-progress dialog, whose Entrer code button leads to
					// showCodeDialog, and returns before the error dialog is reached.
					case -1:
						Log.i(TAG, "Payment In Progress");
						showProgressDialog(true);
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, ""+produit.id);
						return;
					// Any other negative code reports FAILED and shows the error dialog with an
					// empty message.
					default:
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+produit.id);
						break;
				}
				
				showErrorDialog(message,false);
			}
			else
			{
				showPaymentSuccessDialog();
				notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, ""+produit.id);
			}
		}
	}
	

	
	/**
	 * Forwards the activity resume to the library.
	 */
	@Override
	protected void onResume() {
		
		PXInapp.resume();
	}

	/**
	 * Always returns true; the real outcome is reported through notifications. SENT goes out
	 * first, then the checkPayment result picks the branch: -1 is handled like onPayment's
	 * in-progress case, a result equal to the numeric item id counts as paid, and any other value
	 * opens the confirmation dialog, which receives that value. A non-numeric id throws
	 * NumberFormatException after SENT has been sent.
	 */
	@Override
	public boolean requestPurchase(String itemID)
	{
		notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, itemID);
		
		int ret=PXInapp.checkPayment(Integer.parseInt(itemID));
		if (ret == -1)
		{
			showProgressDialog(true);
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, itemID);
		}
		else if (ret == Integer.parseInt(itemID))
		{
			System.out.println("Request Purchase payment ok ???");
			showPaymentSuccessDialog();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, itemID);
		}
		else
		{
			showConfirmDialog(itemID, ret);
		}
		
		return true;
	}
	
	
	/**
	 * Builds a form with a text field for the SMS activation code. Valider passes a non-empty code
	 * to PXInapp.checkPaymentCode, and a negative result shows an error quoting the code and
	 * reports FAILED with a null item id. An empty field reports FAILED directly and leaves ret at
	 * 0, so the second check is skipped and only one error dialog is shown. A non-negative result
	 * sends no status from this dialog.
	 */
	public void showCodeDialog()
	{
		
		final EditText et = new EditText(mActivity);
		et.setHint("Entrer votre code");
		
		LinearLayout l2 = new LinearLayout(mActivity);
		l2.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		l2.setLayoutParams(pp);
		l2.setGravity(Gravity.CENTER);

		TextView t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setText(DIALOG_TITLE);
		t1.setTextColor(Color.WHITE);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		l2.addView(t1);

		// Empty views 10 pixels high serve as vertical spacers between the dialog rows.
		View tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,10);
		tmp.setLayoutParams(pp);
		l2.addView(tmp);

		l2.addView(et);

		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,10);
		tmp.setLayoutParams(pp);
		l2.addView(tmp);
		
		t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,LayoutParams.MATCH_PARENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		t1.setText("Si vous avez reçu un code d'activation par SMS entrez le.");
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		l2.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,10);
		tmp.setLayoutParams(pp);
		l2.addView(tmp);


		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(l2) 
		.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				String b=et.getText().toString();
				
				int ret=0;
				if (b.length()>0)
				{
					ret=PXInapp.checkPaymentCode(b);
		
				}
				else
				{ 
					showErrorDialog("Le code est incorrect.",false);
					notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, null);
				}
				
				
				
				if(ret<0)
				{
					String message="Le code " + b + " est incorrect.";
					showErrorDialog(message,false);
					notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, null);
				}
			}
		})
		.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
			// Retour only closes the form; no purchase status is sent.
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		
		alert = builder.create();
		alert.show();
	
	}
	/**
	 * ret is the checkPayment result handed over by requestPurchase. An unknown product reports
	 * INVALID_ITEM and shows an error instead. Otherwise the dialog shows the price on a buy
	 * button and offers Entrer Code, Retour and CGV; it is not cancelable, so the user must choose
	 * one of these or the buy button.
	 */
	void showConfirmDialog(final String prodId, final int ret)
	{
		
		final PXInappProduct product=PXInapp.getInappProduct(Integer.parseInt(prodId));
		if (product == null)
		{
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, ""+prodId);
			showErrorDialog("Produit indisponible.",false);
		}
		else
		{
			
			LinearLayout l = new LinearLayout(mActivity);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setGravity(Gravity.CENTER);
			
			Rect rectgle= new Rect();
			Window window= mActivity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			
			l.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT));
			
			TextView t1 = new TextView(mActivity);
			t1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT));
			t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
			t1.setText(DIALOG_TITLE);
			t1.setTextColor(Color.WHITE);
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			t1.setGravity(Gravity.LEFT);
			
			l.addView(t1);
			
			
			View tmp=new View(mActivity);
			tmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT ,10));
			l.addView(tmp);

			
			t1 = new TextView(mActivity);
			t1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT));
			t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			t1.setText("Cliquez sur Acheter pour confirmer votre achat.");
			t1.setTextColor(Color.WHITE);
			t1.setGravity(Gravity.CENTER);
			
			l.addView(t1);
			
			tmp=new View(mActivity);
			tmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT ,10));
			l.addView(tmp);
			
			Button dialogButton = new Button(mActivity);
			dialogButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			dialogButton.setTextColor(Color.BLACK);
			dialogButton.setBackgroundColor(0xff99cc00);
			// Spaces around the text pad the button label, which includes the product's price
			// string.
			dialogButton.setText("   Acheter pour " + product.priceString + "   ");
			dialogButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) 
			    {
			    	
			    	// Closes the confirmation dialog before any follow-up dialog is assigned to
			    	// alert.
			    	alert.dismiss();
			    	// With ret -2 the button starts the payment: a negative initiatePayment result
			    	// shows the coverage error and reports CHECK_CONNECTION with an empty item id,
			    	// otherwise the wait dialog without the code button appears. Any other ret
			    	// opens the code form only when the library reports that an SMS code is
			    	// awaited.
			    	if (ret==-2)
					{
						int initiate=PXInapp.initiatePayment(Integer.parseInt(prodId));
						if (initiate<0)
						{
							showSendImpossibleDialog(product);
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CHECK_CONNECTION, "");
						}
					else
						showProgressDialog(false);
					}
					else
					{
						if (product!=null)
						{
							
							if (PXInapp.getPaymentAskforSmsCode()==1)
							{
								System.out.println("ASK FOR SMS -> de la bun inceput plm");
			        		
								showCodeDialog();
							}
						else
						{
							System.out.println("ASK FOR SMS -> incearca dar nu e ok");
							
						}
				
						}
					}

			    }
			});
			// LinearLayout parameters are used so the 50-pixel side margins apply inside the
			// vertical layout.
			LinearLayout.LayoutParams buttonParam=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);	
			buttonParam.leftMargin = 50;
			buttonParam.rightMargin = 50;
			l.addView(dialogButton, buttonParam);
			
			tmp=new View(mActivity);
			tmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT ,10));
			l.addView(tmp);
			
			t1 = new TextView(mActivity);
			t1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT));
			t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			
			t1.setText("Si vous avez reçu un SMS avec le code d'activation choisissez Entrer Code.");
			t1.setTextColor(Color.WHITE);
			t1.setGravity(Gravity.CENTER);
			
			l.addView(t1);
			
			tmp=new View(mActivity);
			tmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT ,10));
			l.addView(tmp);
			
			
			tmp=new View(mActivity);
			tmp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT ,10));
			l.addView(tmp);

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			
			// Entrer Code opens the code form without sending a status; Retour and CGV both report
			// CANCELED for the product, and CGV then opens the terms URL.
			builder.setView(l)
			       .setNeutralButton("Entrer Code", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			       		showCodeDialog();
			        		
			        	   
			           }
			       })
					.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, prodId);
							
						}
					}).setPositiveButton("CGV", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, prodId);
					    	GotoCGV();
						}
					});
			
			alert = builder.create();
			alert.setCancelable(false);
			alert.show();
		}
	}
	
	/**
	 * Cancels the current tracked dialog first. Example: the message Produit indisponible. becomes
	 * L'achat n'a pu se faire correctement! Produit indisponible. Réessayez plus tard!, and an
	 * empty message leaves only the two fixed sentences. With entercode true an extra hint and an
	 * Entrer code button leading to the code form are added; every call in this class passes
	 * false.
	 */
	void showErrorDialog(String message, boolean entercode)
	{
		dismissProgressDialog();
		
		message = "L'achat n'a pu se faire correctement! " + message + "Réessayez plus tard!";
		
		LinearLayout l= new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(pp);
		l.setGravity(Gravity.CENTER);

		TextView t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setText(DIALOG_TITLE);
		t1.setTextColor(Color.WHITE);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	
		l.addView(t1);
		
		View tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);

		 t1 = new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		t1.setText(message);
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		l.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
		if (entercode)
		{
			t1 = new TextView(mActivity);
			pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
			t1.setLayoutParams(pp);
			t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			t1.setText("Si vous avez reçu un SMS avec le code d'activation choisissez Entrer Code.");
			t1.setTextColor(Color.WHITE);
			t1.setGravity(Gravity.CENTER);
			
			l.addView(t1);
			
			tmp=new View(mActivity);
			pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
			tmp.setLayoutParams(pp);
			l.addView(tmp);
			
			Button b = new Button(mActivity);
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			b.setTextColor(Color.WHITE);
			b.setText("  Entrer code   ");
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showCodeDialog();
				}
			});

			LayoutParams buttonParam=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);	
			b.setLayoutParams(buttonParam);
			l.addView(b);
			
			tmp=new View(mActivity);
			pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
			tmp.setLayoutParams(pp);
			l.addView(tmp);
		}

		// Fermer only closes the dialog; the callers report the purchase status themselves.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(l) 
		.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}

	
	/**
	 * Callers send SUCCEEDED right after showing this dialog. Fermer cancels it and clears alert,
	 * so a later dismissProgressDialog has nothing to cancel.
	 */
	void showPaymentSuccessDialog()
	{
		dismissProgressDialog();
		String message ="Le paiement est accepté! ";

		message+= "Votre article a été livré.";
	
		LinearLayout l= new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(pp);
		l.setGravity(Gravity.CENTER);

		TextView t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setText(DIALOG_TITLE);
		t1.setTextColor(Color.WHITE);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		l.addView(t1);
		
		View tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);

		t1 = new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		t1.setText(message);
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		l.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(l) 
		.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				if (alert!=null)
				{
					alert.cancel();
					alert=null;
				}

			}
		});
		
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * true selects the already-in-progress text and adds the SMS hint plus an Entrer code button
	 * that closes this dialog and opens the code form; false, used after initiatePayment succeeds,
	 * shows only a wait message. The dialog is not cancelable and has no dialog buttons, so it
	 * stays until the error, success or coverage dialog cancels it through dismissProgressDialog.
	 */
	void showProgressDialog(boolean payment_in_progress)
	{
		LinearLayout l= new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(pp);
		l.setGravity(Gravity.CENTER);

		TextView t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setText(DIALOG_TITLE);
		t1.setTextColor(Color.WHITE);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	
		l.addView(t1);
		
		View tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);

		 t1 = new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		
		String message="";
		if (payment_in_progress)
			message="Un paiement est déjà en cours...";
		else
			message="La demande de paiement est en cours, veuillez patienter quelques secondes...";
		
		t1.setText(message);
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		l.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
		
	
		// The hint and button below are always built but only added when payment_in_progress is
		// true.
		t1 = new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		
		t1.setText("Si vous avez reçu un SMS avec le code d'activation choisissez Entrer Code.");
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		if (payment_in_progress)
			l.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
		
		Button b = new Button(mActivity);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		b.setTextColor(Color.WHITE);
		b.setText("  Entrer code   ");
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismissProgressDialog();
				showCodeDialog();
			}
		});
		LayoutParams buttonParam=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);	
		b.setLayoutParams(buttonParam);
		
		
		if (payment_in_progress)
			l.addView(b);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(l);
		
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
		
	}
	
	
	/**
	 * Shown when initiatePayment fails and asks the user to check network coverage. Retour reports
	 * FAILED for the product id and then cancels and clears alert, so the caller's
	 * CHECK_CONNECTION status is followed by FAILED once the user closes the dialog.
	 */
	void showSendImpossibleDialog(final PXInappProduct produit)
	{
		dismissProgressDialog();
		String message ="Le paiement n'a pu se faire correctement! S'il vous plaît vérifiez votre couverture!";

		LinearLayout l= new LinearLayout(mActivity);
		l.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(pp);
		l.setGravity(Gravity.CENTER);
		TextView t1= new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setText(DIALOG_TITLE);
		t1.setTextColor(Color.WHITE);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		l.addView(t1);
		
		View tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);

		 t1 = new TextView(mActivity);
		pp=new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
		t1.setLayoutParams(pp);
		t1.setTextAppearance(mActivity, android.R.attr.textAppearanceMedium);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
		t1.setText(message);
		t1.setTextColor(Color.WHITE);
		t1.setGravity(Gravity.CENTER);
		
		l.addView(t1);
		
		tmp=new View(mActivity);
		pp=new LayoutParams(LayoutParams.MATCH_PARENT ,10);
		tmp.setLayoutParams(pp);
		l.addView(tmp);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(l) 
		.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+produit.id);
				
				if (alert!=null)
				{
					alert.cancel();
					alert=null;
				}
			}
		});
		
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}

}
