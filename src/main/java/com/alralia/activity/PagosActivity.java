/*
 * Shows the active person's pending and completed payments, and pays the pending ones marked by
 * card. cargarPagos builds the GET URL, and LoadPagosTask (a CargaTask) fills both lists through
 * CustomerParser and creates pendientesAdapter. The pay button is enabled by the adapter's
 * selection listener or by the select-all box. pagarSeleccionados sends the marked notes to
 * TPVActivity, and when the payment returns RESULT_OK, onActivityResult clears the select-all box
 * and reloads.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.PagosPendientesAdapter;
import app.adapters.PagosRealizadosAdapter;
import app.config.AppState;
import app.family.FamilyActivity;
import app.net2.CustomerParser;
import booking.model.ChargeNote;
import booking.model.Venue;

/**
 * Pagos del usuario: los pendientes, que se pueden marcar y pagar con tarjeta en TPVActivity, y
 * los realizados, cuyo recibo se abre en DetallesPagoActivity.
 */
public class PagosActivity extends FamilyActivity {

    /**
     * This request code is separate from CompraTask.PAGO_TPV, although both are 1; this screen
     * only compares its own.
     */
    private static final int PAGO_TPV = 1;

    ProgressBar progressBar;
    RecyclerView pendientesList;
    RecyclerView realizadosList;
    TextView sinPendientes;
    TextView sinRealizados;
    CheckBox seleccionarTodos;
    Button pagarButton;

    PagosPendientesAdapter pendientesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos);
        resetTitle();

        progressBar = findViewById(R.id.progressBar);
        pendientesList = findViewById(R.id.listaPagosPendientes);
        realizadosList = findViewById(R.id.listaPagosRealizados);
        sinPendientes = findViewById(R.id.sinPagosPendientes);
        sinRealizados = findViewById(R.id.sinPagosRealizados);
        seleccionarTodos = findViewById(R.id.seleccionarTodos);
        pagarButton = findViewById(R.id.botonPagar);

        pendientesList.setLayoutManager(new LinearLayoutManager(this));
        realizadosList.setLayoutManager(new LinearLayoutManager(this));
        pendientesList.setNestedScrollingEnabled(false);
        realizadosList.setNestedScrollingEnabled(false);

        pagarButton.setBackgroundColor(AppState.config.getButtonColor());
        pagarButton.setTextColor(AppState.config.getButtonTextColor());
        // The button stays disabled until something is marked, so pagarSeleccionados is not
        // reached before pendientesAdapter exists.
        pagarButton.setEnabled(false);
        pagarButton.setOnClickListener(v -> pagarSeleccionados());
        // Before the first load the adapter is null, so the box does nothing. Checking it enables
        // paying only if there is at least one pending item, and unchecking it disables paying.
        seleccionarTodos.setOnCheckedChangeListener((button, checked) -> {
            if (pendientesAdapter != null) {
                pendientesAdapter.setSelectAll(checked);
                pendientesAdapter.notifyDataSetChanged();
                pagarButton.setEnabled(checked && pendientesAdapter.getItemCount() > 0);
            }
        });

        cargarPagos();
    }

    public void cargarPagos() {
        new LoadPagosTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Pagos/GetPagosXPersona?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    /**
     * Las notas marcadas van a TPVActivity, que las paga por la API de pagos pendientes cuando
     * tienen movimiento y si no por la de notas de cargo.
     */
    private void pagarSeleccionados() {
        List<ChargeNote> seleccion = pendientesAdapter.getSelectedItems();
        List<String> notas = new ArrayList<>();
        List<String> movimientos = new ArrayList<>();
        for (ChargeNote nota : seleccion) {
            notas.add(String.valueOf(nota.getChargeNoteId()));
            // A movement id of 0 means the note has no movement, so it is left out of the movement
            // list.
            if (nota.getMovementId() != 0) movimientos.add(String.valueOf(nota.getMovementId()));
        }
        // With nothing marked, nothing is sent.
        if (notas.isEmpty()) return;

        Intent intent = new Intent(this, TPVActivity.class);
        intent.putExtra("tipoDePago", 0);
        intent.putExtra("pagoViene", 0);
        intent.putExtra("IdsNotasDeCargo", TextUtils.join(",", notas));
        // Movement ids are sent only when every note has one. For example, notes 5 and 8 with
        // movements 11 and 0 send only "5,8", so the payment goes by charge notes.
        if (movimientos.size() == notas.size()) {
            intent.putExtra("IdsMovimientos", TextUtils.join(",", movimientos));
        }
        startActivityForResult(intent, PAGO_TPV);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAGO_TPV && resultCode == Activity.RESULT_OK) {
            // Unchecking the box fires its listener, which clears the old adapter's selection and
            // disables the button before the reload.
            seleccionarTodos.setChecked(false);
            cargarPagos();
        }
    }

    class LoadPagosTask extends CargaTask {

        LoadPagosTask() {
            super(PagosActivity.this, progressBar);
        }

        @Override
        void mostrar(JSONObject respuesta) throws JSONException {
            CustomerParser parser = new CustomerParser();
            // A missing array throws, and CargaTask then shows problemaRespuestaServidor while the
            // previous lists stay on screen.
            List<ChargeNote> pendientes = parser.parsePendingPayments(respuesta.getJSONArray("listaPagosPendientes"));
            List<Venue> realizados = parser.parseTransactions(respuesta.getJSONArray("listaPagosRealizados"));

            pendientesAdapter = new PagosPendientesAdapter(PagosActivity.this, pendientes);
            // The button follows the adapter's selection state; the note passed to the listener is
            // not used here.
            pendientesAdapter.setSelectionListener((haySeleccion, nota) -> pagarButton.setEnabled(haySeleccion));
            pendientesList.setAdapter(pendientesAdapter);
            realizadosList.setAdapter(new PagosRealizadosAdapter(PagosActivity.this, realizados));
            // A fresh adapter starts with nothing marked, so the button is reset to disabled after
            // each load.
            pagarButton.setEnabled(false);

            sinPendientes.setVisibility(pendientes.isEmpty() ? View.VISIBLE : View.GONE);
            // With no pending payments, the select-all box and the pay button are hidden along
            // with the empty list.
            seleccionarTodos.setVisibility(pendientes.isEmpty() ? View.GONE : View.VISIBLE);
            pagarButton.setVisibility(pendientes.isEmpty() ? View.GONE : View.VISIBLE);
            sinRealizados.setVisibility(realizados.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
