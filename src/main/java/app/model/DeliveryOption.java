/*
 * Holds the user's pending delivery choice: how many of which items, the chosen delivery type,
 * weight, cost and leaf points used. It has no parsing code and is filled field by field by its
 * callers.
 */
package app.model;

import java.util.ArrayList;

public class DeliveryOption {

	public enum DeliveryType {
		Pickup,
		Delivery,
		CashOnDelivery,
		CashOnPickup,
		CashOnCommunityPickup
	}
	
	public int status;
	
	public int quantity;
	public double totalCost;
	public DeliveryType deliveryType;
	public ArrayList<Integer> itemIds;
	public double deliveryWeight;
	public int leafPointsUsed;
	
	public int documentStatus;
	
	/**
	 * Starts with an empty id list and Pickup as the type, so callers can add ids and read the
	 * type without null checks.
	 */
	public DeliveryOption() {
		itemIds = new ArrayList<Integer>();
		deliveryType = DeliveryType.Pickup;
	}
	
}
