package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class LocaleListCompatTest {
    @Test
    public void dropsDuplicatesAndKeepsOrder() {
        LocaleListCompat list = new LocaleListCompat(Locale.US, Locale.FRENCH, Locale.US);

        assertEquals(Locale.US, list.get(0));
        assertEquals(Locale.FRENCH, list.get(1));
        assertNull(list.get(2));
        assertNull(list.get(-1));
        assertEquals("[en_US,fr]", list.toString());
        assertEquals(new LocaleListCompat(Locale.US, Locale.FRENCH), list);
        assertFalse(list.equals(new LocaleListCompat(Locale.FRENCH, Locale.US)));
    }

    @Test
    public void namesTheNullEntry() {
        try {
            new LocaleListCompat(Locale.US, null);
        } catch (NullPointerException e) {
            assertEquals("list[1] is null", e.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
