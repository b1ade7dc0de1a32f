/*
 * Shows the active person's passes and the passes on sale, and sells one. cargarBonos builds the
 * GET URL, and LoadBonosTask (a CargaTask) parses both arrays and sets the two adapters. Tapping a
 * pass on sale opens a confirmation dialog, and comprarBono then sends the purchase through
 * CompraTask, which opens TPVActivity for result PAGO_TPV. onActivityResult reloads the lists only
 * when the payment returns RESULT_OK. compraAdapter is created in mostrar, and its click listener
 * is attached there too, so the dialog can only open after a successful load.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.gestores.SecretKeyManager;
import com.psapp_pbenicassim.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.BonoCompraAdapter;
import app.adapters.PassesAdapter;
import app.booking.ServerUrlProvider;
import app.booking.Voucher;
import app.booking.VoucherAmount;
import app.config.AppState;
import app.family.FamilyActivity;

/**
 * Bonos del usuario (sesiones que le quedan, caducidad y usos) y bonos a la venta; comprar uno
 * pasa por la pasarela de pago (TPVActivity) y, pagado, el bono aparece en la lista.
 */
public class BonosActivity extends FamilyActivity {


    ProgressBar progressBar;
    RecyclerView bonosList;
    RecyclerView bonosCompraList;
    TextView sinBonos;
    TextView sinBonosCompra;
    BonoCompraAdapter compraAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonos);
        resetTitle();

        progressBar = findViewById(R.id.progressBar);
        bonosList = findViewById(R.id.listaBonos);
        bonosCompraList = findViewById(R.id.listaBonosCompra);
        sinBonos = findViewById(R.id.sinBonos);
        sinBonosCompra = findViewById(R.id.sinBonosCompra);

        // Nested scrolling is turned off for both lists, so neither list runs its own nested
        // scroll and they move with the screen as a whole.
        bonosList.setLayoutManager(new LinearLayoutManager(this));
        bonosCompraList.setLayoutManager(new LinearLayoutManager(this));
        bonosList.setNestedScrollingEnabled(false);
        bonosCompraList.setNestedScrollingEnabled(false);

        cargarBonos();
    }

    public void cargarBonos() {
        new LoadBonosTask().execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Bonos/GetBonosXPersona?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    /**
     * compraAdapter is never null here, because this method is reached only through the listener
     * set on compraAdapter in mostrar.
     */
    private void onBonoSelected(VoucherAmount bono) {
        new AlertDialog.Builder(this)
                .setTitle(bono.name)
                .setMessage(getString(R.string.pregunta_comprar_bono, compraAdapter.formatNumber(bono.amount)))
                .setPositiveButton(R.string.comprar, (dialog, which) -> comprarBono(bono))
                .setNegativeButton(R.string.cancelar, null)
                .create().show();
    }

    /**
     * The pass and the price option both come from the chosen VoucherAmount, and tipoDePago is
     * always 0. CompraTask calls startActivityForResult on this activity, so the result comes back
     * to onActivityResult below.
     */
    private void comprarBono(VoucherAmount bono) {
        new CompraTask(this, progressBar).execute(new ServerUrlProvider(this).bonosPurchaseUrl()
                + "?idInstalacion=" + AppState.installationId
                + "&idPersona=" + AppState.getActivePersonId()
                + "&idBono=" + bono.voucherId
                + "&idBonoImporte=" + bono.amountId
                + "&tipoDePago=0"
                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed payment leaves both lists as they are.
        if (requestCode == CompraTask.PAGO_TPV && resultCode == Activity.RESULT_OK) {
            cargarBonos();
        }
    }

    class LoadBonosTask extends CargaTask {

        LoadBonosTask() {
            super(BonosActivity.this, progressBar);
        }

        @Override
        void mostrar(JSONObject respuesta) throws JSONException {
            // Only passes that have not expired are listed.
            List<Voucher> bonos = new ArrayList<>();
            // A missing array throws, and CargaTask then shows problemaRespuestaServidor. The
            // adapters are set only after both arrays parse, so a bad answer changes nothing on
            // screen.
            JSONArray listaBonos = respuesta.getJSONArray("listaBonos");
            for (int i = 0; i < listaBonos.length(); i++) {
                Voucher bono = new Voucher();
                bono.fromJson(listaBonos.getJSONObject(i));
                if (bono.valid) bonos.add(bono);
            }
            List<VoucherAmount> aLaVenta = new ArrayList<>();
            JSONArray listaVenta = respuesta.getJSONArray("listaBonosALaVenta");
            for (int i = 0; i < listaVenta.length(); i++) {
                VoucherAmount bono = new VoucherAmount();
                bono.fromJson(listaVenta.getJSONObject(i));
                aLaVenta.add(bono);
            }

            // Each reload replaces both adapters, and compraAdapter, with new ones built from the
            // latest answer.
            bonosList.setAdapter(new PassesAdapter(BonosActivity.this, bonos));
            compraAdapter = new BonoCompraAdapter(BonosActivity.this, aLaVenta);
            compraAdapter.setOnBonoClickListener(bono -> onBonoSelected(bono));
            bonosCompraList.setAdapter(compraAdapter);

            // Each empty list shows its own "none" text, and that text is hidden again once items
            // arrive.
            sinBonos.setVisibility(bonos.isEmpty() ? View.VISIBLE : View.GONE);
            sinBonosCompra.setVisibility(aLaVenta.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
