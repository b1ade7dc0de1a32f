/*
 * One group of supplements with its id, a price range and step, and an items list that starts
 * empty so items can be added at once.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.List;

public class SupplementGroup {
    public int groupId;
    public float priceFrom;
    public float priceTo;
    public float priceStep;
    public List<Supplement> items = new ArrayList<>();
}
