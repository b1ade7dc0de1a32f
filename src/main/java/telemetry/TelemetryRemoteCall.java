package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.internal.RemoteCall;

/**
 * Remote call that hands one TelemetryData to the connected telemetry service and then completes
 * its task with a null result.
 */
public final class TelemetryRemoteCall implements RemoteCall {

    /**
     * Telemetry data.
     */
    public final TelemetryData data;

    /**
     * Create a remote call.
     *
     * @param data Telemetry data
     */
    public TelemetryRemoteCall(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        // The client and completion source arrive untyped; any other runtime type throws
        // ClassCastException here.
        BaseGmsClient serviceClient = (TelemetryServiceClient) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completionSource;

        // send data through the service proxy
        ((TelemetryServiceProxy) serviceClient.getService()).sendData(data);
        // this task has no results
        taskSource.setResult(null);
    }
}
