/*
 * Stand-in for the MSAP store SDK's Entitlement (a user's right to a product). The callers only
 * name the type, so it has no members.
 */
package com.mobilestreams.msap.iap.v1.android.store;

public class Entitlement {
}
