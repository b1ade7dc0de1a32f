// Stand-in for firebase-perf's proto enum v1.SessionVerbosity (not served).
package perfproto;

public enum SessionType {
    GAUGES_AND_SYSTEM_EVENTS
}
