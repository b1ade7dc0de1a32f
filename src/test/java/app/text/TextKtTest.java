/*
 * Calls Kotlin text helpers from Java, including their $default bridges. In those bridges one mask
 * bit per value parameter after the receiver (1, 2, 4) marks the arguments to replace with their
 * defaults.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextKtTest {
    @Test
    public void defaultBridgesApplyOnlyTheMaskedDefaults() {
        // mask 6: startIndex and ignoreCase take their defaults (0, false).
        assertEquals(1, TextKt.indexOfChar$default("a.b.c", '.', 4, true, 6, null));
        // Mask 0 keeps startIndex 2, which skips the dot at 1, so the next dot, at 3, is found.
        assertEquals(3, TextKt.indexOfChar$default("a.b.c", '.', 2, false, 0, null));
        // mask 2 on lastIndexOf: search from the last index.
        assertEquals(3, TextKt.lastIndexOfChar$default("a.b.c", '.', 0, false, 2, null));
        assertTrue(TextKt.startsWith$default("Hello", "he", true, 0, null));
        // Mask 2 resets ignoreCase to false, so the given true is dropped and the case mismatch
        // fails.
        assertFalse(TextKt.startsWith$default("Hello", "he", true, 2, null));
        // Mask 4 resets ignoreCase, so only the lowercase a's are replaced.
        assertEquals("bAb", TextKt.replaceString$default("aAa", "a", "b", true, 4, null));
        assertEquals("bbb", TextKt.replaceChar$default("aAa", 'a', 'b', true, 0, null));
        assertTrue(TextKt.startsWithAt$default("xxHello", "He", 2, true, 4, null));
        // Mask 2 again turns ignoreCase off, so LO does not match lo.
        assertFalse(TextKt.endsWith$default("Hello", "LO", true, 2, null));
        assertTrue(TextKt.containsText$default("Hello", "ELL", true, 0, null));
        assertTrue(TextKt.containsChar$default("Hello", 'h', true, 0, null));
    }

    @Test
    public void substringsKeepTheWholeStringWhenTheDelimiterIsMissing() {
        assertEquals("key", TextKt.substringBefore("key=value", "="));
        assertEquals("value", TextKt.substringAfter("key=value", "="));
        // A missing delimiter returns the whole input on either side rather than an empty string.
        assertEquals("plain", TextKt.substringBefore("plain", "="));
        assertEquals("plain", TextKt.substringAfter("plain", "="));
        assertEquals("ab", TextKt.takeFirst("abc", 2));
        assertEquals("x", TextKt.trim("  x ").toString());
        assertEquals(Integer.valueOf(42), TextKt.toIntOrNull("42"));
        assertNull(TextKt.toIntOrNull("4x"));
    }

    @Test
    public void appendElementUsesTheTransformElseTheElementItself() throws Exception {
        StringBuilder sb = new StringBuilder();
        TextKt.appendElement(sb, 7, value -> "<" + value + ">");
        TextKt.appendElement(sb, 'c', null);
        TextKt.appendElement(sb, 3, null);
        // A null element with no transform is appended as the text null.
        TextKt.appendElement(sb, null, null);
        assertEquals("<7>c3null", sb.toString());
    }
}
