package app.text2;

import func.UnaryOperation;

/**
 * Static forwarders; every argument passes unchanged to the base-class helpers.
 */
public final class StringUtilsKt extends StringUtilsBase {
   public static String joinToStringDefault(ItemSequence items, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, UnaryOperation transform, int mask, Object marker) {
      return StringUtilsBase.c(items, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }

   public static ItemSequence resolveDefaultInt(ItemSequence sequence, UnaryOperation func) {
      return StringUtilsBase.d(sequence, func);
   }
}
