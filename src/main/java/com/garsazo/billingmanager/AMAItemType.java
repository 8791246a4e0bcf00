package com.garsazo.billingmanager;

/**
 * An enum that represents the available item types.<br>
 * 
 * <ul>
 * <li><b>Entitled</b>: Any item that is uniquely identifiable by SKU and
 * is saved for a user account unless the billing client application is
 * uninstalled or the item unregistered.Upon revoking of Entitled item user
 * will not have to pay for it again and items is stays owned by the activity
 * caller.entitled item is the best option for the scenarios like removing ads
 * from the game, unlocking new area or weapon.</li>
 * <li><b>Consumable</b>: An item whose ownership is usually granted temporarily and has to be once again purchased
 * upon its consumption.This item type is apt for live energy items or in game currency
 * with implied expiration. It is suggested that the caller activity 
 * automatically and immediately consume any item it received to prevent the user 
 * being charged repeatedly for the item.</li>
 * <li><b>Entitled Until Consumed</b>: Entitled items that are
 * uniquely identifiable by SKU and are entitled to the activity caller until they 
 * are consumed. An example of scenario where this would be desired is when the
 * item pricing given to the user must be topped up upon reaching a particular
 * level or collecting certain achievements.</li>
 * <li><b>Subscription</b>: Items of this type are
 * available for the activity caller for orders that are repeated according to
 * specific time patterns. Subscription based billing is usually associated with
 * items such as videos and music.</li>
 * </ul>
 * 
 *
 */
public enum AMAItemType {
	/** An unknown product type.*/
	TYPE_UNKNOWN,
	/** <i>Entitled</i>, More info can be found at {@link AMAItemType type}.*/
	TYPE_ENTITLED,	
	/** <i>Consumable</i>, More info can be found at {@link AMAItemType type}.*/
	TYPE_CONSUMABLE,	
	/** <i>Entitled Untill Consumed</i>, More info can be found at {@link AMAItemType type}.*/ 
	TYPE_ENTITLED_UNTIL_CONSUMED, 	
	/** <i>Subscription</i>,  More info can be found at {@link AMAItemType type}.*/
	TYPE_SUBSCRIPTION;	
	
	/**
	 * Returns the AMAItemType enum value for the provided int value.
	 * @param val A numeric value that corresponds to an AMAItemType enum value.
	 * @return An AMAItemType enum value.
	 */
	public static AMAItemType valueOf(int val) {
		// The index follows declaration order with TYPE_UNKNOWN at 0, so 2 gives TYPE_CONSUMABLE
		// and out-of-range values give TYPE_UNKNOWN. Item JSON stores constant names, so renaming
		// a constant breaks parsing of stored items.
		AMAItemType[] types = AMAItemType.values();
		return  (val >= 0 && val < types.length)?types[val]:AMAItemType.TYPE_UNKNOWN;
	}
}
