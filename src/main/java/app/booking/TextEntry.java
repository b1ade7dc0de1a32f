package app.booking;

/**
 * Plain data holder of four texts; in a receipt breakdown line they are the VAT rate (title), the
 * VAT amount (vatAmount), the base (subtitle) and the subtotal (subtotal).
 */
public class TextEntry {
    /**
     * All four are display texts; none of them is parsed as a number here.
     */
    public String title;
    public String vatAmount;
    public String subtitle;
    public String subtotal;
}
