package app.booking;

/**
 * Plain data holder; status starts at 0 and strings start null.
 */
public class MenuItem2
{
	public int status = 0;
	public String description, reference, label;
	public boolean active;
	public int sortOrder;
	public String notes;
}
