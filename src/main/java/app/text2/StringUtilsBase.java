package app.text2;

import func.UnaryOperation;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Stands for kotlin-stdlib's SequencesKt___SequencesKt part, whose $default bridges are synthetic
 * and so not callable from Java; it takes this project's UnaryOperation for kotlin's Function1.
 */
class StringUtilsBase {
    /** Applies the defaults marked in mask (bit 0 is separator) and joins the items. */
    static String joinToString$default(Sequence items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, UnaryOperation transform, int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        // -1 means no limit, so truncated is never used in that case.
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        UnaryOperation function = transform;
        // Adapts UnaryOperation to Kotlin's function type. A null transform lets joinToString
        // append each item in its own way.
        return SequencesKt.joinToString(items, separator, prefix, postfix, limit, truncated,
                function == null ? null : item -> (CharSequence) function.apply(item));
    }

    static Sequence map(Sequence sequence, UnaryOperation transform) {
        // Sequence mapping is lazy, so transform runs only when the result is iterated.
        return SequencesKt.map(sequence, transform::apply);
    }
}
