// Stand-in for firebase-perf's util.Clock (not served): hands out a Timer started now.
package perfutil;

public class TimerFactory {
    public Timer createTimer() {
        return new Timer();
    }
}
