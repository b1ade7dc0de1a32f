/*
 * Provides PerformanceMonitor instances for dependency injection. create keeps the given providers
 * and returns one that builds a new monitor on every get().
 */
package app.monitor;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import javax.inject.Provider;

import app.installation.InstallationIdSource;

/**
 * Stands for firebase-perf's generated FirebasePerformance factory (not served): builds a
 * PerformanceMonitor from the given providers each time it is asked.
 */
public final class PerformanceMonitorFactory {
    /**
     * Only the static create method is meant to be used, so there are no instances.
     */
    private PerformanceMonitorFactory() {
    }

    /**
     * The outer providers are javax.inject ones. Two of them yield com.google.firebase.inject
     * providers, which are passed into PerformanceMonitor without being resolved.
     */
    public static Provider<PerformanceMonitor> create(Provider<FirebaseApp> firebaseApp,
            Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfig,
            Provider<InstallationIdSource> installations,
            Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactory,
            Provider<RemoteConfigManager> remoteConfigManager, Provider<ConfigResolver> configResolver,
            Provider<SessionManager> sessionManager) {
        // Nothing is cached here: each get() calls get() on all seven providers and constructs a
        // new PerformanceMonitor.
        return () -> new PerformanceMonitor(firebaseApp.get(), remoteConfig.get(), installations.get(),
                transportFactory.get(), remoteConfigManager.get(), configResolver.get(), sessionManager.get());
    }
}
