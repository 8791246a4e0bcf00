/*
 * Stand-in for the MSAP store SDK's Configuration: what the app tells the SDK about itself.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.content.Context;

public interface Configuration {

	String getAppId();

	byte[] getAppKey();

	Class getBroadcastReceiverClass();

	Context getContext();

	Extension[] getExtensions();

	Class getServiceClass();

	String getStoreUrl();
}
