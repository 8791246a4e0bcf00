/*
 * Stand-in for the MSAP store SDK's ActivityHelper, which runs the interactive steps a store asks
 * for while it completes a purchase (BROADCAST_COMPLETE_PURCHASE_FRONTEND). The stand-in store asks
 * for none.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.content.Intent;

public class ActivityHelper {

	public ActivityHelper(Configuration configuration, Clock clock, Callback callback) {
	}

	public void executeFrontendAction(Intent intent) {
		throw new UnsupportedOperationException("the stand-in store asks for no frontend action");
	}
}
