/*
 * Parses one profile element of a billing server XML reply into a GameloftProfile and exposes
 * selected values through typed getters. The static read method walks the profile's child elements
 * with an XmlPullParser. It passes single-text children to readTagContent, the content list to
 * readTagContents and the keyed texts to readTagTexts, and stores every result in the params map
 * under the child's tag name. The getters read that map afterwards, cast each value back to the
 * type read stored, and return a fixed default when the element was absent. The parser must be on
 * the profile start tag when read is called, and each helper leaves it on the end tag of the
 * element it consumed.
 */
package com.garsazo.billing.gameloft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a shopping profile for possibly a specific product.
 * Not all data is parsed.
 *
 */
public class GameloftProfile {
	/** Direct charge via an HTTP call*/
	public static final String TYPE_HTTP = "http_2d";
	/** Request-reply via SMS*/
	public static final String TYPE_SMS = "sms_2d";
	
	public static final String TEXT_KEY_PURCHASE_CONFIRM = "purchase_confirm";
	public static final String TEXT_KEY_OK = "ok";
	public static final String TEXT_KEY_RESEND_CONFIRM = "resend_confirm";
	public static final String TEXT_KEY_LATER = "later";
	public static final String TEXT_KEY_TNC = "tnc";
	public static final String TEXT_KEY_LEGAL = "legal";
	public static final String TEXT_KEY_TNC_TITLE = "tnc_title";
	
	private static final String TAG_FORMATTED_PRICE = "formatted_price";
	private static final String TAG_ALIAS = "alias";
	private static final String TAG_CONTENTS = "contents";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_FLOW_TYPE = "flow_type";
	private static final String TAG_ID = "id";
	private static final String TAG_PRICE_POINT = "price_point";
	private static final String TAG_PRICE = "price";
	private static final String TAG_MONEY = "money";
	private static final String TAG_SHORTCODE = "shortcode";
	private static final String TAG_TYPE = "type";
	private static final String TAG_URL = "url";
	private static final String TAG_PROXY = "proxy";
	private static final String TAG_PORT = "port";
	private static final String TAG_TEXTS = "texts";
	private static final String TAG_TEXT = "text";
	private static final String TAG_CURRENCY = "currency";

	/**
	 * Value of the profile's first attribute, expected to be TYPE_HTTP or TYPE_SMS; it is set only
	 * by read.
	 */
	String type;
	
	/**
	 * Keyed by tag name. Values are Strings, except contents, which holds an ArrayList of Strings,
	 * and texts, which holds a HashMap from text key to text. The getters cast to these types, so
	 * any new entry must keep them.
	 */
	HashMap<String, Object> params;

	/*
	 * Create a new GameloftProfile object that will be filled with data parsed from the xml server reply.
	 * 
	 * This parsing is rather general. 
	 * For specific parameters extraction please write dedicated getters. 
	 * 
	 */
	public GameloftProfile() {
		params = new HashMap<String, Object>();
	}

	/**
	 * The current parser position in the reply xml represents a &lt;profile&gt; tag.
	 * A profile tag has a mandatory attribute type with possible values "sms_2d" and "http_2d".
	 * The child elements of the profile are read into the parameter map.
	 */
	public static GameloftProfile read(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		GameloftProfile rez = new GameloftProfile();

		// The attribute is taken by position, not by name, so the type is whatever the first
		// attribute of the profile tag holds.
		String type = parser.getAttributeValue(0);// type is always the first
		rez.type = type;

		// Each helper consumes its element through its own end tag, so the first end tag seen at
		// this level is the profile's closing tag, and that ends the loop. A repeated child tag
		// overwrites the earlier value in params.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG_ID)) {
					rez.params.put(TAG_ID, readTagContent(parser, TAG_ID));
				} else if (tag.equals(TAG_PRICE_POINT)) {
					rez.params.put(TAG_PRICE_POINT, readTagContent(parser, TAG_PRICE_POINT));
				} else if (tag.equals(TAG_FLOW_TYPE)) {
					rez.params.put(TAG_FLOW_TYPE, readTagContent(parser, TAG_FLOW_TYPE));
				} else if (tag.equals(TAG_PRICE)) {
					rez.params.put(TAG_PRICE, readTagContent(parser, TAG_PRICE));
				}else if (tag.equals(TAG_CURRENCY)){
					rez.params.put(TAG_CURRENCY, readTagContent(parser, TAG_CURRENCY));
				} else if (tag.equals(TAG_FORMATTED_PRICE)) {
					rez.params.put(TAG_FORMATTED_PRICE, readTagContent(parser, TAG_FORMATTED_PRICE));
				} else if (tag.equals(TAG_MONEY)){
					rez.params.put(TAG_MONEY, readTagContent(parser, TAG_MONEY));
				}else if (tag.equals(TAG_SHORTCODE)) {
					rez.params.put(TAG_SHORTCODE, readTagContent(parser, TAG_SHORTCODE));
				} else if (tag.equals(TAG_ALIAS)) {
					rez.params.put(TAG_ALIAS, readTagContent(parser, TAG_ALIAS));
				} else if (tag.equals(TAG_TYPE)) {
					rez.params.put(TAG_TYPE, readTagContent(parser, TAG_TYPE));
				} else if (tag.equals(TAG_URL)) {
					rez.params.put(TAG_URL, readTagContent(parser, TAG_URL));
				} else if (tag.equals(TAG_PROXY)) {
					rez.params.put(TAG_PROXY, readTagContent(parser, TAG_PROXY));
				} else if (tag.equals(TAG_PORT)) {
					rez.params.put(TAG_PORT, readTagContent(parser, TAG_PORT));
				} else if (tag.equals(TAG_CONTENTS)) {
					rez.params.put(TAG_CONTENTS, readTagContents(parser, TAG_CONTENTS));
				} else if (tag.equals(TAG_TEXTS)) {
					rez.params.put(TAG_TEXTS, readTagTexts(parser, TAG_TEXTS));
				}
			}
		}

		return rez;
	}

	private static String readTagContent(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException {

		// The require calls check that the parser starts on this tag's start tag and that readText
		// left it on the matching end tag. Either mismatch throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, tag);
		String ret = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);
		return ret;
	}

	private static ArrayList<String> readTagContents(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, tag);
		ArrayList<String> ret = new ArrayList<String>();

		// Collects content children in document order; other start tags inside the list are not
		// stored.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals(TAG_CONTENT)) {
					ret.add(readTagContent(parser, TAG_CONTENT));
				}
			}
		}

		return ret;
	}

	private static HashMap<String, String> readTagTexts(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, tag);
		HashMap<String, String> map = new HashMap<String, String>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals(TAG_TEXT)) {
					// The first attribute of each text element is its key, so a text element whose
					// first attribute is ok maps ok to the element's text. A repeated key keeps
					// the last text.
					map.put(parser.getAttributeValue(0), readTagContent(parser, TAG_TEXT));
				}
			}
		}
		// When DEBUG_INDIA is set, the resend confirmation text is replaced by a fixed string
		// after parsing, overriding any value sent by the server.
		if (GameloftConfig.DEBUG_INDIA) {
			map.put(TEXT_KEY_RESEND_CONFIRM, "An SMS charge of Rs. 3/- will be applicable. Are you sure?");
		}
		return map;
	}

	/**
	 * For <id>42</id>, next returns TEXT "42" and nextTag moves to the end tag. For an empty
	 * <id/>, next already returns END_TAG and the result stays empty. In both cases the caller's
	 * END_TAG check holds.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	public String getValidationLimitsFormatted(String gameId, String transactionId, 
											   String random, String signVersion){
		// Joins the values with | in the order gameId, transactionId, price, money, random,
		// signVersion, e.g. 7|tx1|100|5|1234|2. A missing price or money entry is appended as the
		// text null.
		StringBuilder builder = new StringBuilder();
		return builder.append(gameId).append("|").
					   append(transactionId).append("|").
					   append((String)params.get(TAG_PRICE)).append("|").
					   append(((String)params.get(TAG_MONEY))).append("|").
					   append(random).append("|").
					   append(signVersion).
					   toString();
	}
	
	/**
	 * The charge keyword of this profile.
	 */
	public String getAlias() {
		if (params.containsKey(TAG_ALIAS)) {
			return ((String) params.get(TAG_ALIAS));
		}
		return null;
	}

	/**
	 *  Gets the list of contents associated with this profile.
	 *
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getContents() {

		if (params.containsKey(TAG_CONTENTS)) {
			return ((ArrayList<String>) params.get(TAG_CONTENTS));
		}
		return null;
	}

	/**
	 * The flow type of this profile; 1 when the profile does not specify one.
	 */
	public int getFlowType() {

		if (params.containsKey(TAG_FLOW_TYPE)) {
			// parseInt throws NumberFormatException when the stored text is not a decimal integer.
			return Integer.parseInt(((String) params.get(TAG_FLOW_TYPE)));
		}
		return 1;
	}

	/**
	 *  Returns the formatted price for this profile, e.g. 1.99 USD.
	 *
	 */
	public String getFormattedPrice() {
		if (params.containsKey(TAG_FORMATTED_PRICE)) {
			return ((String) params.get(TAG_FORMATTED_PRICE));
		}
		return null;
	}

	/**
	 *  The id for this product profile.
	 */
	public int getId() {

		if (params.containsKey(TAG_ID)) {
			return Integer.parseInt(((String) params.get(TAG_ID)));
		}
		// -1 marks a profile without an id element.
		return -1;
	}

	/**
	 * Returns the type of charge for this profile.
	 * @return If the charge is triggered via an SMS or via an http message.
	 */
	public String getType() {
		return type;
	}

	/**
	 * The URL element of this profile, if present.
	 */
	public String getURL() {

		if (params.containsKey(TAG_URL)) {
			return ((String) params.get(TAG_URL));
		}
		return null;
	}

	/**
	 * The request type of this profile; 0 when the profile does not specify one.
	 */
	public int getRequestType() {

		if (params.containsKey(TAG_TYPE)) {
			// Reads the child type element, which is separate from the type attribute that getType
			// returns.
			return Integer.parseInt((String) params.get(TAG_TYPE));
		}
		return 0;
	}

	/**
	 * Send SMS on this number
	 * 
	 */
	public String getShortCode() {

		if (params.containsKey(TAG_SHORTCODE)) {
			return ((String) params.get(TAG_SHORTCODE));
		}
		return null;
	}

	/**
	 * Given a key, get the associated text from this profile.
	 * This is obtained from the &lt;texts&gt; element of the profile xml server reply.
	 */
	public String getText(String key) {
		if (!params.containsKey(TAG_TEXTS)) {
			return null;
		}
		// The cast matches what readTagTexts stored. A key the reply did not include gives null.
		@SuppressWarnings("unchecked")
		HashMap<String, String> texts = ((HashMap<String, String>) params.get(TAG_TEXTS));
		return texts.get(key);
	}

	/**
	 *  For debug purpose, shows the parameters of this GameloftProfile.
	 */
	@Override
	public String toString() {
		return params.toString();
	}
}
