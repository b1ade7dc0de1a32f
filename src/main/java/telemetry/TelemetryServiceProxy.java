/*
 * Sends telemetry data to the remote service. It writes the interface token and then the data into
 * a parcel, and hands the parcel to transactOneway, so nothing is read back.
 */
package telemetry;

import base.BaseProxy;
import base.ParcelCodec;

import com.google.android.gms.common.internal.TelemetryData;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class TelemetryServiceProxy extends BaseProxy {
   public final void sendData(TelemetryData data) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelCodec.writeParcelable(parcel, data);
      this.transactOneway(1, parcel);
   }

   TelemetryServiceProxy(IBinder binder) {
      super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
   }
}
