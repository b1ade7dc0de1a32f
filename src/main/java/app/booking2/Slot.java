package app.booking2;

/**
 * A family member: the name shown, the person id, the client type id and whether it is the family head.
 */
public class Slot {
    public String label;
    public int personId;
    public int customerTypeId;
    public boolean familyHead;
}
