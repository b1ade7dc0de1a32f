/*
 * Exposes the PerformanceMonitor that DaggerPerfComponent assembles.
 */
package app.perf;

import app.monitor.PerformanceMonitor;

public interface PerfComponent {
    PerformanceMonitor getPerformance();
}
