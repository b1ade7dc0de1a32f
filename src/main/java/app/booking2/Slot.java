package app.booking2;

/**
 * A labelled range from start to end with an enabled flag.
 */
public class Slot {
    public String label;
    public int start;
    public int end;
    public boolean enabled;
}
