/*
 * Shows the details of one booking slot, loads its prices and allowed payment methods from the
 * server, lets the user pick a duration and optional extras, and submits the reservation. onCreate
 * either takes a ready booking from the arguments or starts DetailLoadTask, whose onPostExecute
 * fills a Booking and hands it to the fragment through selectFirstDuration, which calls
 * updateDetails(0). updateDetails renders the slot and price for one duration group and rebuilds
 * the spinner when that group is the first one; later spinner picks call updateDetails again, and
 * the extras adapter reports checked items to onSelectionChanged. The pay button chooses a payment
 * type and calls startPayment, whose BookingSubmitTask either opens TPVActivity or shows the
 * server's message and closes the activity. The booking field, the extras adapter and the
 * spinner's selected position are the state these paths share.
 */
package app.booking3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FreeExtrasAdapter;
import app.booking.ServerUrlProvider;
import app.booking.TpvRequest;
import app.booking2.Booking;
import app.booking2.ItemOption;
import app.booking2.Supplement;
import app.booking2.SupplementGroup;
import app.config.AppState;
import app.net2.HttpRequests;
import tpv.OperacionTPV;
import tpv.OperacionTPVBasica;

import com.psapp_pbenicassim.R;
import com.alralia.activity.TPVActivity;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.SecretKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the extras adapter's SelectionListener so that each change in the checked extras
 * reaches onSelectionChanged, which redraws the total.
 */
public class BookingDetailFragment extends Fragment implements FreeExtrasAdapter.SelectionListener {
    private Spinner durationSpinner;
    private TextView dateText;
    private TextView timeText;
    private TextView zoneText;
    private TextView centerText;
    private TextView activityText;
    private TextView priceText;
    private TextView durationText;
    /**
     * Read from the "idInstalaicon" argument in onCreate and sent as idInstalacion in both server
     * URLs; it is also the key passed to SecretKeyManager.getSecretKey.
     */
    private int installationId;
    /**
     * Stays null until onCreate takes it from the arguments or DetailLoadTask loads one with at
     * least one duration group; most methods below read it without a null check.
     */
    private Booking booking;
    private FreeExtrasAdapter extrasAdapter;
    private ProgressBar progressBar;
    private ScrollView detailsScroll;
    private RecyclerView recyclerView;
    Date selectedDate;
    /**
     * -1 means no spinner position has been handled yet, so the first selection the spinner
     * reports goes through to updateDetails; later reports for the same position are ignored.
     */
    int selectedDurationIndex = -1;
    /**
     * Parses booking.time once its 'T' separator has been replaced by a space, so the text must
     * otherwise match this pattern exactly.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * updateDetails joins this weekday-and-day text with the month name from monthFormat and
     * capitalises the first letter of each.
     */
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Static, so it is shared by every instance and holds the value from the latest newInstance
     * call; updateDetails shows it when booking.date is empty.
     */
    private static String centerName;

    /**
     * Fills the duration spinner with one entry per price group, in the form "<groupId> min -
     * <priceFrom> € - <n> sesiones". The click handler splits this text on '-' and takes the minutes
     * from the first piece, so this order and its separators must stay in step with it.
     */
    private void setupDurationSpinner() {
        // With no booking loaded yet (as when onCreateView runs before the load finishes), the
        // spinner gets an empty adapter.
        String[] list = new String[0];

        if (booking != null && booking.groups != null) {
            list = new String[booking.groups.size()];
            int idx = 0;

            for (SupplementGroup g : booking.groups) {
                // Example: groupId 60, priceFrom 5.0, priceStep 2.0 with booking.total 3 and no
                // items gives "60 min - 5.0 € - 2.0 sesiones".
                list[idx] = g.groupId + " min";

                // A priceFrom of -1 marks a group with no money price, so the euro piece is left
                // out; a price of 0 is still shown.
                if (g.priceFrom >= 0.00f) { //si aplica lo añadimos
                    list[idx] += " - " + g.priceFrom + " €";
                }

                // A session count is added only to groups without supplement items, and only when
                // the matching balance is above zero; the cuota count (priceStep against total)
                // wins over the bono count (priceTo against price).
                if (g.priceStep > 0.00f && booking.total > 0.00f && g.items.size() == 0) {
                    list[idx] += " - " + g.priceStep + " sesiones";
                } else if (g.priceTo > 0.00f && booking.price > 0.00f && g.items.size() == 0) {
                    list[idx] += " - " + g.priceTo + " sesiones";
                }


                ++idx;
            }

        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, list);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(spinnerAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-selecting the position that was last handled does nothing; the index is
                // stored only after updateDetails returns.
                if (selectedDurationIndex != position) {
                    updateDetails(position);
                    selectedDurationIndex = position;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //con una sola opcion ocultamos el spinner
        if (list.length == 1) {
            durationSpinner.setVisibility(View.GONE);
            durationText.setText(String.format("%s %s min", durationText.getText(), booking.groups.get(0).groupId));
        }
    }

    /**
     * Stores the booking under "detalleAReservar", which onCreate reads to build the detail
     * request; the same booking.date text also goes into the static centerName.
     */
    public static BookingDetailFragment newInstance(Booking booking, int installationId) {
        BookingDetailFragment reservasDetalladaFragment = new BookingDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("detalleAReservar", booking);
        args.putInt("idInstalaicon", installationId);
        args.putString("nomInstalaicon", booking.date);

        centerName = booking.date;

        reservasDetalladaFragment.setArguments(args);
        return reservasDetalladaFragment;
    }

    /**
     * Renders the date, the start and end times, zone, centre, activity and total price for the
     * duration group at selectedGroupIndex, then reveals the details. The end time is the start
     * plus groupId minutes: a 10:00 start with groupId 90 shows "10:00 - 11:30".
     */
    private void updateDetails(int selectedGroupIndex) {
        Date parsedDate = null;
        Date endTime = null;
        try {
            parsedDate = dateTimeFormat.parse(booking.time.replace("T", " "));
            Date startTime = dateTimeFormat.parse(booking.time.replace("T", " "));

            //fecha seleccionada
            selectedDate = startTime;

            Calendar startActivityCalendar = Calendar.getInstance();
            startActivityCalendar.setTime(startTime);
            // groupId holds the duration in minutes, as filled from "duracion" in DetailLoadTask.
            startActivityCalendar.add(Calendar.MINUTE, booking.groups.get(selectedGroupIndex).groupId);

            endTime = startActivityCalendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each of the two formatted pieces gets its first character upper-cased; the weekday piece
        // also carries the two-digit day.
        String formatedDate = weekdayFormat.format(parsedDate).substring(0, 1).toUpperCase()
                + weekdayFormat.format(parsedDate).substring(1)
                + " " + getString(R.string.de) + " "
                + monthFormat.format(parsedDate).substring(0, 1).toUpperCase()
                + monthFormat.format(parsedDate).substring(1);

        //quitamos el 0 delante
        if (Integer.parseInt(dayFormat.format(parsedDate)) < 10)
            formatedDate = formatedDate.replace("0", "");

        dateText.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + formatedDate));

        String timeInfoFormatted = "<b>" + getString(R.string.hora) +":</b> "+ timeFormat.format(parsedDate) + " - " + timeFormat.format(endTime);
        timeText.setText(Html.fromHtml(timeInfoFormatted));

        zoneText.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + booking.title));
        // The centre line shows booking.date when it has text and otherwise falls back to the
        // static centerName.
        if(!booking.date.isEmpty()) {
            centerText.setText(Html.fromHtml("<b>" + getString(R.string.centro) + ": </b>" + booking.date));
        }else {
            centerText.setText(Html.fromHtml("<b>" + getString(R.string.centro) + ": </b>" + centerName));
        }
        activityText.setText(booking.subtitle);          //actividad

        // Labels built like the spinner's but without the item and balance conditions, used only
        // for the price fallback below. Example: a 60 min group with priceFrom -1 and priceTo 3.0
        // yields "60 min - 3.0 sesiones", and the price line then shows " 3.0 sesiones".
        String[] list = new String[booking.groups.size()];



        // empezamos con el importe de la duración seleccionada
        // luego sumaremos los artículos obligatorios
        int selectedPrice = booking.groups.size() > 0 ? (int) (Math.max(booking.groups.get(selectedGroupIndex).priceFrom, 0f) * 100.00f) : 0 ;

        int idx = 0;
        for (SupplementGroup g : booking.groups) {
            list[idx] = g.groupId + " min";

            if (g.priceFrom >= 0.00f) { //si aplica lo añadimos
                list[idx] += " - " + g.priceFrom + "€";
            }

            if (g.priceStep > 0.00f) {
                list[idx] += " - " + g.priceStep + " sesiones";
            } else if (g.priceTo > 0.00f) {
                list[idx] += " - " + g.priceTo + " sesiones";
            }

            ++idx;
        }

        synchronized (durationSpinner.getAdapter()){
            durationSpinner.getAdapter().notify();
        }

        //SUMAMOS LOS EXTRAS OBLIGATORIOS
        List<ItemOption> opciones = booking.getOptionsOfGroup(selectedGroupIndex);

        // Only mandatory options of the chosen group are added; the compound assignment casts the
        // float sum back to int, so a mandatory 2.0 turns 1250 into 1450, shown as 14.50.
        for (ItemOption option : opciones) {
            if (option.mandatory)
                selectedPrice += option.price * 100.00f;
        }

        double price = selectedPrice / 100.0;           //PRECIO TOTAL



        //handler de seleccion de campos
        extrasAdapter = new FreeExtrasAdapter(requireContext(), booking.getOptionsOfGroup(selectedGroupIndex));
        extrasAdapter.setSelectionListener(this);
        LLayoutWrapContentManager layoutManager = new LLayoutWrapContentManager(requireContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);           //METEMOS EL LISTADO DE ITEMS EN EL RV
        recyclerView.setAdapter(extrasAdapter);

        // Only the first group rebuilds the spinner, which happens on the first load and from
        // onResume.
        if (selectedGroupIndex == 0) {
            setupDurationSpinner();
        }


        // A priceFrom of -1 counts as no money. With no mandatory extras either, the text after the
        // first '-' in the group label is shown instead, which is the session count.
        if (price > 0.0 || booking.groups.get(selectedGroupIndex).priceFrom >= 0) {
            //precio total
            priceText.setText(String.format("%.2f €", price));
        } else {
            // cargamos el precio pero quitamos la duración del String
            priceText.setText(list[selectedGroupIndex].substring(list[selectedGroupIndex].indexOf('-') + 1));
        }

        // Swaps the loading indicator for the details, which onCreateView hid until the first
        // render.
        detailsScroll.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Binds the views, applies the configured colours, hides the details until updateDetails runs,
     * wires the pay button and builds the spinner from whatever booking is already present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle_v2, container, false);

        dateText = view.findViewById(R.id.fecha);
        timeText = view.findViewById(R.id.hora);
        zoneText = view.findViewById(R.id.zona);
        centerText = view.findViewById(R.id.instalacion);           //centro
        activityText = view.findViewById(R.id.actividad);           //actividad
        priceText = view.findViewById(R.id.precioTotalTv);
        durationSpinner = view.findViewById(R.id.duracionesSp);
        recyclerView = view.findViewById(R.id.recycler_view);
        durationText = view.findViewById(R.id.duracionTv);
        progressBar = view.findViewById(R.id.PB_loadingDetalles);
        detailsScroll = view.findViewById(R.id.SV_detallesCargados);



        activityText.setTextColor(AppState.config.getPrimaryColor());
        view.findViewById(R.id.button).setBackgroundColor(AppState.config.getButtonColor());
        ((Button) view.findViewById(R.id.button)).setTextColor(AppState.config.getButtonTextColor());


        detailsScroll.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        //CLICK EN PAGAR
        (view.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durationSpinner.getSelectedItem().toString();
                List<String> availablePayments = new ArrayList<>();
                boolean hasCash = false;

                // hasCash, hasPackage and hasPayment each become true when any group, not only the
                // selected one, has a money price, a bono count or a cuota count, tested against
                // the -1 marker.
                for(SupplementGroup g : booking.groups) {
                    if(g.priceFrom >= 0) {
                        hasCash = true;
                    }
                }

                boolean hasPackage = false;

                for(SupplementGroup g : booking.groups) {
                    if(g.priceTo >= 0) {
                        hasPackage = true;
                    }
                }

                boolean hasPayment = false;

                for(SupplementGroup g : booking.groups) {
                    if(g.priceStep >= 0) {
                        hasPayment = true;
                    }
                }

                //tarjeta de credito
                if (hasCash & booking.cancelled)
                    availablePayments.add(getString(R.string.PagarTarjeta));          //PAGO POR TARJETA

                // Each money method needs hasCash and the flag filled from the load response:
                // cancelled comes from permitirPagarTPV, confirmed from permitirPagarPaypal, paid
                // from permitirPagosPendientes.
                if (hasCash & booking.confirmed) {                //Pasarela de pagos
                    availablePayments.add(getString(R.string.PagarPaypal));
                }

                // The credit option shows the balance from cantidadCredito held in
                // booking.duration; a balance of 12.5 gives a label ending "12.5€".
                if (hasCash & booking.duration > 0)                    //Creditos de saldo
                    availablePayments.add(getString(R.string.PagarCredito) + booking.duration + "€");



                // Cuota sessions are preferred over bonos, each only where the server allows it. Only
                // one of the two is offered, even when both balances are above zero.
                if (hasPayment & booking.recurring & booking.total > 0f)
                    availablePayments.add(getString(R.string.PagarCuota) + booking.total + " " + getString(R.string.sesiones));
                else if (hasPackage & booking.visible & booking.price > 0)    //bonos
                    availablePayments.add(getString(R.string.PagarBonos) + booking.price + " " + getString(R.string.sesiones));

                if (hasCash && booking.paid) {                       //pago en recepcion
                    availablePayments.add(getString(R.string.PagarRecepcion));
                }


                //CALCULAMOS EL IMPORTE TOTAL
                // The label may hold no euro piece, so the amount comes from the selected group;
                // a priceFrom of -1 (no money price) adds nothing.
                String tiempo[] = durationSpinner.getSelectedItem().toString().split("-");
                // The group is taken by spinner position, which matches the order of
                // booking.groups because the spinner list is built in that order.
                SupplementGroup selectedGroup = booking.groups.get(durationSpinner.getSelectedItemPosition());
                // Unlike updateDetails, this total is kept in euros as a double.
                double totalAmount = Math.max(selectedGroup.priceFrom, 0f); //importe de la duración


                //LOS EXTRAS SELECCIONADOS
                String extra = "";

                // Ids of the checked extras are joined with '|'; ids 4 and 9 give "4|9|", trimmed
                // below to "4|9".
                for (ItemOption o : extrasAdapter.getSelectedItems()) {           //sumamos los extras
                    totalAmount += (double) o.price;
                    extra += o.id + "|";
                }
                if (extra.length() > 0) {
                    extra = extra.substring(0, extra.length() - 1);           //manejamos los ids de los extras
                }


                // The duration is the first '-' piece of the label with "min" and spaces removed:
                // "60 min - 5.0 €" gives "60".
                String strDuration = tiempo[0].replace("min", "").replace(" ", "");

                // A zero amount on a duration whose money price is zero skips the method dialog and
                // books directly with payment type 5.
                if (totalAmount == 0 && booking.groups.size() > 0 && selectedGroup.priceFrom >= 0) {//importe cero
                    startPayment(5, strDuration, extra, totalAmount);
                } else {
                    // The dialog rows follow this array's order, so the tapped index maps straight
                    // back to its label.
                    final String[] finalPays = availablePayments.toArray(new String[availablePayments.size()]);


                    ArrayAdapter<String> paymentOptions = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, finalPays);

                    final String finalExtra = extra;
                    final String finalUnidad = strDuration;
                    final double finalTotalAmount = totalAmount;
                    AlertDialog pagoDialog = new AlertDialog.Builder(requireContext())
                            .setTitle(requireActivity().getString(R.string.ElijeMetodoDePago))
                            .setAdapter(paymentOptions, (dialog, which) -> {
                                // The type is found by matching resource texts inside the label; a
                                // later match overwrites an earlier one, and -1 remains when none
                                // match. Codes: 0 card, 1 PagarPaypal, 2 credit, 3 bonos, 4
                                // reception, 6 cuota; 5 is used only for zero-amount bookings.
                                String optionSelected = finalPays[which];
                                int tipoDePago = -1;          //id de pago

                                if (optionSelected.contains(getString(R.string.PagarTarjeta))) {
                                    tipoDePago = 0;        //tarjeta
                                }
                                if (optionSelected.contains(getString(R.string.PagarPaypal))) {
                                    tipoDePago = 1;
                                }
                                if (optionSelected.contains(getString(R.string.PagarBonos))) {        //bonos
                                    tipoDePago = 3;
                                }
                                if (optionSelected.contains(getString(R.string.PagarCredito))) {
                                    tipoDePago = 2;
                                }
                                if (optionSelected.contains(getString(R.string.PagarRecepcion))) {
                                    tipoDePago = 4;
                                }
                                if (optionSelected.contains(getString(R.string.PagarCuota))) {
                                    tipoDePago = 6;
                                }

                                // Bono and cuota payments refuse any checked extras, and each
                                // needs at least one session of its own balance (booking.price for
                                // bonos, booking.total for cuota).
                                if ((tipoDePago == 3 || tipoDePago == 6) && finalExtra.length() > 0)
                                    Toast.makeText(requireContext(), R.string.NosePuedePagarArticulosObligatorios, Toast.LENGTH_LONG).show();
                                else if (tipoDePago == 3 && booking.price < 1) {
                                    Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                } else if (tipoDePago == 6 && booking.total < 1) {
                                    Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                } else
                                    startPayment(tipoDePago, finalUnidad, finalExtra, finalTotalAmount);

                                // Dismissed in every branch, whether a toast was shown or the
                                // payment started.
                                dialog.dismiss();
                            }).create();
                    pagoDialog.show();                        //mostramos el dialog
                    // Called after show() so that the list view exists.
                    pagoDialog.getListView().setSelection(0);

                }
            }
        });


        // At this point the booking is present only when it came ready in the arguments; otherwise
        // the spinner starts empty.
        setupDurationSpinner();

        return view;
    }

    /**
     * Redraws the first duration when the booking is already loaded; on the first resume it is
     * usually still null, and the load task renders instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (booking != null)
            selectFirstDuration();
    }

    /**
     * Builds the reservation URL from the server's reservation endpoint and the slot, person,
     * duration, extras and amount, then sends it with BookingSubmitTask. Only the extras text is
     * URL-encoded, so '|' is sent as %7C; the amount is written with two decimals.
     */
    public void startPayment(int paymentType, String duration, String extra, double totalAmt) {
        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, requireContext());
        String url = null;

        try {
            ServerUrlProvider urlProvider = new ServerUrlProvider(requireContext());

            //Crear url para realizar la reserva
            url = urlProvider.reservationUrl()
                    + "?tipoDePago=" + paymentType + "&idInstalacion=" + installationId + "&idActividad=" + booking.id
                    + "&idPersona=" + AppState.getActivePersonId() + "&idTipoCliente=" + AppState.getActiveCustomerTypeId()
                    + "&fechaHoraDeseada=" + booking.time
                    + "&duracion=" + duration
                    + "&IDZona=" + booking.zoneId
                    + "&idArticulos=" + URLEncoder.encode(extra, "UTF-8")
                    + "&importeTotal=" + String.format("%.2f", totalAmt)
                    + "&secretKey=" + secretKeyManager.getSecretKey(installationId);

        } catch (UnsupportedEncodingException e) {      //codificacion no soportada
            e.printStackTrace();
        }

        // The task keeps the payment type so its result can be routed to the matching screen or
        // dialog.
        new BookingSubmitTask(paymentType).execute(url);
    }

    /**
     * Redraws the total from the chosen group's money price plus only the items passed in, summed
     * in cents. Example: group 5.0 with extras 1.5 and 2.25 gives 500 + 150 + 225 = 875, shown as
     * "8.75€".
     */
    @Override
    public void onSelectionChanged(List<ItemOption> selectedItems) {
        // Works in cents, the same way as updateDetails. The amount comes from the selected group,
        // as the label may hold no euro piece; a priceFrom of -1 (no money price) adds nothing.
        float groupPrice = Math.max(booking.groups.get(durationSpinner.getSelectedItemPosition()).priceFrom, 0f);
        if (selectedItems != null) {
            int selectedPrice = (int) (groupPrice * 100.00f);          //PRECIO DEL GRUPO SELECCIONADO

            for (ItemOption option : selectedItems) {           //SUMAMOS LO QUE ESTEN SELECCIONADOS DEL RV
                selectedPrice += option.price * 100.00f;
            }
            // Converts the cent sum back to euros for display.
            float result = selectedPrice / Float.parseFloat("100");        //TOTAL SUMA
            priceText.setText(String.format("%.2f", result) + "€");        //lo metemos en el textview


        } else {
            float result = groupPrice;
            priceText.setText(String.format("%.2f", result) + "€");
        }


    }

    /**
     * A booking stored under "reservaDetallada" is used as is; otherwise the one under
     * "detalleAReservar" is only the request data and the full details are fetched. newInstance
     * stores under "detalleAReservar", so its fragments take the fetch path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            installationId = getArguments().getInt("idInstalaicon");
            if (getArguments().getParcelable("reservaDetallada") != null) {
                booking = (Booking) getArguments().getParcelable("reservaDetallada");
            } else {
                Booking detail = (Booking) getArguments().getParcelable("detalleAReservar");
                DetailLoadTask task = new DetailLoadTask(detail);
                SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, requireContext());
                // The GET URL is the configured API host plus the ruta_generica resource path,
                // with the slot's activity, time and zone and the active person and customer type.
                task.execute("https://" + AppState.config.getApiUrl() + getString(R.string.ruta_generica)
                        + "Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=" + installationId
                        + "&idActividad=" + detail.id
                        + "&idPersona=" + AppState.getActivePersonId()
                        + "&idTipoCliente=" + AppState.getActiveCustomerTypeId()
                        + "&fechaHoraDeseada=" + detail.time
                        + "&secretKey=" + secretKeyManager.getSecretKey(installationId)
                        + "&idZona=" + detail.zoneId);
            }
        }
    }

    //carga de los detalles de la nueva reserva
    class DetailLoadTask extends AsyncTask<String, String, String> {
        /**
         * The requested booking, filled in place by onPostExecute and handed to the fragment only
         * when it has at least one duration group.
         */
        private final Booking booking;

        public DetailLoadTask(Booking booking) {
            this.booking = booking;
        }

        /**
         * Runs the GET off the main thread; a null result is read as no connection in
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            //hacemos la llamada al servidor

            return HttpRequests.get(params[0]);
        }

        /**
         * Closes the refusal dialog and finishes the hosting activity, which the cast requires to
         * be the context.
         */
        private void dismissAndClose(DialogInterface dialog, int which) {
            dialog.dismiss();
            ((Activity) requireContext()).finish();
        }


        @Override
        protected void onPostExecute(String json) {
            // A detached fragment would make requireContext throw, so late results are dropped.
            if (!isAdded()) return;
            if (json != null) {

                try {
                    JSONObject jObj = new JSONObject(json);
                    // When puedeReservar is false, the server's "mensaje" is shown and confirming
                    // it closes the activity.
                    if(jObj.getBoolean("puedeReservar")) {
                        //1. Los pre-cargamos para mostrarlo visualmente en la lista y en el detalle
                        booking.price = Float.parseFloat(jObj.getString("cantidadBonos"));
                        // Response fields map onto Booking fields as they stand: cantidadBonos to
                        // price, cantidadCredito to duration, permitirPagarBonos to visible; these
                        // drive the labels and the payment checks.
                        booking.duration = Float.parseFloat(jObj.getString("cantidadCredito"));
                        booking.paid = jObj.getBoolean("permitirPagosPendientes");
                        booking.confirmed = jObj.getBoolean("permitirPagarPaypal");
                        booking.cancelled = jObj.getBoolean("permitirPagarTPV");
                        booking.visible = jObj.getBoolean("permitirPagarBonos");
                        // The cuota fields are optional; when absent, recurring and total keep the
                        // values the booking already had.
                        if(jObj.has("permitirPagarBonosCuota"))
                            booking.recurring = jObj.getBoolean("permitirPagarBonosCuota");
                        if(jObj.has("cantidadBonosCuota"))
                            booking.total = Float.parseFloat(jObj.getString("cantidadBonosCuota"));

                        // Groups and options are replaced, not appended, so a repeated load does
                        // not duplicate them.
                        booking.groups = new ArrayList<SupplementGroup>();
                        booking.options = new ArrayList<ItemOption>();

                        //2. Extraemos los grupos de suplementos (array listaPrecios)
                        JSONArray pricesArray = jObj.getJSONArray("listaPrecios");
                        for (int i = 0; i < pricesArray.length(); ++i) {
                            JSONObject g = pricesArray.getJSONObject(i);
                            SupplementGroup suplemento = new SupplementGroup();

                            // A null importe, sesiones or sesionesCuota becomes -1, the marker the
                            // rest of the fragment reads as no such price.
                            suplemento.groupId = g.getInt("duracion");
                            if (g.isNull("importe")) {
                                suplemento.priceFrom = -1f;
                            } else {
                                suplemento.priceFrom = Float.parseFloat(g.getString("importe"));
                            }
                            if (g.isNull("sesiones")) {
                                suplemento.priceTo = -1f;
                            } else {
                                suplemento.priceTo = Float.parseFloat(g.getString("sesiones"));
                            }
                            if (g.isNull("sesionesCuota")) {
                                suplemento.priceStep = -1f;
                            } else {
                                suplemento.priceStep = Float.parseFloat(g.getString("sesionesCuota"));
                            }

                            // Supplement items are stored per group; a group holding any items
                            // gets no session count in its spinner label.
                            if (g.isNull("listaSuplementos") == false){
                                JSONArray supplementsArray = g.getJSONArray("listaSuplementos");
                                for (int i2 = 0; i2 < supplementsArray.length(); ++i2) {
                                    Supplement item = Supplement.fromJson(supplementsArray.getJSONObject(i2));
                                    suplemento.items.add(item);
                                }
                            }

                            booking.groups.add(suplemento);
                        }

                        //3. Extraemos los items genéricos de la actividad seleccionada (array listaArticulos)
                        JSONArray articulosArray = jObj.getJSONArray("listaArticulos");
                        for (int i = 0; i < articulosArray.length(); ++i) {
                            JSONObject a = articulosArray.getJSONObject(i);
                            ItemOption item = new ItemOption();

                            // Articles come from one list for the whole activity;
                            // getOptionsOfGroup selects from booking.options for a given group.
                            item.id = a.getInt("idArticulo");
                            item.name = a.getString("nombre");
                            item.price = Float.parseFloat(a.getString("importe"));
                            item.mandatory = a.getBoolean("esObligatorio");

                            booking.options.add(item);
                        }



                        // With no duration groups the booking is not handed over, so the fragment
                        // keeps its previous booking and the details stay hidden.
                        if(booking.groups.size() > 0){ //hay importes
                            BookingDetailFragment.this.booking = booking;           //cargamos el booking
                            //4. Seleccionamos por defecto la primera duración
                            selectFirstDuration();
                        }
                        else
                            Toast.makeText(requireContext(), R.string.SinImportes, Toast.LENGTH_LONG).show();

                    } else {
                        new AlertDialog.Builder(requireContext())
                                .setTitle("No se permite la reserva")
                                .setMessage(jObj.getString("mensaje"))
                                .setPositiveButton("Ok",this::dismissAndClose)
                                .create()
                                .show();

                    }

                } catch (JSONException e) {
                    // A malformed response is logged and reported; the loading indicator stays in
                    // place.
                    Log.e("error loading", e.getMessage());
                    Toast.makeText(requireContext(), R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(requireContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renders the first duration group; both onResume and the load task use it.
     */
    private void selectFirstDuration() {
        updateDetails(0);
    }

    // Tarea para enviar el booking al servidor
    class BookingSubmitTask extends AsyncTask<String, String, String> {
        /**
         * Chooses how onPostExecute routes the server's answer.
         */
        private final int paymentType;

        public BookingSubmitTask(int paymentType) {
            this.paymentType = paymentType;
            // Runs on the thread that creates the task, so the progress bar shows before the
            // request starts.
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... params) {
            // The PUT is sent with retries; a null result is reported as no connection.
            return HttpRequests.putWithRetry(params[0]);
        }

        /**
         * Closes the result dialog and finishes the hosting activity, returning the user from the
         * booking screen.
         */
        private void dismissAndClose(DialogInterface dialog, int which) {
            dialog.dismiss();
            requireActivity().finish();
        }

        @Override
        protected void onPostExecute(String result) {
            // Results arriving after the fragment is detached are dropped, since requireContext
            // would throw.
            if (!isAdded()) return;
            //RECIBES LA RESPUESTA DEL SERVIDOR
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                // Known failures come back as JSON strings, quotes included, and are compared
                // without regard to case.
                if (result.equalsIgnoreCase("\"ImporteIncorrecto\"")) {
                    Toast.makeText(requireContext(), R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
                } else if (result.equalsIgnoreCase("\"ReservaOcupada\"")) {
                    Toast.makeText(requireContext(), R.string.ReservaOcupada, Toast.LENGTH_LONG).show();
                } else if (result.equalsIgnoreCase("\"CreditoInsuficiente\"")) {
                    Toast.makeText(requireContext(), R.string.CreditoInsuficiente, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        Log.e("RECILAR", result);
                        // Card (0) and type 1 hand the server's JSON to TPVActivity and close this
                        // screen; every other type shows the server's message in a dialog.
                        switch (this.paymentType) {
                            case 0:         //tarjeta
                                Intent intent = new Intent(requireContext(), TPVActivity.class);
                                intent.putExtra("tipoDePago", paymentType);
                                intent.putExtra("pagoViene", 1);

                                // TpvRequest is used when the configured TPV mode is above -1 or
                                // the demo resource has text; otherwise OperacionTPVBasica parses
                                // the result.
                                if (AppState.config.getTpvMode() > -1 || !getString(R.string.demo).isEmpty())
                                    intent.putExtra("TPVOperacion", new TpvRequest(result));
                                else
                                    intent.putExtra("TPVOperacion", new OperacionTPVBasica(result));

                                startActivity(intent);
                                requireActivity().finish();
                                break;

                            case 1:             //paypal
                                // Stored in a static field of TPVActivity before the activity
                                // starts, so it is set when TPVActivity is created.
                                TPVActivity.pendingUrl = jObj.getString("DS_MERCHANT_MERCHANTCODE");
                                OperacionTPV operacionTPV = new OperacionTPV();
                                operacionTPV.parseJson(result);

                                Intent intent2 = new Intent(requireContext(), TPVActivity.class);
                                intent2.putExtra("TPVOperacion", operacionTPV);
                                intent2.putExtra("tipoDePago", paymentType);
                                intent2.putExtra("pagoViene", 1);
                                startActivity(intent2);
                                requireActivity().finish();
                                break;

                            // The title comes from reservaRealizada or, failing that, a status of
                            // "ok"; with neither it stays empty. A missing "mensaje" throws and
                            // ends in the error toast.
                            default:
                                String titulo = "";
                                if (jObj.has("reservaRealizada")) {
                                    titulo = jObj.getBoolean("reservaRealizada") ?
                                            getString(R.string.ReservaRealizadaCorrectamente)
                                            : getString(R.string.NoHaPodidoRealizarReserva);
                                } else if (jObj.has("status")) {
                                    titulo = jObj.getString("status").equalsIgnoreCase("ok") ?
                                            getString(R.string.ReservaRealizadaCorrectamente)
                                            : getString(R.string.NoHaPodidoRealizarReserva);
                                }
                                String mensaje = jObj.getString("mensaje");                   //mostramos el mensaje

                                new AlertDialog.Builder(requireContext())
                                        .setTitle(titulo)
                                        .setMessage(mensaje)
                                        .setPositiveButton("Ok", this::dismissAndClose)
                                        .create()
                                        .show();
                        }
                    } catch (JSONException e) {
                        // Any JSON that cannot be read ends here, leaving the screen open.
                        Toast.makeText(requireContext(), R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // No response at all is treated as the centre being unreachable.
                Toast.makeText(requireContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

        }
    }

}
