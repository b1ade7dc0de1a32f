/*
 * Static entry points that pass every argument unchanged to the matching StringUtilsBase methods:
 * one joins a sequence into a string and one maps a sequence.
 */
package app.text2;

import func.UnaryOperation;
import kotlin.sequences.Sequence;

public final class StringUtilsKt extends StringUtilsBase {
   public static String joinToStringDefault(Sequence items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, UnaryOperation transform, int mask, Object marker) {
      return StringUtilsBase.joinToString$default(items, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }

   public static Sequence map(Sequence sequence, UnaryOperation func) {
      return StringUtilsBase.map(sequence, func);
   }
}
