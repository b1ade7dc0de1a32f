package app.monitor;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import app.installation.InstallationIdSource;

/**
 * Stands for firebase-perf's FirebasePerformance, which no registry serves. Performance Monitoring
 * does not run in this build: the instance takes the parts PerfModule provides and does nothing more.
 */
public class PerformanceMonitor {
    /**
     * All arguments are dropped and nothing is started. The parameter list only has to match the
     * call in PerformanceMonitorFactory.
     */
    public PerformanceMonitor(FirebaseApp firebaseApp, Provider<RemoteConfigComponent> remoteConfigProvider,
            InstallationIdSource installations, Provider<TransportFactory> transportFactoryProvider,
            RemoteConfigManager remoteConfigManager, ConfigResolver configResolver, SessionManager sessionManager) {
    }
}
