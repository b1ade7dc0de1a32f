/*
 * Holds no state, so calls may run in any order, and each result comes straight from the target
 * helper. String and char-sequence calls go to CharSequenceOps, StringOps or TextBase, appends go
 * to AppendableOps, and number parsing goes to NumberConversions. The $default variants take an
 * extra mask and marker, which pass through unchanged; only the target decides what they do.
 */
package app.text;

import java.io.IOException;

import func.UnaryOperation;

/* Static entry points that forward to the text helper classes of this package. */
public final class TextKt extends TextBase {

    /**
     * mask and marker are forwarded untouched; this class neither reads nor checks them.
     */
    public static int indexOfChar$default(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return CharSequenceOps.indexOfChar$default(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int lastIndexOfChar$default(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return CharSequenceOps.lastIndexOfChar$default(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static String substringBefore(String str, CharSequence text) {
        return CharSequenceOps.substringBefore(str, text);
    }

    public static String substringAfter(String str, CharSequence text) {
        return CharSequenceOps.substringAfter(str, text);
    }

    public static CharSequence trim(CharSequence text) {
        return CharSequenceOps.trim(text);
    }

    /**
     * The call names TextBase explicitly because this static method hides the inherited one of the
     * same signature. An unqualified call here would resolve to itself and recurse without end.
     */
    public static String takeFirst(String str, int count) {
        return TextBase.takeFirst(str, count);
    }

    /**
     * Appendable.append may throw IOException, so the exception is declared and propagates
     * unchanged to the caller.
     */
    public static void appendElement(Appendable appendable, Object element, UnaryOperation transform) throws IOException {
        AppendableOps.appendElement(appendable, element, transform);
    }

    /**
     * The boxed Integer return lets the target's result, null included, pass through without
     * unboxing.
     */
    public static Integer toIntOrNull(String str) {
        return NumberConversions.toIntOrNull(str);
    }

    public static boolean startsWith$default(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringOps.startsWith$default(str, prefix, ignoreCase, mask, marker);
    }

    /**
     * Unlike the $default form above, this takes ignoreCase directly and passes no mask or marker.
     */
    public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        return StringOps.startsWith(str, prefix, ignoreCase);
    }

    public static String replaceChar$default(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return StringOps.replaceChar$default(str, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String replaceString$default(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringOps.replaceString$default(str, oldValue, newValue, ignoreCase, mask, marker);
    }

    /**
     * startIndex is passed as given, and any range check on it is left to StringOps.
     */
    public static boolean startsWithAt(String str, String prefix, int startIndex, boolean ignoreCase) {
        return StringOps.startsWithAt(str, prefix, startIndex, ignoreCase);
    }

    public static boolean startsWithAt$default(String str, String prefix, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringOps.startsWithAt$default(str, prefix, startIndex, ignoreCase, mask, marker);
    }

    public static boolean endsWith$default(String str, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringOps.endsWith$default(str, suffix, ignoreCase, mask, marker);
    }

    public static boolean containsChar$default(CharSequence text, char ch, boolean ignoreCase, int mask, Object marker) {
        return CharSequenceOps.containsChar$default(text, ch, ignoreCase, mask, marker);
    }

    public static boolean containsText$default(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return CharSequenceOps.containsText$default(text, other, ignoreCase, mask, marker);
    }
}
