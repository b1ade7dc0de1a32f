/*
 * Turns PerfModule.providesSessionManager into a javax.inject Provider; each get() returns
 * SessionManager.getInstance through the module, and checkNotNullFromProvides throws on a null.
 */
package app.perfmodule;

import com.google.firebase.perf.session.SessionManager;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesSessionManager (not served). */
public final class SessionManagerFactory {
    private SessionManagerFactory() {
    }

    public static Provider<SessionManager> create(PerfModule module) {
        return () -> Preconditions.checkNotNullFromProvides(module.providesSessionManager());
    }
}
