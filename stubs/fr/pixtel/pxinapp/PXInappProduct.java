/*
 * Stand-in for the Pixtel in-app SDK's product (SFR's SMS payment), which no registry here serves.
 */
package fr.pixtel.pxinapp;

public class PXInappProduct {

	public final int id;
	public final String priceString;
	public final int amount;

	public PXInappProduct(int id, String priceString, int amount) {
		this.id = id;
		this.priceString = priceString;
		this.amount = amount;
	}
}
