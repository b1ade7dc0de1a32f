package app.text;

import kotlin.text.StringsKt;

/**
 * Stands for kotlin-stdlib's StringsKt__StringsJVMKt part, whose $default bridges are synthetic and
 * so not callable from Java: each $default applies the defaults marked in mask (bit 0 is the first
 * argument after the receiver) and calls the public StringsKt function.
 */
final class StringOps {
    private StringOps() {
    }

    static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(str, prefix, ignoreCase);
    }

    static boolean startsWith$default(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
        // Bit 0 is prefix and bit 1 is ignoreCase. Mask 2 gives a case-sensitive check.
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.startsWith(str, prefix, ignoreCase);
    }

    static boolean startsWithAt(String str, String prefix, int startIndex, boolean ignoreCase) {
        return StringsKt.startsWith(str, prefix, startIndex, ignoreCase);
    }

    static boolean startsWithAt$default(String str, String prefix, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Bit 1 is startIndex, which has no default and is always used as passed. Bit 2 is
        // ignoreCase.
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.startsWith(str, prefix, startIndex, ignoreCase);
    }

    static boolean endsWith$default(String str, String suffix, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.endsWith(str, suffix, ignoreCase);
    }

    static String replaceChar$default(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        // Bits 0 and 1 are the two chars, so ignoreCase is bit 2.
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldChar, newChar, ignoreCase);
    }

    static String replaceString$default(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        // Bits 0 and 1 are the two strings, so ignoreCase is bit 2.
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldValue, newValue, ignoreCase);
    }
}
