/*
 * Stand-in for the MSAP store SDK's Optus extension (the Optus operator's payment methods). The
 * stand-in store has no operator, so the extension only names itself.
 */
package com.mobilestreams.msap.iap.v1.android.store.optus;

import com.mobilestreams.msap.iap.v1.android.store.Extension;

public class OptusExtension implements Extension {
}
