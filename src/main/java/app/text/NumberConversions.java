package app.text;

import kotlin.text.StringsKt;

/**
 * Stands for kotlin-stdlib's StringsKt__StringNumberConversionsKt part of the StringsKt facade.
 */
final class NumberConversions {
    private NumberConversions() {
    }

    static Integer toIntOrNull(String str) {
        // Returns null for text that is not a decimal int or that overflows one.
        return StringsKt.toIntOrNull(str);
    }
}
