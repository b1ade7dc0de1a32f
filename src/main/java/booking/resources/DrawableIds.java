/*
 * Groups three fixed int constants in one final class so callers refer to them by name.
 */
package booking.resources;

public final class DrawableIds {
    
    public static final int iconPrimary = 2131231147;
    public static final int iconSecondary = 2131231538;
    public static final int iconAccent = 2131231672;
    
}
