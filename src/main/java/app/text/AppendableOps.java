/*
 * Writes one element into an Appendable and picks the conversion in this order: a given transform
 * wins, then null or a CharSequence goes in directly, a Character goes in as a single char, and
 * anything else goes through toString.
 */
package app.text;

import java.io.IOException;

import func.UnaryOperation;

/**
 * Stands for kotlin-stdlib's internal StringsKt__AppendableKt.appendElement, taking this project's
 * UnaryOperation for its transform.
 */
final class AppendableOps {
    private AppendableOps() {
    }

    static void appendElement(Appendable appendable, Object element, UnaryOperation transform) throws IOException {
        if (transform != null) {
            // The transform must return a CharSequence; any other result throws ClassCastException
            // here.
            appendable.append((CharSequence) transform.apply(element));
        } else if (element == null || element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append((Character) element);
        } else {
            appendable.append(element.toString());
        }
    }
}
