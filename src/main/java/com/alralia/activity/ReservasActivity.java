/*
 * Runs the reservations screen: it loads the active person's current reservations and bookable
 * activities from the booking API and shows them in a list fragment inside the fl1 container. From
 * there the user can go from search to a time-and-zone grid, then to a confirmation, then to
 * payment, and can also cancel a reservation. Every server call is an inner AsyncTask that shows
 * the progress bar, sets the shared cargando flag in its background step, and in onPostExecute
 * parses the JSON, swaps fragments and clears the flag. The listener methods that start work call
 * comprobarCargando first, so no new request starts while another is running. After a payment
 * launch or a cancellation, recargarAlReanudar or anulando makes onResume reload the list.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.booking2.Booking;
import app.booking2.ItemOption;
import app.booking2.Menu2;
import app.booking2.Supplement;
import app.booking2.SupplementGroup;
import app.booking.TpvRequest;
import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net2.HttpRequests;
import tpv.OperacionTPV;
import tpv.OperacionTPVBasica;
import booking.model.FreeActivity;
import booking.model.Reservation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.psapp_pbenicassim.R;
import com.alralia.gestores.SecretKeyManager;
import reservations.ui.ConfirmarReservaFragment;
import reservations.ui.NewReservationFragment;
import reservations.ui.ReservasCuadranteFragment;
import reservations.ui.ReservationDetailFragment;
import reservations.ui.ReservationListFragment;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de reservas del usuario: muestra sus reservas activas y permite
 * crear una nueva reserva, anularla o pagarla.
 */
public class ReservasActivity extends FamilyActivity implements ConfirmarReservaFragment.PaymentRequestListener, ReservasCuadranteFragment.ReservaSelectionListener, NewReservationFragment.SearchListener, ReservationListFragment.ListReadyListener, ReservationDetailFragment.DetailListener, ReservasCuadranteFragment.HostListener, ReservationListFragment.ReservationClickListener {

    /**
     * Shown by each task's constructor before it runs and hidden again at the start of its
     * onPostExecute.
     */
    ProgressBar progressBar;
    /**
     * Replaced with a new list on each successful load in LoadReservasTask. It stays null until
     * the first load succeeds.
     */
    ArrayList<Reservation> reservas;
    /**
     * Bookable activities from the same load. They are handed to NewReservationFragment when a new
     * reservation is started.
     */
    ArrayList<FreeActivity> actividades;
    RecyclerView recyclerView;
    /**
     * The fl1 container that holds whichever fragment is current (list, search, grid, confirmation
     * or detail). LoadReservasTask hides it while loading.
     */
    FrameLayout frameLayout;
    LinearLayout botones;
    Button nuevaReservaButton, historialButton;
    TextView noReservasText;
    Fragment listaFragment;
    /**
     * Kept so that AnularReservaTask can remove the detail fragment after a cancellation is
     * acknowledged.
     */
    Fragment detalleFragment;
    Context context;
    /**
     * Set in onCreate from the config, or from AppState.installationId when the config value is
     * not positive. Every later query uses it.
     */
    int idInstalacion = 0;
    /**
     * Stays -1 until a reservation is opened from the list. anular sends this id as the
     * reservation to cancel.
     */
    public int idReservaSeleccionada = -1;

    boolean sinReservas = false;
    /**
     * Set just before TPVActivity is launched, so that coming back to this screen triggers a
     * reload in onResume. It is cleared there.
     */
    boolean recargarAlReanudar = false;
    /**
     * Busy flag shared by all tasks. It is set on the background thread and cleared in
     * onPostExecute, and comprobarCargando reads it to refuse overlapping requests.
     */
    boolean cargando = false;
    boolean datosCargados = false;
    /**
     * Set when a cancellation is sent and cleared only in onResume. Until then, the next resume
     * also reloads the reservations.
     */
    boolean anulando = false;

    /**
     * Opens the new-reservation search fragment with the bookable activities. It is refused while
     * a task is running.
     */
    public void nuevaReserva(View view)
    {
        if (comprobarCargando()) return;

        if (!datosCargados)
            return;

        NewReservationFragment fragment = NewReservationFragment.newInstance(actividades);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit. The last two play when Back
        // pops this entry.
        transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_left);
        transaction.replace(R.id.fl1, fragment);

        // Adding the transaction to the back stack lets Back return to the reservation list.
        transaction.addToBackStack(null);
        transaction.commit();

        // The list buttons are hidden while the search is on screen. onListReady and
        // recargarReservas make them visible again.
        botones.setVisibility(View.INVISIBLE);
        noReservasText.setVisibility(View.INVISIBLE);

        // sinReservas becomes true only when the loaded list is empty. It is left as it was if
        // nothing has been loaded yet.
        if(reservas != null)
            sinReservas = reservas.size() > 0 ? false : true;
    }

    /**
     * Sends the cancellation for idReservaSeleccionada. It sets anulando first so that the next
     * onResume also reloads the list.
     */
    public void anular(View view) {
        anulando = true;
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, ReservasActivity.this);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idInstalacion", Integer.toString(idInstalacion)));
        nameValuePairs.add(new BasicNameValuePair("idReserva", Integer.toString(idReservaSeleccionada)));
        nameValuePairs.add(new BasicNameValuePair("idPersona", Integer.toString(AppState.getActivePersonId())));
        nameValuePairs.add(new BasicNameValuePair("secretKey", secretKeyManager.getSecretKey(idInstalacion)));

        // The same four values go both into the query string and into the form fields that
        // AnularReservaTask posts.
        new AnularReservaTask(nameValuePairs).execute("https://" + AppState.config.getApiUrl() +
                            this.getString(R.string.ruta_generica) + "Reservas/PostAnularReserva?idInstalacion=" + idInstalacion + "&idReserva="
                            + idReservaSeleccionada + "&idPersona=" + AppState.getActivePersonId() + "&secretKey=" + secretKeyManager.getSecretKey(idInstalacion));
    }

    /**
     * Opens the reservation history in WebViewActivity. It builds the target from the config login
     * URL plus a fixed external-login path, and passes redirection type 2 and the URL as extras.
     */
    public void abrirReservasWeb() {
        String url;
        url = AppState.config.getLoginUrl() + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fReservas%2fMisReservas%3fintegration%3dtrue&integration=true";
        Intent web = new Intent(getApplicationContext(), WebViewActivity.class);
        web.putExtra("tipoRedireccion", 2);
        web.putExtra("ir", url);
        startActivity(web);
    }

    /**
     * Returns true when the caller must stop, meaning a task is running or data is not marked as
     * loaded. It also shows a "please wait" toast in that case, so callers only need to return.
     */
    public boolean comprobarCargando() {
        if (cargando || !datosCargados)
            Toast.makeText(context, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();

        return cargando || !datosCargados;
    }

    /**
     * El usuario ha tocado una actividad reservable del grid: carga los
     * precios y abre la confirmación
     */
    @Override
    public void solicitarReserva(final Booking booking, int idZona) {
    // The installation id falls back to AppState.installationId when idInstalacion is not
    // positive. The secret key, however, always uses AppState.installationId, and idZona is sent
    // from booking.zoneId.
    if(!comprobarCargando()) {
        //Obtenemos los detalles de la reserva
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, ReservasActivity.this);
        // The installation id in the query falls back when idInstalacion is not positive. For
        // example, if idInstalacion is 0 and AppState.installationId is 7, the query carries
        // idInstalacion=7.
        LoadDetallesTask loadDetallesTask = new ReservasActivity.LoadDetallesTask(booking);
        loadDetallesTask.execute("https://" + AppState.config.getApiUrl() +
                                getString(R.string.ruta_generica) + "Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=" +
                                (idInstalacion > 0 ? idInstalacion : AppState.installationId) + "&idActividad=" + booking.id + "&idPersona=" + AppState.getActivePersonId() + "&idTipoCliente=" + AppState.getActiveCustomerTypeId() +
                                "&fechaHoraDeseada=" + booking.time + "&secretKey=" + secretKeyManager.getSecretKey(AppState.installationId) + "&idZona=" + booking.zoneId);

    }
    }

    /**
     * The search fragment builds the whole URL. Only the activity's name and id are carried over to the
     * grid fragment.
     */
    @Override
    public void onSearch(String url, String nombreActividad, int idActividad, int accion) {
        // When the activity is busy, the search is dropped; comprobarCargando has already shown
        // the waiting toast.
        if(!comprobarCargando()) {
            ReservasActivity.LoadHorariosTask loadHorariosTask = new ReservasActivity.LoadHorariosTask(nombreActividad,idActividad);
            loadHorariosTask.execute(url);
        }
    }

    /**
     * Clears the whole fragment back stack, then fetches the reservations again. LoadReservasTask
     * then installs a fresh list fragment as the only content.
     */
    public void recargarReservas() {
        // Reiniciamos el backstack antes de recargar las reservas
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Cargamos las reservas
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, context);
        // The query carries the installation, the active person, the customer type and a secret
        // key for the same installation.
        LoadReservasTask loadReservasTask = new LoadReservasTask();
        loadReservasTask.execute("https://" + AppState.config.getApiUrl() + this.getString(R.string.ruta_generica) +
                                 "Reservas/GetDatosReservasXPersona?idInstalacion=" + idInstalacion + "&idPersona=" + AppState.getActivePersonId() +
                                 "&tipoDeCliente=" + AppState.getActiveCustomerTypeId() + "&secretKey=" + secretKeyManager.getSecretKey(idInstalacion));
        // Recolocamos los botones que se ocultan al mostrar el detalle de una reserva
        botones.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The views found below all come from this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_reservas);

        resetTitle();
        setTitle(AppState.config.getAppTitle());

        context = this;
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noReservasText = (TextView) findViewById(R.id.noReservas);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        frameLayout = (FrameLayout) findViewById(R.id.fl1);
        nuevaReservaButton = (Button)findViewById(R.id.botonNuevaReserva);
        historialButton = (Button)findViewById(R.id.botonHistorial);
        botones = (LinearLayout)findViewById(R.id.contenedorBotones) ;

        //Si el centro no tiene URL de login, ocultamos el boton de historial de reservas
        if(AppState.config.getLoginUrl().equals(""))
        {
            historialButton.setVisibility(View.GONE);
        }

        findViewById(R.id.relres).setBackground(ImageUtils.loadDrawableById(11, getResources(), getApplicationContext()));
        findViewById(R.id.relres2).setBackground(ImageUtils.loadDrawableById(12, getResources(), getApplicationContext()));

        //Modificamos colores
        Resources res = this.getResources();
        //Recuperamos la imagen
        Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.marco_transparente, null);
        // The primary color is applied to the frame drawable. The same Drawable object is then set
        // on both buttons, so any later change to it shows on both.
        if (drawable != null)
            drawable.setColorFilter(AppState.config.getPrimaryColor(), android.graphics.PorterDuff.Mode.DST_ATOP);
        nuevaReservaButton.setBackground(drawable);
        historialButton.setBackground(drawable);

        //Recuperamos e iniciamos el icono
        Drawable plusIcon =  ResourcesCompat.getDrawable(res, R.drawable.mas_blanco, null);
        Drawable scaledPlusIcon = ImageUtils.scaleDrawable(plusIcon, 32, 32,  getApplicationContext());
        // The plus icon is scaled and tinted with the icon color using MULTIPLY.
        scaledPlusIcon.setColorFilter(AppState.config.getIconColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

        //Asignamos la imagen al boton
        Drawable[] nuevaReservaDrawables = nuevaReservaButton.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom. Only the left slot is replaced
        // and the other three are kept as they were.
        nuevaReservaButton.setCompoundDrawablesWithIntrinsicBounds(scaledPlusIcon, nuevaReservaDrawables[1], nuevaReservaDrawables[2], nuevaReservaDrawables[3]);

        //Recuperamos e iniciamos el icono
        Drawable historyIcon =  ResourcesCompat.getDrawable(res, R.drawable.history_white, null);
        Drawable scaledHistoryIcon = ImageUtils.scaleDrawable(historyIcon, 32, 32,  getApplicationContext());
        scaledHistoryIcon.setColorFilter(AppState.config.getIconColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

        //Asignamos la imagen al boton
        Drawable[] historialDrawables = historialButton.getCompoundDrawables();
        // The history button gets the same treatment: the scaled, tinted icon goes in the left
        // slot and the top, right and bottom slots are kept.
        historialButton.setCompoundDrawablesWithIntrinsicBounds(scaledHistoryIcon, historialDrawables[1], historialDrawables[2], historialDrawables[3]);
        //Fin cambio de colores

        datosCargados = true;

        idInstalacion = AppState.config.getInstallationId();

        // Fallback for a config without a valid installation. For example, a config value of 0
        // with AppState.installationId equal to 5 gives idInstalacion 5.
        if(idInstalacion <= 0)
            idInstalacion = AppState.installationId;
        // The click handlers are set in code and route to nuevaReserva and abrirReservasWeb.
        nuevaReservaButton.setOnClickListener(view -> onNuevaReservaClick(view));
        historialButton.setOnClickListener(view -> onHistorialClick(view));


        // The first load, like later reloads, uses idInstalacion.
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, ReservasActivity.this);
        LoadReservasTask loadReservasTask = new LoadReservasTask();
        // Initial load of reservations and bookable activities. It uses the same URL that
        // recargarReservas builds.
        loadReservasTask.execute("https://" + AppState.config.getApiUrl() + this.getString(R.string.ruta_generica) +
                                 "Reservas/GetDatosReservasXPersona?idInstalacion=" + idInstalacion + "&idPersona=" + AppState.getActivePersonId() +
                                 "&tipoDeCliente=" + AppState.getActiveCustomerTypeId() + "&secretKey=" + secretKeyManager.getSecretKey(idInstalacion));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A reload is done after returning from a payment screen or after a cancellation. Both
        // flags are cleared so the reload happens only once.
        if(recargarAlReanudar || anulando) {
            recargarReservas();
            anulando = false;
            recargarAlReanudar = false;
        }

    }

    private void onNuevaReservaClick(View v) {
        nuevaReserva(v);
    }

    private void onHistorialClick(View v) {
        abrirReservasWeb();
    }


    @Override
    public void onListReady(int reservasCount) {
        // The reservation count is not used; the list fragment reporting that it is ready is
        // enough to show the buttons again.
        botones.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReservationClick(Reservation reserva, int adapterPosition) {
        // Only the item at adapter position 0 opens the detail. Taps on any other position do
        // nothing.
        if(adapterPosition == 0 && !comprobarCargando()) {
            detalleFragment = ReservationDetailFragment.newInstance(reserva);
            // The id is stored so that anular knows which reservation to cancel.
            idReservaSeleccionada = reserva.getReservationId();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_right);
            transaction.replace(R.id.fl1, detalleFragment);
            transaction.addToBackStack(null);
            transaction.commit();

            botones.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void requestPayment(String url, int tipoDePago, int tipoReserva) {
        if(!comprobarCargando()) {
            // tipoDePago chooses the branch in CrearReservaTask's onPostExecute. The URL comes
            // complete from ConfirmarReservaFragment.
            new CrearReservaTask(tipoDePago).execute(url);
        }
    }
    ///////////////////////////
    //Asynctask
    //////////////////////////


    class LoadHorariosTask extends AsyncTask<String, String, String> {
        /**
         * Loads the time grid for one activity from a URL built by the search fragment. The name
         * and id are stored only to pass on to ReservasCuadranteFragment.
         */
        private final String nombreActividad;
        private final int idActividad;

        public LoadHorariosTask(String nombreActividad, int idActividad) {
            // The constructor runs on the calling UI thread, so the progress bar is already
            // showing before the request starts.
            progressBar.setVisibility(View.VISIBLE);
            this.nombreActividad = nombreActividad;
            this.idActividad = idActividad;
        }

        @Override
        protected String doInBackground(String... urls) {

            // cargando is set on the background thread when the request begins. It is cleared at
            // the end of onPostExecute.
            cargando = true;

            return HttpRequests.getWithRetry(urls[0],false, false);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            // A null result is treated as no connection to the centre.
            if (result != null) {
                try {
                    JSONArray grupos = new JSONArray(result);
                    ArrayList<Menu2> menus = new ArrayList<Menu2>();

                    // Recorrer las horas del JSONArray
                    for (int i = 0; i <= grupos.length() - 1; i++) {
                        JSONObject grupo = grupos.getJSONObject(i);

                        // Crear un horario en el array de horarios
                        Menu2 horario = new Menu2();
                        // Asignar la hora
                        horario.title = grupo.getString("hora");
                        // Asignar la lista de zonas
                        horario.sections = new ArrayList<>();

                        // Recuperar la lista de Zonas
                        JSONArray zonas = grupo.getJSONArray("listaZonas");

                        // Recorrer la lista de zonas de esa hora
                        for(int j = 0; j < zonas.length(); j++) {
                            JSONObject zonaJson = zonas.getJSONObject(j);
                            Menu2.Section zona = horario.new Section();
                            // Asignar el id de la zona
                            zona.id = zonaJson.getInt("IDZona");
                            // Asignar el nombre de la zona
                            zona.title = zonaJson.getString("NombreZona");

                            // Occupied and total simultaneous counts are optional. When a key is
                            // missing, the section keeps whatever value a new Section starts with.
                            if(zonaJson.has("SimultaneasOcupadas"))
                                zona.order = zonaJson.getInt("SimultaneasOcupadas");

                            if(zonaJson.has("SimultaneasTotal"))
                                zona.count = zonaJson.getInt("SimultaneasTotal");

                            // Asignar la zona a la lista de zonas
                            horario.sections.add(zona);
                        }
                        // Insertar el horario en el array de horarios
                        menus.add(horario);
                    }

                    // The grid is pushed onto the back stack, so Back returns to the search
                    // fragment.
                    ReservasCuadranteFragment cuadrante = ReservasCuadranteFragment.newInstance(menus, nombreActividad, idActividad);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                    transaction.replace(R.id.fl1, cuadrante);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (JSONException e) {
                    // A malformed grid shows the generic error and leaves the current fragment in
                    // place.
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // cargando is cleared after success, parse error and no connection alike.
            cargando = false;
        }
    }

    class LoadDetallesTask extends AsyncTask<String, String, String> {
        /**
         * The Booking passed in from the grid. It is filled in place with prices and options, then
         * passed to the confirmation fragment.
         */
        private final Booking detalle;

        public LoadDetallesTask(Booking booking) {
            detalle = booking;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {

            cargando = true;

            // This is a single GET, unlike the grid load, which uses getWithRetry.
            return HttpRequests.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                try {
                    JSONObject respuesta= new JSONObject(result);

                    // When the server refuses the booking, its own mensaje text is shown and
                    // nothing else changes.
                    if(respuesta.getBoolean("puedeReservar"))
                    {
                        // Amounts are read as strings and parsed as floats, so both 2 and "2" in
                        // the JSON give 2.0. The Booking fields are reused under their own names
                        // for these server values.
                        detalle.price = Float.parseFloat(respuesta.getString("cantidadBonos"));
                        detalle.duration = Float.parseFloat(respuesta.getString("cantidadCredito"));

                        detalle.paid = respuesta.getBoolean("permitirPagosPendientes");
                        detalle.confirmed = respuesta.getBoolean("permitirPagarPaypal");
                        detalle.cancelled = respuesta.getBoolean("permitirPagarTPV");
                        detalle.visible = respuesta.getBoolean("permitirPagarBonos");

                        // Pago con bonos de cuota, solo si el servidor lo indica
                        if(respuesta.has("permitirPagarBonosCuota"))
                            detalle.recurring = respuesta.getBoolean("permitirPagarBonosCuota");

                        if (respuesta.has("cantidadBonosCuota"))
                            detalle.total = Float.parseFloat(respuesta.getString("cantidadBonosCuota"));

                        // New lists are created so that a repeated request does not add to groups
                        // or options left from an earlier response.
                        detalle.groups = new ArrayList<SupplementGroup>();
                        detalle.options = new ArrayList<ItemOption>();

                        // listaPrecios and listaArticulos are required. If either is missing,
                        // getJSONArray throws and the respuesta_ko_reservas toast is shown.
                        JSONArray grupos = respuesta.getJSONArray("listaPrecios");

                        for (int i = 0; i < grupos.length(); i++)
                        {
                            JSONObject precioJson = grupos.getJSONObject(i);

                            SupplementGroup grupoCompletar = new SupplementGroup();
                            // Each price entry becomes one SupplementGroup, with groupId taken
                            // from duracion.
                            grupoCompletar.groupId = precioJson.getInt("duracion");

                            // isNull is true for a missing key as well as a JSON null, and both
                            // give the -1 marker. For example,
                            // {"duracion":60,"importe":null,"sesiones":"2"} gives priceFrom -1,
                            // priceTo 2.0 and priceStep -1.
                            if(precioJson.isNull("importe"))
                                grupoCompletar.priceFrom = -1;
                            else
                                grupoCompletar.priceFrom = Float.parseFloat(precioJson.getString("importe"));

                            if(precioJson.isNull("sesiones"))
                                grupoCompletar.priceTo = -1;
                            else
                                grupoCompletar.priceTo = Float.parseFloat(precioJson.getString("sesiones"));

                            if(precioJson.isNull("sesionesCuota"))
                                grupoCompletar.priceStep = -1;
                            else
                                grupoCompletar.priceStep = Float.parseFloat(precioJson.getString("sesionesCuota"));

                            // Supplements are optional. Each present entry is built with
                            // Supplement.fromJson and added to the group's items.
                            if(!precioJson.isNull("listaSuplementos"))
                            {
                                JSONArray suplementos = precioJson.getJSONArray("listaSuplementos");
                                for(int j = 0; j < suplementos.length(); j++)
                                {
                                    grupoCompletar.items.add(Supplement.fromJson(suplementos.getJSONObject(j)));
                                }
                            }

                            detalle.groups.add(grupoCompletar);
                        }

                        JSONArray articulos = respuesta.getJSONArray("listaArticulos");

                        for(int i = 0; i < articulos.length(); i++)
                        {
                            JSONObject articuloJson = articulos.getJSONObject(i);

                            // Each article carries an id, a name, a float price parsed from
                            // importe, and a mandatory flag.
                            ItemOption articulo = new ItemOption();
                            articulo.id = articuloJson.getInt("idArticulo");
                            articulo.name = articuloJson.getString("nombre");
                            articulo.price = Float.parseFloat(articuloJson.getString("importe"));
                            articulo.mandatory = articuloJson.getBoolean("esObligatorio");
                            detalle.options.add(articulo);
                        }

                        // The confirmation opens only when at least one price group came back. An
                        // empty listaPrecios shows SinImportes instead.
                        if(detalle.groups.size() > 0) {
                            //Iniciar la transacción de fragmentos.
                            ConfirmarReservaFragment fragment = ConfirmarReservaFragment.newInstance(detalle);

                            //Obtenemos la transacción del gestor de fragmentos.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                            //Especificamos los datos del fragmento a mostrar.
                            transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                            // Replacing into fl1 and adding to the back stack lets Back return to
                            // the grid.
                            transaction.replace(R.id.fl1, fragment);
                            transaction.addToBackStack(null);
                            //Confirmamos la transacción.
                            transaction.commit();
                        } else {
                            Toast.makeText(ReservasActivity.this, R.string.SinImportes, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(ReservasActivity.this,  respuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Any JSON error in the response lands here, including a missing required key.
                    Log.e("error loading", e.getMessage());
                    Toast.makeText(ReservasActivity.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // cargando is cleared after every branch handled above.
            cargando = false;
        }
    }

    class LoadReservasTask extends AsyncTask<String, String, String> {

        /**
         * The content container is hidden while loading, and onPostExecute makes it visible again
         * whatever the result.
         */
        public LoadReservasTask() {
            progressBar.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            cargando = true;
            // Any exception from the request is logged to Crashlytics and turned into null.
            // onPostExecute then shows the no-connection toast.
            try {
                return HttpRequests.get(urls[0]);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(RecuperarReservas) - " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            frameLayout.setVisibility(View.VISIBLE);

            if (result != null) {
                try {
                    JSONObject datos = new JSONObject(result);
                    //Array de jsons con las reservas activas
                    JSONArray reservasJSON = datos.getJSONArray("listaReservasActivas");
                    // Both lists are replaced on every successful load, so repeated reloads never
                    // build up duplicates.
                    actividades = new ArrayList<>();

                    reservas = new ArrayList<Reservation>();

                    for (int i = 0; i < reservasJSON.length(); i++) {
                        Reservation reserva = new Reservation();
                        // Each array element is handed to Reservation.parseJson as its JSON text.
                        reserva.parseJson(reservasJSON.getString(i));
                        reservas.add(reserva);
                    }

                    //Array de jsons con las actividades reservables
                    JSONArray actividadesJSON = datos.getJSONArray("listaActividadesAReservar");

                    for (int i = 0; i < actividadesJSON.length(); i++) {
                        FreeActivity actividad = new FreeActivity(actividadesJSON.getString(i));
                        actividades.add(actividad);
                    }

                    // When the active list is empty, the "no reservations" text is shown over the
                    // list.
                    if (reservas.size() > 0)
                        noReservasText.setVisibility(View.INVISIBLE);
                    else
                        noReservasText.setVisibility(View.VISIBLE);

                    listaFragment = ReservationListFragment.newInstance(reservas);

                    ((ReservationListFragment) listaFragment).setReservations(reservas);

                    // Popping the whole back stack leaves the new list as the only content.
                    // Because this replace is not added to the back stack, Back from the list
                    // leaves the activity.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction transaccion = getSupportFragmentManager().beginTransaction();
                    transaccion.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top);
                    transaccion.replace(R.id.fl1, listaFragment);
                    transaccion.commit();

                } catch (JSONException e) {
                }
            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            // cargando is cleared here after success, a JSON error or no connection.
            cargando = false;
        }
    }

    class CrearReservaTask extends AsyncTask<String, String, String> {

        /**
         * Payment type chosen on the confirmation screen. 0 and 1 each launch TPVActivity with a
         * different operation object, and any other value shows a result dialog.
         */
        private final int tipoPago;

        public CrearReservaTask(int tipo) {
            tipoPago = tipo;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {

            cargando = true;
            // The reservation is created with a PUT, retried by putWithRetry.
            return HttpRequests.putWithRetry(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) { //Parseo del Json recibido
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                // Three known failures come back as bare JSON string literals. They are compared
                // with their quotes included and without regard to case, before any attempt to
                // parse an object.
                if(result.equalsIgnoreCase("\"ImporteIncorrecto\""))
                {
                    Toast.makeText(ReservasActivity.this, R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
                } else if(result.equalsIgnoreCase("\"ReservaOcupada\"")) {
                    Toast.makeText(ReservasActivity.this, R.string.ReservaOcupada, Toast.LENGTH_LONG).show();
                } else if(result.equalsIgnoreCase("\"CreditoInsuficiente\"")) {
                    Toast.makeText(ReservasActivity.this, R.string.CreditoInsuficiente, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject respuesta = new JSONObject(result);

                        Log.e("RECILAR",result);

                        // getString("status") throws if the key is missing, so a response without
                        // status ends in the errorRespuestaReserva toast. cargando is cleared
                        // before the early return, because that return skips the reset at the end
                        // of the method.
                        if("KO".equalsIgnoreCase(respuesta.getString("status")))
                        {
                            Toast.makeText(ReservasActivity.this,respuesta.getString("mensaje"), Toast.LENGTH_SHORT).show();
                            cargando = false;
                            return;
                        }

                        switch (tipoPago) {
                            case 0:

                                Intent inte = new Intent(ReservasActivity.this, TPVActivity.class);
                                inte.putExtra("tipoDePago", 0);
                                inte.putExtra("pagoViene", 1);
                                // Set before launching, so that coming back from TPVActivity
                                // reloads the reservations in onResume.
                                recargarAlReanudar = true;
                                // TpvRequest is built from the raw response when the config's TPV
                                // mode is above -1 or the demo string resource has content.
                                // Otherwise the basic operation is used.
                                if (AppState.config.getTpvMode() > -1
                                        || !getString(R.string.demo).isEmpty()) {
                                    inte.putExtra("TPVOperacion", new TpvRequest(result));
                                } else {
                                    inte.putExtra("TPVOperacion", new OperacionTPVBasica(result));
                                }
                                startActivity(inte);

                                break;

                            case 1:

                                // The static TPVActivity.pendingUrl is set from the response's
                                // DS_MERCHANT_MERCHANTCODE field before the activity starts.
                                TPVActivity.pendingUrl = respuesta.getString("DS_MERCHANT_MERCHANTCODE");

                                OperacionTPV operacion = new OperacionTPV();
                                // OperacionTPV parses the full response text and travels to
                                // TPVActivity as the TPVOperacion extra.
                                operacion.parseJson(result);


                                Intent intent = new Intent(ReservasActivity.this, TPVActivity.class);
                                intent.putExtra("TPVOperacion", operacion);
                                intent.putExtra("tipoDePago", 1);
                                intent.putExtra("pagoViene", 1);
                                recargarAlReanudar = true;
                                startActivity(intent);

                                break;

                                // Used for any tipoPago other than 0 or 1. reservaRealizada sets
                                // the title when it is present. Otherwise status decides, and it
                                // is always present because the KO check above requires it. For
                                // example, {"status":"ok","mensaje":"..."} gives
                                // ReservaRealizadaCorrectamente, while any other status value
                                // gives NoHaPodidoRealizarReserva.
                                default:
                                String titulo = "";

                                if (respuesta.has("reservaRealizada")) {
                                    boolean valor = respuesta.getBoolean("reservaRealizada");

                                    titulo = valor ? getString(R.string.ReservaRealizadaCorrectamente) : getString(R.string.NoHaPodidoRealizarReserva);
                                } else if (respuesta.has("status")) {
                                    String valor = respuesta.getString("status");
                                    titulo = valor.equalsIgnoreCase("ok") ? getString(R.string.ReservaRealizadaCorrectamente) : getString(R.string.NoHaPodidoRealizarReserva);
                                }

                                // mensaje is required. A response without it falls to the
                                // errorRespuestaReserva toast and no dialog appears.
                                String mensaje = respuesta.getString("mensaje");

                                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensaje).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Dismissing with Ok clears the back stack and reloads,
                                        // which brings the user back to the updated list.
                                        recargarReservas();
                                    }
                                }).create();
                                dialog.show();
                                break;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ReservasActivity.this, R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;
        }
    }

    class AnularReservaTask extends AsyncTask<String, String, String> {

        /**
         * Form fields posted along with the cancellation URL.
         */
        ArrayList<NameValuePair> parametros;

        public AnularReservaTask(ArrayList<NameValuePair> list) {
            parametros = list;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {

            cargando = true;
            // The cancellation is sent as a form POST.
            return HttpRequests.postForm(urls[0], parametros);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    JSONObject respuesta = new JSONObject(result);

                    //Recuperamos los parametros devueltos por el servidor
                    boolean valor = respuesta.getBoolean("reservaRealizada");
                    String titulo =  valor ?  getString(R.string.ReservaAnuladaCorrectamente) : getString(R.string.NoHaPodidoAnularReserva);

                    String mensaje = respuesta.getString("mensaje");

                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensaje).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // On Ok, the detail fragment is removed, the reservations are fetched
                            // again, and the list buttons are shown.
                            FragmentTransaction transaccion = getSupportFragmentManager().beginTransaction();
                            transaccion.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_right);
                            transaccion.remove(detalleFragment);
                            transaccion.commit();

                            SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, context);

                            LoadReservasTask loadReservasTask = new LoadReservasTask();

                            loadReservasTask.execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion="
                                    + idInstalacion + "&idPersona=" + AppState.getActivePersonId() + "&tipoDeCliente=" + AppState.getActiveCustomerTypeId() + "&secretKey=" + secretKeyManager.getSecretKey(idInstalacion));
                            botones.setVisibility(View.VISIBLE);
                        }
                    }).create();
                    dialog.show();

                } catch (Exception e) {

                }
            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;

            // recargarReservas also runs as soon as onPostExecute reaches this point, for any
            // result including no connection. The list therefore reloads without waiting for the
            // dialog, and pressing Ok starts another load.
            recargarReservas();
        }
    }
}
