/*
 * Stand-in for the purchase service of the WildTangent Games App, which a game binds to with the
 * action com.wildtangent.igp.InGamePurchaseService.BIND and talks to with Messengers. No Games App
 * can be had here. Like an unpaid store it answers every purchase "cancelled", unless a test's own
 * call makes the next purchase complete (with signed item data when the test gives it a key) or
 * refuses it as an invalid request.
 */
package com.wildtangent.igp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

public class InGamePurchaseService extends Service {

	private static final int PURCHASE = 1;
	private static final int PURCHASE_AFTER_REBIND = 5;
	private static final int COMPLETED = 2;
	private static final int CANCELLED = 3;
	private static final int INVALID_REQUEST = 7;

	private static int nextAnswer = CANCELLED;
	private static PrivateKey signingKey;
	private static boolean replayNext;
	private static String lastItemData;
	private static String lastSignature;

	/** Test-only: the next purchase completes, its item data signed with the key unless it is null. */
	public static void completeNextPurchase(PrivateKey key) {
		nextAnswer = COMPLETED;
		signingKey = key;
	}

	/** Test-only: the next purchase completes with the item data and signature of the last completed one. */
	public static void replayNextPurchase() {
		nextAnswer = COMPLETED;
		replayNext = true;
	}

	/** Test-only: the next purchase is refused as an invalid request. */
	public static void refuseNextPurchase() {
		nextAnswer = INVALID_REQUEST;
	}

	/** Test-only: back to answering "cancelled", forgetting the last completed purchase. */
	public static void reset() {
		nextAnswer = CANCELLED;
		signingKey = null;
		replayNext = false;
		lastItemData = null;
		lastSignature = null;
	}

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message request) {
			if (request.what == PURCHASE || request.what == PURCHASE_AFTER_REBIND) {
				answer(request);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void answer(Message request) {
		Message answer = Message.obtain(null, nextAnswer);
		if (nextAnswer == COMPLETED) {
			if (!replayNext) {
				Bundle data = request.getData();
				lastItemData = itemData(data.getString("com.wildtangent.igp.i"),
						data.getString("com.wildtangent.igp.gn"), data.getLong("com.wildtangent.igp.nonce"));
				lastSignature = signingKey == null ? null : sign(lastItemData);
			}
			answer.getData().putString("com.wildtangent.igp.item_data", lastItemData);
			answer.getData().putString("com.wildtangent.igp.signature", lastSignature);
		}
		nextAnswer = CANCELLED;
		signingKey = null;
		replayNext = false;
		try {
			request.replyTo.send(answer);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String itemData(String itemName, String gameName, long nonce) {
		try {
			return new JSONObject().put("ItemName", itemName).put("GameName", gameName).put("Nonce", nonce).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sign(String itemData) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey);
			signature.update(itemData.getBytes("ASCII"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
