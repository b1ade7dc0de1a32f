package app.booking;

/**
 * Plain data holder for a title and its url.
 */
public class InfoLink {
    public String title;
    public String url;
}
