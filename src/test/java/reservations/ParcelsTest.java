/*
 * Builds two reservations from JSON, a free activity, an hour with one zone and a booking with one
 * supplement group, and puts them in one Bundle. The Bundle goes through throughParcel, and each
 * object is read back under its key. The checks use values that differ from a field's default,
 * such as a false and a true confirmation, a cancelled flag and a duration of 22. A field that is
 * not written to the parcel, or is read back in the wrong order, therefore fails an assertion.
 */
package reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.booking2.Booking;
import app.booking2.Menu2;
import app.booking2.Supplement;
import app.booking2.SupplementGroup;
import booking.model.FreeActivity;
import booking.model.Reservation;

/**
 * What the reservation screens hand on in their arguments comes back whole after the arguments went
 * through a Parcel, as when Android rebuilds a screen after the app was stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    /**
     * Writes the Bundle into a Parcel taken from the pool, reads a new Bundle from the same bytes
     * and then returns the Parcel to the pool.
     */
    static Bundle throughParcel(Bundle args) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        // Writing leaves the position at the end; without rewinding, readBundle would start past
        // the data.
        parcel.setDataPosition(0);
        // The Bundle uses this class loader to find the app's Parcelable classes when its entries
        // are unpacked.
        Bundle back = parcel.readBundle(ParcelsTest.class.getClassLoader());
        parcel.recycle();
        return back;
    }

    @Test
    public void screenArgumentsSurviveAParcel() {
        Reservation unpaid = new Reservation();
        unpaid.parseJson("{IDReserva:7,FechaHoraInicio:'2030-01-02T10:00:00',FechaHoraFin:'2030-01-02T11:00:00',"
                + "Zona:'Pista 1',Actividad:'Pádel',Descripcion:'Cristal',EstaConfirmado:false,IDInstalacion:1234}");
        Reservation paid = new Reservation();
        // Only the confirmation of this second reservation is checked, so its dates and texts can
        // be any strings, and it has no IDInstalacion.
        paid.parseJson("{IDReserva:8,FechaHoraInicio:'x',FechaHoraFin:'y',Zona:'z',Actividad:'a',Descripcion:'d',EstaConfirmado:true}");
        Menu2 hour = new Menu2();
        hour.title = "2030-01-02T10:00:00";
        hour.sections = new ArrayList<>();
        // Section is an inner class, so each zone is created through the Menu2 instance that holds
        // it.
        Menu2.Section zone = hour.new Section();
        zone.id = 101;
        zone.title = "Pista 1";
        hour.sections.add(zone);
        Booking booking = new Booking();
        booking.subtitle = "Pista 1";
        // A duration of 22 and cancelled set to true are not default values, so the read-back
        // Booking can only show them if they were written to the parcel.
        booking.duration = 22f;
        booking.cancelled = true;
        SupplementGroup sixty = new SupplementGroup();
        sixty.groupId = 60;
        sixty.priceFrom = 8f;
        Supplement racket = new Supplement();
        racket.id = 501;
        racket.price = 2f;
        // The supplement goes into the group's items list, and the group into the booking's groups
        // list. Both lists are used without being assigned here.
        sixty.items.add(racket);
        booking.groups.add(sixty);

        Bundle args = new Bundle();
        args.putParcelableArrayList("reservas", new ArrayList<>(java.util.Arrays.asList(unpaid, paid)));
        args.putParcelableArrayList("actividades", new ArrayList<>(java.util.Arrays.asList(new FreeActivity("{IDActividadLibre:11,Nombre:'Pádel',Descripcion:''}"))));
        args.putParcelable("hora", hour);
        args.putParcelable("reserva", booking);
        Bundle back = throughParcel(args);

        ArrayList<Reservation> reservations = back.getParcelableArrayList("reservas");
        assertEquals(false, reservations.get(0).isConfirmed());
        assertEquals(1234, reservations.get(0).getInstallationId());
        assertEquals("Cristal", reservations.get(0).getDescription());
        assertEquals(true, reservations.get(1).isConfirmed());
        ArrayList<FreeActivity> activities = back.getParcelableArrayList("actividades");
        assertEquals("Pádel", activities.get(0).getName());
        assertEquals(11, activities.get(0).getActivityId());
        Menu2 hourBack = back.getParcelable("hora");
        assertEquals("Pista 1", hourBack.sections.get(0).title);
        assertEquals(101, hourBack.sections.get(0).id);
        Booking bookingBack = back.getParcelable("reserva");
        assertEquals("Pista 1", bookingBack.subtitle);
        assertTrue(bookingBack.cancelled);
        // A delta of 0 needs the exact float back, which a parcel keeps bit for bit.
        assertEquals(22f, bookingBack.duration, 0);
        assertEquals(2f, bookingBack.getOptionsOfGroup(0).get(0).price, 0);
    }
}
