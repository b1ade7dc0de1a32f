package app.booking;

/**
 * Plain data holder of four texts; in a receipt breakdown line they are the VAT rate (title), the
 * VAT amount (imageUrl), the base (subtitle) and the subtotal (linkUrl).
 */
public class TextEntry {
    public String title;
    public String imageUrl;
    public String subtitle;
    public String linkUrl;
}
