package app.booking;

/**
 * Plain data holder with public fields and no parsing of its own.
 */
public class InfoBlock {
    public String code;
    public String title;
    public String value;
    public String label;
    public  String extra;
}
