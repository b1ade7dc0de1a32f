package app.util;

import java.util.Locale;

/**
 * Stands for androidx.core's LocaleListInterface (package-private there), with the members
 * LocaleListCompatWrapper implements.
 */
interface LocaleListSource {
    /**
     * The wrapper returns null for an index out of range rather than throwing.
     */
    Locale get(int index);

    Object getUnderlying();
}
