/*
 * Builds one experiment from a map of strings and turns it into an Analytics conditional user
 * property. The property's name is the experiment id and its value is the variant id. fromMap
 * first checks that all five required keys are present, then parses the start time and the two
 * durations. Any failure surfaces as AbtException, so callers handle a single exception type.
 */
package experiments;

import com.google.firebase.abt.AbtException;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for firebase-abt's AbtExperimentInfo (not served): one experiment read from its map of
 * strings and written to Analytics as a conditional user property named after the experiment.
 */
class Experiment {
    /**
     * triggerEvent is not listed here: it may be absent, and then the property gets no trigger
     * event.
     */
    private static final String[] REQUIRED_KEYS = {
            "experimentId", "experimentStartTime", "timeToLiveMillis", "triggerTimeoutMillis", "variantId"};

    private final String experimentId;
    private final String variantId;
    private final String triggerEventName;
    private final long startTimeMillis;
    private final long triggerTimeoutMillis;
    private final long timeToLiveMillis;

    private Experiment(String experimentId, String variantId, String triggerEventName, long startTimeMillis,
            long triggerTimeoutMillis, long timeToLiveMillis) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.triggerEventName = triggerEventName;
        this.startTimeMillis = startTimeMillis;
        this.triggerTimeoutMillis = triggerTimeoutMillis;
        this.timeToLiveMillis = timeToLiveMillis;
    }

    static Experiment fromMap(Map<String, String> map) throws AbtException {
        // All missing keys are gathered before throwing, in REQUIRED_KEYS order; a map lacking
        // variantId and timeToLiveMillis reports [timeToLiveMillis, variantId].
        List<String> missing = new ArrayList<>();
        for (String key : REQUIRED_KEYS) {
            if (!map.containsKey(key)) {
                missing.add(key);
            }
        }
        if (!missing.isEmpty()) {
            throw new AbtException("The following keys are missing from the experiment info map: " + missing);
        }
        try {
            // The pattern has no zone, so SimpleDateFormat reads the time in the device's default
            // time zone; getTime gives the epoch milliseconds used as the creation timestamp.
            long startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .parse(map.get("experimentStartTime")).getTime();
            return new Experiment(map.get("experimentId"), map.get("variantId"), map.get("triggerEvent"), startTime,
                    Long.parseLong(map.get("triggerTimeoutMillis")), Long.parseLong(map.get("timeToLiveMillis")));
        } catch (ParseException | NumberFormatException e) {
            throw new AbtException("Could not process experiment: one of the values could not be read.", e);
        }
    }

    String getExperimentId() {
        return experimentId;
    }

    AnalyticsConnector.ConditionalUserProperty toConditionalUserProperty(String origin) {
        AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
        property.origin = origin;
        property.creationTimestamp = startTimeMillis;
        property.name = experimentId;
        property.value = variantId;
        // An empty trigger event and a missing one both become null.
        property.triggerEventName = triggerEventName == null || triggerEventName.isEmpty() ? null : triggerEventName;
        property.triggerTimeout = triggerTimeoutMillis;
        property.timeToLive = timeToLiveMillis;
        return property;
    }
}
