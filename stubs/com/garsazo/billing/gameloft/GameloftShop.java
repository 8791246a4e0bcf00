/*
 * Stand-in for Gameloft's shop server, which can't be had here: a small HTTP server from the JDK on
 * the loopback address and an ephemeral port, serving one game. /shop answers the shop info and the
 * profiles of the products a test put in (none by default); /limits checks the limit validation,
 * XXTEA-encrypted with the game's key; /charge/SKU refuses each charge with an error reply unless a
 * test made the next one pay.
 */
package com.garsazo.billing.gameloft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GameloftShop implements HttpHandler {

	private static HttpServer server;
	private static String address;
	private static String gameId;
	private static String gameKey;
	/** By SKU: its profile, and its "price|money" as the limits carry them. */
	private static final HashMap<String, String> profiles = new LinkedHashMap<String, String>();
	private static final HashMap<String, String> prices = new HashMap<String, String>();
	private static volatile boolean paying;

	/** Starts an empty shop for the game with the given id and key; returns its address. */
	public static String start(String id, String key) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new GameloftShop());
		server.start();
		address = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		gameId = id;
		gameKey = key;
		profiles.clear();
		prices.clear();
		paying = false;
		return address;
	}

	public static void stop() {
		server.stop(0);
	}

	/** Test only: sells the SKU in a profile of the given type; elements: more of the profile's XML. */
	public static void addProduct(String sku, String type, String price, String money, String elements) {
		prices.put(sku, price + "|" + money);
		profiles.put(sku, "<profile type=\"" + type + "\"><price>" + price + "</price><money>" + money
				+ "</money><formatted_price>" + price + " " + money + "</formatted_price><url>" + address
				+ "/charge/" + sku + "</url><contents><content>" + sku + "</content></contents>" + elements
				+ "</profile>");
	}

	/** Test only: the next valid charge is paid. */
	public static void payNext() {
		paying = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		String reply = "{\"code\":\"404\",\"message\":\"no such page\"}";
		if (path.equals("/shop")) {
			StringBuilder shop = new StringBuilder("<shop><info><limit_validation_url>" + address
					+ "/limits</limit_validation_url></info>");
			for (String profile : profiles.values()) {
				shop.append(profile);
			}
			code = 200;
			reply = shop.append("</shop>").toString();
		} else if (path.equals("/limits") || path.startsWith("/charge/")) {
			// gameId|transactionId|price|money|random|signVersion
			byte[] plain = XXTEA.decrypt(exchange.getRequestBody().readAllBytes(), gameKey.getBytes());
			String[] limits = plain == null ? new String[0] : new String(plain).split("\\|");
			String price = limits.length == 6 && limits[0].equals(gameId) ? limits[2] + "|" + limits[3] : null;
			boolean limitsOnly = path.equals("/limits");
			if (price == null || !(limitsOnly ? prices.containsValue(price) : price.equals(prices.get(path.substring(8))))) {
				code = 403;
				reply = "{\"code\":\"403\",\"message\":\"invalid limits\"}";
			} else if (limitsOnly || paying) {
				paying = paying && limitsOnly;
				code = 200;
				reply = "{\"code\":\"0\"}";
			} else {
				code = 402;
				reply = "{\"code\":\"402\",\"message\":\"not paid\"}";
			}
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
