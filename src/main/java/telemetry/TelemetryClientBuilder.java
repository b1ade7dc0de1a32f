package telemetry;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/**
 * Builder registered with the ClientTelemetry Api; it creates one TelemetryServiceClient for each
 * connection.
 */
final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    /**
     * Build a client to Telemetry service.
     *
     * @param context  The base context
     * @param looper   The looper to be used to handle callbacks.
     * @param settings The client settings
     * @param options  The telemetry logging options
     * @return a new Telemetry client
     */
    @Override
    public final Api.Client buildClient(Context context,
            Looper looper, ClientSettings settings, Object options,
            ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
        // The builder contract passes options as Object; anything other than
        // TelemetryLoggingOptions throws ClassCastException.
        TelemetryLoggingOptions telemetryOptions = (TelemetryLoggingOptions) options;
        return new TelemetryServiceClient(context, looper, settings,
                telemetryOptions, connectedListener, connectionFailedListener);
    }
}
