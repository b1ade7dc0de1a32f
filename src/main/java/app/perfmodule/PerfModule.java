/*
 * Keeps the four collaborators passed to its constructor and returns them unchanged, while the
 * remote-config manager, config resolver and session manager methods fetch firebase-perf's
 * getInstance singletons anew on each call. Each factory class of this package wraps one of these
 * methods in a javax.inject Provider, so every dependency asked for through those factories comes
 * from here.
 */
package app.perfmodule;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import app.installation.InstallationIdSource;

/**
 * Stands for firebase-perf's FirebasePerformanceModule (not served): the parts a PerformanceMonitor
 * is built from, the given ones and the shared perf singletons.
 */
public class PerfModule {
    private final FirebaseApp firebaseApp;
    private final InstallationIdSource installations;
    private final Provider<RemoteConfigComponent> remoteConfigProvider;
    private final Provider<TransportFactory> transportFactoryProvider;

    /**
     * Nothing is checked on the way in; a null argument only shows up when the matching factory's
     * Provider is asked for it and checkNotNullFromProvides throws.
     */
    public PerfModule(FirebaseApp firebaseApp, InstallationIdSource installations,
            Provider<RemoteConfigComponent> remoteConfigProvider, Provider<TransportFactory> transportFactoryProvider) {
        this.firebaseApp = firebaseApp;
        this.installations = installations;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
    }

    FirebaseApp providesFirebaseApp() {
        return firebaseApp;
    }

    /**
     * Hands out the Provider itself, so the RemoteConfigComponent is only obtained when a caller
     * invokes that Provider's get.
     */
    Provider<RemoteConfigComponent> providesRemoteConfigComponent() {
        return remoteConfigProvider;
    }

    InstallationIdSource providesFirebaseInstallations() {
        return installations;
    }

    Provider<TransportFactory> providesTransportFactoryProvider() {
        return transportFactoryProvider;
    }

    RemoteConfigManager providesRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    ConfigResolver providesConfigResolver() {
        return ConfigResolver.getInstance();
    }

    SessionManager providesSessionManager() {
        return SessionManager.getInstance();
    }
}
