package app.text;

import kotlin.text.StringsKt;

/**
 * Stands for kotlin-stdlib's StringsKt__StringsKt part, whose $default bridges are synthetic and so
 * not callable from Java: each $default applies the defaults marked in mask (bit 0 is the first
 * argument after the receiver) and calls the public StringsKt function.
 */
final class CharSequenceOps {
    private CharSequenceOps() {
    }

    static int indexOfChar$default(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Bit 1 is startIndex and bit 2 is ignoreCase. For example, mask 6 searches from 0,
        // case-sensitive.
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.indexOf(text, ch, startIndex, ignoreCase);
    }

    static int lastIndexOfChar$default(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // The default start is the last index, so the backward search covers the whole text.
        if ((mask & 2) != 0) startIndex = StringsKt.getLastIndex(text);
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.lastIndexOf(text, ch, startIndex, ignoreCase);
    }

    /** Returns the whole string when the delimiter is missing. */
    static String substringBefore(String str, CharSequence delimiter) {
        // For example, "a=b=c" with "=" gives "a", and with ";" gives "a=b=c".
        return StringsKt.substringBefore(str, delimiter.toString(), str);
    }

    /** Returns the whole string when the delimiter is missing. */
    static String substringAfter(String str, CharSequence delimiter) {
        // For example, "a=b=c" with "=" gives "b=c", after the first match.
        return StringsKt.substringAfter(str, delimiter.toString(), str);
    }

    static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    static boolean containsChar$default(CharSequence text, char ch, boolean ignoreCase, int mask, Object marker) {
        // With no start index here, ignoreCase moves down to bit 1.
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.contains(text, ch, ignoreCase);
    }

    static boolean containsText$default(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.contains(text, other, ignoreCase);
    }
}
