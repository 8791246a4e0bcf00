/*
 * Stand-in for the MSAP store SDK's Query: lists the store's products and a user's purchases,
 * answering through its Callback on the main looper. It holds the stand-in store: a catalogue,
 * empty until a test adds products, and the purchases made through CommandHelper.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Query {

	static final ArrayList<Product> products = new ArrayList<Product>();
	static final ArrayList<Purchase> purchases = new ArrayList<Purchase>();
	private static Exception failure;

	private final Callback callback;

	public Query(Configuration configuration, Clock clock, Callback callback) {
		this.callback = callback;
	}

	/** For tests: puts a product in the store's catalogue. */
	public static void addProduct(Product product) {
		products.add(product);
	}

	/** For tests: the store fails its next list request with the given exception. */
	public static void failNextRequest(Exception e) {
		failure = e;
	}

	/** For tests: empties the store and drops a failure or payment set up for the next request. */
	public static void reset() {
		products.clear();
		purchases.clear();
		failure = null;
		CommandHelper.payNext = false;
	}

	/**
	 * Lists the catalogue by name (the stand-in keeps no categories and no other sort field),
	 * "asc" or "dsc", from the reference product on (itself included when inclusive is 1), at most
	 * max products.
	 */
	public void listProductsAsync(String category, String sortField, String order,
			Product reference, int inclusive, int max) {
		final int sign = "dsc".equals(order) ? -1 : 1;
		ArrayList<Product> list = new ArrayList<Product>(products);
		Collections.sort(list, new Comparator<Product>() {
			public int compare(Product a, Product b) {
				return sign * a.getName().compareTo(b.getName());
			}
		});
		int start = 0;
		if (reference != null) {
			while (start < list.size() && !list.get(start).getId().equals(reference.getId()))
				start++;
			start += 1 - inclusive;
		}
		final Product[] answer = page(list, start, max, new Product[0]);
		post(new Runnable() {
			public void run() {
				callback.onListProductsRequestSuccess(answer, null);
			}
		});
	}

	/**
	 * Lists the user's purchases in the given status by success time (the one sort field the
	 * stand-in keeps), "asc" or "dsc", from the reference purchase on, at most max purchases.
	 */
	public void listPurchasesAsync(User user, String status, String sortField, String order,
			Purchase reference, int inclusive, int max) {
		final int sign = "dsc".equals(order) ? -1 : 1;
		ArrayList<Purchase> list = new ArrayList<Purchase>();
		for (Purchase purchase : purchases) {
			if (purchase.status.equals(status) && Objects.equals(purchase.user.id, user.id))
				list.add(purchase);
		}
		Collections.sort(list, new Comparator<Purchase>() {
			public int compare(Purchase a, Purchase b) {
				return sign * Long.compare(a.successTime, b.successTime);
			}
		});
		int start = 0;
		if (reference != null) {
			while (start < list.size() && !list.get(start).id.equals(reference.id))
				start++;
			start += 1 - inclusive;
		}
		final Purchase[] answer = page(list, start, max, new Purchase[0]);
		post(new Runnable() {
			public void run() {
				callback.onListPurchasesRequestSuccess(answer, null);
			}
		});
	}

	private static <T> T[] page(List<T> list, int start, int max, T[] type) {
		start = Math.min(start, list.size());
		return list.subList(start, Math.min(start + max, list.size())).toArray(type);
	}

	/** Posts the answer to the main looper, or the failure a test set up instead. */
	private void post(final Runnable answer) {
		final Exception e = failure;
		failure = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (e != null)
					callback.onRequestFailure(e, null);
				else
					answer.run();
			}
		});
	}
}
