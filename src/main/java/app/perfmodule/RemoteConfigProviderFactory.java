/*
 * Wraps PerfModule.providesRemoteConfigComponent in a javax.inject Provider whose get() yields the
 * module's firebase-inject Provider rather than a component, so two Provider layers stand between
 * callers and the RemoteConfigComponent; a null from the module throws.
 */
package app.perfmodule;

import com.google.firebase.remoteconfig.RemoteConfigComponent;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesRemoteConfigComponent (not served). */
public final class RemoteConfigProviderFactory {
    private RemoteConfigProviderFactory() {
    }

    public static Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesRemoteConfigComponent());
    }
}
