/*
 * A checked exception that carries only a message; readShop catches it and reports init as failed.
 */
package com.garsazo.billing.gameloft;

/**
 * Thrown when the shop's reply holds a value the client can't use, e.g. a missing or invalid id.
 */
public class GameloftClientException extends Exception {

	public GameloftClientException(String message) {
		super(message);
	}
}
