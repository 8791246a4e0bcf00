package com.garsazo.billingmanager;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * Acts as a base class for all the classes that notify an AMABillingObserver
 *
 */
class AMABillingObservable {

	/**
	 * Methods in this class always log with this tag, even when a subclass declares its own TAG.
	 */
	static final String TAG = "AMABillingObservable";

	AMABillingObservable() {
		mBillingObserver = new ArrayList<AMABillingObserver>();
	}

	protected ArrayList<AMABillingObserver> mBillingObserver;

	/**
	 * Disposes the resources allocated by this class.
	 */
	protected void dispose() {
		if(mBillingObserver != null){
			mBillingObserver.clear();
		}
		// After this the list is null: registration and removal return false, and
		// hasRegisteredObservers() returns false.
		mBillingObserver = null;
	}
	
	/**
	 * Checks whether any observer is registered or not
	 * @return true if there is at least one observer registered. False otherwise
	 */
	protected boolean hasRegisteredObservers() {
		if (mBillingObserver == null || mBillingObserver.size() == 0) {
			Log.e(TAG, "There is no observer registered");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Registers the specified observer to notifications.
	 * @param r The reference to an AMABillingObserver. If the observer is already registered then a warning will be logged. 
	 * Please note that registering <code>null</code> will cause a message to be logged.
	 * @return If the operation was successful or not.
	 */
	protected boolean registerObserver(final AMABillingObserver r) {
		Log.d(TAG, "Register observer");
		boolean status = false;
		if (r == null) {
			Log.e(TAG, "Observer is null!");
		} else {
			if (mBillingObserver != null) {
				// Duplicates are rejected using equals(), so an observer appears at most once and
				// is notified once per event.
				if (mBillingObserver.contains(r)) {
					Log.w(TAG, "Observer already registered");
				} else {
					status = mBillingObserver.add(r);
				}
			}
		}
		// false for null, a duplicate, or after dispose().
		return status;
	}

	/**
	 * Unregisters the specified observer.
	 * @param r The reference to an AMABillingObserver that will be unregistered.  
	 * If the observer was not registered then a warning will be logged.
	 * Please note that if <code>null</code> is passed no observer will be unregistered
	 * @return If the operation was successful or not.
	 */
	protected boolean unregisterObserver(final AMABillingObserver r) {
		Log.d(TAG, "Unregister observer");
		boolean status = false;
		if (r == null) {
			Log.e(TAG, "Observer is null!");
		} else {
			if (mBillingObserver != null) {
				if (!mBillingObserver.contains(r)) {
					Log.w(TAG,
							"The observer is not registered to this channel or it was already unregistered");
				} else {
					status = mBillingObserver.remove(r);
				}
			}
		}
		// false for null, an unregistered observer, or after dispose().
		return status;
	}
}
