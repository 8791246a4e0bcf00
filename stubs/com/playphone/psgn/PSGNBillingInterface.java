/*
 * Stand-in for the PlayPhone PSGN SDK's listener of purchase results, which no registry here
 * serves. Each result names its item under "gitem_id".
 */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {

	void onSuccess(HashMap<String, Object> result);

	void onFail(HashMap<String, Object> result);

	void onCancel(HashMap<String, Object> result);

	void onRestore(HashMap<String, Object> result);
}
