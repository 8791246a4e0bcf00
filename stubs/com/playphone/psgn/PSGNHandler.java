/*
 * Stand-in for the PlayPhone PSGN SDK's handler of the init result, which no registry here serves.
 */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNHandler {

	void onComplete(HashMap<String, Object> returnParams);

	void onFail(HashMap<String, Object> returnParams);
}
