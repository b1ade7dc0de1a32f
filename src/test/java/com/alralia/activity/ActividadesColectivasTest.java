/*
 * Robolectric tests drive the group-class timetable against the stub server. Each booking or
 * display test opens the screen through Ana's menu tile, moves it to the next day, and then reads
 * rows built directly by the ListView adapter. Booking taps a row and then a place in the places
 * grid, and checks both the stub server's data and the refreshed row. The image tests reach into
 * the adapter's photo and trainer loaders by reflection, to wait on their thread pools and to read
 * their memory caches. StubRunner.settle() follows every action so that posted work and server
 * replies land before the assertions run.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.psapp_pbenicassim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import app.adapters.CollectiveActivitiesAdapter;
import app.centro.StartupTest;
import app.net.MemoryCache;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Group classes (issue 13): the day's timetable, a class booked on a place, a full class, the pre-login timetable. */
@RunWith(StubRunner.class)
public class ActividadesColectivasTest {

    /** Ana's timetable (menu tile clasesColectivas), moved on to tomorrow. */
    private static ActividadesColectivasActivity tomorrow() {
        // openTile logs Ana in through the menu and taps the tile. It returns the intent the menu
        // started, which is checked to name this screen before the screen is built from it.
        Intent intent = MiCuentaTest.openTile("clasesColectivas");
        assertEquals(ActividadesColectivasActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume. The settle after it lets the
        // timetable request finish.
        ActividadesColectivasActivity screen = Robolectric.buildActivity(ActividadesColectivasActivity.class, intent).setup().get();
        StubRunner.settle();
        // Every test reads the list only after this tap and its settle, so the rows asserted are
        // the next day's.
        screen.findViewById(R.id.diaSiguiente).performClick();
        StubRunner.settle();
        return screen;
    }

    private static View row(ActividadesColectivasActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listaActividades);
        // Builds a fresh row from the adapter with no view to reuse, so the row exists even though
        // the list is never measured or laid out in these tests.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the class, then its place number n (from 1) on the places grid. */
    private static void bookPlace(ActividadesColectivasActivity screen, int position, int n) {
        // Tapping a bookable class opens the places panel, and the next line asserts it is visible
        // before any place is tapped.
        row(screen, position).performClick();
        StubRunner.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.plazasContenedor).getVisibility());
        RecyclerView places = screen.findViewById(R.id.plazasRV);
        // A RecyclerView creates no view holders until it has been measured and laid out, so this
        // exact 1080x1920 pass is what makes findViewHolderForAdapterPosition return a holder. n -
        // 1 turns the 1-based place number into an adapter position: place 4 is position 3.
        places.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        places.layout(0, 0, 1080, 1920);
        places.findViewHolderForAdapterPosition(n - 1).itemView.performClick();
        StubRunner.settle();
    }

    @Test
    public void theTimetableListsTheStubsClasses() {
        ActividadesColectivasActivity screen = tomorrow();
        ListView list = screen.findViewById(R.id.listaActividades);
        // The stub holds two classes for tomorrow: Yoga at position 0 and Spinning at position 1.
        assertEquals(2, list.getAdapter().getCount());

        View yoga = row(screen, 0);
        assertEquals("Yoga", text(yoga, R.id.nombre));
        assertEquals("09:00-10:00", text(yoga, R.id.hora));
        assertEquals("Lucía Gómez", text(yoga, R.id.monitor));
        // Yoga already has a place booked for Ana, so the row shows the place label and its
        // marker.
        assertEquals("Plaza: Plaza 3", text(yoga, R.id.plaza));
        assertEquals(View.VISIBLE, yoga.findViewById(R.id.marcador).getVisibility());

        View spinning = row(screen, 1);
        assertEquals("Spinning", text(spinning, R.id.nombre));
        // The occupancy text, including the escaped character after the count, is compared
        // verbatim: 5 of 20 places taken.
        assertEquals("5/20 (0 \uf017)", text(spinning, R.id.ocupacionTV));
        assertEquals(View.VISIBLE, spinning.findViewById(R.id.puedeReservar).getVisibility());
        // Spinning can be booked but is not yet booked by Ana, so its marker is INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, spinning.findViewById(R.id.marcador).getVisibility());
    }

    @Test
    public void aRowRecycledFromAClassWithoutPlacesShowsTheNextOnesOccupancy() {
        // With capacity 0, Yoga's row hides its occupancy. Handing that same row back as the view
        // to reuse for Spinning checks that the adapter makes the occupancy visible again instead
        // of keeping the hidden state.
        StubServer.data().groupClasses.get(62).capacity = 0;
        ActividadesColectivasActivity screen = tomorrow();
        ListView list = screen.findViewById(R.id.listaActividades);
        View yoga = row(screen, 0);
        assertEquals(View.INVISIBLE, yoga.findViewById(R.id.ocupacionTV).getVisibility());

        View spinning = list.getAdapter().getView(1, yoga, list);
        assertEquals(View.VISIBLE, spinning.findViewById(R.id.ocupacionTV).getVisibility());
    }

    @Test
    public void bookingAPlaceMarksTheClassBooked() {
        ActividadesColectivasActivity screen = tomorrow();
        // Books place 4 of the second row, Spinning.
        bookPlace(screen, 1, 4);

        // The stub's booked map is keyed by place number and holds the member id, 1001 here.
        assertEquals(Integer.valueOf(1001), StubServer.data().groupClasses.get(61).booked.get(4));
        assertEquals("Reserva realizada: Spinning, Bici 4", ShadowToast.getTextOfLatestToast());
        View spinning = row(screen, 1);
        assertEquals(View.VISIBLE, spinning.findViewById(R.id.marcador).getVisibility());
        assertEquals("Plaza: Bici 4", text(spinning, R.id.plaza));
        // Occupancy went from 5/20 to 6/20 once Ana's booking was counted.
        assertEquals("6/20 (0 \uf017)", text(spinning, R.id.ocupacionTV));
    }

    @Test
    public void aClassThatFilledMeanwhileRefuses() {
        ActividadesColectivasActivity screen = tomorrow();
        Data.GroupClass spinning = StubServer.data().groupClasses.get(61);
        // Making the other bookings equal the capacity fills the class on the server, while the
        // screen still shows it with room from its earlier load.
        spinning.otherBookings = spinning.capacity;
        bookPlace(screen, 1, 4);

        assertEquals("La plaza ya está reservada", ShadowToast.getTextOfLatestToast());
        // The refusal leaves place 4 unrecorded, and the row stays unmarked.
        assertNull(spinning.booked.get(4));
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.marcador).getVisibility());
    }

    /** Waits until the class photos and trainer pictures asked for so far are loaded and shown. */
    private static void waitForImages(CollectiveActivitiesAdapter adapter) throws InterruptedException {
        // The loaders' private executor fields are read by reflection to see whether any load is
        // still running or queued.
        ThreadPoolExecutor photos = ReflectionHelpers.getField(adapter.photoLoader, "executor");
        ThreadPoolExecutor trainers = ReflectionHelpers.getField(adapter.thumbnailLoader, "executor");
        // Polls at most 400 times at 50 ms, about 20 s of real time, while either pool has an
        // active or queued task. Each round settles, so results posted back to the main thread are
        // applied.
        for (int i = 0; i < 400 && (photos.getActiveCount() + photos.getQueue().size() + trainers.getActiveCount() + trainers.getQueue().size() > 0); i++) {
            Thread.sleep(50);
            StubRunner.settle();
        }
        // A last settle applies whatever the final finished task posted after the loop saw both
        // pools empty.
        StubRunner.settle();
    }

    /** What Glide was last asked to show in the view. */
    private static Object shownIn(View view) {
        // Glide keeps its target in the view's tag under this id, and the target's model field is
        // what was last requested for that view.
        return ReflectionHelpers.getField(view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model");
    }

    @Test
    public void aReusedRowKeepsTheImagesOfItsNewClass() throws Exception {
        ActividadesColectivasActivity screen = tomorrow();
        ListView list = screen.findViewById(R.id.listaActividades);
        CollectiveActivitiesAdapter adapter = (CollectiveActivitiesAdapter) list.getAdapter();
        MemoryCache photos = ReflectionHelpers.getField(adapter.photoLoader, "memoryCache");
        MemoryCache trainers = ReflectionHelpers.getField(adapter.thumbnailLoader, "memoryCache");
        // Lets the first row's loads finish before the caches are cleared, so none of them refill
        // a cache afterwards.
        waitForImages(adapter);
        // Yoga's images as never shown: in no memory, no stored key. Spinning's (class 61, Carlos 71) in memory.
        photos.clear();
        trainers.clear();
        screen.getSharedPreferences("Preferencias", 0).edit().remove("Imagen123462").commit();
        // Building Spinning's row loads its photo and trainer picture into the emptied memory
        // caches.
        row(screen, 1);
        waitForImages(adapter);

        // The new row for Yoga starts loads from scratch. Reusing it at once for Spinning checks
        // that those late Yoga loads do not overwrite Spinning's images when they finish.
        View recycled = adapter.getView(0, null, list);
        adapter.getView(1, recycled, list);
        waitForImages(adapter);
        // assertSame compares identity, so the view must show the very object held in the cache
        // under Spinning's key.
        assertSame(photos.get("Imagen123461"), shownIn(recycled.findViewById(R.id.imagen)));
        assertSame(trainers.get("ImagenMonitor123471"), shownIn(recycled.findViewById(R.id.monitorImagen)));
    }

    @Test
    public void imagesShownOnceAreShownAgainFromMemory() throws Exception {
        ActividadesColectivasActivity screen = tomorrow();
        CollectiveActivitiesAdapter adapter = (CollectiveActivitiesAdapter) ((ListView) screen.findViewById(R.id.listaActividades)).getAdapter();
        ThreadPoolExecutor photos = ReflectionHelpers.getField(adapter.photoLoader, "executor");
        ThreadPoolExecutor trainers = ReflectionHelpers.getField(adapter.thumbnailLoader, "executor");
        row(screen, 0);
        row(screen, 1);
        waitForImages(adapter);
        // getTaskCount counts every task ever submitted. Equal counts after both rows are rebuilt
        // mean the second pass started no load and was served from memory.
        long photoLoads = photos.getTaskCount(), trainerLoads = trainers.getTaskCount();

        row(screen, 0);
        row(screen, 1);
        assertEquals(photoLoads, photos.getTaskCount());
        assertEquals(trainerLoads, trainers.getTaskCount());
    }

    @Test
    public void beforeLoginTheTimetableIsReadOnly() {
        // A fresh process, then the centre code 1234, which starts the pre-login screen without
        // any login.
        StartupTest.newProcess();
        UnificadaActivity start = StartupTest.launch();
        StartupTest.enterCode(start, "1234");
        ProvisportGenericaActivity preLogin = Robolectric.buildActivity(ProvisportGenericaActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        preLogin.findViewById(R.id.actividadesColectivas).performClick();
        Intent intent = shadowOf(preLogin).getNextStartedActivity();
        // The pre-login tile starts the general variant of the timetable rather than the member's
        // one.
        assertEquals(ActividadesColectivasActivityGeneral.class.getName(), intent.getComponent().getClassName());

        // The general screen is assigned to an ActividadesColectivasActivity, so the row helpers
        // work on it unchanged.
        ActividadesColectivasActivity screen = Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class, intent).setup().get();
        StubRunner.settle();
        screen.findViewById(R.id.diaSiguiente).performClick();
        StubRunner.settle();
        View yoga = row(screen, 0);
        assertEquals("Yoga", text(yoga, R.id.nombre));
        assertEquals(View.INVISIBLE, yoga.findViewById(R.id.marcador).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.puedeReservar).getVisibility());
        // The row has no click listener, so tapping it cannot open the places panel.
        assertFalse(row(screen, 1).hasOnClickListeners());
    }
}
