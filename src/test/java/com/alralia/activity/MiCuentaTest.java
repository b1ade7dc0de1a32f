package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.booking.MenuTile;
import app.config.AppState;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** My account (issue 11): the profile is loaded, a change is saved and comes back, locked fields stay. */
@RunWith(StubRunner.class)
public class MiCuentaTest {

    /** The snackbars' queue is kept for the whole process: one left from an earlier test would hold new ones back. */
    @Before
    public void noSnackbarLeft() throws Exception {
        // Nulling the held manager lets the next snackbar start from a new one with an empty
        // queue, so each test shows its own messages without waiting.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** A fresh start, centre 1234, Ana logs in; the menu tile with this key is tapped: the screen it opens. */
    static Intent openTile(String key) {
        // Ana's password is read from the stub's record, so the login follows whatever the stub
        // data holds.
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", StubServer.data().person(1001).password);
        GridView grid = menu.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every tile with this key is tapped. With none, nothing is started and the caller
            // gets null.
            if (key.equals(((MenuTile) grid.getAdapter().getItem(i)).directLink)) grid.getAdapter().getView(i, null, grid).performClick();
        }
        StubRunner.settle();
        // Null when no tap started a screen; openMyAccount would then fail on getComponent.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static MiCuentaActivity openMyAccount() {
        Intent intent = openTile("miCuenta");
        assertEquals(MiCuentaActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    private static MiCuentaActivity open(Intent intent) {
        // setup runs create, start and resume; settle then lets the profile requests answer before
        // the fields are read.
        MiCuentaActivity screen = Robolectric.buildActivity(MiCuentaActivity.class, intent).setup().get();
        StubRunner.settle();
        return screen;
    }

    private static String text(MiCuentaActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(MiCuentaActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits (up to 10 s of the app's clock) for the snackbar to show this text. */
    static void assertSnackbar(String expected, MiCuentaActivity screen) {
        String shown = null;
        // 40 tries of 250 ms make the 10 s. The loop stops as soon as the expected text shows, so
        // a later message is never read.
        for (int i = 0; i < 40 && !expected.equals(shown); i++) {
            StubRunner.settle(Duration.ofMillis(250));
            // The text view is looked for inside the screen's snackbar container; it is null while
            // no snackbar is shown.
            TextView text = find((ViewGroup) screen.findViewById(R.id.snackbar), com.google.android.material.R.id.snackbar_text);
            shown = text == null ? null : text.getText().toString();
        }
        assertEquals(expected, shown);
    }

    private static TextView find(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The cast assumes that the view with this id is a TextView.
            if (child.getId() == id) return (TextView) child;
            // Depth-first: the first match in child order wins.
            if (child instanceof ViewGroup && find((ViewGroup) child, id) != null) return find((ViewGroup) child, id);
        }
        return null;
    }

    @Test
    public void aSavedChangeIsWhatTheNextLoadShows() {
        MiCuentaActivity screen = openMyAccount();
        assertEquals("Ana", text(screen, R.id.nombreEt));
        assertEquals("15-04-1985", text(screen, R.id.fechaTV));
        type(screen, R.id.telefonoEt, "964999888");
        type(screen, R.id.localidadEt, "Benicàssim");
        screen.findViewById(R.id.button).performClick();
        assertSnackbar(screen.getString(R.string.CambiosRealizados), screen);

        // The next load: the member's record comes anew from the centre (a new login), the screen opens again.
        assertTrue(AppState.login(screen, screen.getSharedPreferences("AppPrefs", 0).getString("PassRecordado", ""), true));
        // The same intent again, so the fields come from the profile the new login brought.
        screen = open(screen.getIntent());
        assertEquals("964999888", text(screen, R.id.telefonoEt));
        assertEquals("Benicàssim", text(screen, R.id.localidadEt));
        // A field left untouched keeps its value: the save sends the whole profile, not only the
        // edited fields.
        assertEquals("García Pérez", text(screen, R.id.apellidosEt));
    }

    @Test
    public void aLockedFieldIsRefused() {
        MiCuentaActivity screen = openMyAccount();
        View dni = screen.findViewById(R.id.dniEt);
        // Not focusable, so the keyboard never edits it; only a click reaches it, and that click
        // gives the snackbar.
        assertFalse(dni.isFocusable());
        dni.performClick();
        assertSnackbar(screen.getString(R.string.NoPermitirCambiarDato), screen);
        // A snackbar queued behind another is held only weakly (SnackbarManager) and may be collected
        // before its turn: this one goes first, as after its 2.75 s on screen.
        for (int i = 0; i < 40 && ((ViewGroup) screen.findViewById(R.id.snackbar)).getChildCount() > 0; i++) {
            StubRunner.settle(Duration.ofMillis(250));
        }

        // Should the text change anyway, the centre refuses it and keeps the NIF.
        type(screen, R.id.dniEt, "87654321X");
        screen.findViewById(R.id.button).performClick();
        assertSnackbar(screen.getString(R.string.cambio_no_permitido) + " (DNI)", screen);
        // The centre's record keeps the original NIF after the refused save.
        assertEquals("12345678Z", StubServer.data().person(1001).nif);
    }

    @Test
    public void aNewPasswordKeepsTheRememberedLoginWorking() {
        MiCuentaActivity screen = openMyAccount();
        type(screen, R.id.contrasenaEt, "nueva2");
        type(screen, R.id.confirmarContrasenaEt, "nueva2");
        screen.findViewById(R.id.button).performClick();
        assertSnackbar(screen.getString(R.string.CambiosRealizados), screen);

        String remembered = screen.getSharedPreferences("AppPrefs", 0).getString("PassRecordado", "");
        // The remembered password follows the change; with the old one kept, the next remembered
        // login would fail.
        assertEquals("nueva2", remembered);
        assertTrue(AppState.login(screen, remembered, true));
    }

    @Test
    public void theAddressPanelClosesWithBackAndItsTextIsSaved() {
        MiCuentaActivity screen = openMyAccount();
        screen.findViewById(R.id.direccionEt).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.direccionExtendida).getVisibility());
        type(screen, R.id.numeroET, "14");
        // Back first closes the open address panel instead of leaving the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.direccionExtendida).getVisibility());

        screen.findViewById(R.id.button).performClick();
        assertSnackbar(screen.getString(R.string.CambiosRealizados), screen);
        assertEquals("14", StubServer.data().person(1001).number);
        assertEquals(text(screen, R.id.direccionEt), StubServer.data().person(1001).address);
        // The saved address is built with the number set between spaces.
        assertTrue(StubServer.data().person(1001).address.contains(" 14 "));
    }

    @Test
    public void aProfileWithoutBirthDateOrSharingAnswersOpensAndIsSaved() {
        // Both answers come as null, not as false.
        StubServer.data().person(1001).socialNetworks = null;
        StubServer.data().person(1001).thirdParties = null;
        Intent intent = openTile("miCuenta");
        // The centre sent the birth date empty.
        AppState.userProfile.setDate("");
        // The date is emptied after the tile tap and before the screen opens, so the screen reads
        // the empty value.
        MiCuentaActivity screen = open(intent);
        assertEquals("", text(screen, R.id.fechaTV));

        type(screen, R.id.telefonoEt, "964999888");
        screen.findViewById(R.id.button).performClick();
        assertSnackbar(screen.getString(R.string.CambiosRealizados), screen);
        assertEquals("964999888", StubServer.data().person(1001).phone);
    }

    @Test
    public void withoutTheFormsSettingsTheDateAndTheSaveChangeNothing() {
        Intent intent = openTile("miCuenta");
        // The centre's form settings do not come (the centre is out of reach for that request).
        Data.Centre north = StubServer.data().centres.remove(1234);
        MiCuentaActivity screen = open(intent);
        // Put back once the screen is open, so the save itself can reach the centre; the asserts
        // below show it still changes nothing.
        StubServer.data().centres.put(1234, north);

        screen.findViewById(R.id.fechaBT).performClick();
        screen.findViewById(R.id.button).performClick();
        StubRunner.settle();
        // Sex and the LOPD answer keep the stub's values.
        assertEquals("M", StubServer.data().person(1001).sex);
        assertEquals("true", StubServer.data().person(1001).lopd);
    }
}
