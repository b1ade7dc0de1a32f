package experiments;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import android.content.Context;

import com.google.firebase.abt.AbtException;

import com.google.firebase.inject.Provider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the list of experiments of one origin, and persists those experiments to
 * the Firebase Analytics SDK as conditional user properties.
 */
public class ExperimentsManager {

    /**
     * The provider is queried on every use. It may yield null when Analytics is absent, which
     * ensureAnalyticsAvailable checks for.
     */
    private final Provider<AnalyticsConnector>  analyticsProvider;

    /**
     * Origin of the experiments.
     */
    private final String originName;

    /**
     * Maximum number of entries.
     */
    private Integer maxEntries;


    /**
     * The context is not kept. The entry limit is fetched lazily on first use.
     */
    public ExperimentsManager(Context context,
                              Provider<AnalyticsConnector> analyticsProvider,
                              String originService) {
        this.analyticsProvider = analyticsProvider;
        originName = originService;
        maxEntries = null;
    }

    /**
     * Adds the given experiments to the set of experiments that could be triggered.
     *
     * @param experiments the experiments that should be added
     */
    private void addExperiments(List<Experiment> experiments) {
        // Seeded with the experiments already stored, in the order the connector returns them. The
        // first-listed ones are cleared first when the limit is reached. With a limit of 3 and A,
        // B, C stored, adding D clears A, then adding E clears B.
        Deque<AnalyticsConnector.ConditionalUserProperty> remainingExperiments = new ArrayDeque(getExperiments());
        int maxExperiments = getMaxEntries();

        for (Experiment experiment : experiments) {
            // If there wasn't room to add the experiments, repeatedly delete the first
            // in the list that wasn't overwritten.
            while (remainingExperiments.size() >= maxExperiments) {
                clearExperiment(remainingExperiments.pollFirst().name);
            }

            AnalyticsConnector.ConditionalUserProperty property = experiment.toConditionalUserProperty(originName);
            setExperiment(property);

            // New entries join the tail, so experiments added in this call are cleared only after
            // all earlier ones.
            remainingExperiments.offer(property);
        }
    }

    /**
     * Converts every map before anything is changed. A map that Experiment.fromMap rejects aborts
     * the whole replace with AbtException.
     */
    private static List<Experiment> toExperiments(List<Map<String, String>> experimentMaps)
            throws AbtException {
        List<Experiment> experiments = new ArrayList<>();
        for (Map<String, String> experimentMap : experimentMaps) {
            experiments.add(Experiment.fromMap(experimentMap));
        }

        return experiments;
    }

    /**
     * Returns the most recent state of all active experiments the Analytics SDK is listening on
     * for this origin.
     *
     * @return List of Firebase experiments for this origin.
     */
    private List<AnalyticsConnector.ConditionalUserProperty> getExperiments() {
        // The connector is asked again each time, so the result reflects clears and sets already
        // made.
        return analyticsProvider.get().getConditionalUserProperties(originName, "");
    }

    /**
     * Returns a list of all experiments in the incoming list whose id does not match any of the
     * current active experiments.
     *
     * @param updatedExperimentList an updated list of experiments
     * @param existingExperimentNames a set containing names of existing experiments.
     * @return a list of all experiments in the incoming list that do not have a place yet.
     */
    private ArrayList<Experiment> filterNewExperiments(
            List<Experiment> updatedExperimentList,
            Set<String> existingExperimentNames) {
        ArrayList<Experiment> newExperiments = new ArrayList<>();

        for (Experiment experiment : updatedExperimentList) {
            // Experiment ids are compared with stored property names, so both must use the same
            // identifier.
            if (!(existingExperimentNames.contains(experiment.getExperimentId()))) {
                newExperiments.add(experiment);
            }
        }
        return newExperiments;
    }

    /**
     * Returns a list of all experiments in the current list of experiments whose name does not
     * match an entry in the updated list of experiments.
     *
     * @param existingExperiments the list of current experiments.
     * @param newExperimentNames a set of new experiment names.
     * @return list of experiments that are no longer needed.
     */
    private ArrayList<AnalyticsConnector.ConditionalUserProperty> filterStaleExperiments(
            List<AnalyticsConnector.ConditionalUserProperty> existingExperiments,
            Set<String> newExperimentNames) {

        ArrayList<AnalyticsConnector.ConditionalUserProperty> staleExperiments = new ArrayList<>();
        for (AnalyticsConnector.ConditionalUserProperty existingExperiment : existingExperiments) {
            if (!newExperimentNames.contains(existingExperiment.name)) {
                staleExperiments.add(existingExperiment);
            }
        }

        return staleExperiments;
    }

    /**
     * Cached after the first query, so the connector is asked for the limit once per manager.
     */
    private int getMaxEntries() {
        if (maxEntries == null) {
            maxEntries = analyticsProvider.get().getMaxUserProperties(originName);
        }

        return maxEntries.intValue();
    }

    private void clearExperiment(String experimentId) {
        analyticsProvider.get().clearConditionalUserProperty(experimentId, null, null);
    }

    private void clearExperiments(Collection<AnalyticsConnector.ConditionalUserProperty> experiments) {
        for (AnalyticsConnector.ConditionalUserProperty experiment : experiments){
            clearExperiment(experiment.name);
        }
    }

    /**
     * Updates the experiment state stored in the Analytics SDK to match the given data.
     *
     * <p>Experiments of the given list that are not active yet are added, and all active
     * experiments not in the given list are cleared.
     *
     * @param updatedExperiments this should be the full list of experiments being set, otherwise
     * experiments not in the provided list will be cleared.
     */

    private void updateExperiments(List<Experiment> updatedExperiments) throws AbtException {
        // An empty list means no experiment should stay active, so everything stored for this
        // origin is cleared.
        if (updatedExperiments.isEmpty()) {
            // Fast path.
            clearAllExperiments();
            return;
        }

        Set<String> updatedExperimentIds = new HashSet<>();
        for (Experiment exp : updatedExperiments) {
            updatedExperimentIds.add(exp.getExperimentId());
        }

        List<AnalyticsConnector.ConditionalUserProperty> existingExperiments = getExperiments();
        Set<String> existingExperimentIds = new HashSet<>();
        for (AnalyticsConnector.ConditionalUserProperty exp : existingExperiments) {
            existingExperimentIds.add(exp.name);
        }

        List<AnalyticsConnector.ConditionalUserProperty> oldExperimentsToClear = filterStaleExperiments(existingExperiments,
                updatedExperimentIds);

        // Experiments already stored under the same id are left as they are, even if their other
        // fields differ.
        List<Experiment> newExperiments = filterNewExperiments(updatedExperiments,
                existingExperimentIds);

        // Stale entries are cleared before new ones are added. This frees room, so addExperiments
        // has to evict as few as possible.
        clearExperiments(oldExperimentsToClear);
        addExperiments(newExperiments);
    }


    /**
     * Clears all experiments from Analytics.
     *
     * @throws AbtException when the Analytics SDK is not available
     */
    public void clearAllExperiments() throws AbtException {
        ensureAnalyticsAvailable();
        clearExperiments(getExperiments());
    }


    /**
     * Completely replaces all experiment state in Abt and Firebase analytics.
     *
     * @param allExperiments this will be the full list of active experiments after this is called.
     */
    public void replaceExperiments(List<Map<String, String>> allExperiments) throws AbtException {
        // Availability is checked before the argument, so a missing Analytics SDK is reported
        // ahead of a null list.
        ensureAnalyticsAvailable();
        if (allExperiments == null) {
            throw new IllegalArgumentException("The replacementExperiments list is null.");
        }

        // A null list is rejected above; an empty list clears every experiment of this origin.
        updateExperiments(toExperiments(allExperiments));
    }

    /**
     * Throws an exception if the underlying Analytics SDK is not available.
     *
     * @throws AbtException if the underlying {@link AnalyticsConnector} instance is not available.
     */
    private void ensureAnalyticsAvailable() throws AbtException {
        if (analyticsProvider.get() == null) {
            throw new AbtException(
                    "The Analytics SDK is not available. Please check that the Analytics SDK is "
                            + "included in your app dependencies.");
        }
    }

    private void setExperiment(AnalyticsConnector.ConditionalUserProperty condition) {
        analyticsProvider.get().setConditionalUserProperty(condition);
    }
}
