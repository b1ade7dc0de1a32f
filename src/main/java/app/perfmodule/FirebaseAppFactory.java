package app.perfmodule;

import com.google.firebase.FirebaseApp;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Stands for firebase-perf's generated factory of PerfModule.providesFirebaseApp (not served). */
public final class FirebaseAppFactory {
    private FirebaseAppFactory() {
    }

    public static Provider<FirebaseApp> create(PerfModule module) {
        // Every get calls the module again. A null FirebaseApp throws NullPointerException here,
        // not when the provider is created.
        return () -> Preconditions.checkNotNullFromProvides(module.providesFirebaseApp());
    }
}
