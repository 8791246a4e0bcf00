/*
 * Stand-in for the Play Store's purchase screen, opened by the buy intent of InAppBillingService.
 * It answers at once: paid when a test has called InAppBillingService.payNextPurchase(), the
 * purchase then owned until consumed; otherwise canceled, as when the user leaves without paying.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String productId = getIntent().getStringExtra("productId");
		Intent result = new Intent();
		if (InAppBillingService.payNext) {
			InAppBillingService.payNext = false;
			try {
				JSONObject purchase = new JSONObject().put("packageName", getIntent().getStringExtra("packageName"))
						.put("productId", productId).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString());
				InAppBillingService.purchases.put(productId, purchase);
				// No INAPP_DATA_SIGNATURE extra, and no orderId or developerPayload in the data,
				// unlike the Play purchase result.
				result.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK).putExtra("INAPP_PURCHASE_DATA",
						purchase.toString());
				setResult(RESULT_OK, result);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		} else {
			setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_USER_CANCELED));
		}
		finish();
	}
}
