/*
 * Shows one store product passed in by the launching intent, lists one tappable row per payment
 * method with its price, and asks for confirmation before handing the purchase to
 * PurchaseActionActivity. onCreate builds the screen. A row tap stores the chosen method and opens
 * the managed confirmation dialog, and onPrepareDialog fills in that dialog's text before its Yes
 * button starts the purchase screen. The product icon is fetched on a background thread and
 * reaches the UI through the static fields iconImage, iconView and instance, which onDestroy
 * clears. The product and any chosen method survive recreation through the saved-state bundle.
 */
package com.garsazo.billing.mobileStreams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsazo.billingmanager.AMAPaymentStatus;
import com.mobilestreams.msap.iap.v1.android.store.Price;
import com.mobilestreams.msap.iap.v1.android.store.Product;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

public class ProductActivity extends Activity
implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * Static so the background icon loader, which holds no activity reference, can reach the view;
	 * set in onCreate and cleared in onDestroy.
	 */
	static ImageView iconView;
	/**
	 * Maps each inflated payment-method row to the method key it was built from, so onClick(View)
	 * can tell which method was tapped; rebuilt empty on every onCreate.
	 */
	private HashMap<View, String> purchaseButtons;

	/**
	 * Key of the tapped payment method; read by onPrepareDialog and the Yes button, and reset to
	 * null once the dialog is answered either way.
	 */
	private String method;

	public static final String INTENT_EXTRA_PRODUCT_NAME =
	 "product";

	private static final String STATE_BUNDLE_PAYMENT_METHOD_NAME =
	 "method";

	private static final String STATE_BUNDLE_PRODUCT_NAME =
	"product";

	private Product product;

	/**
	 * Stays null until onCreate has finished building the screen, so a loader callback before then
	 * only stores the image.
	 */
	private static ProductActivity instance;
	private static Drawable iconImage;


	/**
	 * Any failure, including a bad URL or an undecodable stream, is only printed, leaving
	 * iconImage unchanged.
	 */
	public static void LoadImageFromWebOperations(final String url) {
		Thread thread = new Thread(new Runnable() {

			@Override
	        public void run() {
	            try (InputStream is = (InputStream) new URL(url).getContent()) {
	                Drawable d = Drawable.createFromStream(is, "src name");
	                setItemIconImage(d);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
		});
		thread.start();
    }

	private static Drawable getItemIconImage() {
		return iconImage;
	}

	/**
	 * Runs on the loader thread: stores the image for the check in onCreate, then, if an activity
	 * is live, posts to the UI thread because views may only be touched there.
	 */
	public static void setItemIconImage(final Drawable img) {
		iconImage = img;

		ProductActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (iconView != null)
					iconView.setImageDrawable(img);
			}
		});
	}

	public void b() {
	}

	@Override
	public void onClick(DialogInterface dialog,int which)
	{
	 if (which == DialogInterface.BUTTON_POSITIVE)
	 {
	 // The payment is reported as sent before the purchase screen starts; the extra keys below are
	 // the ones PurchaseActionActivity reads.
	 MobileStreamsClient.getInstance().handlePayment(AMAPaymentStatus.PAYMENT_STATUS_SENT, product.getName());

	 Intent intent;

	 intent= new Intent(this, PurchaseActionActivity. class);
	 intent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER",
	 MobileStreamsClient.getUserID() );
	 intent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PRODUCT", product);
	 intent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PAYMENT_METHOD",
	 method);
	 intent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE",
	 UUID.randomUUID().toString());
	 startActivity(intent);
	 }

	 method= null;
	}

	@Override
	public void onClick(View view)
	{
	 if (purchaseButtons.containsKey(view) )
	 {
	 this.method= purchaseButtons.get(view);
	 showDialog(1);
	 }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	 super.onCreate(savedInstanceState);

	 // Layouts and view ids are looked up by name at run time in the package of
	 // MobileStreamsClient's activity, so that activity must be set and its resources must contain
	 // these names.
	 setContentView(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("ms_activity_product", "layout", MobileStreamsClient.getActivityInstance().getPackageName()));

	 // A fresh start takes the product from the intent; a recreation takes it and any chosen
	 // method from the bundle written by onSaveInstanceState.
	 if (savedInstanceState == null )
	 {
		 product = getIntent().getParcelableExtra( INTENT_EXTRA_PRODUCT_NAME);

		 method = null;
	 }
	 else
	 {
	 product= savedInstanceState.getParcelable( STATE_BUNDLE_PRODUCT_NAME);
	 method= null;
	 if (savedInstanceState.containsKey( STATE_BUNDLE_PAYMENT_METHOD_NAME) )
	 method= savedInstanceState.getString(
	 STATE_BUNDLE_PAYMENT_METHOD_NAME);
	 }

	 this. purchaseButtons= new HashMap<View, String>();

	 if (product != null)
	 {
		 TextView titleView;
		 TextView descriptionView;
		 LinearLayout purchaseOptionsList;

		 iconView = (ImageView)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_product_child_icon", "id", MobileStreamsClient.getActivityInstance().getPackageName()));
		 titleView= (TextView)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_product_child_title", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

		 descriptionView= (TextView)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_product_child_description", "id", MobileStreamsClient.getActivityInstance().getPackageName()));
		 purchaseOptionsList= (LinearLayout)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_product_child_purchase_option_list", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

		 titleView.setText(product.getName());

		 if ( product.containsAttribute( "description" ) ){
			 descriptionView.setText(product.getAttributeValue( "description"));
		 }
		 else{
			 descriptionView.setVisibility(View.INVISIBLE);
		 }

		 // If the loader finishes within the short wait, its image is applied here as the
		 // background; otherwise the later callback sets it as the image drawable once instance is
		 // set.
		 if (product.containsAttribute("icon")) {
			 String url = product.getAttributeValue("icon");
			 LoadImageFromWebOperations(url);
			 // Give the loader a brief chance to deliver the icon before continuing
			 Thread.yield();
			 try {
				 Thread.sleep(20);
			 } catch (InterruptedException ex) {
				 ex.printStackTrace();
			 }

			 Drawable icon = getItemIconImage();
			 if (icon != null)
				 iconView.setBackgroundDrawable(icon);
		 }


	 String[] paymentMethods;
	 paymentMethods=product.listPaymentMethods();

	 for (String paymentMethod :paymentMethods)
	 {
	 String paymentMethodName;

	 paymentMethodName=product.getPaymentMethodName(paymentMethod);

	 Price paymentMethodPrice;

	 paymentMethodPrice=product.getPaymentMethodPrice(
	 paymentMethod);

	 View methodView;

	 methodView= View.inflate(this, MobileStreamsClient.getActivityInstance().getResources().getIdentifier("ms_component_purchase_option_list_item", "layout", MobileStreamsClient.getActivityInstance().getPackageName()), null);

	 ImageView methodIconView;
	 TextView methodNameView;
	 TextView methodPriceView;

	 methodIconView
	 = (ImageView)methodView.findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("component_purchase_option_list_item_child_icon", "id", MobileStreamsClient.getActivityInstance().getPackageName()));
	 methodNameView
	 = (TextView)methodView.findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("component_purchase_option_list_item_child_name", "id", MobileStreamsClient.getActivityInstance().getPackageName()));
	 methodPriceView
	 = (TextView)methodView.findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("component_purchase_option_list_item_child_price", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

	 methodNameView.setText(paymentMethodName);

	 // For example, currency USD and amount 2.0 give "USD 2.0", since Double.toString keeps the
	 // decimal point.
	 methodPriceView.setText(paymentMethodPrice.getCurrency()
	 + " "+ Double.toString(paymentMethodPrice.getAmount() ));

	 methodView.setOnClickListener(this);

	 purchaseOptionsList.addView(methodView);

	 purchaseButtons.put(methodView, paymentMethod);
	 }

	 instance = this;
	 }
	 else this.finish();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
	 AlertDialog.Builder builder;


	 builder= new AlertDialog.Builder(this);

	 builder.setTitle("Confirm Your Purchase");
	 // This placeholder never shows: the managed dialog API calls onPrepareDialog before every
	 // showing, and that method replaces the message.
	 builder.setMessage("Pay <price> via <method> to purchase <product>? ");
	 builder.setPositiveButton("Yes", this);
	 builder.setNegativeButton("No", this);

	 return builder.create();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clearing the statics keeps the loader thread and later activities from reaching this
		// destroyed activity's views.
		iconImage=null;
		iconView=null;
		instance=null;
		System.gc();
	}

	@Override
	public void onPrepareDialog(int id,Dialog dialog)
	{
	 AlertDialog alertDialog;

	 alertDialog= (AlertDialog)dialog;

	 String methodName;
	 String methodRemark;
	 Price  methodPrice;
	 String methodCurrency;
	 String methodAmount;
	 String productName;
	 String message;

	 methodName=product.getPaymentMethodName(method);
	 methodRemark=product.getPaymentMethodRemark(method);
	 methodPrice=product.getPaymentMethodPrice(method);
	 methodCurrency=methodPrice.getCurrency();
	 methodAmount=Double.toString(methodPrice.getAmount() );
	 productName= product.getName();

	 // A null remark adds nothing, and a non-empty one is trimmed and set off by a blank line; for
	 // example " Fees apply " ends the message with two newlines and "Fees apply".
	 if (methodRemark == null) methodRemark= "";
	 else if (!methodRemark.equals( ""))
	 methodRemark= "\n\n"+methodRemark.trim();

	 // The description is preferred over the name when present, giving for example "Pay USD 2.0
	 // via Card to purchase Gold pack?".
	 message= "Pay "+methodCurrency+" "+methodAmount+" via "
	 +methodName +" to purchase "+ (product.containsAttribute("description")?product.getAttributeValue("description"):productName) +"?"
	 +methodRemark;
	 alertDialog.setMessage(message);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	 super.onSaveInstanceState(outState);
	 outState.putParcelable(STATE_BUNDLE_PRODUCT_NAME, product);

	 // The method is saved only between a row tap and the dialog's answer; onCreate restores it
	 // only if the key is present.
	 if (this. method != null)
	 outState.putString(STATE_BUNDLE_PAYMENT_METHOD_NAME,
	 this. method);
	}  
}
