/*
 * Plain holder for a labeled amount, its currency and a count.
 */
package app.model;

public class PriceEntry {
    public String label;
    public double amount;
    public String currency;
    public int count;
}
