/*
 * Stand-in for the Orange payment SDK's manager, which no registry here serves. It answers each
 * request on the handler it is given, as the payment application does: by default the user
 * cancels the buy; only a test's own call makes the next buy pay or fail with another error.
 */
package fr.orange.sdk.payment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.orange.sdk.payment.exception.VersioningException;

public class PaymentManager {

	/** The message the payment application answers with. */
	static final int RESPONSE_MESSAGE = 17070;
	static final int PAYMENT_SUCCEEDED = 111;
	static final int CANCELLED_BY_USER = 10005;

	private static PaymentManager instance;
	private static boolean nextPays;
	private static int nextErrorCode = CANCELLED_BY_USER;

	public static PaymentManager getInstance() {
		if (instance == null) {
			instance = new PaymentManager();
		}
		return instance;
	}

	public void init(Context context, String developerKey) throws PackageManager.NameNotFoundException, VersioningException {
		// No payment application to bind to here: every request is answered by this stand-in.
	}

	/**
	 * Answers the request later on the handler: the message's arg1 is the request type and its
	 * data the result bundle, with the product id of the request.
	 */
	public void sendRequest(Activity activity, Bundle request, Handler handler) {
		Bundle result = new Bundle();
		result.putString(PaymentConstants.PRODUCT_ID_KEY, request.getString(PaymentConstants.PRODUCT_ID_KEY));
		if (nextPays) {
			result.putInt(PaymentConstants.RESPONSE_RESULT_KEY, PAYMENT_SUCCEEDED);
		} else {
			result.putInt(PaymentConstants.ERROR_CODE_KEY, nextErrorCode);
		}
		reset();
		Message message = handler.obtainMessage(RESPONSE_MESSAGE, request.getInt(PaymentConstants.REQUEST_TYPE_KEY), 0);
		message.setData(result);
		handler.sendMessage(message);
	}

	/** For tests: the next buy pays. */
	public static void payNext() {
		nextPays = true;
	}

	/** For tests: the next buy fails with the given error code. */
	public static void failNext(int errorCode) {
		nextErrorCode = errorCode;
	}

	/** For tests: back to answering that the user cancelled. */
	public static void reset() {
		nextPays = false;
		nextErrorCode = CANCELLED_BY_USER;
	}
}
