package com.garsazo.billing.gameloft;

/**
 * The fixed settings of the Gameloft channel.
 */
class GameloftConfig {
	/** Adds the Indian SMS resend warning to every profile's texts. */
	static final boolean DEBUG_INDIA = false;
	/** The signature version sent with the limit validation. */
	static final String SIGN_VERSION = "1";
}
