/*
 * One shared instance, clock, answers with System.currentTimeMillis, which is wall-clock time and
 * moves when the device time is changed.
 */
package com.garsazo.billing.mobileStreams;

import com.mobilestreams.msap.iap.v1.android.store.Clock;

// The clock the store SDK's Query and helpers are given: the device's own
// clock.
public class MainClock implements Clock {

	public static final MainClock clock = new MainClock();

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
