// Stand-in for firebase-perf's proto message v1.PerfSession (not served): a session id and the
// session's verbosity, built through its Builder.
package perfproto;

import java.util.ArrayList;
import java.util.List;

public final class PerfTrace {
    private final String sessionId;
    private final List<SessionType> sessionTypes;

    private PerfTrace(String sessionId, List<SessionType> sessionTypes) {
        this.sessionId = sessionId;
        this.sessionTypes = sessionTypes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sessionId;
        private final List<SessionType> sessionTypes = new ArrayList<>();

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setSessionType(SessionType sessionType) {
            sessionTypes.add(sessionType);
            return this;
        }

        public PerfTrace build() {
            return new PerfTrace(sessionId, new ArrayList<>(sessionTypes));
        }
    }
}
