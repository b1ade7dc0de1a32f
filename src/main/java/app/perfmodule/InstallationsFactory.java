/*
 * Turns PerfModule.providesFirebaseInstallations into a javax.inject Provider: every get() calls
 * the module again and returns its InstallationIdSource, and checkNotNullFromProvides throws if
 * the module returned null.
 */
package app.perfmodule;

import app.installation.InstallationIdSource;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesFirebaseInstallations (not served). */
public final class InstallationsFactory {
    private InstallationsFactory() {
    }

    public static Provider<InstallationIdSource> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesFirebaseInstallations());
    }
}
