// Stand-in for play-services-base's internal table of API features (obfuscated, not public API).
// The feature version 1 is assumed.
package base;

import com.google.android.gms.common.Feature;

public final class Features {
    public static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL_FEATURES = {CLIENT_TELEMETRY};

    private Features() {
    }
}
