/*
 * Shows the details of one booking passed in as a Booking parcelable, lets the user pick a
 * duration and optional extras, and keeps a price label current. onCreate reads the Booking,
 * onCreateView builds duration labels from reserva.groups, and mostrarSesion fills in the date,
 * time range, zone, base price and extras list for the chosen group. The button opens
 * showPaymentDialog, which parses the selected label and picks the payment options to offer from
 * group thresholds and booking balances. It then hands the choice to realizarReserva, which builds
 * a query-string URL for the host activity through PaymentRequestListener.
 */
package reservations.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FreeExtrasAdapter;
import app.booking.ServerUrlProvider;
import app.booking2.Booking;
import app.booking2.ItemOption;
import app.booking2.SupplementGroup;
import app.config.AppState;

import com.psapp_pbenicassim.R;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.SecretKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receives changes to the extras selection through onSelectionChanged. mostrarSesion builds a new
 * FreeExtrasAdapter for each duration it shows and registers this fragment on it.
 */
public class ConfirmarReservaFragment extends Fragment implements FreeExtrasAdapter.SelectionListener{
    /**
     * The host activity, cast in onAttach and cleared in onDetach. While it is null,
     * realizarReserva sends no request.
     */
    private PaymentRequestListener paymentListener;

    /**
     * Read in onCreate from the "reservaDetallada" argument. Its groups list is indexed by the
     * spinner position, in the same order as the labels built from it.
     */
    private Booking reserva;

    //elemento de la vista
    private TextView fechaTv, horaTv, zonaTv, actividadTv, precioTv;
    private Spinner duracionSpinner;
    private RecyclerView recyclerView;
    private FreeExtrasAdapter extrasAdapter;

    /**
     * Starts at -1, so the first onItemSelected call always runs mostrarSesion. Later calls for
     * the position already shown are skipped.
     */
    int selectedPos = -1;

    /**
     * None of these formats sets a locale, so they use the device default and weekday and month
     * names follow the device language. This one parses reserva.time once its "T" is replaced by a
     * space.
     */
    SimpleDateFormat formatFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Gives the full weekday name and the two-digit day. mostrarSesion upper-cases the first
     * letter.
     */
    SimpleDateFormat formatDiaSemana = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat formatMes = new SimpleDateFormat("MMMM");
    SimpleDateFormat formatDia = new SimpleDateFormat("dd");
    SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");

    /**
     * Implemented by the host activity. realizarReserva always passes 1 as action.
     */
    public interface PaymentRequestListener {
        void requestPayment(String url, int typePayment, int action);
    }

    /**
     * Stores the booking under the key that onCreate reads back.
     */
    public static ConfirmarReservaFragment newInstance(Booking reserva) {
            ConfirmarReservaFragment fragment = new ConfirmarReservaFragment();
            Bundle args = new Bundle();
            args.putParcelable("reservaDetallada", reserva);
            fragment.setArguments(args);
            return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host activity does not implement PaymentRequestListener.
        try {
            paymentListener = (PaymentRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs when the button is tapped. It reads the selected duration label, builds the list of
     * payment labels and adds up the selected extras. A free booking is sent at once; otherwise
     * the choice made in the dialog is turned into a payment code for realizarReserva.
     */
    private void showPaymentDialog(View view) {
        String text = duracionSpinner.getSelectedItem().toString();

        // Labels for the first dialog. The click handler maps each chosen label back to a code
        // with contains, so the wording of these strings decides the code.
        final List<String> listItems = new ArrayList<>();
        // The label is split on "-". For example, "60 min - 12.5 €" gives "60" as the duration id
        // and 12.5 as the amount. When a group has no money price, the second part is a session
        // count, so monto holds sessions. A label with no "-" part has no money price and too few
        // sessions, so it cannot be booked.
        String [] partes = duracionSpinner.getSelectedItem().toString().split("-");
        if (partes.length < 2) {
            Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
            return;
        }
        //partes: [60min, importe/saldo, texto]
        float monto = Float.parseFloat(partes[1].replace("€","").replace("sesiones","").replace(" ",""));
        // "60 min " becomes "60". This value is both the group id matched against sg.groupId and
        // the duration in minutes sent to the server.
        final String idGrupoHora = partes[0].replace("min", "").replace(" ", "");

        //calculamos los precios para saber qué modo de pago aceptamos

        boolean precioNumero = false;
        boolean precioHasta = false;
        boolean precioCada = false;
        //primero el tipo de importe
        for (SupplementGroup sg: reserva.groups){
            // All three loops look at every group, not just the selected one. One group with a
            // price of that kind enables the matching options for every duration.
            if (sg.priceFrom >= 0){
                precioNumero = true;
                break;
            }
        }
        for (SupplementGroup sg: reserva.groups){
            if (sg.priceTo >= 0){
                precioHasta = true;
                break;
            }
        }
        for (SupplementGroup sg: reserva.groups){
            if (sg.priceStep >= 0){
                precioCada = true;
                break;
            }
        }
        // Example: reserva.total 3 and some group with priceStep 1 gives true. With no such group
        // and no priceTo group, the money-only list below is used.
        boolean usuarioTieneBonos = (precioCada && reserva.total > 0) || (precioHasta && reserva.price > 0);
        if (usuarioTieneBonos){
            double precioCada1 = 0;
            double precioHasta1 = 0;
            // Finds the selected group's two session thresholds. If no group id matches, both stay
            // 0.
            for (SupplementGroup sg: reserva.groups){
                if (sg.groupId == Integer.parseInt(idGrupoHora)){
                    precioHasta1 = sg.priceTo;
                    precioCada1 = sg.priceStep;
                }
            }
            // When either balance is enough, only session options are listed. Card, PayPal, credit
            // and reception appear only when neither balance suffices. A negative threshold means
            // the duration takes no sessions of that kind.
            if ((precioCada1 >= 0 && reserva.total >= precioCada1) || (precioHasta1 >= 0 && reserva.price >= precioHasta1)){
                //hay precios por cada y el usuario tiene bonos contratados
                if (precioCada && precioCada1 >= 0 && reserva.total > 0 && reserva.total >= precioCada1){
                    // The label shows the user's balance, not the cost. Example: total 5 gives the
                    // PagarCuota text followed by "5 sesiones".
                    listItems.add(getString(R.string.PagarCuota) + reserva.total +" "+getString(R.string.sesiones));
                }
                if (precioHasta && precioHasta1 >= 0 && reserva.price > 0 && reserva.price >= precioHasta1){
                    listItems.add(getString(R.string.PagarBonos) + reserva.price +" "+getString(R.string.sesiones));
                }
            }else{
                //hay bonos pero no el suficiente saldo de precio cada
                if (precioNumero && reserva.cancelled) listItems.add(getString(R.string.PagarTarjeta));
                // Each money method depends on one booking field: card on cancelled, PayPal on
                // confirmed, credit on duration above 0 (shown as a euro amount) and reception on
                // paid. All of them also need some group to have a money price.
                if (precioNumero && reserva.confirmed) listItems.add(getString(R.string.PagarPaypal));
                if (precioNumero && reserva.duration > 0) listItems.add(getString(R.string.PagarCredito) + reserva.duration + "€");
                if (precioNumero && reserva.paid) listItems.add(getString(R.string.PagarRecepcion));
            }
        }

        else{
            //no hay bonos contratados
            if (precioNumero && reserva.cancelled) listItems.add(getString(R.string.PagarTarjeta));
            // Same rules as the branch above. If no group has a money price, the list stays empty
            // and the dialog opens with no options.
            if (precioNumero && reserva.confirmed) listItems.add(getString(R.string.PagarPaypal));
            if (precioNumero && reserva.duration > 0) listItems.add(getString(R.string.PagarCredito) + reserva.duration + "€");
            if (precioNumero && reserva.paid) listItems.add(getString(R.string.PagarRecepcion));


        }



        // Example: monto 12.5 with selected extras of 2 and 1.5 gives 16.0, and idsArticulos "7|9"
        // once the trailing "|" is removed.
        double precioFinal = monto;


        //sumamos los precios de los artículos seleccionados
        String idsArticulos = "";
        for (ItemOption artitem: extrasAdapter.getSelectedItems()) {
            precioFinal += artitem.price;
            idsArticulos += artitem.id+"|";
        }

        //quitamos el "|" final
        if (idsArticulos.length()>0) idsArticulos = idsArticulos.substring(0,idsArticulos.length()-1);




        // A zero total, with at least one duration present, books straight away with payment code
        // 5 and shows no dialog.
        if (precioFinal == 0 && reserva.groups.size()>0) {
            //la reserva es gratuita
            realizarReserva(5, idGrupoHora, idsArticulos, precioFinal, false);
            return;
        }

        // The click handler reads from this array by position to get the chosen label back.
        String[] items = listItems.toArray(new String[listItems.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, items);

        final double finalPrecioFinal = precioFinal;
        final String finalIdsArticulos = idsArticulos;
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(requireActivity().getString(R.string.ElijeMetodoDePago))
                .setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Codes: 0 card, 1 PayPal, 2 credit, 4 reception, 6 quota
                                // sessions, 3 bono sessions. A later match overrides an earlier
                                // one. If no label matches, the value stays -1.
                                int idPago = -1;
                                String pagoSeleccionado = items[which].toString();

                                if (pagoSeleccionado.contains(getString(R.string.PagarTarjeta))) idPago = 0;
                                if (pagoSeleccionado.contains(getString(R.string.PagarPaypal))) idPago = 1;
                                if (pagoSeleccionado.contains(getString(R.string.PagarCredito))) idPago = 2;
                                if (pagoSeleccionado.contains(getString(R.string.PagarRecepcion))) idPago = 4;
                                if (pagoSeleccionado.contains(getString(R.string.PagarCuota))) idPago = 6;
                                if (pagoSeleccionado.contains(getString(R.string.PagarBonos))) idPago = 3;

                                //CASO 1: pago por bono o cuota: se comprueba que queden sesiones suficientes
                                if (idPago == 3 || idPago==6) {
                                    // For session payments, the selected group's thresholds are
                                    // read again, and a negative threshold or too small a balance
                                    // ends with a message.
                                    double valorBono = 0;
                                    double valorCada = 0;
                                    for (SupplementGroup sg : reserva.groups) {
                                        if (sg.groupId == Integer.parseInt(idGrupoHora)) {
                                            valorBono = sg.priceTo;
                                            valorCada = sg.priceStep;
                                        }
                                    }



                                    // Next, if extras were chosen, a second dialog asks how to pay
                                    // only their cost. With no extras, the booking is sent with
                                    // code 4, amount 0 and tieneBono true.
                                    if (idPago == 3 && (reserva.price < valorBono || valorBono < 0)) {
                                        //no se puede reservar con bono
                                        Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                    } else if (idPago == 6 && (reserva.total < valorCada || valorCada < 0)) {
                                        //no se puede reservar con cuota
                                        Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                    } else if ((finalPrecioFinal-monto) > 0 || finalIdsArticulos.length()>0) {

                                        //hay suplementos: se pregunta cómo pagarlos


                                        List<String> listaPrecios = new ArrayList<>();


                                        // These money methods depend only on the booking flags,
                                        // not on any group having a money price.
                                        if (reserva.cancelled) listaPrecios.add(getString(R.string.PagarTarjeta));
                                        if (reserva.confirmed) listaPrecios.add(getString(R.string.PagarPaypal));
                                        if (reserva.duration > 0) listaPrecios.add(getString(R.string.PagarCredito) + reserva.duration + "€");
                                        if (reserva.paid) listaPrecios.add(getString(R.string.PagarRecepcion));


                                        // Example: 16.0 total minus monto 12.5 leaves 3.5, which
                                        // is the amount sent with the method chosen here.
                                        String[] items2 = listaPrecios.toArray(new String[listaPrecios.size()]);

                                        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, items2);

                                        AlertDialog dialog2 = new AlertDialog.Builder(requireContext())
                                                .setTitle(requireActivity().getString(R.string.PreguntaPagarSuplementos))
                                                .setAdapter(adapter2, (dialog1, which1) -> {
                                                    String pagoSeleccionado1 = items2[which1].toString();

                                                    // Stays -1 if the chosen label matches none of the
                                                    // four strings.
                                                    int idPago1 = -1;

                                                    if (pagoSeleccionado1.contains(getString(R.string.PagarTarjeta))) idPago1 = 0;
                                                    if (pagoSeleccionado1.contains(getString(R.string.PagarPaypal))) idPago1 = 1;
                                                    if (pagoSeleccionado1.contains(getString(R.string.PagarCredito))) idPago1 = 2;
                                                    if (pagoSeleccionado1.contains(getString(R.string.PagarRecepcion))) idPago1 = 4;

                                                    //aquí ya tenemos el monto real
                                                    realizarReserva(idPago1, idGrupoHora, finalIdsArticulos, (finalPrecioFinal - monto), true);


                                                })
                                                .create();
                                        dialog2.show();
                                        // Scrolls the option list to its first entry. The same
                                        // call follows the first dialog.
                                        dialog2.getListView().setSelection(0);


                                    } else {
                                        //sin suplementos, se hace directamente.

                                        realizarReserva(4, idGrupoHora, finalIdsArticulos, (finalPrecioFinal - monto), true);
                                    }
                                } else {

                                    //CASO 2: pago no por bono
                                    realizarReserva(idPago, idGrupoHora, finalIdsArticulos, finalPrecioFinal, false);
                                }



                                // Reached after every branch, including the two message branches.
                                dialog.dismiss();
                            }
                        })
                .create();

        dialog.show();
        dialog.getListView().setSelection(0);

    }

    /**
     * Builds a GET-style URL and passes it to the host activity. desdeSuplementos becomes
     * tieneBono. It is true only in the session-payment paths, where precioFinal is just the cost
     * of the extras.
     */
    public void realizarReserva(int typePayment, String idGrupoHora, String idsArticulos, double precioFinal, boolean desdeSuplementos){


        //construir la url de pago con la clave secreta del centro


        SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, requireContext());

        // Stays null only if the encoding call throws, and the listener then receives null.
        String paymentURL = null;

        try {
            // Only idArticulos is URL-encoded ("7|9" becomes "7%7C9"). Every other value is
            // appended as it is.
            String bookingURL = new ServerUrlProvider(requireContext()).reservationUrl();

            // duracion is the group id in minutes. IDZona takes reserva.zoneId, which the
            // schedule screen fills with the zone id. importeTotal uses the default locale, so the
            // decimal separator follows the device (for example "12,50").
            paymentURL = bookingURL + "?" +
                    "tipoDePago="+typePayment +
                    "&idInstalacion="+ AppState.installationId +
                    "&idActividad="+ reserva.id +
                    "&idPersona="+ AppState.getActivePersonId() +
                    "&idTipoCliente="+ AppState.getActiveCustomerTypeId()+
                    "&fechaHoraDeseada="+ reserva.time +
                    "&duracion="+ idGrupoHora +           //ya sale en minutos
                    "&IDZona="+ reserva.zoneId +
                    "&idArticulos="+ URLEncoder.encode(idsArticulos, "UTF-8") +
                    "&importeTotal="+ String.format("%.2f", precioFinal) +
                    "&secretKey="+ secretKeyManager.getSecretKey(AppState.installationId) +
                    "&tieneBono="+desdeSuplementos;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // No request is sent after onDetach has cleared the listener.
        if (null != paymentListener) {
            paymentListener.requestPayment(paymentURL, typePayment, 1);
        }
    }

    //actualiza los precios si se selcccionan extras
    @Override
    public void onSelectionChanged(List<ItemOption> selected) {
        // The price is worked out in cents. For example, 12.5 € plus a 1.25 € extra is 1250 + 125
        // = 1375, shown as "13.75€". The int casts truncate fractions of a cent. As in
        // showPaymentDialog, a session count stands for the amount, and a label with no amount
        // counts as 0.
        String[] partes = duracionSpinner.getSelectedItem().toString().split("-");
        String precioSinEuro = (partes.length > 1 ? partes[1] : "0").replace("€", "").replace("sesiones", "").replace(" ", "");
        // Starts from the spinner label, not from the base that mostrarSesion works out. A
        // mandatory option therefore counts here only if it is in the selected list. A null
        // selection shows the label amount alone.
        if (selected != null) {

            int total = (int) (Float.parseFloat(precioSinEuro)*100);

            for (ItemOption opt : selected) {
                total += opt.price * 100;
            }
            float total1 = (float) total / Float.parseFloat("100");
            precioTv.setText(String.format("%.2f",total1) + "€");
        } else {
            //SI no hay extras

            float total = Float.parseFloat(precioSinEuro);
            precioTv.setText(String.format("%.2f",total) + "€");
        }
    }

    /**
     * Set by mostrarSesion to the parsed start time of the booking.
     */
    Date fechaInicio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views, colours the title and button from AppState.config, and fills the
        // duration spinner. The button opens the payment dialog.
        View view = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle, container, false);

        //elementos de la vista
        fechaTv = (TextView) view.findViewById(R.id.fecha);
        horaTv = (TextView) view.findViewById(R.id.hora);
        zonaTv = (TextView) view.findViewById(R.id.zona);
        actividadTv = (TextView) view.findViewById(R.id.actividad);
        precioTv = (TextView) view.findViewById(R.id.precioTotalTv);
        duracionSpinner = (Spinner) view.findViewById(R.id.duracionesSp);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        actividadTv.setTextColor(AppState.config.getTitleColor());

        // Background colour, text colour and click handler all use the same R.id.button view.
        View rl = view.findViewById(R.id.button);
        rl.setBackgroundColor(AppState.config.getButtonColor());
        Button bt = (Button) view.findViewById(R.id.button);
        bt.setTextColor(AppState.config.getButtonTextColor());


        //preparamos la lista de duraciones con sus precios

        String[] nombres = new String[reserva.groups.size()]; //TODO duplicado en spinner y adapter !!!
        // Builds one label per group. Example: group 60 with priceFrom 12.5 and priceStep 1, with
        // reserva.total 3, gives "60 min - 12.5 € - 1 sesiones". A session part is added only when
        // the balance covers it, and the step count is tried before priceTo.
        int i = 0;

        for (SupplementGroup item: reserva.groups) {

            nombres[i] = item.groupId+" min";
            if (item.priceFrom >= 0) {
                //Mostrar precio de la reserva
                nombres[i] += " - "+ item.priceFrom+" "+"\u20AC";

            }
            //sesiones de cuota o bono, solo si el usuario tiene suficientes
            if (item.priceStep >0 && reserva.total >= item.priceStep){
                //tiene cuota
                nombres[i] += " - " + item.priceStep + " sesiones";
            } else if (item.priceTo >0 && reserva.price >= item.priceTo){
                nombres[i] += " - " + item.priceTo + " sesiones";
            }

            i++;
        }


        // The spinner position matches the index in reserva.groups, which mostrarSesion relies on.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, nombres);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        duracionSpinner.setAdapter(adapter);
        duracionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Skips the callback when the position has not changed, for example when the
                // spinner reports its first item again.
                if(selectedPos != position) {
                    mostrarSesion(position);
                    selectedPos = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The hidden spinner still holds its only item, so showPaymentDialog and
        // onSelectionChanged can still read the selected label.
        if (nombres.length == 1) {
            //Si solo hay una opción de duración, la mostramos como campo de texto normal
            duracionSpinner.setVisibility(View.GONE);
            TextView duracionTv = (TextView) view.findViewById(R.id.duracionTv);
            // Appends the group id as minutes to the text already in the layout.
            duracionTv.setText(String.format("%s %s min", duracionTv.getText(), reserva.groups.get(0).groupId));
        }


        Button buttonReservar = (Button) view.findViewById(R.id.button);
        buttonReservar.setOnClickListener(ConfirmarReservaFragment.this::showPaymentDialog);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the duration the spinner holds, which is the first one until the user picks another.
        mostrarSesion(duracionSpinner.getSelectedItemPosition());
    }

    //metodo para mostrar la sesión seleccionada, su precio, sus nombres en el spinner y sus extras.

    private void mostrarSesion(int grupoPos) {

        //para formatear las fechas
        Date hora = null;
        // Parses the start time, then adds the group id as minutes to get the end. Example: 10:00
        // with group 90 shows "10:00 - 11:30".
        Date horaFin = null;

        try {
            //se sustituye la T para que el formato reconozca la fecha
            hora = formatFechaHora.parse(reserva.time.replace("T"," "));
            horaFin = formatFechaHora.parse(reserva.time.replace("T"," "));
            fechaInicio = horaFin;

            Calendar cal = Calendar.getInstance();
            cal.setTime(fechaInicio);
            // The group id is used as the duration in minutes.
            cal.add(Calendar.MINUTE, reserva.groups.get(grupoPos).groupId); //id = duracion
            horaFin = cal.getTime();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Upper-cases the first letter of the weekday and of the month and joins them with the
        // R.string.de word.
        String fecha = formatDiaSemana.format(hora).substring(0,1).toUpperCase() + formatDiaSemana.format(hora).substring(1) + " "+
                getString(R.string.de) + " "+
                formatMes.format(hora).substring(0,1).toUpperCase() + formatMes.format(hora).substring(1);

        //eliminar ceros iniciales
        int diaInt = Integer.parseInt(formatDia.format(hora));
        if (diaInt < 10) fecha = fecha.replace("0","");

        // Html.fromHtml renders the <b> tags, so only the label part is bold.
        fechaTv.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + fecha));

        final String horaULT = "<b>" + getString(R.string.hora) + ":</b> " + formatHora.format(hora) + " - " + formatHora.format(horaFin);

        horaTv.setText(Html.fromHtml(horaULT));
        zonaTv.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + reserva.subtitle));
        actividadTv.setText(reserva.title);

        // Unlike onCreateView, these labels include session counts whatever the balance. They are
        // used only for the fallback text when the total is negative.
        String[] nombres = new String[reserva.groups.size()];

        // In cents. Example: priceFrom 12.5 gives 1250, and a mandatory option of 1.25 brings it
        // to 1375, shown as "13.75 €". A negative priceFrom, meaning no money price, makes the
        // base negative.
        int baseCentimos = 0;
        if (reserva.groups.size() > 0) {
            baseCentimos += reserva.groups.get(grupoPos).priceFrom * 100;
        }

        int h = 0;
        //Recorremos la lista de duraciones para generar el nombre del elemento en función de los precios

        for (SupplementGroup item: reserva.groups) {

            nombres[h] = item.groupId+" min";
            if (item.priceFrom >= 0) {
                //Mostrar precio de la reserva
                nombres[h] += " - "+ item.priceFrom+"\u20AC";
            }
            if (item.priceStep >0){ //si existe
                nombres[h] += " - " + item.priceStep + " sesiones";
            } else if (item.priceTo >0){
                nombres[h] += " - " + item.priceTo + " sesiones";
            }
            h++;
        }


        //sumamos al precio los artículos obligatorios
        for (ItemOption opt: reserva.getOptionsOfGroup(grupoPos)) {
            if (opt.mandatory) baseCentimos +=  opt.price * 100;


        }

        double total = baseCentimos / 100.0;

        // The adapter is rebuilt with the selected group's options each time, and this fragment is
        // registered for selection changes.
        extrasAdapter = new FreeExtrasAdapter(requireContext(), reserva.getOptionsOfGroup(grupoPos));
        extrasAdapter.setSelectionListener(this);
        // LayoutManager
        LLayoutWrapContentManager layoutManager = new LLayoutWrapContentManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(extrasAdapter);

        // For a negative total, the label text after the first "-" is shown instead. Example: "60
        // min - 2 sesiones" shows " 2 sesiones".
        if (total >= 0.0)
                precioTv.setText(String.format("%.2f €", total));
        else
            precioTv.setText(nombres[grupoPos].substring(nombres[grupoPos].indexOf("-")+1));
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Without arguments, reserva stays null and the later view setup cannot run.
        if (getArguments()!=null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        paymentListener = null;
    }

}
