package app.booking;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder with public fields and no parsing of its own: a receipt, with receiptId the id
 * its PDF is asked for by; concepts hold a title and base amount, breakdown the VAT lines.
 */
public class GroupDetails {
    public String number;
    public String date;
    public String code;
    public int receiptId;
    /**
     * Both lists start empty, never null, so a receipt with no lines can still be iterated.
     */
    public List<InfoLink> concepts = new ArrayList<>();
    public List<TextEntry> breakdown = new ArrayList<>();
    public String vat;
    public String taxableBase;
    public String total;
}
