/*
 * Stand-in for the PlayPhone PSGN SDK's constants, which no registry here serves. Only the names
 * PlayPhoneClient uses.
 */
package com.playphone.psgn;

public class PSGNConst {

	public static final String PROPERTY_ICON = "icon";
	public static final String PROPERTY_ICON_GRAVITY = "iconGravity";
	public static final String PROPERTY_VALUE_ICON_HIDE = "hide";
	public static final String PROPERTY_SECRET_KEY = "secretKey";
	public static final String PROPERTY_PLAY_MARKET_PUB_KEY = "playMarketPublicKey";

	public static final String PSGN_HIDE_ICON = "hideIcon";
	public static final String PSGN_PURCHASE = "purchase";
	public static final String PSGN_RESTORE_PURCHASES = "restorePurchases";

	/** The parameter of the purchase action that names the item. */
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "psgnItemId";
}
