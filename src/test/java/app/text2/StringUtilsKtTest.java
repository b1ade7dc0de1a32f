/*
 * Checks a Java-callable join and map over Kotlin sequences. joinToStringDefault's mask has one
 * bit for each of six optional arguments, so 63 replaces every given value with its default.
 */
package app.text2;

import static org.junit.Assert.assertEquals;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.junit.Test;

public class StringUtilsKtTest {
    @Test
    public void joinsWithMaskedDefaultsAndLimit() {
        Sequence<Integer> items = SequencesKt.sequenceOf(1, 2, 3);

        // mask 63: every argument takes its default.
        assertEquals("1, 2, 3", StringUtilsKt.joinToStringDefault(items, "-", "[", "]", 1, "~", null, 63, null));
        // mask 0: the given values, with the limit cutting the list.
        assertEquals("[#1-#2-~]", StringUtilsKt.joinToStringDefault(items, "-", "[", "]", 2, "~",
                value -> "#" + value, 0, null));
    }

    @Test
    public void mapsEveryItem() {
        Sequence<Integer> doubled = StringUtilsKt.map(SequencesKt.sequenceOf(1, 2, 3), value -> (Integer) value * 2);

        assertEquals("2, 4, 6", StringUtilsKt.joinToStringDefault(doubled, null, null, null, 0, null, null, 63, null));
    }
}
