// Stand-in for firebase-perf's ConfigResolver (not served). Performance Monitoring is not part of
// this build, so it reports monitoring as disabled; the session values are the library's defaults.
package com.google.firebase.perf.config;

public class ConfigResolver {
    private static final ConfigResolver instance = new ConfigResolver();

    public static ConfigResolver getInstance() {
        return instance;
    }

    public boolean isPerformanceMonitoringEnabled() {
        return false;
    }

    public double getSessionsSamplingRate() {
        return 0.01;
    }

    public long getSessionsMaxDurationMinutes() {
        return 240;
    }
}
