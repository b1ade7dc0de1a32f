/*
 * Robolectric tests of the bookings screens against the stub server, with Ana logged in and SID
 * mode set on the static AppState flag. ActividadesLibresV2 lists her bookings, and NuevaReserva
 * books step by step through groups, activities, date, installation, hour and zone. toZones walks
 * a NuevaReserva to the zone step for tomorrow's 8:00 Pádel and is shared by several tests. The
 * others cover booking and cancelling, a price with sessions only, rows rebound to other items,
 * and the payment button. Results are checked on screen and in StubServer.data().
 */
package reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static reservations.ReservasTest.TOMORROW;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.NuevaReserva;
import com.alralia.activity.TPVActivity;
import com.psapp_pbenicassim.R;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppState;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Reservations in SID mode (issue 8): ActividadesLibresV2 and a booking through NuevaReserva. */
@RunWith(StubRunner.class)
public class ActividadesLibresTest {

    /**
     * Counts the items in the adapter of the bookings list found inside fl1.
     */
    static int shown(ActividadesLibresV2 activity) {
        RecyclerView list = ReservasTest.list(activity.findViewById(R.id.fl1), R.id.RV_ReservasRealizadas);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void bookingThroughNuevaReservaIsListedAndCancelFromTheDetailRemovesIt() {
        ReservasTest.logIn("ana@example.com", "secreto1");
        // The flag is static, and it is set before the list screen is built.
        AppState.sidMode = true;
        ActivityController<ActividadesLibresV2> listScreen = Robolectric.buildActivity(ActividadesLibresV2.class).setup();
        StubRunner.settle();
        ActividadesLibresV2 list = listScreen.get();
        // Ana starts with two bookings.
        assertEquals(2, shown(list));

        list.findViewById(R.id.btnNuevaReserva).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // Stopping the list lets restart().resume() further down stand for returning to it, after
        // which it shows the new booking.
        listScreen.pause().stop();
        NuevaReserva booking = toZones(next).get();
        View steps = booking.findViewById(R.id.fl1);
        ReservasTest.tapRow(steps, R.id.RV_listaPosiblesZonas, 0);                                        // Pista 1
        steps.findViewById(R.id.button).performClick();
        // Paying with credit stores the booking for person 1001 at tomorrow 8:00 with payType 2.
        ReservasTest.choose(booking.getString(R.string.PagarCredito));

        LocalDateTime slot = TOMORROW.atTime(8, 0);
        Data.Reservation booked = ReservasTest.bookingOf(1001, slot);
        assertNotNull(booked);
        assertEquals(2, booked.payType);
        // Confirming the dialog finishes the booking screen.
        ReservasTest.ok();
        assertTrue(booking.isFinishing());

        listScreen.restart().resume();
        StubRunner.settle();
        assertEquals(3, shown(list));

        // The new booking is the third row, position 2.
        ReservasTest.tapRow(list.findViewById(R.id.fl1), R.id.RV_ReservasRealizadas, 2);
        list.findViewById(R.id.BT_AnularReserva).performClick();
        StubRunner.settle();
        // The server marks the booking cancelled before the confirmation dialog is closed.
        assertTrue(StubServer.data().reservations.get(booked.id).cancelled);
        ReservasTest.ok();
        // After the dialog, the list starts a fresh copy of itself, which is built from that
        // intent and shows two bookings again.
        Intent again = shadowOf(list).getNextStartedActivity();
        ActividadesLibresV2 reloaded = Robolectric.buildActivity(ActividadesLibresV2.class, again).setup().get();
        StubRunner.settle();
        assertEquals(2, shown(reloaded));
    }

    /** A NuevaReserva started by this intent (null: a new one) at the zones of tomorrow's 8:00 hour of Pádel. */
    static ActivityController<NuevaReserva> toZones(Intent start) {
        // The flag is set between setup and settle, so callers that pass null rely on toZones to
        // turn SID mode on.
        ActivityController<NuevaReserva> screen = Robolectric.buildActivity(NuevaReserva.class, start).setup();
        AppState.sidMode = true;
        StubRunner.settle();
        NuevaReserva booking = screen.get();
        View steps = booking.findViewById(R.id.fl1);
        // The groups list is looked up under the whole content view, not under fl1 like the later
        // steps.
        ReservasTest.tapRow(booking.findViewById(android.R.id.content), R.id.RV_agrupaciones, 0);      // Raqueta
        ReservasTest.tapRow(steps, R.id.RV_actividades, 0);                                               // Pádel
        steps.findViewById(R.id.TV_SelectorFechaReserva).performClick();
        ReservasTest.pickDate(booking, TOMORROW);
        ReservasTest.tapRow(steps, R.id.RV_instalaciones, 0);
        ReservasTest.tapRow(steps, R.id.RV_ListaPosiblesReservas, 0);                                     // 8:00
        return screen;
    }

    @Test
    public void aDurationWithoutMoneyPriceTakesExtrasAndBooksWithFeeSessionsAfterALeftDetail() {
        // Pádel's hour has no money price, only sessions; its racket hire is optional.
        StubServer.data().activities.get(11).price(60).amount = null;
        ReservasTest.logIn("ana@example.com", "secreto1");

        // The screen is left while the detail is still loading.
        ActivityController<NuevaReserva> left = toZones(null);
        // The zone row is clicked straight through its view holder, with no settle, so the detail
        // request is still pending.
        ReservasTest.list(left.get().findViewById(R.id.fl1), R.id.RV_listaPosiblesZonas)
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        // Pending fragment transactions run first, so the detail step exists when the screen is
        // destroyed.
        left.get().getSupportFragmentManager().executePendingTransactions();
        left.pause().stop().destroy();
        // The late answer is handled after destroy, and the second screen below must still book
        // normally.
        StubRunner.settle();

        NuevaReserva booking = toZones(null).get();
        View steps = booking.findViewById(R.id.fl1);
        ReservasTest.tapRow(steps, R.id.RV_listaPosiblesZonas, 0);                                        // Pista 1
        TextView price = steps.findViewById(R.id.precioTotalTv);
        // Ticking the racket hire brings the total from 0 to 2.00, and unticking brings it back to
        // 0.00. String.format uses the default locale, so its decimal separator matches the
        // screen's text.
        ReservasTest.tapRow(steps, R.id.recycler_view, 0);                                                // racket hire
        assertEquals(String.format("%.2f€", 2f), price.getText().toString());
        ReservasTest.tapRow(steps, R.id.recycler_view, 0);
        assertEquals(String.format("%.2f€", 0f), price.getText().toString());
        steps.findViewById(R.id.button).performClick();
        // Paying with the fee gives payType 6 and leaves person 1001 with 3 fee sessions.
        ReservasTest.choose(booking.getString(R.string.PagarCuota));
        assertEquals(6, ReservasTest.bookingOf(1001, TOMORROW.atTime(8, 0)).payType);
        assertEquals(3, StubServer.data().person(1001).feeSessions);
    }

    @Test
    public void aRowRecycledFromAnUnpaidBookingShowsAPaidOneWithoutThePendingLabel() {
        ReservasTest.logIn("ana@example.com", "secreto1");
        ActividadesLibresV2 list = Robolectric.buildActivity(ActividadesLibresV2.class).setup().get();
        StubRunner.settle();
        RecyclerView bookings = ReservasTest.list(list.findViewById(R.id.fl1), R.id.RV_ReservasRealizadas);
        // Row 1 is an unpaid booking and shows the pending-payment label.
        assertEquals(View.VISIBLE, bookings.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.TV_pendientePago).getVisibility());

        // The view holder of row 1 is rebound to position 0, a paid booking, so its label must be
        // hidden again.
        View paid = ReservasTest.recycle(bookings, 1, 0);
        assertEquals(View.GONE, paid.findViewById(R.id.TV_pendientePago).getVisibility());
    }

    @Test
    public void aRowRecycledFromAPicturedGroupOrActivityShowsNoPictureForOneWithout() {
        // Group 2 loses its picture and activity 11 gains one, so each recycled row below moves
        // from an item with a picture to one without.
        StubServer.data().groups.get(2).image = null;
        StubServer.data().activities.get(11).image = "reservas";
        ReservasTest.logIn("ana@example.com", "secreto1");
        AppState.sidMode = true;
        NuevaReserva booking = Robolectric.buildActivity(NuevaReserva.class).setup().get();
        StubRunner.settle();
        ReservasTest.tapRow(booking.findViewById(android.R.id.content), R.id.RV_agrupaciones, 0);      // Raqueta

        RecyclerView groups = ReservasTest.list(booking.findViewById(android.R.id.content), R.id.RV_agrupaciones);
        View water = ReservasTest.recycle(groups, 0, 1);
        // The drawable must be cleared, not left over from the earlier binding.
        assertNull(((ImageView) water.findViewById(R.id.IMG_agrupacion)).getDrawable());
        RecyclerView activities = ReservasTest.list(booking.findViewById(R.id.fl1), R.id.RV_actividades);
        View tennis = ReservasTest.recycle(activities, 0, 1);
        assertNull(((ImageView) tennis.findViewById(R.id.IMG_actividad)).getDrawable());
    }

    @Test
    public void anUnpaidBookingIsPaidOnThePaymentScreen() {
        ReservasTest.logIn("ana@example.com", "secreto1");
        ActividadesLibresV2 list = Robolectric.buildActivity(ActividadesLibresV2.class).setup().get();
        StubRunner.settle();
        ReservasTest.tapRow(list.findViewById(R.id.fl1), R.id.RV_ReservasRealizadas, 1);      // tennis, at reception
        // The pay button appears only for an unpaid booking.
        assertEquals(View.VISIBLE, list.findViewById(R.id.BT_PagarReserva).getVisibility());
        list.findViewById(R.id.BT_PagarReserva).performClick();
        // Settling lets the payment request answer before the TPV intent is read.
        StubRunner.settle();
        Intent tpv = shadowOf(list).getNextStartedActivity();
        assertEquals(TPVActivity.class.getName(), tpv.getComponent().getClassName());
        assertNotNull(tpv.getParcelableExtra("TPVOperacion"));
    }

    @Test
    public void leavingBeforeThePaymentAnswersIsQuiet() {
        ReservasTest.logIn("ana@example.com", "secreto1");
        ActivityController<ActividadesLibresV2> screen = Robolectric.buildActivity(ActividadesLibresV2.class).setup();
        StubRunner.settle();
        ReservasTest.tapRow(screen.get().findViewById(R.id.fl1), R.id.RV_ReservasRealizadas, 1);
        screen.get().findViewById(R.id.BT_PagarReserva).performClick();
        // The screen is destroyed before settle, so the payment answer arrives after it is gone.
        screen.destroy();
        StubRunner.settle();                                   // the answer finds the screen gone
        // Every started intent is drained, and none of them may open TPVActivity.
        for (Intent next; (next = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(TPVActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
