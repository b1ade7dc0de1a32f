/*
 * Builds the HTTPS addresses of four server operations. Each address joins the configured API
 * host, a shared path held in a string resource, and a fixed endpoint path.
 */
package app.booking;

import android.content.Context;

import app.config.AppState;
import com.psapp_pbenicassim.R;

public class ServerUrlProvider {
    private final Context context;
    public int apiVersion = 20180420;

    public ServerUrlProvider(Context context) {
        this.context = context;
    }


    public String bonosPurchaseUrl() {
        // The host is read from AppState.config on every call, so a changed configuration shows up
        // in the next address without rebuilding this object.
        return "https://" + AppState.config.getApiUrl() + context.getString(R.string.ruta_generica) + "Bonos/PutComprarBonoContenedorTPV";
    }

    public String creditsPurchaseUrl() {
        return "https://" + AppState.config.getApiUrl() + context.getString(R.string.ruta_generica) + "Creditos/PutComprarCreditoContenedorTPV";
    }

    public String tpvOperationUrl() {
        return "https://" + AppState.config.getApiUrl() + context.getString(R.string.ruta_generica) + "tpv/PutGenerarOperacionYContenedorTPV";
    }

    public String reservationUrl() {
        return "https://" + AppState.config.getApiUrl() + context.getString(R.string.ruta_generica) + "Reservas/PutIntentarReservarPistaContenedorTPV";
    }
}
