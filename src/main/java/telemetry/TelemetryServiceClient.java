package telemetry;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import base.Features;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/**
 * Connection to the client telemetry service, found through the start action and the interface
 * descriptor below.
 */
public final class TelemetryServiceClient extends GmsClient {

    /**
     * Telemetry logging options of this client.
     */
    private final TelemetryLoggingOptions options;

    /**
     * Create a TelemetryServiceClient.
     *
     * @param context    The context
     * @param looper     The looper to be used to handle callbacks.
     * @param settings   The client settings
     * @param options    The telemetry logging options
     * @param connectedListener        The connection callbacks
     * @param connectionFailedListener The connection failure listener
     */
    public TelemetryServiceClient(Context context, Looper looper,
            ClientSettings settings, TelemetryLoggingOptions options,
            ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270,
                settings, connectedListener, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives no interface rather than a proxy around null.
        if (iBinder == null) {
            return null;
        }
        // In the same process, queryLocalInterface returns the local object, which is reused if it
        // is already a TelemetryServiceProxy. Otherwise a new proxy wraps the remote binder.
        IInterface localInterface = iBinder.queryLocalInterface(
                "com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof TelemetryServiceProxy ?
                (TelemetryServiceProxy) localInterface : new TelemetryServiceProxy(iBinder);
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor string TelemetryServiceProxy passes to its base class. A
        // mismatch stops the binder lookup above from finding the local interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    /**
     * Override the method to provide bundle of arguments for the
     * ClientTelemetry APIs.
     *
     * @return a bundle of arguments for the ClientTelemetry APIs.
     */
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The logging options travel with the connection request; a null options object throws
        // NullPointerException here.
        return options.zaa(); // zaa() is the served TelemetryLoggingOptions' own name for its bundle
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return Features.ALL_FEATURES;
    }
}
