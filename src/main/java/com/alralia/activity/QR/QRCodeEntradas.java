/*
 * Shows the access QR codes of the active person. Each resume fetches a JSON result for the
 * installation and the person, and splits it into the cuotasQR, bonosQR and reservasQR lists plus
 * a flag for the personal QR. onCreate binds the views, colours them from AppState.config and
 * hides every section. onResume calls loadQrEntries, which starts LoadEntradasTask, and its
 * onPostExecute then picks the visible sections and builds new adapters. When only the personal QR
 * applies, the screen forwards straight to QRCode and closes itself.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import app.adapters.QrListAdapter;

import app.booking.QrItem;

import app.config.AppState;
import app.config.ImageUtils;

import app.family.FamilyActivity;

import app.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//Pantalla principal del QR: muestra el QR personal y los QR de las entradas (cuotas, bonos y reservas)
public class QRCodeEntradas extends FamilyActivity {
    /**
     * One RecyclerView per QR category, and each one gets a new QrListAdapter after every
     * successful load.
     */
    RecyclerView bonosList;
    RecyclerView cuotasList;
    RecyclerView reservasList;
    /**
     * Card for the personal QR, whose child views nombreQR, fechaQR, sesionesQR and btnVerQR are
     * filled in onPostExecute.
     */
    RelativeLayout personalLayout;

    /**
     * Application context, set in onCreate and used by the task for intents, drawables and
     * adapters, so the task must not start before onCreate.
     */
    Context context;
    ProgressBar progressBar;

    TextView cuotasTitle;
    TextView bonosTitle;
    TextView reservasTitle;
    TextView personalTitle;
    TextView emptyText;

    /**
     * Reloads the QR data on every resume, so the lists reflect any change made while this screen
     * was in the background. The request carries both the installation id and the active
     * person id as query parameters.
     */
    public void loadQrEntries()
    {
        // The GET URL joins the url_apibase resource with installationId and the active person id,
        // both read at call time, so a person switch made before a resume is picked up.
        new LoadEntradasTask().execute(
                "https://" + getString(R.string.url_apibase) + "/api/access/qrcode/byid?installationid=" + AppState.installationId + "&personid=" + AppState.getActivePersonId());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code_entradas);
        resetTitle();

        context = getApplicationContext();
        bonosList = findViewById(R.id.listaQRBonos);
        cuotasList = findViewById(R.id.listaQRCuotas);
        reservasList = findViewById(R.id.listaQRReservas);
        personalLayout = findViewById(R.id.listaQRPersonas);
        progressBar = findViewById(R.id.pbqre);
        emptyText = findViewById(R.id.sinQR);
        cuotasTitle = findViewById(R.id.tituloCuotas);
        bonosTitle = findViewById(R.id.tituloBonos);
        reservasTitle = findViewById(R.id.tituloReservas);
        personalTitle = findViewById(R.id.tituloQRPersona);
        RelativeLayout rlayout = findViewById(R.id.frameQR);

        // The background drawable is loaded through ImageUtils by its numeric id.
        rlayout.setBackground(ImageUtils.loadDrawableById(11, getResources(), context));

        personalTitle.setText(getString(R.string.qr_personal));
        cuotasTitle.setTextColor(AppState.config.getPrimaryColor());
        cuotasTitle.setBackgroundColor(AppState.config.getSecondaryColor());
        bonosTitle.setTextColor(AppState.config.getPrimaryColor());
        bonosTitle.setBackgroundColor(AppState.config.getSecondaryColor());
        reservasTitle.setTextColor(AppState.config.getPrimaryColor());
        reservasTitle.setBackgroundColor(AppState.config.getSecondaryColor());
        personalTitle.setTextColor(AppState.config.getPrimaryColor());
        personalTitle.setBackgroundColor(AppState.config.getSecondaryColor());
        emptyText.setTextColor(AppState.config.getPrimaryColor());
        emptyText.setBackgroundColor(AppState.config.getSecondaryColor());
        // Nested scrolling is turned off so each list does not run a nested scroll of its own.
        bonosList.setNestedScrollingEnabled(false);
        cuotasList.setNestedScrollingEnabled(false);
        reservasList.setNestedScrollingEnabled(false);

        // Every section starts hidden, so nothing shows until the first response decides what to
        // display.
        bonosTitle.setVisibility(View.GONE);
        bonosList.setVisibility(View.GONE);
        cuotasTitle.setVisibility(View.GONE);
        cuotasList.setVisibility(View.GONE);
        reservasTitle.setVisibility(View.GONE);
        reservasList.setVisibility(View.GONE);
        personalTitle.setVisibility(View.GONE);
        personalLayout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new request is sent on every resume, including the first one after onCreate and each
        // return from QRCode.
        loadQrEntries();
    }

    //Solicita los datos de los QR
    class LoadEntradasTask extends AsyncTask<String, String, String> {
        /**
         * The constructor runs on the thread that calls execute, the UI thread here, so the
         * spinner shows before the request starts.
         */
        public LoadEntradasTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        //Si se pulsa el QR personal, se abre la pantalla para ver el QR
        private void openQrScreen(View v)
        {
            Intent intent = new Intent(context, QRCode.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        protected String doInBackground(String... params) {return ApiClient.getRequest(params[0]);}

        @Override
        protected void onPostExecute(String response) {
            // The spinner is hidden whatever the outcome.
            progressBar.setVisibility(View.INVISIBLE);

            // A null response shows a toast. A parse error is only logged and leaves the views as
            // they were.
            if (response != null) {
                try {
                    JSONObject result = new JSONObject(response);
                    Boolean personal = false;
                    ArrayList<QrItem> bonos = new ArrayList<>();
                    ArrayList<QrItem> cuotas = new ArrayList<>();
                    ArrayList<QrItem> reservas = new ArrayList<>();

                    // All data sits under "result", and a missing "result" throws into the catch.
                    // Every inner key is optional: a missing key leaves its list empty and
                    // personal false.
                    JSONObject qrResponse = result.getJSONObject("result");

                    if(qrResponse.has("mostrarQRPersonal")){
                        personal = qrResponse.getBoolean("mostrarQRPersonal");
                    }
                    if(qrResponse.has("cuotasQR")){
                        JSONArray cuotasArray = qrResponse.getJSONArray("cuotasQR");
                        cuotas.addAll(QrItem.parseList(cuotasArray));
                    }
                    if(qrResponse.has("bonosQR")){
                        JSONArray bonosArray = qrResponse.getJSONArray("bonosQR");
                        bonos.addAll(QrItem.parseList(bonosArray));
                    }
                    if(qrResponse.has("reservasQR")){
                        JSONArray reservasArray = qrResponse.getJSONArray("reservasQR");
                        reservas.addAll(QrItem.parseList(reservasArray));
                    }

                    //Hay QR de entradas
                    boolean existenQR = bonos.size() > 0 || reservas.size() > 0 || cuotas.size() > 0;

                    //Ocultamos las listas
                    bonosTitle.setVisibility(View.GONE);
                    // Everything is hidden again because an earlier resume may have shown sections
                    // that the new data no longer has.
                    bonosList.setVisibility(View.GONE);
                    cuotasTitle.setVisibility(View.GONE);
                    cuotasList.setVisibility(View.GONE);
                    reservasTitle.setVisibility(View.GONE);
                    reservasList.setVisibility(View.GONE);
                    personalTitle.setVisibility(View.GONE);
                    personalLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);

                    //Si no hay QR personal y no hay QR de entradas mostramos el mensaje de que no hay nada que ver
                    if (!personal && !existenQR) {
                        // Decision table: no personal QR and no entries shows the empty text;
                        // personal only forwards to QRCode; any entries fall through to the
                        // section setup below.
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    //Si solo es el QR personal se salta esta pantalla y entramos directamente
                    if (personal && !existenQR) {
                        // CLEAR_TOP together with finish means going back does not return to this
                        // otherwise empty screen.
                        Intent intent = new Intent(context, QRCode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        // The return skips the adapter setup, since this activity is closing.
                        return;
                    }

                    //Mostramos también el QR personal
                    if (personal) {
                        //Añadimos el QR personal con los datos del usuario
                        TextView nombre = personalLayout.findViewById(R.id.nombreQR);
                        TextView fecha = personalLayout.findViewById(R.id.fechaQR);
                        TextView sesiones = personalLayout.findViewById(R.id.sesionesQR);
                        Button verqr = personalLayout.findViewById(R.id.btnVerQR);

                        // The card shows the first and last name from AppState.userProfile.
                        nombre.setText(AppState.userProfile.getFirstName() + " " + AppState.userProfile.getLastName());

                        //En el QR de una persona no necesitamos la fecha y el numero
                        fecha.setText("");
                        sesiones.setText("");

                        // The card inverts the title colours, using a primary background with
                        // secondary text.
                        personalLayout.setBackgroundColor(AppState.config.getPrimaryColor());
                        nombre.setTextColor(AppState.config.getSecondaryColor());
                        fecha.setTextColor(AppState.config.getSecondaryColor());
                        sesiones.setTextColor(AppState.config.getSecondaryColor());
                        verqr.setTextColor(AppState.config.getPrimaryColor());
                        verqr.setBackgroundColor(AppState.config.getSecondaryColor());

                        // The icon is loaded by numeric id and tinted with the primary colour. Its
                        // bounds are set to 60x60 pixels because setCompoundDrawables draws with
                        // the bounds already on the drawable.
                        Drawable drawable = ImageUtils.loadDrawableById(122, context.getResources(), context);
                        drawable.setColorFilter(AppState.config.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                        drawable.setBounds(0, 0, 60, 60);
                        verqr.setCompoundDrawables(drawable, null, null, null);
                        // The button opens the personal QR screen through openQrScreen.
                        verqr.setOnClickListener(this::openQrScreen);

                        emptyText.setVisibility(View.GONE);
                        personalTitle.setVisibility(View.VISIBLE);
                        personalLayout.setVisibility(View.VISIBLE);
                    }

                    // A section is shown only when its list has at least one item. For example,
                    // two bonos and zero cuotas show only the bonos title and list.
                    if(bonos.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        bonosTitle.setVisibility(View.VISIBLE);
                        bonosList.setVisibility(View.VISIBLE);
                    }

                    if(cuotas.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        cuotasTitle.setVisibility(View.VISIBLE);
                        cuotasList.setVisibility(View.VISIBLE);
                    }

                    if(reservas.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        reservasTitle.setVisibility(View.VISIBLE);
                        reservasList.setVisibility(View.VISIBLE);
                    }

                    //Mostramos las listas con los QR de las cuotas, bonos y reservas
                    cuotasList.setLayoutManager(new LinearLayoutManager(context));
                    // Adapters are attached to all three lists, including empty and hidden ones,
                    // and are rebuilt on each load.
                    QrListAdapter cuotasAdapter = new QrListAdapter(context, cuotas);
                    cuotasList.setAdapter(cuotasAdapter);

                    bonosList.setLayoutManager(new LinearLayoutManager(context));
                    QrListAdapter bonosAdapter = new QrListAdapter(context, bonos);
                    bonosList.setAdapter(bonosAdapter);

                    reservasList.setLayoutManager(new LinearLayoutManager(context));
                    QrListAdapter reservasAdapter = new QrListAdapter(context, reservas);
                    reservasList.setAdapter(reservasAdapter);


                } catch (Exception e) {
                    // Any JSON or view error is logged under the "QR" tag, and the screen keeps
                    // whatever visibility it had reached.
                    Log.e("QR", e.toString());
                }
            } else {
                // Shown when ApiClient returned null. The screen stays open with its previous
                // contents.
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }
}
