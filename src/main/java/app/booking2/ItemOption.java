/*
 * A priced option with a mandatory flag, built by Booking.getOptionsOfGroup from a Supplement or
 * read back from a Booking parcel.
 */
package app.booking2;

public class ItemOption {
    public int id;
    public String name;
    public float price;
    public boolean mandatory;
}
