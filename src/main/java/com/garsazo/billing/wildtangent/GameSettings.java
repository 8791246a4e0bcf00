/*
 * Holds the partner, site and game names and the signing key for the whole process.
 * initGameSettings writes them once, and the request builder, the rebind receiver and the
 * signature verifier read them.
 */
package com.garsazo.billing.wildtangent;

class GameSettings {
	private static String partner_name = "";
	private static String site_name = "";
	private static String game_name = "";
	private static String public_signature_key = "";
	
	public final static Class<?> ITEM_GRANTER = ItemGranter.class;
	
	private static boolean use_signatures = false;
	
	public static String getGameName() {
        return game_name;
    }
	
	public static String getPartnerName() {
        return partner_name;
    }
	
	public static String getPublicSignatureKey() {
        return public_signature_key;
    }
	public static String getSiteName() {
        return site_name;
    }
	
	public static void initGameSettings(final String p_name, final String s_name, final String g_name, final boolean use_signature, final String public_signature){
		partner_name = p_name;
		site_name = s_name;
		game_name = g_name;
		// Once true, use_signatures is never reset, and the key is replaced only when signatures
		// are requested, so a later call with false keeps the earlier flag and key.
		if (use_signature) {
			use_signatures = true;
			public_signature_key = public_signature;
		}
	}
	
	public static boolean isUsingSignatures() {
		return use_signatures;
	}
	
}
