/*
 * Parses the shop identification block of a billing server XML reply into a GameloftShopInfo. The
 * static read method loops over the child elements until the enclosing end tag. For country,
 * operator, product, platform and language it first reads the numeric id from the element's first
 * attribute, then the element text. For limit_validation_url it reads the text as a URL. Fields
 * absent from the reply keep the constructor's defaults of null and -1, and a missing or
 * non-numeric id aborts the parse with GameloftClientException.
 */
package com.garsazo.billing.gameloft;

import android.util.Log;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Parameters needed by GameLoft client for identification.
 *
 */
public class GameloftShopInfo {
	static final String DEBUG_TAG = "GameloftShopInfo";

	static final String TAG_COUNTRY = "country";
	static final String TAG_OPERATOR = "operator";
	static final String TAG_PRODUCT = "product";
	static final String TAG_PLATFORM = "platform";
	static final String TAG_LANGUAGE = "language";
	static final String TAG_LIMIT_VALIDATION_URL = "limit_validation_url";
    
	String country;
	int countryId;
	String operator;
	int operatorId;
	String product;
	int productId;
	String platform;
	int platformId;
	String language;
	int languageId;
	URL limitValidationURL;
	
	/**
	 * -1 and null mark values the reply did not provide, since read fills only the elements it
	 * finds.
	 */
	public GameloftShopInfo() {
		country = null;
		countryId = -1;
		operator = null;
		operatorId = -1;
		product = null;
		productId = -1;
		platform = null;
		platformId = -1;
		language = null;
		languageId = -1;
		limitValidationURL = null;
	}
	
	public static GameloftShopInfo read(XmlPullParser parser) throws XmlPullParserException, IOException, GameloftClientException {
		GameloftShopInfo info = new GameloftShopInfo();
		Log.d(DEBUG_TAG, parser.toString());
		while (parser.next() != XmlPullParser.END_TAG) {			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if (name.equals(TAG_COUNTRY)) {
				// The id must be read first, because attributes are only available while the
				// parser sits on the start tag and readCountry advances past it.
				info.countryId = readAttrId(parser);
				info.country = readCountry(parser);
			} else if (name.equals(TAG_OPERATOR)) {
				info.operatorId = readAttrId(parser);
				info.operator = readOperator(parser);
			} else if (name.equals(TAG_PRODUCT)) {
				info.productId = readAttrId(parser);
				info.product = readProduct(parser);
			} else if (name.equals(TAG_PLATFORM)) {
				info.platformId = readAttrId(parser);
				info.platform = readPlatform(parser);
			} else if (name.equals(TAG_LANGUAGE)) {
				info.languageId = readAttrId(parser);
				info.language = readLanguage(parser);
			} else if (name.equals(TAG_LIMIT_VALIDATION_URL)) {
				info.limitValidationURL = readLimitValidationURL(parser);
			}
		}
		
		return info;
	}

	private static int readAttrId(XmlPullParser parser) throws GameloftClientException {
		int id = -1;
		
		// An element with no attributes has no id; e.g. <country>X</country> fails here with the
		// message country id is missing.
		if (parser.getAttributeCount() == 0) {
			String err = parser.getName() + " id is missing";
			Log.e(DEBUG_TAG, err);
			throw new GameloftClientException(err);
		}
		
		try {
			// Only the first attribute is parsed, whatever its name. A value like 12a throws
			// NumberFormatException, which is rethrown as GameloftClientException.
			id = Integer.parseInt(parser.getAttributeValue(0));
		} catch (NumberFormatException nfe) {
			String err = parser.getName() + " has invalid value";
			Log.e(DEBUG_TAG, err);
			throw new GameloftClientException(err);
		}
		
		return id;
	}

	private static String readCountry(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, TAG_COUNTRY);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_COUNTRY);
		return ret;
	}
	
	private static String readLanguage(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, TAG_LANGUAGE);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_LANGUAGE);
		return ret;
	}
	
	private static URL readLimitValidationURL(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, TAG_LIMIT_VALIDATION_URL);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_LIMIT_VALIDATION_URL);
		// new URL throws MalformedURLException, an IOException, when the text is empty or names no
		// known protocol, so such a value aborts the whole read.
		return new URL(ret);
	}

	private static String readOperator(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, TAG_OPERATOR);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_OPERATOR);
		return ret;
	}

	private static String readPlatform(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, TAG_PLATFORM);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_PLATFORM);
		return ret;
	}
	
	private static String readProduct(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, TAG_PRODUCT);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, TAG_PRODUCT);
		return ret;
	}
	
	private static  String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    // Returns the element text and leaves the parser on the end tag, or returns an empty
	    // string for an element without text, so the caller's END_TAG check holds either way.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
}
