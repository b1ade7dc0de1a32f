/*
 * Holds an ordered list of distinct locales, together with a comma-separated tag string built once
 * in the constructor. Equality, hashing and indexed access all go by the stored array, so two
 * wrappers built from the same locales in the same order are equal.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

final class LocaleListCompatWrapper implements LocaleListSource {
   private final Locale[] locales;
   private final String languageTag;
   private static final Locale[] EMPTY;
   private static final Locale PSEUDO_ENGLISH;
   private static final Locale PSEUDO_ARABIC;
   private static final Locale DEFAULT_ENGLISH;

   LocaleListCompatWrapper(Locale... list) {
      // An empty argument list shares the static EMPTY array and leaves the tag empty.
      if(list.length == 0) {
         this.locales = EMPTY;
         this.languageTag = "";
      } else {
         List localeList = new ArrayList();
         HashSet seenLocales = new HashSet();
         StringBuilder sb = new StringBuilder();

         for(int i = 0; i < list.length; ++i) {
            Locale l = list[i];
            // A null entry aborts construction and puts its index in the message.
            if(l == null) {
               throw new NullPointerException("list[" + i + "] is null");
            }

            // Duplicates are dropped and the first occurrence keeps its position; for example,
            // en_US followed by fr gives the tag en-US,fr.
            if(!seenLocales.contains(l)) {
               Locale localeClone = (Locale)l.clone();
               localeList.add(localeClone);
               appendLocaleTag(sb, localeClone);
               if(i < list.length - 1) {
                  sb.append(',');
               }

               seenLocales.add(localeClone);
            }
         }

         this.locales = (Locale[])localeList.toArray(new Locale[localeList.size()]);
         this.languageTag = sb.toString();
      }
   }

   /**
    * Writes the language code and then, only when a country is set, a hyphen and that country, so
    * Locale("fr") gives fr and Locale("en","US") gives en-US.
    */
   static void appendLocaleTag(StringBuilder sb, Locale l) {
      sb.append(l.getLanguage());
      String country = l.getCountry();
      if(country != null && !country.isEmpty()) {
         sb.append('-');
         sb.append(l.getCountry());
      }

   }

   @Override
   public Locale get(int index) {
      // Any out-of-range index, including a negative one, returns null instead of throwing.
      return index >= 0 && index < this.locales.length?this.locales[index]:null;
   }

   @Override
   public boolean equals(Object other) {
      if(other == this) {
         return true;
      } else if(!(other instanceof LocaleListCompatWrapper)) {
         return false;
      } else {
         Locale[] otherLocales = ((LocaleListCompatWrapper)other).locales;
         if(this.locales.length != otherLocales.length) {
            return false;
         } else {
            for(int i = 0; i < this.locales.length; ++i) {
               if(!this.locales[i].equals(otherLocales[i])) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Combines the element hashes in order, the same way as List.hashCode, which keeps it
      // consistent with equals; an empty list hashes to 1.
      int result = 1;

      for(int i = 0; i < this.locales.length; ++i) {
         result = 31 * result + this.locales[i].hashCode();
      }

      return result;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[");

      for(int i = 0; i < this.locales.length; ++i) {
         sb.append(this.locales[i]);
         if(i < this.locales.length - 1) {
            sb.append(',');
         }
      }

      sb.append("]");
      return sb.toString();
   }

   @Override
   public Object getUnderlying() {
      return null;
   }

   static {
      EMPTY = new Locale[0];
      PSEUDO_ENGLISH = new Locale("en", "XA");
      PSEUDO_ARABIC = new Locale("ar", "XB");
      DEFAULT_ENGLISH = Locale.forLanguageTag("en-Latn");
   }
}
