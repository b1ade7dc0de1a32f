/*
 * Robolectric tests that drive the payment screens against the stub server, with Ana logged in
 * before each test. The card tests build TPVActivity from an intent that carries a payment type,
 * the origin flag and a card operation built from the server's answer. They finish the gateway
 * step through Member.payAtGateway, then check the activity's result code and what the stub server
 * recorded. The pending-payments tests open PagosActivity and tick a row's checkbox. They play the
 * started TPV screen by hand and pass its result back to PagosActivity. The receipt test follows a
 * paid row into DetallesPagoActivity and checks the PDF handed to a viewer.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.booking.TpvRequest;
import app.net.ApiClient;
import reservations.ReservasTest;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;
import tpv.OperacionTPVBasica;

/** Payments (issue 9): the TPV screen (card), pending payments and paid receipts. */
@RunWith(StubRunner.class)
public class PagosTest {

    @Before
    public void logIn() {
        // Null is passed here, where the TPV mode test passes a JSON settings string.
        Member.logInAna(null);
    }

    /** The server's card operation for Ana's unpaid booking, as ReservaDetailFragment asks for it. */
    private static String bookingPayment() {
        // Posts an empty parameter list to the pending-payments endpoint of reservation 3002 for
        // person 1001. The answer comes back as a string, and the tests wrap it in a TpvRequest or
        // an OperacionTPVBasica.
        return ApiClient.postParamsAsJson("https://localhost:8443/api/activities/reservation/3002/pendingpayments?personID=1001&origen=1",
                new ArrayList<>(), 1234);
    }

    private static Intent tpvIntent(int type) {
        // Every test here passes type 0; pagoViene is always 1.
        return new Intent(RuntimeEnvironment.getApplication(), TPVActivity.class)
                .putExtra("tipoDePago", type).putExtra("pagoViene", 1);
    }

    @Test
    public void cardPaymentOfABookingIsRecordedAndEndsOkOnTheOkUrl() throws Exception {
        TPVActivity tpv = Member.openTpv(tpvIntent(0).putExtra("TPVOperacion", new TpvRequest(bookingPayment())));
        // true makes the gateway accept the card; the refusal test passes false.
        Member.payAtGateway(tpv, true);

        assertTrue(tpv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());
        Data d = StubServer.data();
        // After an accepted payment the stub server must mark booking 3002 as confirmed.
        assertTrue(d.reservations.get(3002).confirmed);
        // reduce((a, b) -> b) keeps the last payment in the map's iteration order, and the last
        // recorded operation must point at that payment.
        assertEquals(d.lastOperation().paymentId, d.payments.values().stream().reduce((a, b) -> b).get().id);
    }

    @Test
    public void refusedCardPaymentEndsWithoutResultAndLeavesTheChargeUnpaid() throws Exception {
        TPVActivity tpv = Member.openTpv(tpvIntent(0).putExtra("TPVOperacion", new TpvRequest(bookingPayment())));
        Member.payAtGateway(tpv, false);

        assertTrue(tpv.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tpv).getResultCode());
        // A refused card must not confirm the booking on the server.
        assertFalse(StubServer.data().reservations.get(3002).confirmed);
    }

    /** At TPV mode -1 the senders hand over the signed gateway form; the screen takes it as such. */
    @Test
    public void tpvModeMinusOneTakesTheSignedFormTheSendersHandOver() throws Exception {
        Member.logInAna("{\"apiUrl\":\"localhost:8443\",\"tpvMode\":-1}");
        // In this mode the extra is an OperacionTPVBasica rather than a TpvRequest, and the screen
        // must keep running with it instead of finishing at once.
        TPVActivity tpv = Member.openTpv(tpvIntent(0).putExtra("TPVOperacion", new OperacionTPVBasica(bookingPayment())));
        assertFalse(tpv.isFinishing());

        Member.payAtGateway(tpv, true);
        assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());
    }

    private static PagosActivity openPagos() {
        PagosActivity pagos = Robolectric.buildActivity(PagosActivity.class).setup().get();
        // Settling lets the pending and paid lists load before any row is looked up.
        StubRunner.settle();
        return pagos;
    }

    @Test
    public void payingAPendingChargeRemovesItFromThePendingList() {
        PagosActivity pagos = openPagos();
        ((CheckBox) Member.row(pagos, R.id.listaPagosPendientes, "Cuota mensual").findViewById(R.id.cb)).setChecked(true);
        // Only the monthly fee is ticked, so only that charge goes to the TPV screen.
        pagos.findViewById(R.id.botonPagar).performClick();

        // The pay button starts TPVActivity for a result, and the test plays that screen itself.
        ShadowActivity.IntentForResult started = shadowOf(pagos).getNextStartedActivityForResult();
        TPVActivity tpv = Member.openTpv(started.intent);
        Member.payAtGateway(tpv, true);
        // The TPV result code is passed back by hand, with null data. The settle after it lets
        // PagosActivity reload its lists.
        shadowOf(pagos).receiveResult(started.intent, shadowOf(tpv).getResultCode(), null);
        StubRunner.settle();

        // The paid fee leaves the list, and the untouched booking charge stays in it.
        assertNull(Member.row(pagos, R.id.listaPagosPendientes, "Cuota mensual"));
        assertNotNull(Member.row(pagos, R.id.listaPagosPendientes, "Reserva"));
        assertTrue(StubServer.data().charges.values().stream()
                .anyMatch(c -> c.description.startsWith("Cuota mensual") && c.paid()));
    }

    @Test
    public void aTickedChargeStaysTickedWhenItsRowIsRecycledAndBoundAgain() {
        PagosActivity pagos = openPagos();
        RecyclerView list = pagos.findViewById(R.id.listaPagosPendientes);
        View fee = Member.row(pagos, R.id.listaPagosPendientes, "Cuota mensual");
        ((CheckBox) fee.findViewById(R.id.cb)).setChecked(true);

        // The fee row is rebound at its own position. The checkbox must then be restored from the
        // adapter's selection, not from the view's old state, and the selection must still hold
        // exactly one item.
        int position = list.getChildAdapterPosition(fee);
        assertTrue(((CheckBox) ReservasTest.recycle(list, position, position).findViewById(R.id.cb)).isChecked());
        assertEquals(1, pagos.pendientesAdapter.getSelectedItems().size());
    }

    @Test
    public void printingAReceiptWritesThePdfAndHandsItToAViewer() throws Exception {
        PagosActivity pagos = openPagos();
        // The ver button on a paid row starts the receipt screen. That intent is then used to
        // build DetallesPagoActivity.
        Member.row(pagos, R.id.listaPagosRealizados, "Cuota mensual").findViewById(R.id.ver).performClick();
        DetallesPagoActivity receipt = Robolectric.buildActivity(DetallesPagoActivity.class,
                shadowOf(pagos).getNextStartedActivity()).setup().get();
        StubRunner.settle();

        RecyclerView lines = receipt.findViewById(R.id.listaDetallesPago);
        assertNotNull(Member.text(lines, "Cuota mensual"));
        // Settling after Imprimir lets the PDF be written before the chooser is read.
        Member.text(lines, "Imprimir").performClick();
        StubRunner.settle();

        Intent chooser = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_VIEW intent typed application/pdf.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("com.psapp_pbenicassim.provider", uri.getAuthority());
        // The URI belongs to the app's file provider, and its last path segment names the file in
        // the receipt's files directory.
        File pdf = new File(receipt.getFilesDir(), uri.getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the file's first four bytes can be compared
        // with the PDF signature %PDF.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
