/*
 * Stand-in for the MSAP store SDK's Extension type: an extra the SDK supports, listed by the app's
 * Configuration. The callers only list extensions, so it has no members.
 */
package com.mobilestreams.msap.iap.v1.android.store;

public interface Extension {
}
