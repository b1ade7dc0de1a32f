package app.booking;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder with public fields and no parsing of its own. As a receipt: name is its
 * number, description its date, location its code and groupId the id its PDF is asked for by;
 * sessions are the concepts (title and base amount), details the VAT breakdown lines.
 */
public class GroupDetails {
    public String name;
    public String description;
    public String location;
    public int groupId;
    public List<InfoLink> sessions = new ArrayList<>();
    public List<TextEntry> details = new ArrayList<>();
    public String vat;
    public String taxableBase;
    public String total;
}
