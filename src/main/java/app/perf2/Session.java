package app.perf2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import perfutil.Timer;
import perfutil.TimerFactory;

import perfproto.PerfTrace;
import perfproto.SessionType;

public class Session implements Parcelable {

    /**
     * Represents the unique session identifier that will be logged with every event that happens
     * during this session.
     */
    private final String sessionId;

    /**
     * Represents the duration of this session.
     */
    private final Timer timer;


    /**
     * Set to false by default, which means that no session verbose events and gauges collection
     * will occur for this session.
     */
    private boolean gaugesEnabled = false;

    // Factory Methods

    /**
     * Converts sessions into an array of PerfTrace of the same size, or null if the list is empty.
     *
     * <p>Please note that the first item in the perfSessions array will be the gauge session
     * if any of the sessions in the parameter are gauge sessions.
     */
    public static PerfTrace[] toTraceArray(final List<Session> sessions) {

        // An empty list yields null, not an empty array, so callers must check for null before
        // reading the result.
        if (sessions.isEmpty()) {
            return null;
        }

        PerfTrace[] perfSessions = new PerfTrace[sessions.size()];
        PerfTrace firstPerfSession = sessions.get(0).buildTrace();

        boolean gaugesOrderSwitched = false;

        // Starting at index 1 leaves slot 0 open; the first session's trace is held aside until we
        // know whether a later gauge session should take its place.
        for (int i = 1; i < sessions.size(); i++) {
            PerfTrace perfTrace = sessions.get(i).buildTrace();
            // Only the first gauge session found after index 0 is moved; later gauge sessions keep
            // their own positions. If session 0 is itself a gauge session, no swap happens and it
            // stays first.
            if (!gaugesOrderSwitched && sessions.get(i).isGaugeCollected()) {
                // Ensure that the gauge session is always in the [0] index.
                perfSessions[0] = perfTrace;
                // Swap rather than shift: with traces A, B, C where B collects gauges, the result
                // is B, A, C.
                perfSessions[i] = firstPerfSession;
                gaugesOrderSwitched = true;
            } else {
                perfSessions[i] = perfTrace;
            }
        }

        // No swap happened, so slot 0 would still be null unless the first trace is placed here.
        if (!gaugesOrderSwitched) {
            perfSessions[0] = firstPerfSession;
        }

        return perfSessions;
    }

    /**
     * Creates a new session, a session id will be generated in this step, and the session will also
     * be assigned a random sample rate that will determine if this particular session can have gauges
     * and events logged in this session.
     *
     */
    public static Session newSession() {
        // A random UUID with its dashes removed gives a 32-character hex id.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(sessionId, new TimerFactory());

        // Each new session is sampled once at creation; the result is fixed for the session unless
        // set again later.
        session.setGaugesEnabled(shouldSample());

        return session;
    }

    /**
     * @return true if performance monitoring is enabled and a random draw falls below the
     * configured sampling rate, meaning this session can have gauges and events.
     */
    public static boolean shouldSample() {
        com.google.firebase.perf.config.ConfigResolver configResolver = com.google.firebase.perf.config.ConfigResolver.getInstance();
        if (configResolver.isPerformanceMonitoringEnabled()) {
            // Math.random() returns a value in [0, 1), so a rate of 0 never samples and a rate of
            // 1 always does.
            double probabilityToSample = Math.random();
            if (probabilityToSample < configResolver.getSessionsSamplingRate()) {
                return true;
            }
        }
        return false;
    }


    /**
     * @return the PerfSession proto that represents this session.
     */
    public PerfTrace buildTrace() {

        PerfTrace.Builder builder = PerfTrace.newBuilder()
                .setSessionId(sessionId);


        // When gauges are disabled no session type is set, so the trace carries only the id.
        if (gaugesEnabled) {
            builder.setSessionType(SessionType.GAUGES_AND_SYSTEM_EVENTS);
        }

        return builder.build();
    }

    public boolean isTimedOut() {
        // Conversion to minutes truncates, so a duration of 4 minutes 59 seconds counts as 4
        // minutes.
        return TimeUnit.MICROSECONDS.toMinutes(timer.getDurationMicros()) > com.google.firebase.perf.config.ConfigResolver.getInstance().getSessionsMaxDurationMinutes();
    }

    // Default List of Parcelable Java methods.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in the Parcel constructor: id, gauge
        // flag, then timer.
        dest.writeString(sessionId);
        // The boolean is stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (gaugesEnabled ? 1 : 0));
        dest.writeParcelable(timer, 0);
    }

    /**
     * @param sessionId the session id for the session.
     * @param timerFactory creates the timer that measures the duration of this session.
     */
    public Session(String sessionId, TimerFactory timerFactory) {
        this.sessionId = sessionId;
        // The timer is created here, so the session's measured duration starts when it is
        // constructed.
        this.timer = timerFactory.createTimer();
    }


    private Session(Parcel in) {
        sessionId = in.readString();
        gaugesEnabled = in.readByte() != 0;
        // Reads in the same order as writeToParcel; changing either side alone misaligns every
        // field after it.
        timer = in.readParcelable(Timer.class.getClassLoader());
    }

    public Timer getTimer() {
        return timer;
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };


    public boolean isGaugesEnabled() {
        return gaugesEnabled;
    }

    public void setGaugesEnabled(boolean gaugesEnabled) {
        this.gaugesEnabled = gaugesEnabled;
    }


    /**
     * This returns the same flag as isGaugesEnabled; toTraceArray uses it to choose which trace
     * goes first.
     */
    public boolean isGaugeCollected() {
        return gaugesEnabled;
    }

    public String getSessionId() {
        return sessionId;
    }
}
