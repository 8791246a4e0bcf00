/*
 * Stand-in for the Orange payment SDK's exception for a payment application of the wrong version,
 * which no registry here serves.
 */
package fr.orange.sdk.payment.exception;

public class VersioningException extends Exception {

	public VersioningException(String message) {
		super(message);
	}
}
