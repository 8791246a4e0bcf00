/*
 * Stand-in for the PlayPhone PSGN SDK's entry point, which no registry here serves. It keeps the
 * properties it is given and answers on the main looper, as the SDK answers later: init completes,
 * a purchase is cancelled unless a test made the next one pay, and a restore names each paid item.
 */
package com.playphone.psgn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PSGN {

	private static final HashMap<String, String> properties = new HashMap<String, String>();
	private static final List<Object> paidItems = new ArrayList<Object>();
	private static PSGNBillingInterface billing;
	private static boolean nextPays;

	public static void setBilling(PSGNBillingInterface listener) {
		billing = listener;
	}

	public static void setProperty(String name, String value, Context context) {
		properties.put(name, value);
	}

	public static void init(Activity activity, final PSGNHandler handler) {
		later(new Runnable() {
			public void run() {
				handler.onComplete(new HashMap<String, Object>());
			}
		});
	}

	public static void doAction(String action) {
		doAction(action, new HashMap<String, Object>());
	}

	public static void doAction(String action, HashMap<String, Object> params) {
		if (PSGNConst.PSGN_HIDE_ICON.equals(action)) {
			properties.put(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_HIDE);
		} else if (PSGNConst.PSGN_PURCHASE.equals(action)) {
			final Object item = params.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
			final boolean pays = nextPays;
			nextPays = false;
			later(new Runnable() {
				public void run() {
					if (pays) {
						paidItems.add(item);
						billing.onSuccess(result(item));
					} else {
						billing.onCancel(result(item));
					}
				}
			});
		} else if (PSGNConst.PSGN_RESTORE_PURCHASES.equals(action)) {
			for (final Object item : paidItems) {
				later(new Runnable() {
					public void run() {
						billing.onRestore(result(item));
					}
				});
			}
		}
	}

	private static HashMap<String, Object> result(Object item) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("gitem_id", item);
		return result;
	}

	private static void later(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/** For tests: the value the app gave a property, or null. */
	public static String property(String name) {
		return properties.get(name);
	}

	/** For tests: the next purchase pays. */
	public static void payNext() {
		nextPays = true;
	}

	/** For tests: nothing paid, no property set. */
	public static void reset() {
		properties.clear();
		paidItems.clear();
		nextPays = false;
	}
}
