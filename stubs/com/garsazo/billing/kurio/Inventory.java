/*
 * Stand-in for the Kurio ADK's inventory: the store's products, each flagged when the user has
 * purchased it.
 */
package com.garsazo.billing.kurio;

import java.util.ArrayList;

public class Inventory {
	private final ArrayList<Product> products;

	Inventory(ArrayList<Product> products) {
		this.products = products;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}
}
