/*
 * Collects fixed int arrays and small int constants in one final class, so callers pick values by
 * name. The arrays range from two to twelve entries.
 */
package booking.resources;

public final class StyleableIds {
    
    public static final int[] attrsPrimary = { 16843173, 16843551, 16844359, 2130903088, 2130903615 };
    /**
     * indexZero to indexTwo are positions 0 to 2. Position 2 exists only in arrays with at least
     * three entries, such as attrsPrimary or attrsLayout.
     */
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int indexTwo = 2;
    /**
     * typeZero and typeOne have the same values as indexZero and indexOne, but they are separate
     * names.
     */
    public static final int typeZero = 0;
    public static final int typeOne = 1;
    public static final int[] attrsSecondary = { 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516 };
    public static final int[] attrsTheme = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903508, 2130903517, 2130903518, 2130903519, 2130904199 };
    public static final int[] attrsLayout = { 16842755, 16842960, 16842961 };
    /**
     * Holds the first and third values of attrsLayout, in the same order.
     */
    public static final int[] attrsCompact = { 16842755, 16842961 };
    public static final int[] attrsExtended = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    /**
     * Starts with the same value that opens attrsPrimary.
     */
    public static final int[] attrsSpan = { 16843173, 16844052 };
    
}
