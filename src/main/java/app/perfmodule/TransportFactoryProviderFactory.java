/*
 * Wraps PerfModule.providesTransportFactoryProvider in a javax.inject Provider that yields the
 * module's firebase-inject Provider of TransportFactory, so the TransportFactory itself is reached
 * only by a second get(); a null from the module throws.
 */
package app.perfmodule;

import com.google.android.datatransport.TransportFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesTransportFactoryProvider (not served). */
public final class TransportFactoryProviderFactory {
    private TransportFactoryProviderFactory() {
    }

    public static Provider<com.google.firebase.inject.Provider<TransportFactory>> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesTransportFactoryProvider());
    }
}
