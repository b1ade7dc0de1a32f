/*
 * Drives ReservasActivity through its widgets under StubRunner and then checks what the shared
 * StubServer data holds, since StubRunner resets that data before each test. The helpers log in,
 * open the screen, pick an activity, a date, an hour and a zone to reach the confirmation screen,
 * and answer the list dialogs that ask how to pay. Every click that can start background work is
 * followed by StubRunner.settle(), so the app's AsyncTasks and what they post to the main looper
 * finish before the next step looks at the screen or the server data. bookingOf reads the outcome
 * straight from the server's reservations.
 */
package reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ReservasActivity;
import com.alralia.activity.TPVActivity;
import com.alralia.activity.WebViewActivity;
import com.psapp_pbenicassim.R;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.adapters.FreeExtrasAdapter;
import app.centro.StartupTest;
import app.config.AppState;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Reservations (issue 7): booking a slot through ReservasActivity, a taken slot, cancelling, short credit. */
@RunWith(StubRunner.class)
public class ReservasTest {

    /**
     * Fixed once when the class loads, so each booking and each bookingOf lookup in a test uses
     * the same day.
     */
    static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    /** The app is set up with centre code 1234 and the member logs in as the app does. */
    static void logIn(String email, String password) {
        // Each login starts from StartupTest's fresh start and the code screen, then stores the
        // remembered email in the app's preferences. Only after that is AppState.loginQuietly
        // called, with the password alone.
        StartupTest.newProcess();
        StartupTest.enterCode(StartupTest.launch(), "1234");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AppPrefs", 0).edit().putString("UsuarioRecordado", email).apply();
        assertTrue(AppState.loginQuietly(app, password));
    }

    /**
     * Measures and lays out the list at exactly 1080 by 1920. RecyclerView creates and binds rows
     * only during layout, and without it findViewHolderForAdapterPosition finds no holder.
     */
    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The list recycles the row at position row (through its own recycler, without a cache) and binds
     * it to the item at position, as when it scrolls; returns the row.
     */
    public static View recycle(RecyclerView list, int row, int position) {
        // The list's own Recycler is private, so it is read through reflection.
        RecyclerView.Recycler recycler = ReflectionHelpers.getField(list, "mRecycler");
        // With a cache size of 0, a removed row goes to the recycled view pool instead of the view
        // cache. A cached row would come back only for the same position.
        list.setItemViewCacheSize(0);
        // Detaches the row's view from the list and hands it to the Recycler.
        list.getLayoutManager().removeAndRecycleView(list.findViewHolderForAdapterPosition(row).itemView, recycler);
        // Takes a view from the pool and binds it to position. After the step above this is the
        // row that was just removed, rebound to another item.
        return recycler.getViewForPosition(position);
    }

    /**
     * Lays the list out anew before looking up the row, because a tap may have replaced the list's
     * contents.
     */
    static void tapRow(View root, int id, int position) {
        list(root, id).findViewHolderForAdapterPosition(position).itemView.performClick();
        StubRunner.settle();
    }

    /** Picks a date in the date picker the screen has just opened. */
    static void pickDate(FragmentActivity activity, LocalDate day) {
        // Settling first lets the click that opens the picker finish showing it, so
        // getLatestDialog returns the picker.
        StubRunner.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0: for the 5th of March, updateDate gets (year, 2,
        // 5).
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubRunner.settle();
    }

    /** Chooses the line containing text in the list dialog shown last. */
    static void choose(String text) {
        // The option that is chosen is the first one whose text contains the given text. Items are
        // compared through toString().
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().contains(text)) {
                // Robolectric does not lay out the dialog's ListView, so it has no child views.
                // The row view passed to the click is made through the adapter.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                StubRunner.settle();
                return;
            }
        }
        // When no option matches, the test fails here instead of going on with the dialog still
        // open.
        throw new AssertionError("no option " + text);
    }

    /** Ok in the dialog shown last. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets whatever the Ok button starts run to its end.
        StubRunner.settle();
    }

    static ReservasActivity open() {
        // setup() takes the activity through create, start and resume. settle() then waits for
        // what the screen loads at start.
        ReservasActivity activity = Robolectric.buildActivity(ReservasActivity.class).setup().get();
        StubRunner.settle();
        return activity;
    }

    /** Nueva reserva, Pádel tomorrow, the 8:00 hour and its first zone: the confirmation screen. */
    static void toConfirmation(ReservasActivity activity) {
        // Uses the first zone of the 8:00 hour, which the tests use as their slot.
        toConfirmation(activity, "Pádel");
    }

    static void toConfirmation(ReservasActivity activity, String name) {
        activity.findViewById(R.id.botonNuevaReserva).performClick();
        StubRunner.settle();
        Spinner activities = activity.findViewById(R.id.actividadesSp);
        for (int i = 0; i < activities.getCount(); i++) {
            // The activity spinner is matched on the whole name. If no item matches, the selection
            // stays where the screen put it.
            if (name.equals(activities.getItemAtPosition(i))) activities.setSelection(i);
        }
        activity.findViewById(R.id.fechaTv).performClick();
        pickDate(activity, TOMORROW);
        activity.findViewById(R.id.botonBuscarReservas).performClick();
        StubRunner.settle();
        tapRow(activity.findViewById(R.id.fl1), R.id.recycler_view, 0);
        // The first tap shows the zones in the same container, and this second tap takes the first
        // zone.
        tapRow(activity.findViewById(R.id.fl1), R.id.recycler_view, 0);
        // The durations spinner exists only on the confirmation screen, so finding it shows the
        // steps above got there.
        assertNotNull(activity.findViewById(R.id.duracionesSp));
    }

    /** Picks a duration in the confirmation screen's spinner. */
    static void duration(ReservasActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.duracionesSp)).setSelection(position);
        // Settling lets the screen react to the selection, for example its shown hours and price.
        StubRunner.settle();
    }

    static String text(ReservasActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds a booking of the given person that starts exactly at the given time and is not
     * cancelled. It returns null when there is none, and if several match, the first one in the
     * map's iteration order.
     */
    static Data.Reservation bookingOf(int personId, LocalDateTime start) {
        for (Data.Reservation r : StubServer.data().reservations.values()) {
            if (r.personId == personId && r.start.equals(start) && !r.cancelled) return r;
        }
        return null;
    }

    @Test
    public void bookingTakesTheSlotWhichThenAnswersTakenAndCancellingFreesIt() {
        logIn("marta@example.com", "clave3");
        ReservasActivity first = open();
        // Before anything is booked, the screen shows its empty-list view.
        assertEquals(View.VISIBLE, first.findViewById(R.id.noReservas).getVisibility());
        ReservasActivity second = open();
        // Both screens reach the confirmation before either books, so the second still offers the
        // slot when the first takes it.
        toConfirmation(first);
        toConfirmation(second);

        first.findViewById(R.id.button).performClick();
        choose(first.getString(R.string.PagarRecepcion));
        LocalDateTime slot = TOMORROW.atTime(8, 0);
        Data.Reservation booked = bookingOf(1003, slot);
        assertNotNull(booked);
        assertEquals(101, booked.zoneId);
        // Zone 101 at 8:00 for 60 minutes is no longer free on the server once the booking exists.
        assertFalse(StubServer.data().free(101, slot, 60));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's title is read through the appcompat alertTitle view.
        assertEquals(first.getString(R.string.ReservaRealizadaCorrectamente), ((TextView) done.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ok();

        second.findViewById(R.id.button).performClick();
        choose(second.getString(R.string.PagarRecepcion));
        // The second screen is told the slot is taken by a toast, and no second booking is made.
        assertEquals(second.getString(R.string.ReservaOcupada), ShadowToast.getTextOfLatestToast());

        // The new booking is in the list; its detail cancels it.
        RecyclerView bookings = list(first.findViewById(R.id.fl1), R.id.recycler_view);
        // Back on the first screen, its list now holds the one booking.
        assertEquals(1, bookings.getAdapter().getItemCount());
        tapRow(first.findViewById(R.id.fl1), R.id.recycler_view, 0);
        first.findViewById(R.id.botonAnular).performClick();
        StubRunner.settle();
        // The booking is looked up by its id because bookingOf skips cancelled bookings.
        assertTrue(StubServer.data().reservations.get(booked.id).cancelled);
        assertTrue(StubServer.data().free(101, slot, 60));
    }

    @Test
    public void payingWithTheFeeTakesAFeeSession() {
        logIn("ana@example.com", "secreto1");
        ReservasActivity activity = open();
        toConfirmation(activity, "Nado libre");
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarCuota));
        Data.Reservation booked = bookingOf(1001, TOMORROW.atTime(8, 0));
        assertNotNull(booked);
        // Paying with the fee confirms the booking at once, while a card or PayPal booking stays
        // unconfirmed.
        assertTrue(booked.confirmed);
        assertEquals(3, StubServer.data().person(1001).feeSessions);
    }

    @Test
    public void anExtraRowRecycledForAnotherExtraShowsThatOnesTick() {
        Data.Extra balls = new Data.Extra();
        balls.id = 502;
        balls.name = "Bote de bolas";
        // The second extra is added to the 60-minute price of activity 11 before the screens load.
        // The extras list then has two rows.
        StubServer.data().activities.get(11).price(60).supplements.add(balls);
        logIn("marta@example.com", "clave3");
        ReservasActivity activity = open();
        toConfirmation(activity);
        tapRow(activity.findViewById(R.id.fl1), R.id.recycler_view, 0);                        // Alquiler de pala

        RecyclerView extras = list(activity.findViewById(R.id.fl1), R.id.recycler_view);
        // Row 0 is ticked and then reused for position 1. Its checkbox must show the second
        // extra's state, which is unticked, not the tick left from row 0.
        assertFalse(((CheckBox) recycle(extras, 0, 1).findViewById(R.id.cb)).isChecked());
        // Reusing the row does not change the selection, which still holds only the first extra.
        assertEquals("Alquiler de pala", ((FreeExtrasAdapter) extras.getAdapter()).getSelectedItems().get(0).name);
    }

    @Test
    public void creditShortOfThePriceSaysSo() {
        logIn("marta@example.com", "clave3");
        ReservasActivity activity = open();
        toConfirmation(activity);
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarCredito));
        assertEquals(activity.getString(R.string.CreditoInsuficiente), ShadowToast.getTextOfLatestToast());
        // After the refusal, no booking exists for the slot.
        assertEquals(null, bookingOf(1003, TOMORROW.atTime(8, 0)));
    }

    @Test
    public void historyOpensThePortalsReservationsPage() {
        logIn("ana@example.com", "secreto1");
        ReservasActivity activity = open();
        activity.findViewById(R.id.botonHistorial).performClick();
        // getNextStartedActivity takes the intent the button started.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL is the assertion's message, so a failure shows it.
        assertTrue(web.getStringExtra("ir"), web.getStringExtra("ir").startsWith(AppState.config.getLoginUrl() + "/AccesosExternos/"));
        assertTrue(web.getStringExtra("ir").contains("MisReservas"));
    }

    @Test
    public void cardPaymentGoesOnToThePaymentScreen() {
        logIn("marta@example.com", "clave3");
        ReservasActivity activity = open();
        toConfirmation(activity);
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarTarjeta));
        Intent tpv = shadowOf(activity).getNextStartedActivity();
        assertEquals(TPVActivity.class.getName(), tpv.getComponent().getClassName());
        // tipoDePago 0 is the value sent for card payment here; the PayPal test expects 1.
        assertEquals(0, tpv.getIntExtra("tipoDePago", -1));
        assertNotNull(tpv.getParcelableExtra("TPVOperacion"));
        // bookingOf must find the booking, or the test fails with a NullPointerException. The
        // booking is therefore made before the card payment, and it stays unconfirmed.
        assertEquals(false, bookingOf(1003, TOMORROW.atTime(8, 0)).confirmed);
    }

    @Test
    public void payPalGoesOnToThePayPalPage() {
        logIn("marta@example.com", "clave3");
        ReservasActivity activity = open();
        toConfirmation(activity, "Tenis");
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarPaypal));
        Intent tpv = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, tpv.getIntExtra("tipoDePago", -1));
        // The started intent is used to build the payment screen itself, which loads the PayPal
        // page in its WebView.
        TPVActivity screen = Robolectric.buildActivity(TPVActivity.class, tpv).setup().get();
        StubRunner.settle();
        String page = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // The token in the loaded URL must be the order of the server's last operation.
        assertEquals("https://www.sandbox.paypal.com/checkoutnow?token=" + StubServer.data().lastOperation().order, page);
        assertFalse(bookingOf(1003, TOMORROW.atTime(8, 0)).confirmed);
    }

    @Test
    public void aRefusedBookingLeavesTheScreenUsable() {
        logIn("ana@example.com", "secreto1");
        ReservasActivity activity = open();
        toConfirmation(activity, "Nado libre");
        // The sessions are taken away after the confirmation screen has loaded, so only the
        // server's answer to the booking can refuse it.
        StubServer.data().person(1001).feeSessions = 0;     // spent meanwhile: the server says KO
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarCuota));
        String refusal = ShadowToast.getTextOfLatestToast();
        assertEquals("No dispone de sesiones de bono suficientes", refusal);
        // Clearing the toasts means the assertion below can only pass if the second attempt shows
        // its own toast.
        ShadowToast.reset();
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarCuota));
        // A second try, made right after the refusal, gets the same answer, so the button and
        // dialog still work.
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenDurationStaysOnResumeAndTooFewPassSessionsLeaveTheCard() {
        logIn("ana@example.com", "secreto1");
        StubServer.data().passes.get(51).sessionsLeft = 1;  // 90 min of pádel takes 2 pass sessions and no fee ones
        StubServer.data().person(1001).feeSessions = 0;
        ActivityController<ReservasActivity> screen = Robolectric.buildActivity(ReservasActivity.class).setup();
        StubRunner.settle();
        ReservasActivity activity = screen.get();
        toConfirmation(activity);
        duration(activity, 1);
        // Pausing and resuming the screen must not reset the duration chosen above.
        screen.pause().resume();
        StubRunner.settle();
        // An end of 09:30 for an 8:00 start shows that the 90-minute duration was kept.
        assertTrue(text(activity, R.id.hora), text(activity, R.id.hora).endsWith("08:00 - 09:30"));
        // The expected text is formatted with the default locale, so its decimal separator matches
        // the screen's.
        assertEquals(String.format("%.2f €", 12.0), text(activity, R.id.precioTotalTv));

        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarTarjeta));
        // With too few pass sessions the card payment is offered, and choosing it opens the
        // payment screen.
        assertEquals(TPVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The booking made for the card payment keeps the chosen 90 minutes.
        assertEquals(90, bookingOf(1001, TOMORROW.atTime(8, 0)).minutes);
    }

    @Test
    public void aDurationPaidOnlyWithSessionsTakesExtrasAndSaysWhenSessionsAreShort() {
        StubServer.data().activities.get(11).price(90).amount = null;   // 90 min of pádel only with pass sessions
        logIn("ana@example.com", "secreto1");
        StubServer.data().passes.get(51).sessionsLeft = 1;
        ReservasActivity shortOfSessions = open();
        toConfirmation(shortOfSessions);
        duration(shortOfSessions, 1);                               // "90 min": no price, too few sessions
        tapRow(shortOfSessions.findViewById(R.id.fl1), R.id.recycler_view, 0);
        shortOfSessions.findViewById(R.id.button).performClick();
        // With one session left, the button answers with this toast before any payment dialog is
        // shown.
        assertEquals(shortOfSessions.getString(R.string.sesionesdisponiblesbono), ShadowToast.getTextOfLatestToast());

        StubServer.data().passes.get(51).sessionsLeft = 7;
        // With seven sessions left, a new screen goes through the same steps.
        ReservasActivity activity = open();
        toConfirmation(activity);
        duration(activity, 1);                                      // "90 min - 2.0 sesiones"
        tapRow(activity.findViewById(R.id.fl1), R.id.recycler_view, 0);   // racket hire, 2 €
        activity.findViewById(R.id.button).performClick();
        choose(activity.getString(R.string.PagarBonos));
        // After passes are chosen, a second list dialog is shown, and reception is chosen in it.
        choose(activity.getString(R.string.PagarRecepcion));
        Data.Reservation booked = bookingOf(1001, TOMORROW.atTime(8, 0));
        assertEquals(90, booked.minutes);
        assertEquals(3, booked.payType);
        // The ticked extra 501 is booked together with the slot.
        assertTrue(booked.extras.contains(501));
    }

    @Test
    public void anAppFixedToItsCentreListsThatCentresReservationsAtOnce() {
        logIn("ana@example.com", "secreto1");
        // After login the configuration fixes the app to installation 1234.
        assertEquals(1234, AppState.config.getInstallationId());
        AppState.installationId = 5678;                             // the general installation is another one
        ReservasActivity activity = open();
        // Two rows must be listed right after the screen opens, with no search, though
        // AppState.installationId no longer matches the configured installation.
        assertEquals(2, list(activity.findViewById(R.id.fl1), R.id.recycler_view).getAdapter().getItemCount());
    }
}
