/*
 * Restarts the purchase client service when a rebind broadcast names this game's partner and game,
 * passing on the item name from the broadcast.
 */
package com.garsazo.billing.wildtangent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PurchaseServiceReceiver extends BroadcastReceiver {
	private final static String TAG = "PurchaseServiceReceiver";

	public void onReceive(Context context, Intent intent) {
		
		// The action is tested first, so extras are read only for rebind broadcasts.
		if (isBroadcastReconnectionRequest(intent)
				&& isBroadcastForThisGame(intent)) {

			String itemName = intent.getStringExtra("com.wildtangent.igp.i");

			PurchaseServiceClient.startService(context, itemName);
		}
	}

	private boolean isBroadcastForThisGame(Intent intent) {
		Bundle extras = intent.getExtras();
		String incomingPartnerName = extras.getString("com.wildtangent.igp.pn");
		String incomingGameName = extras.getString("com.wildtangent.igp.gn");

		// Names compare ignoring case, and a broadcast missing either extra never matches, since
		// equalsIgnoreCase returns false for null.
		boolean isForThisGame = GameSettings.getPartnerName()
				.equalsIgnoreCase(incomingPartnerName)
				&& GameSettings.getGameName().equalsIgnoreCase(
						incomingGameName);

		if (!isForThisGame) {
			Log.d(TAG, "Ignoring rebind request, not for us [partner="
					+ incomingPartnerName + ",game=" + incomingGameName + "]");
		}

		return isForThisGame;
	}

	/*
	 * Check for the proper reconnection request broadcast action
	 */
	private boolean isBroadcastReconnectionRequest(Intent intent) {
		return "com.wildtangent.igp.REBIND".equals(intent.getAction());
	}
}
