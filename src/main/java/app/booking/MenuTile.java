package app.booking;

/**
 * Plain data holder; status starts at 0 and strings start null.
 */
public class MenuTile
{
	/**
	 * Every int here starts at 0, active starts false and every string starts null until filled
	 * in.
	 */
	public int status = 0;
	public String description, reference, label;
	public boolean active;
	public int sortOrder;
	public String notes;
	// A menu tile: label, icon (a cached image's name, or a bundled drawable), where it leads
	// (screen key or web address), the web view's redirection type and the label's translation key.
	public String iconName, directLink, translationKey;
	public int imageResId, type;
}
