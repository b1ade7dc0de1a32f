/*
 * Checks that LocaleListCompatWrapper keeps the first occurrence of each locale in order and
 * returns null for indices out of range. Equality depends on the order of the locales.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class LocaleListCompatWrapperTest {
    @Test
    public void dropsDuplicatesAndKeepsOrder() {
        LocaleListCompatWrapper list = new LocaleListCompatWrapper(Locale.US, Locale.FRENCH, Locale.US);

        assertEquals(Locale.US, list.get(0));
        assertEquals(Locale.FRENCH, list.get(1));
        assertNull(list.get(2));
        assertNull(list.get(-1));
        assertEquals("[en_US,fr]", list.toString());
        assertEquals(new LocaleListCompatWrapper(Locale.US, Locale.FRENCH), list);
        assertFalse(list.equals(new LocaleListCompatWrapper(Locale.FRENCH, Locale.US)));
    }

    @Test
    public void namesTheNullEntry() {
        try {
            // A null entry throws NullPointerException naming its index, and the AssertionError
            // after the catch fails the test if nothing is thrown.
            new LocaleListCompatWrapper(Locale.US, null);
        } catch (NullPointerException e) {
            assertEquals("list[1] is null", e.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
