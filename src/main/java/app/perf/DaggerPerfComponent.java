/*
 * Wires a PerformanceMonitor from the providers that PerfModule supplies, implementing
 * PerfComponent. A component can only be created through Builder, which requires the module before
 * build. The constructor then runs initialize, which creates each dependency provider from the
 * module before handing them all to the monitor's factory.
 */
package app.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import app.installation.InstallationIdSource;
import app.monitor.PerformanceMonitor;
import app.monitor.PerformanceMonitorFactory;
import app.perfmodule.TransportFactoryProviderFactory;
import app.perfmodule.FirebaseAppFactory;
import app.perfmodule.InstallationsFactory;
import app.perfmodule.PerfConfigFactory;
import app.perfmodule.PerfModule;
import app.perfmodule.RemoteConfigManagerFactory;
import app.perfmodule.RemoteConfigProviderFactory;
import app.perfmodule.SessionManagerFactory;
import javax.inject.Provider;

public final class DaggerPerfComponent implements PerfComponent {
    private Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private Provider<InstallationIdSource> installationsProvider;
    private Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider;
    private Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider;
    private Provider<FirebaseApp> firebaseAppProvider;
    private Provider<SessionManager> sessionManagerProvider;
    private Provider<com.google.firebase.perf.config.ConfigResolver> perfConfigProvider;
    private Provider<PerformanceMonitor> performanceProvider;

    private DaggerPerfComponent(PerfModule perfModule) {
        this.initialize(perfModule);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final PerfModule perfModule) {
        this.firebaseAppProvider = FirebaseAppFactory.create(perfModule);

        this.remoteConfigProvider = RemoteConfigProviderFactory.create(perfModule);

        this.installationsProvider = InstallationsFactory.create(perfModule);

        this.transportFactoryProvider = TransportFactoryProviderFactory.create(perfModule);

        this.remoteConfigManagerProvider = RemoteConfigManagerFactory.create(perfModule);

        this.perfConfigProvider = PerfConfigFactory.create(perfModule);

        this.sessionManagerProvider = SessionManagerFactory.create(perfModule);

        // Only the monitor is wrapped in DoubleCheck, so getPerformance builds it on the first
        // call and returns that same instance afterwards; the dependency providers are used as
        // created.
        this.performanceProvider = DoubleCheck.provider(
                PerformanceMonitorFactory.create(
                        firebaseAppProvider,
                        remoteConfigProvider,
                        installationsProvider,
                        transportFactoryProvider,
                        remoteConfigManagerProvider,
                        perfConfigProvider,
                        sessionManagerProvider));

    }

    @Override
    public PerformanceMonitor getPerformance() {
        return performanceProvider.get();
    }

    public static final class Builder {
        private PerfModule perfModule;

        private Builder() {
        }

        public PerfComponent build() {
            // Build fails with IllegalStateException if setModule was never called, instead of
            // creating a component with no module.
            Preconditions.checkBuilderRequirement(perfModule, PerfModule.class);
            return new DaggerPerfComponent(perfModule);
        }

        public Builder setModule(PerfModule module) {
            // A null module is refused at once with NullPointerException; calling setModule again
            // replaces the earlier module.
            this.perfModule = Preconditions.checkNotNull(module);
            return this;
        }
    }
}
