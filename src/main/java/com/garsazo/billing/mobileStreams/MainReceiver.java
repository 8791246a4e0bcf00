/*
 * new Intent(intent) keeps the action, data and extras. setClass makes the copy an explicit intent
 * for MainService, which startService then starts or reaches.
 */
package com.garsazo.billing.mobileStreams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The broadcast receiver class the configuration gives the store SDK: it
// hands each intent it receives on to MainService.
public class MainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent command = new Intent(intent);
		command.setClass(context, MainService.class);
		context.startService(command);
	}
}
