/*
 * Static helpers for the billing client: a string resource lookup through the client's activity,
 * random and derived numeric codes, reading JSON error replies and plain response streams, and
 * saving a pending transaction. saveTransaction writes the content id and random number together
 * to the activity's private preferences. The two getters read them back and return null until
 * something has been saved.
 */
package com.garsazo.billing.gameloft;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Contain helper functions
 * 
 *
 */
public class GameloftUtils {
	static final String CONTENT_ID = "ContentId";
	static final String RANDOM_NO = "Random_no";

	static String getGameTextResource(String resourceName) {
		// getIdentifier returns 0 when no string resource of that name exists in the app package,
		// and the method then returns null.
		int resId = GameloftClient
				.getInstance()
				.getActivity()
				.getResources()
				.getIdentifier(resourceName, "string",
						GameloftClient.getInstance().getActivity().getPackageName());
		String ret = null;
		if (resId > 0) {
			ret = (String) GameloftClient.getInstance().getActivity().getResources()
					.getText(resId);
		}
		return ret;
	}
	
	static String getRandomCode() {
		SecureRandom r = new SecureRandom();
		// nextInt(9000) gives 0 to 8999, so the result always lies in 1000 to 9999, e.g. 0 becomes
		// 1000 and 8999 becomes 9999, and it always has four digits.
		int i = r.nextInt(9000) + 1000;
		String comp = String.format("%04d", i);
		return comp;
	}

	/*
	 * Reverses the digits of the pin, xors them with a fixed value and adds the offset.
	 */
	static String getSecurityCode(String pin, int offset) {
		StringBuilder r = new StringBuilder(pin);
		// Leading zeros of the reversed pin vanish in parsing, e.g. 1200 reverses to 0021 and
		// becomes 21. A pin with non-digit characters throws NumberFormatException.
		int i1 = Integer.parseInt(r.reverse().toString());
		// %05d pads to at least five digits with leading zeros but does not cut off a longer
		// result.
		return String.format("%05d", (i1 ^ 0x1d6b) + offset);
	}

	/*
	 * Reads the known fields of a JSON error reply; unknown fields are skipped.
	 */
	static HashMap<String, String> readJsonError(InputStream is) {
		HashMap<String, String> errorMap = new HashMap<String, String>();
		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("code")) {
					// nextString also returns a number in string form, so each known field may
					// arrive as a JSON string or a number.
					errorMap.put("code", reader.nextString());
				} else if (name.equals("code_str")) {
					errorMap.put("code_str", reader.nextString());
				} else if (name.equals("message")) {
					errorMap.put("message", reader.nextString());
				} else if (name.equals("next_transaction_time")) {
					errorMap.put("next_transaction_time",
							reader.nextString());
				} else if (name.equals("seconds_before_next_transaction")) {
					errorMap.put("seconds_before_next_transaction",
							reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return errorMap;
	}

	static String readStream(InputStream is) {
		StringBuffer rez = new StringBuffer();
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped, e.g. the lines a and b give ab.
				rez.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rez.toString();
	}

	static void saveTransaction(Activity activity, String contentId, String randomNo) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(CONTENT_ID, contentId);
		edit.putString(RANDOM_NO, randomNo);
		// commit writes synchronously, so both values are stored before the method returns.
		edit.commit();
	}

	static String getTransactionContentID(Activity activity) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		return prefs.getString(CONTENT_ID, null);
	}
	
	static String getTransactionRandomNo(Activity activity) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		return prefs.getString(RANDOM_NO, null);
	}
}
