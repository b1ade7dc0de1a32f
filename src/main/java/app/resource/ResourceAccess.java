/*
 * Declares a generic call taking a Provider and returning its type T.
 */
package app.resource;

public interface ResourceAccess {
    <T> T withResource(final Provider<T> whenReference);

    interface Provider<T> {
        T provide();
    }
}
