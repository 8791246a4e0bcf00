/*
 * Stand-in for the Umeng analytics agent, which no registry here serves. It only logs the
 * session's pauses and resumes.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/**
	 * Both methods only log here, whereas Umeng's agent records the session's starts and ends for
	 * its analytics.
	 */
	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
