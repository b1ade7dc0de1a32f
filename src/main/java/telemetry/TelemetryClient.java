/*
 * Exposes telemetry logging as a GoogleApi client over the API assembled from the static key,
 * builder and name. Each log call wraps the data in a TelemetryRemoteCall and queues it as a
 * best-effort write, returning the task for that call.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;

import base.Features;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    public static final int NONE = 0;


    /**
     * Key of the Telemetry service client.
     */
    private static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY = new Api.ClientKey<TelemetryServiceClient>();

    /**
     * Declare the Telemetry client builder.
     */
    @SuppressWarnings("unchecked")
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> BUILDER = new TelemetryClientBuilder();

    /**
     * Declare the Telemetry api.
     */
    private static final Api<TelemetryLoggingOptions> API = new Api<TelemetryLoggingOptions>("ClientTelemetry.API", BUILDER, CLIENT_KEY);

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData data) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // The call declares the client-telemetry feature, and the next line stops the client from
        // trying to resolve that feature when the service lacks it.
        builder.setFeatures(Features.CLIENT_TELEMETRY);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRemoteCall(data));
        // The returned task has no result value: TelemetryRemoteCall completes it with null once
        // the data has been handed to the service proxy.
        return doBestEffortWrite(builder.build());
    }
}
