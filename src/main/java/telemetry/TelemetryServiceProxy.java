package telemetry;

import base.BaseProxy;
import base.ParcelCodec;

import service.TelemetryData;

import android.os.IBinder;
import android.os.Parcel;

public final class TelemetryServiceProxy extends BaseProxy {
   public final void sendData(TelemetryData data) {
      Parcel p = this.obtainAndWriteInterfaceToken();
      // The interface token goes into the parcel before the data; the data follows it.
      ParcelCodec.writeParcelable(p, data);
      this.transactOneway(1, p);
   }

   TelemetryServiceProxy(IBinder binder) {
      super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
   }
}
