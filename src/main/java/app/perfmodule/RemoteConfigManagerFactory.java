/*
 * Turns PerfModule.providesRemoteConfigManager into a javax.inject Provider; each get() goes
 * through the module to RemoteConfigManager.getInstance, and checkNotNullFromProvides throws if
 * that yields null.
 */
package app.perfmodule;

import com.google.firebase.perf.config.RemoteConfigManager;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesRemoteConfigManager (not served). */
public final class RemoteConfigManagerFactory {
    private RemoteConfigManagerFactory() {
    }

    public static Provider<RemoteConfigManager> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesRemoteConfigManager());
    }
}
