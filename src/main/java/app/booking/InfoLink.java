package app.booking;

/**
 * Plain data holder for a title and its amount.
 */
public class InfoLink {
    public String title;
    public String amount;
}
