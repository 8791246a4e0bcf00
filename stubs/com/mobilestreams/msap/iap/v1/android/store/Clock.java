/*
 * Stand-in for the MSAP store SDK's clock type: the time source the SDK's helpers stamp purchases
 * with.
 */
package com.mobilestreams.msap.iap.v1.android.store;

public interface Clock {

	long currentTimeMillis();
}
