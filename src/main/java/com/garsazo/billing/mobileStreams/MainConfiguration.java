/*
 * Supplies the store SDK with its settings. The app id, key and store URL are copied from
 * MobileStreamsClient's static fields at construction, so MobileStreamsClient.init() must set them
 * before any instance is built, or the getters return empty strings or null.
 */
package com.garsazo.billing.mobileStreams;

import android.content.Context;

import com.mobilestreams.msap.iap.v1.android.store.Configuration;
import com.mobilestreams.msap.iap.v1.android.store.Extension;
import com.mobilestreams.msap.iap.v1.android.store.optus.OptusExtension;

// The configuration class provides the store SDK with the context to
// run in, the service and receiver classes to use, and what extensions to
// support.
public class MainConfiguration implements Configuration {

	private String app_id;
	private Context context;
	/**
	 * Static, so each construction overwrites the key that every instance returns.
	 */
	private static byte[] KEY = new byte[32];
	private String store_url;

	public MainConfiguration(Context c) {
		context = c;
		store_url = MobileStreamsClient.getStoreURL();
		app_id = MobileStreamsClient.getAppId();
		KEY = MobileStreamsClient.getAppKey();
	}

	@Override
	public String getAppId() {
		return app_id;
	}

	@Override
	public byte[] getAppKey() {
		return KEY;
	}

	@Override
	public Class getBroadcastReceiverClass() {
		return MainReceiver.class;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Extension[] getExtensions() {
		// A new one-element array is built on every call.
		return new Extension[] { new OptusExtension(), };
	}

	@Override
	public Class getServiceClass() {
		return MainService.class;
	}

	@Override
	public String getStoreUrl() {
		return store_url;
	}
}
