/*
 * Tests of ExperimentsManager against an in-memory AnalyticsConnector that stores conditional user
 * properties in insertion order and allows three. A sequence of replaceExperiments calls shows how
 * stored experiments are kept, cleared, added and evicted. A malformed experiment map makes the
 * call throw AbtException before anything changes, and clearAllExperiments empties the store.
 */
package experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.google.firebase.abt.AbtException;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExperimentsManagerTest {
    /** Analytics that keeps conditional user properties in a list and allows three of them. */
    static class FakeAnalytics implements AnalyticsConnector {
        /**
         * A plain list keeps insertion order, so names() shows which entry was evicted first.
         */
        final List<ConditionalUserProperty> stored = new ArrayList<>();

        @Override public void setConditionalUserProperty(ConditionalUserProperty property) { stored.add(property); }
        @Override public void clearConditionalUserProperty(String name, String clearEventName, Bundle params) {
            // Clearing removes every stored property with that name.
            stored.removeIf(p -> p.name.equals(name));
        }
        @Override public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String prefix) {
            return new ArrayList<>(stored);
        }
        /**
         * The limit that forces eviction once a fourth experiment is added.
         */
        @Override public int getMaxUserProperties(String origin) { return 3; }
        @Override public void logEvent(String origin, String name, Bundle params) { }
        @Override public void setUserProperty(String origin, String name, Object value) { }
        @Override public Map<String, Object> getUserProperties(boolean internal) { return null; }
        @Override public AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener l) { return null; }

        /**
         * Renders each stored property as name=value, in stored order, so a whole state fits in
         * one assertEquals.
         */
        List<String> names() {
            List<String> names = new ArrayList<>();
            for (ConditionalUserProperty p : stored) names.add(p.name + "=" + p.value);
            return names;
        }
    }

    /**
     * All experiments share the same start time and timeouts, so only the id and variant differ
     * between them.
     */
    private static Map<String, String> experiment(String id, String variant) {
        Map<String, String> map = new HashMap<>();
        map.put("experimentId", id);
        map.put("variantId", variant);
        map.put("experimentStartTime", "2021-03-01T10:00:00");
        map.put("triggerTimeoutMillis", "1000");
        map.put("timeToLiveMillis", "2000");
        return map;
    }

    private final FakeAnalytics analytics = new FakeAnalytics();
    /**
     * The analytics instance is handed over through a supplier, so the fake above is the one the
     * manager writes to.
     */
    private final ExperimentsManager manager = new ExperimentsManager(null, () -> analytics, "frc");

    @Test
    public void replaceKeepsExistingClearsStaleAddsNewAndEvictsOldestOverTheLimit() throws Exception {
        manager.replaceExperiments(Arrays.asList(experiment("a", "1"), experiment("b", "1"), experiment("c", "1")));

        // b is already stored with variant 1 and stays b=1 even though variant 2 is asked for. a
        // is missing from the new list and is cleared, and d is added.
        manager.replaceExperiments(Arrays.asList(experiment("b", "2"), experiment("c", "1"), experiment("d", "1")));
        assertEquals(Arrays.asList("b=1", "c=1", "d=1"), analytics.names());

        // Adding e would make four entries against a limit of three, so the oldest, b, is evicted,
        // leaving c, d and e.
        manager.replaceExperiments(Arrays.asList(experiment("b", "1"), experiment("c", "1"), experiment("d", "1"),
                experiment("e", "1")));
        assertEquals(Arrays.asList("c=1", "d=1", "e=1"), analytics.names());
    }

    @Test
    public void badMapChangesNothingAndClearRemovesAll() throws Exception {
        manager.replaceExperiments(Collections.singletonList(experiment("a", "1")));
        Map<String, String> bad = experiment("b", "1");
        // Without variantId the map is invalid.
        bad.remove("variantId");
        try {
            manager.replaceExperiments(Arrays.asList(experiment("c", "1"), bad));
            fail();
        } catch (AbtException expected) {
            // c came first in the list and was valid, yet it was not added, so the bad map stopped
            // the whole call before any change.
            assertEquals(Collections.singletonList("a=1"), analytics.names());
        }

        manager.clearAllExperiments();
        assertEquals(0, analytics.stored.size());
    }
}
