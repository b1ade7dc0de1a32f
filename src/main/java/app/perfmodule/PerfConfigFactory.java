/*
 * Turns PerfModule.providesConfigResolver into a javax.inject Provider; each get() returns
 * whatever ConfigResolver.getInstance yields through the module, and checkNotNullFromProvides
 * throws on a null.
 */
package app.perfmodule;

import com.google.firebase.perf.config.ConfigResolver;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesConfigResolver (not served). */
public final class PerfConfigFactory {
    private PerfConfigFactory() {
    }

    public static Provider<ConfigResolver> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesConfigResolver());
    }
}
