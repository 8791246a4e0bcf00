/*
 * Stand-in for the Pixtel in-app SDK (SFR's SMS payment), which no registry here serves. Its
 * catalogue holds only the products a test put in; a payment it starts answers later on the main
 * looper, with a payment error unless a test chose another code (0 or more pays); an SMS code is
 * refused unless a test made the next payment pay.
 */
package fr.pixtel.pxinapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

public class PXInapp {

	static final int SUCCESS = 1;
	static final int PAYMENT_IN_PROGRESS = -1;
	static final int NOT_PAID = -2;
	static final int PAYMENT_ERROR = -3;
	static final int UNKNOWN_PRODUCT = -101;
	static final int NO_APP_KEY = -114;

	/** Receives the answer of each payment. */
	public interface PaymentCallback {
		void onPayment(PXInappProduct product, int code);
	}

	private static final HashMap<Integer, PXInappProduct> products = new HashMap<Integer, PXInappProduct>();
	private static final HashSet<Integer> paid = new HashSet<Integer>();
	private static final HashMap<String, String> urls = new HashMap<String, String>();
	private static PaymentCallback callback;
	/** The product of the payment started and not yet paid or failed. */
	private static PXInappProduct pending;
	private static int nextCode = PAYMENT_ERROR;
	private static boolean askForSmsCode;

	public static int create(Activity activity, String appKey, boolean testMode) {
		return appKey == null || appKey.length() == 0 ? NO_APP_KEY : SUCCESS;
	}

	public static void setPaymentCallback(PaymentCallback paymentCallback) {
		callback = paymentCallback;
	}

	public static void resume() {
		// Nothing to take up again: the answers are already on the main looper.
	}

	public static void destroy() {
		callback = null;
		pending = null;
	}

	public static PXInappProduct getInappProduct(int id) {
		return products.get(id);
	}

	/** The id when paid, else in progress, not paid, or unknown product. */
	public static int checkPayment(int id) {
		if (paid.contains(id)) {
			return id;
		}
		if (pending != null && pending.id == id) {
			return PAYMENT_IN_PROGRESS;
		}
		return products.containsKey(id) ? NOT_PAID : UNKNOWN_PRODUCT;
	}

	/** Starts the SMS payment of a known product while no other one runs. */
	public static int initiatePayment(int id) {
		PXInappProduct product = products.get(id);
		if (product == null || pending != null) {
			return PAYMENT_ERROR;
		}
		pending = product;
		answer(product);
		return 0;
	}

	/** Takes the code the user got by SMS for the payment that runs. */
	public static int checkPaymentCode(String code) {
		if (pending == null || nextCode < 0) {
			return PAYMENT_ERROR;
		}
		answer(pending);
		return 0;
	}

	/** Forgets that the product was paid, so it can be bought again. */
	public static int clearPayment(int id) {
		return paid.remove(id) ? 0 : NOT_PAID;
	}

	public static int getPaymentAskforSmsCode() {
		return askForSmsCode ? 1 : 0;
	}

	public static String getUrl(String name) {
		return urls.get(name);
	}

	private static void answer(final PXInappProduct product) {
		final int code = nextCode;
		nextCode = PAYMENT_ERROR;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (code >= 0) {
					paid.add(product.id);
				}
				// A payment in progress may still be paid with the SMS code.
				if (code != PAYMENT_IN_PROGRESS) {
					pending = null;
				}
				if (callback != null) {
					callback.onPayment(product, code);
				}
			}
		});
	}

	/** For tests: adds a product to the catalogue. */
	public static void addProduct(PXInappProduct product) {
		products.put(product.id, product);
	}

	/** For tests: the code the next payment answers with; 0 or more pays. */
	public static void answerNext(int code) {
		nextCode = code;
	}

	/** For tests: whether the SDK asks the user for the SMS code. */
	public static void askForSmsCode(boolean ask) {
		askForSmsCode = ask;
	}

	/** For tests: the page the SDK gives for a name, such as "CGV". */
	public static void putUrl(String name, String url) {
		urls.put(name, url);
	}

	/** For tests: empty catalogue, nothing paid, payments fail. */
	public static void reset() {
		products.clear();
		paid.clear();
		urls.clear();
		destroy();
		nextCode = PAYMENT_ERROR;
		askForSmsCode = false;
	}
}
