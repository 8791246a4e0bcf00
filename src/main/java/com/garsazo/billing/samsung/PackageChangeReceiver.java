/*
 * Re-runs SamsungClient initialization when an IAP-related package gets installed. On
 * ACTION_PACKAGE_ADDED it compares the package URI, ignoring case, with two fixed package names.
 * If the client exists and isn't initialized yet, it calls init() again.
 */
package com.garsazo.billing.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PackageChangeReceiver extends BroadcastReceiver
{
	String TAG = "packageChangeReceiver";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Uri data = intent.getData();
		Log.d(TAG, "Action: " + intent.getAction());
		Log.d(TAG, "The DATA: " + data);
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
		{
			Log.d(TAG, "The DATA2: " + data.toString());
			
			if(data.toString().equalsIgnoreCase("package:com.sec.android.iap") ||data.toString().equalsIgnoreCase("package:com.sec.android.app.samsungapps"))
			{
				if(SamsungClient.getInstance()!=null && !SamsungClient.getInitStatus())
				{
					// Retries only when the helper's alert dialog exists and is hidden, so nothing
					// restarts while that dialog is still on screen.
					if((SamsungClient.getInstance().mSamsungIapHelper!=null)&&(SamsungClient.getInstance().mSamsungIapHelper.alertDialog!=null)&&!(SamsungClient.getInstance().mSamsungIapHelper.alertDialog.isShowing()))
						SamsungClient.getInstance().init();
				}
			}
		}
	}
}
