package app.text;

import kotlin.text.StringsKt;

/**
 * Stands for kotlin-stdlib's StringsKt___StringsKt, a part of the StringsKt facade that Java cannot
 * extend: the take that TextKt calls takeFirst.
 */
class TextBase {
    static String takeFirst(String str, int count) {
        // A negative count throws IllegalArgumentException. A count past the end returns the whole
        // string.
        return StringsKt.take(str, count);
    }
}
