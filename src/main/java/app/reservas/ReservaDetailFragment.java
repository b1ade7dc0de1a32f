/*
 * Reads a Reservation from the arguments in onCreate, binds the view fields in onCreateView and
 * fills them in onResume through mostrarDatos, so those three calls must run in that order. The
 * cancel button posts a form through AnularTask, shows the server's answer in a dialog and then
 * returns to ActividadesLibresV2. The pay button requests pending payments through PagoTask, turns
 * the response into a TpvRequest and hands it to TPVActivity. Each task shows progressBar from its
 * constructor and hides it in onPostExecute. Each task drops its result once the fragment is no
 * longer added.
 */
package app.reservas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.psapp_pbenicassim.R;
import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.TPVActivity;
import com.alralia.gestores.SecretKeyManager;

import app.booking.TpvRequest;
import app.config.AppState;
import app.net.ApiClient;
import app.net2.HttpRequests;
import booking.model.Reservation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shows one reservation and lets the user cancel it or start paying for it. The reservation comes
 * from the arguments bundle and is read in onCreate, so instances should be made through newInstance.
 */
public class ReservaDetailFragment extends Fragment {
    private TextView fechaTextView;
    private TextView horaTextView;
    private TextView zonaTextView;
    private TextView actividadTextView;
    private TextView descripcionTextView;
    private TextView pendientePagoTextView;
    private TextView pendientePagoSubtextView;
    private ProgressBar progressBar;
    Button anularButton;
    Button pagarButton;
    /**
     * Copied from reserva in mostrarDatos; both network calls read the id from reserva directly
     * instead.
     */
    int idReserva;
    /**
     * Parses the API start and end timestamps once mostrarDatos has replaced the "T" between date
     * and time with a space. Like the formats below, it uses the default locale, so day and month
     * names come out in the device language.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Gives the weekday name, a comma and the two-digit day of the month; mostrarDatos capitalises
     * the first letter.
     */
    SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    /**
     * Only used to test whether the day of the month is below 10.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    Reservation reserva;

    private void onAnularClick(View view) {
        anularReserva(view);
    }
    private void onPagarClick(View view) {
        // Shown here before the task is created; the PagoTask constructor sets it visible again.
        this.progressBar.setVisibility(View.VISIBLE);
        pagarReserva(view);
    }

    public static ReservaDetailFragment newInstance(Reservation reserva) {
        ReservaDetailFragment fragment = new ReservaDetailFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate. Any mismatch leaves reserva null.
        args.putParcelable("reservaDetallada", reserva);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the views from reserva. It needs both onCreate and onCreateView to have run, so that reserva
     * and every view field are set.
     */
    private void mostrarDatos(){
        Date startDate = null;
        Date endDate = null;
        try {
            // A parse failure on either timestamp is only printed, and the method carries on
            // filling the remaining fields.
            startDate = dateTimeFormat.parse(this.reserva.getStartDateTime().replace("T", " "));
            endDate = dateTimeFormat.parse(this.reserva.getEndDateTime().replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();

        }
        this.zonaTextView.setText(reserva.getZone());
        this.actividadTextView.setText(reserva.getActivity());
        this.idReserva = this.reserva.getReservationId();
        // A timestamp that does not parse leaves its date null; date and hour are then not shown.
        if (startDate != null && endDate != null) {
            // The weekday name and the month name each get an upper-case first letter and are
            // joined as "<Weekday>, dd de <Month>". The month is lower-case in the default format
            // in some locales.
            String fechaReserva = dayNameFormat.format(startDate).substring(0,1).toUpperCase() + dayNameFormat.format(startDate).substring(1) + " de " + monthFormat.format(startDate).substring(0, 1).toUpperCase() + monthFormat.format(startDate).substring(1);
            // Single-digit days are shown without their leading zero
            if(Integer.parseInt(dayFormat.format(startDate)) < 10){
                // For day 7 the string holds "07", and removing every "0" leaves "7". Only the day
                // part holds a digit, so no other part of the string changes.
                fechaReserva = fechaReserva.replace("0", "");
            }
            this.fechaTextView.setText(fechaReserva);
            // The localised label is followed by the start and end times in 24-hour form, for
            // example "09:30 - 11:00".
            String hora = getString(R.string.hora) + ": " + timeFormat.format(startDate) + " - " + timeFormat.format(endDate);
            this.horaTextView.setText(hora);
        }
        String descripcion = reserva.getDescription();
        // A missing description is shown as empty text rather than passing null to the TextView.
        if(descripcion == null){
            descripcion = "";
        }
        this.descripcionTextView.setText(descripcion);

        // The pending-payment texts and the pay button are only ever made visible here, never
        // hidden, so for confirmed reservations the layout's own visibility applies.
        if(!reserva.isConfirmed()){
            this.pendientePagoTextView.setVisibility(View.VISIBLE);
            this.pendientePagoSubtextView.setVisibility(View.VISIBLE);
            this.pagarButton.setVisibility(View.VISIBLE);
        }
        // Runs at the end of every fill, so the bar shown by onPagarClick is hidden again when the
        // screen resumes.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_detalles_reserva, container, false);
        this.fechaTextView = view.findViewById(R.id.fecha);
        this.horaTextView = view.findViewById(R.id.hora);
        this.zonaTextView = view.findViewById(R.id.zona);
        this.actividadTextView = view.findViewById(R.id.actividad);
        this.descripcionTextView = view.findViewById(R.id.descripcion);
        this.pendientePagoTextView = view.findViewById(R.id.pendientePago);
        this.pendientePagoSubtextView = view.findViewById(R.id.pendientePagoSubtext);
        this.progressBar = view.findViewById(R.id.PB_loadingDetalles);
        this.anularButton = view.findViewById(R.id.BT_AnularReserva);
        this.pagarButton = view.findViewById(R.id.BT_PagarReserva);
        pagarButton.setOnClickListener(v -> onPagarClick(v));
        this.anularButton.setOnClickListener(v -> onAnularClick(v));
        return view;
    }

    @Override
    public void onResume() {
        // The view is refilled from reserva every time onResume runs, after the superclass call.
        super.onResume();
        this.mostrarDatos();
    }

    public void anularReserva(View view){
        // The key manager is scoped to the centre and is used for both secret key lookups below.
        SecretKeyManager manageKey = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this.requireContext());
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idInstalacion", Integer.toString(reserva.getInstallationId())));
        params.add(new BasicNameValuePair("idReserva", Integer.toString(reserva.getReservationId())));
        params.add(new BasicNameValuePair("idPersona", Integer.toString(AppState.getActivePersonId())));
        // The form body's secret key is looked up for AppState.installationId, while the one in
        // the URL is looked up for the reservation's own installation.
        params.add(new BasicNameValuePair("secretKey", manageKey.getSecretKey(AppState.installationId)));

        AnularTask desactivarReservaTask = new AnularTask(params);
        // The same four values are also sent in the query string, besides being sent as the form
        // body.
        final String url = "https://" +
                AppState.config.getApiUrl() +
                getString(R.string.ruta_generica) + "Reservas/PostAnularReserva?idInstalacion=" + reserva.getInstallationId() + "&idReserva=" + reserva.getReservationId() + "&idPersona=" + AppState.getActivePersonId() + "&secretKey=" + manageKey.getSecretKey(reserva.getInstallationId());
        // The request runs off the UI thread, and its response comes back in
        // AnularTask.onPostExecute on the UI thread.
        desactivarReservaTask.execute(url);
    }

    public void pagarReserva(View view){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The parameter list stays empty. The reservation, the person and origen=1 travel in the
        // URL, and the installation id is passed on to ApiClient.postParamsAsJson.
        PagoTask pagoTask = new PagoTask(params, reserva.getInstallationId());
        final String url ="https://" + getString(R.string.url_apibase) + "/api/activities/reservation/"+this.reserva.getReservationId()+"/pendingpayments?personID="+AppState.getActivePersonId()+"&origen=1";
        pagoTask.execute(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Runs before onCreateView and onResume, so reserva is set by the time mostrarDatos
            // reads it.
            this.reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    /**
     * Posts the cancel form in the background and then reports the outcome on the UI thread.
     */
    class AnularTask extends AsyncTask<String, String, String> {
        ArrayList<NameValuePair> params;

        public AnularTask(ArrayList<NameValuePair> params) {
            this.params = params;
            // Runs on the thread that creates the task, which here is the UI thread inside the
            // click handler.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String content) {
            // requireContext and getString throw once the fragment is detached, so a response that
            // arrives after the user leaves is dropped.
            if (!isAdded()) return;
            // Uses INVISIBLE, so the bar keeps its layout space, whereas PagoTask uses GONE.
            progressBar.setVisibility(View.INVISIBLE);
            if (content != null) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String tituloRespuesta;
                    // The response must hold a boolean "reservaRealizada" and a string "mensaje".
                    // A missing key or a non-JSON body throws, and the exception is only logged
                    // below, so no dialog appears.
                    if(jsonObject.getBoolean("reservaRealizada")){
                        tituloRespuesta = getString(R.string.ReservaAnuladaCorrectamente);
                    }else{
                        tituloRespuesta = getString(R.string.NoHaPodidoAnularReserva);
                    }
                    String mensajeRespuesta = jsonObject.getString("mensaje");
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext()).setTitle(tituloRespuesta).setMessage(mensajeRespuesta).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // After the user acknowledges, ActividadesLibresV2 is started and the
                            // current activity finished. The cast requires requireContext() to return an
                            // Activity.
                            Intent intent = new Intent(requireContext(), ActividadesLibresV2.class);
                            startActivity(intent);
                            ((Activity) ReservaDetailFragment.this.requireContext()).finish();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(Anular - onPostExecute) - " + e.getMessage());
                }
            } else {
                // A null response is reported to the user as no connection to the centre.
                Toast toast = Toast.makeText(requireContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];
            // Returns the raw response text, or whatever postForm gives back on failure, which
            // onPostExecute checks for null.
            String respuesta = HttpRequests.postForm(url, params);
            return respuesta;
        }
    }

    class PagoTask extends AsyncTask<String, String, String> {
        public int idInstalacion;
        ArrayList<NameValuePair> params;
        public PagoTask(ArrayList<NameValuePair> params, int idInstalacion) {
            progressBar.setVisibility(View.VISIBLE);
            this.params = params;
            this.idInstalacion = idInstalacion;
        }

        @Override
        protected void onPostExecute(String content) {
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            if (content != null) {
                try {
                    // Any failure while building the TpvRequest from the response falls through to
                    // the same no-connection toast as a null response.
                    TpvRequest peticionPago = new TpvRequest(content);
                    Intent iGoTPV = new Intent(ReservaDetailFragment.this.requireContext(), TPVActivity.class);
                    // These keys must match the ones TPVActivity reads. TpvRequest has to be
                    // storable as an Intent extra for the TPVOperacion entry.
                    iGoTPV.putExtra("tipoDePago", 0);
                    iGoTPV.putExtra("pagoViene", 1);
                    iGoTPV.putExtra("TPVOperacion", peticionPago);
                    startActivity(iGoTPV);
                }catch (Exception ee){
                    Toast.makeText(ReservaDetailFragment.this.requireContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ReservaDetailFragment.this.requireContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];
            String respuesta = ApiClient.postParamsAsJson(url, params, idInstalacion);
            return respuesta;
        }
    }
}
