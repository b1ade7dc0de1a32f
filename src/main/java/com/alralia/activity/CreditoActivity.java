/*
 * Shows the active person's credit balance and history, and tops the credit up by card.
 * cargarCredito builds the GET URL, and LoadCreditoTask (a CargaTask) fills the balance text and
 * the history list. recargarCredito checks the amount typed in and sends the purchase through
 * CompraTask, which opens TPVActivity for result PAGO_TPV. When the payment returns RESULT_OK,
 * onActivityResult clears the amount field and loads the balance again.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.HistorialCreditosAdapter;
import app.booking.Credito;
import app.booking.ServerUrlProvider;
import app.config.AppState;
import app.family.FamilyActivity;

/**
 * Crédito del usuario: saldo, historial de movimientos y recarga con tarjeta por TPVActivity; al
 * volver del pago el saldo se recarga.
 */
public class CreditoActivity extends FamilyActivity {


    ProgressBar progressBar;
    TextView saldoText;
    EditText importeEdit;
    Button recargarButton;
    RecyclerView historialList;
    TextView sinHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credito);
        resetTitle();

        progressBar = findViewById(R.id.progressBar);
        saldoText = findViewById(R.id.saldoCredito);
        importeEdit = findViewById(R.id.importeRecarga);
        recargarButton = findViewById(R.id.botonRecargar);
        historialList = findViewById(R.id.listaHistorialCreditos);
        sinHistorial = findViewById(R.id.sinHistorial);

        historialList.setLayoutManager(new LinearLayoutManager(this));
        historialList.setNestedScrollingEnabled(false);
        recargarButton.setBackgroundColor(AppState.config.getButtonColor());
        recargarButton.setTextColor(AppState.config.getButtonTextColor());
        recargarButton.setOnClickListener(v -> recargarCredito());

        cargarCredito();
    }

    public void cargarCredito() {
        new LoadCreditoTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Creditos/GetCreditosXPersona?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    private void recargarCredito() {
        double importe;
        try {
            // The text is trimmed and a comma becomes a dot, so " 12,50 " parses to 12.5. Empty or
            // non-numeric text throws, and the amount becomes 0.
            importe = Double.parseDouble(importeEdit.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            importe = 0;
        }
        // Zero and negative amounts, including text that could not be parsed, stop here with a
        // toast and send no request.
        if (importe <= 0) {
            Toast.makeText(this, R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
            return;
        }
        // Locale.US keeps a dot separator whatever the device locale, and the amount is rounded to
        // two decimals: 12.5 goes as "12.50" and 3.456 as "3.46".
        new CompraTask(this, progressBar).execute(new ServerUrlProvider(this).creditsPurchaseUrl()
                + "?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&importe=" + String.format(Locale.US, "%.2f", importe)
                + "&tipoDePago=0"
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CompraTask.PAGO_TPV && resultCode == Activity.RESULT_OK) {
            // The field is cleared only after a paid top-up, so a cancelled payment keeps the
            // typed amount.
            importeEdit.setText("");
            cargarCredito();
        }
    }

    class LoadCreditoTask extends CargaTask {

        LoadCreditoTask() {
            super(CreditoActivity.this, progressBar);
        }

        @Override
        void mostrar(JSONObject respuesta) throws JSONException {
            // The balance is shown in the device locale with two decimals; for example 7.5 shows
            // as "7,50" in a Spanish locale.
            saldoText.setText(getString(R.string.saldo_credito,
                    String.format(Locale.getDefault(), "%.2f", respuesta.getDouble("cantidadCredito"))));

            List<Credito> creditos = new ArrayList<>();
            JSONArray lista = respuesta.getJSONArray("listaCreditos");
            for (int i = 0; i < lista.length(); i++) {
                // Each history entry is built by the Credito constructor straight from its JSON
                // object.
                creditos.add(new Credito(lista.getJSONObject(i)));
            }
            historialList.setAdapter(new HistorialCreditosAdapter(CreditoActivity.this, creditos));
            // An empty history hides nothing but shows the "no history" text under the empty list.
            sinHistorial.setVisibility(creditos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
