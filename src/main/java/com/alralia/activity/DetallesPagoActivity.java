/*
 * Shows the receipt of one payment. onCreate sends a GET request with the invoice id from the
 * intent, and LoadDetallesTask (a CargaTask) copies the answer into a GroupDetails, adding one
 * InfoLink per concept and one TextEntry per VAT line. It then builds an array of row types and
 * gives both to PagoDetalleAdapter, which draws the rows from them.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.PagoDetalleAdapter;
import app.booking.GroupDetails;
import app.booking.InfoLink;
import app.booking.TextEntry;
import app.config.AppState;
import app.family.FamilyActivity;

/**
 * Recibo de un pago realizado (extra "idFactura"): cabecera, conceptos, desglose de IVA y totales,
 * con el botón que descarga el PDF del recibo.
 */
public class DetallesPagoActivity extends FamilyActivity {

    ProgressBar progressBar;
    RecyclerView detallesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_pago);
        resetTitle();

        progressBar = findViewById(R.id.progressBar);
        detallesList = findViewById(R.id.listaDetallesPago);
        detallesList.setLayoutManager(new LinearLayoutManager(this));

        new LoadDetallesTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Pagos/GetDetallesPago?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&idFactura=" + getIntent().getIntExtra("idFactura", 0)
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    class LoadDetallesTask extends CargaTask {

        LoadDetallesTask() {
            super(DetallesPagoActivity.this, progressBar);
        }

        @Override
        void mostrar(JSONObject respuesta) throws JSONException {
            GroupDetails recibo = new GroupDetails();
            recibo.number = respuesta.getString("Recibo");
            // Replacing "T" with a space turns an ISO-style date and time into one readable
            // string.
            recibo.date = respuesta.getString("Fecha").replace("T", " ");
            recibo.code = respuesta.getString("Codigo");
            // Every field here is required: a missing key throws JSONException, and CargaTask then
            // shows problemaRespuestaServidor, so no rows are drawn.
            recibo.receiptId = respuesta.getInt("IDRecibo");
            recibo.taxableBase = respuesta.getString("BaseImponible");
            recibo.vat = respuesta.getString("Iva");
            recibo.total = respuesta.getString("Total");

            JSONArray conceptos = respuesta.getJSONArray("Conceptos");
            for (int i = 0; i < conceptos.length(); i++) {
                InfoLink concepto = new InfoLink();
                concepto.title = conceptos.getJSONObject(i).getString("Concepto");
                // The euro sign is appended to the server's text as it comes, without reformatting
                // the number.
                concepto.amount = conceptos.getJSONObject(i).getString("Base") + "€";
                recibo.concepts.add(concepto);
            }
            JSONArray desglose = respuesta.getJSONArray("Desglose");
            for (int i = 0; i < desglose.length(); i++) {
                TextEntry linea = new TextEntry();
                // The percent sign is added to the rate, so for example "21" shows as "21%".
                linea.title = desglose.getJSONObject(i).getString("Iva") + "%";
                linea.vatAmount = desglose.getJSONObject(i).getString("ImporteIva");
                linea.subtitle = desglose.getJSONObject(i).getString("Base");
                linea.subtotal = desglose.getJSONObject(i).getString("Subtotal");
                recibo.breakdown.add(linea);
            }

            // Row types in the order PagoDetalleAdapter counts them: header, concepts,
            // breakdown heading, breakdown lines, footer.
            int[] tipos = new int[recibo.concepts.size() + recibo.breakdown.size() + 3];
            // With 2 concepts and 1 VAT line the array has 6 slots, filled as [0, 1, 1, 2, 3, 4];
            // fila ends at the last slot, so the footer always lands at the end.
            int fila = 0;
            tipos[fila++] = 0;
            for (int i = 0; i < recibo.concepts.size(); i++) tipos[fila++] = 1;
            tipos[fila++] = 2;
            for (int i = 0; i < recibo.breakdown.size(); i++) tipos[fila++] = 3;
            tipos[fila] = 4;

            // The progress bar is handed to the adapter, which owns it from here on.
            detallesList.setAdapter(new PagoDetalleAdapter(recibo, tipos, progressBar));
        }
    }
}
