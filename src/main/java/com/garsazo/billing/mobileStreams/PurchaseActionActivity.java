/*
 * Runs one purchase through the store service by sending it command intents and advancing a status
 * field as its result broadcasts arrive. onCreate registers the receiver, then sends
 * CREATE_PURCHASE. A successful create reply triggers COMPLETE_PURCHASE, and a successful complete
 * reply optionally reports delivery and ends in COMPLETED, while any failed reply ends in FAILED.
 * refreshDialog redraws the screen for the current status and reports progress, success or failure
 * to MobileStreamsClient. Status and purchase are saved across recreation, so an interrupted run
 * resumes at the matching command.
 */
package com.garsazo.billing.mobileStreams;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsazo.billingmanager.AMAPaymentStatus;
import com.mobilestreams.msap.iap.v1.android.store.ActivityHelper;
import com.mobilestreams.msap.iap.v1.android.store.Deliverable;
import com.mobilestreams.msap.iap.v1.android.store.Product;
import com.mobilestreams.msap.iap.v1.android.store.Purchase;
import com.mobilestreams.msap.iap.v1.android.store.User;

import java.util.UUID;

public class PurchaseActionActivity extends Activity
implements View.OnClickListener
{
	/**
	 * Inner so each broadcast reaches this activity's onBroadcast, which then checks its own
	 * status and fields.
	 */
	public class PurchaseReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			PurchaseActionActivity.this.onBroadcast(intent);
		}
	}

	/**
	 * Status runs NEW, SUBMITTING, PROCESSING, then COMPLETED or FAILED; only the last two allow
	 * Back and show a close button.
	 */
	private static final int STATUS_FAILED= -1;

	private static final int STATUS_NEW= 0;

	private static final int STATUS_COMPLETED= 3;

	private static final int STATUS_PROCESSING= 2;

	private static final int STATUS_SUBMITTING= 1;

	private static final String TAG= "PurchaseActionActivity";

	    
	/**
	 * Carries out the interactive steps the store service asks for during completion.
	 */
	private ActivityHelper helper;

	private PurchaseReceiver receiver= new PurchaseReceiver();

	private String method;

	private Product product;

	private Purchase purchase;

	/**
	 * Random id sent with every command this instance issues; it is not saved, so a new one is
	 * drawn on each onCreate.
	 */
	private String reference;

	private int status;

	private User user;


	/**
	 * Swaps the whole content view for the current status: a progress layout for the first three,
	 * a result layout for the final two. The three later states also report to MobileStreamsClient
	 * on every call, so the report repeats whenever the screen is refreshed, as in onResume.
	 */
	private void refreshDialog()
	{
		if (status == STATUS_NEW)
			this.showProgressDialog("Initializing...");

		else if (status == STATUS_SUBMITTING)
			this.showProgressDialog("Submitting purchase...");

		else if (status == STATUS_PROCESSING){
			MobileStreamsClient.getInstance().handlePayment(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, product.getName());
			this.showProgressDialog("Processing purchase...");
		}
		else if (status == STATUS_COMPLETED){
			MobileStreamsClient.getInstance().handlePayment(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, product.getName());
			this.showMessageDialog("Your purchase has completed.");
		}
		else if (status == STATUS_FAILED){
			MobileStreamsClient.getInstance().handlePayment(AMAPaymentStatus.PAYMENT_STATUS_FAILED, product.getName());
			this.showMessageDialog("Your purchase has failed.");
		}
	}

	/**
	 * Result screen whose close button routes to onClick, which finishes the activity.
	 */
	private void showMessageDialog(String message)
	{
	 TextView messageView;
	 Button closeButton;

	 setContentView(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("ms_activity_purchase_action_state_result", "layout", MobileStreamsClient.getActivityInstance().getPackageName()));

	 messageView= (TextView)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_purchase_action_state_result_child_message", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

	 closeButton= (Button)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_purchase_action_state_result_child_close", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

	 messageView.setText(message);

	 closeButton.setOnClickListener(this);
	}

	private void showProgressDialog(String message)
	{
	 TextView messageView;

	 setContentView(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("ms_activity_purchase_action_state_progress", "layout", MobileStreamsClient.getActivityInstance().getPackageName()));

	 messageView= (TextView)findViewById(MobileStreamsClient.getActivityInstance().getResources().getIdentifier("activity_purchase_action_state_progress_child_message", "id", MobileStreamsClient.getActivityInstance().getPackageName()));

	 messageView.setText(message);
	}

	@Override
	public void onBackPressed()
	{
	 // Back is only allowed once the purchase has reached a final state
	 if ((status == STATUS_COMPLETED) || (status == STATUS_FAILED))
	 super.onBackPressed();
	}

	/**
	 * Acts only on broadcasts that match the current status, so a late or repeated reply for an
	 * earlier step, and the RUNNING action, change nothing.
	 */
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "Received " + action + " broadcast from store service...");
		boolean succeeded = false;

		Purchase purchase = null;
		User user = null;
		Deliverable deliverable = null;
		String reference = null;

		if((this.status == STATUS_SUBMITTING)
				&& action.equals("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_CREATE_PURCHASE_FINISH")){
			succeeded = intent.getBooleanExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_STATUS", false);
			purchase = intent.getParcelableExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PURCHASE");

			// On success the purchase returned by the service is kept, since it is needed to
			// resend COMPLETE_PURCHASE after recreation.
			if(succeeded){
				Log.d(TAG, "Sending COMPLETE_PURCHASE command to store service...");
				Intent commandIntent = new Intent("com.mobilestreams.msap.iap.v1.android.CommandHelper.COMMAND_COMPLETE_PURCHASE");
				commandIntent.setClass(this, MainService.class);

				commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER", this.user);
				commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PURCHASE", purchase);
				commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE",this.reference);

				// Status moves to PROCESSING before the command is sent, so the completion
				// broadcasts that follow pass the status checks.
				this.status = STATUS_PROCESSING;
				this.purchase = purchase;

				this.startService(commandIntent);
				this.refreshDialog();
			}else{
				Log.d(TAG, "Failing the whole purchase...");

				this.status = STATUS_FAILED;
				this.purchase = null;

				this.refreshDialog();
			}

		}else if((this.status == STATUS_PROCESSING)
				&& action.equals("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_WAITING")){
			Log.d(TAG, "Waiting...");
		}else if((this.status == STATUS_PROCESSING)
				&& action.equals("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_FRONTEND")){
			Log.d(TAG, "Executing interactive action...");
			// The helper receives the whole intent and carries out the interactive step the
			// service described in it.
			helper.executeFrontendAction(intent);

		}else if((this.status == STATUS_PROCESSING)
				&& action.equals("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_FINISH")){
			succeeded = intent.getBooleanExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_STATUS", false);
			user = intent.getParcelableExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER");
			purchase = intent.getParcelableExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PURCHASE");
			deliverable = purchase.getDeliverable();
			reference = intent.getStringExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE");

			if(succeeded){
				// Delivery is reported only when the completed purchase carries a deliverable;
				// either way a successful completion ends in COMPLETED.
				if(deliverable != null){
					Intent commandIntent = new Intent("com.mobilestreams.msap.iap.v1.android.CommandHelper.COMMAND_REPORT_DELIVERY");
					commandIntent.setClass(this, MainService.class);

					commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER", this.user);
					commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_DELIVERABLE", deliverable);
					commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE", this.reference);

					this.startService(commandIntent);
				}
				Log.d(TAG, "Finishing the whole purchase...");
				this.status = STATUS_COMPLETED;
				this.refreshDialog();

			}else{
				Log.d(TAG, "Failing the whole purchase...");

				// With the purchase cleared, a recreation after failure has nothing to resend; the
				// saved FAILED status only shows the result again.
				this.status = STATUS_FAILED;
				this.purchase = null;

				this.refreshDialog();
			}

		}
	}

	/**
	 * The only view listener registered is the result screen's close button, so any click ends the
	 * activity.
	 */
	@Override
	public void onClick(View view)
	{
	 this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	 IntentFilter filter;
	 super.onCreate(savedInstanceState);

	 filter= new IntentFilter();

	 filter.addAction("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_CREATE_PURCHASE_FINISH");
	 filter.addAction("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_RUNNING");
	 filter.addAction("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_WAITING");
	 filter.addAction("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_FRONTEND");
	 filter.addAction("com.mobilestreams.msap.iap.v1.android.CommandHelper.BROADCAST_COMPLETE_PURCHASE_FINISH");
	 // Registered before any command is sent, so the service's first reply can't arrive with no
	 // receiver; unregistered in onDestroy.
	 super.registerReceiver(this.receiver, filter);

	 Intent intent= this.getIntent();
	 
	 // Product, user and method always come from the launching intent, also on recreation, since
	 // onSaveInstanceState stores only status and purchase.
	 helper = new ActivityHelper(new MainConfiguration(this), MainClock.clock, null);
	 user = intent.getParcelableExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER");
	 product = intent.getParcelableExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PRODUCT");
	 method = intent.getStringExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PAYMENT_METHOD");
	 reference = UUID.randomUUID().toString();
	 
	 Intent commandIntent;

	 if (savedInstanceState != null)
	 {
		 // Example: a recreation while SUBMITTING resets to NEW below and sends CREATE_PURCHASE
		 // again with the new reference. PROCESSING resends COMPLETE_PURCHASE with the saved
		 // purchase, and COMPLETED or FAILED send nothing and only redraw the result.
		 status= savedInstanceState.getInt("status");
		 purchase = savedInstanceState.getParcelable("purchase");

		 // An interrupted submission is started over
		 if (status == STATUS_SUBMITTING)
		 status= STATUS_NEW;
	 }
	 else
	 {
		 status= STATUS_NEW;
		 purchase= null;
	 }

	 if (status == STATUS_SUBMITTING)
	 {
		 Log.d(TAG, "Submitting CREATE_PURCHASE command to store service...");

		 commandIntent= new Intent("com.mobilestreams.msap.iap.v1.android.CommandHelper.COMMAND_CREATE_PURCHASE");
		 commandIntent.setClass(this, MainService. class);

		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER", user);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PRODUCT", product);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PAYMENT_METHOD", method);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE", reference);

		 status= STATUS_SUBMITTING;

		 this.startService(commandIntent);
	 }

	 // Covers both a fresh start and a reset submission, moving to SUBMITTING so that onBroadcast
	 // accepts the create reply.
	 if (status == STATUS_NEW)
	 {
			Log.d(TAG, "Resubmitting CREATE_PURCHASE command to store service...");

		 commandIntent= new Intent("com.mobilestreams.msap.iap.v1.android.CommandHelper.COMMAND_CREATE_PURCHASE");
		 commandIntent.setClass(this, MainService. class);

		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER", user);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PRODUCT", product);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PAYMENT_METHOD", method);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE", reference);

		 status= STATUS_SUBMITTING;

		 this.startService(commandIntent);
	 }

	 // Reached only after recreation, since a fresh start has just moved to SUBMITTING above.
	 if (status == STATUS_PROCESSING)
	 {
			Log.d(TAG, "Sending COMPLETE_PURCHASE command to store service...");

		 commandIntent= new Intent("com.mobilestreams.msap.iap.v1.android.CommandHelper.COMMAND_COMPLETE_PURCHASE");
		 commandIntent.setClass(this, MainService. class);

		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_USER", user);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_PURCHASE", purchase);
		 commandIntent.putExtra("com.mobilestreams.msap.iap.v1.android.CommandHelper.EXTRA_REFERENCE", reference);

		 status= STATUS_PROCESSING;

		 this.startService(commandIntent);
	 }

	 // Draws the first screen; onResume, which follows, draws it again.
	 this.refreshDialog();
	}

	@Override
	public void onDestroy()
	{
	 super.onDestroy();

	 super.unregisterReceiver(this.receiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		this.refreshDialog();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	 super.onSaveInstanceState(outState);
	 // Status and purchase are the only run state saved; onCreate decides from the restored status
	 // which command to send again.
	 outState.putInt("status", this. status);
	 outState.putParcelable("purchase", this. purchase);
	}
}
