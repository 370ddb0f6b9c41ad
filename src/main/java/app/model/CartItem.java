package app.model;

import java.util.ArrayList;

/**
 * One line to add to the stored cart (AppDatabase.addToCart): the product, how many, the leaf
 * points to spend, the chosen attribute ids and the delivery method.
 */
public class CartItem {
    public int productId;
    public int quantity;
    public int leafPoints;
    public ArrayList<Integer> attributeIds = new ArrayList<Integer>();
    public DeliveryOption.DeliveryType deliveryMethod = DeliveryOption.DeliveryType.Pickup;
}
