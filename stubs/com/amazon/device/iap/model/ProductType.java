/*
 * Stand-in for the Amazon IAP SDK's ProductType, which no registry here serves.
 */
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE,
	ENTITLED,
	SUBSCRIPTION
}
