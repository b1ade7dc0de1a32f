/*
 * Robolectric tests cover the main menu and the portal web view. openMenu replays a whole start as
 * the user would make it: a new process, the centre code, the pre-login screen, the login with the
 * password remembered, and then the menu. tap finds a tile by its label and returns the intent it
 * started. The portal tests build WebViewActivity from a menu tile or an intent. load replays the
 * last loaded address with its Authorization header over HttpURLConnection, to show the stub
 * portal accepts the member's token.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.QR.QRCodeEntradas;
import com.psapp_pbenicassim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.centro.StartupTest;
import testsupport.StubRunner;

/** Main menu (issue 6): the centre's tiles, a tile's screen, the session guard, a tapped notification, the portal. */
@RunWith(StubRunner.class)
public class MenuTest {

    /**
     * The stub portal's base address, from which every expected URL here is built.
     */
    static final String PORTAL = "https://centro.sportsweb.example";
    /** The language the web view adds to the portal's addresses. */
    static final String LANGUAGE = "&idioma=" + Locale.getDefault().getLanguage();

    /** A fresh start at centre 1234 and a login as the user would, the password remembered: the menu it opens, its tasks done. */
    public static MenuCenterActivity openMenu(String user, String password) {
        // Clears the previous test's app state, so the start goes through centre selection again.
        StartupTest.newProcess();
        UnificadaActivity start = StartupTest.launch();
        StartupTest.enterCode(start, "1234");
        ProvisportGenericaActivity preLogin = Robolectric.buildActivity(ProvisportGenericaActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // The pre-login screen's enter button leads to the login screen, read back as the next
        // started activity.
        preLogin.findViewById(R.id.entrar).performClick();
        StubRunner.settle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(preLogin).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((ToggleButton) login.findViewById(R.id.pass)).setChecked(true);
        // Submitting logs in against the stub. The settle lets the reply arrive before the menu
        // intent is read.
        login.findViewById(R.id.button1).performClick();
        StubRunner.settle();
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The settle lets the menu's start-up tasks finish before it is returned.
        StubRunner.settle();
        return menu;
    }

    /** The tiles' views as the grid's adapter makes them. */
    private static List<View> tiles(MenuCenterActivity menu) {
        GridView grid = menu.findViewById(R.id.gridView1);
        ListAdapter adapter = grid.getAdapter();
        List<View> views = new ArrayList<>();
        // An absent adapter yields an empty list. Otherwise each tile is built fresh from the
        // adapter with no view to reuse.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) views.add(adapter.getView(i, null, grid));
        return views;
    }

    private static String label(View tile) {
        return ((TextView) tile.findViewById(R.id.nombre)).getText().toString();
    }

    /** Taps the tile with this label and returns what it starts. */
    public static Intent tap(MenuCenterActivity menu, String label) {
        for (View tile : tiles(menu)) {
            if (label(tile).equals(label)) {
                tile.performClick();
                // Only the first tile with a matching label is tapped, and reading the next
                // started activity consumes it.
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        // A label with no tile fails the test at once instead of returning null.
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void menuShowsTheCentresTilesAndEachLeadsToItsScreen() {
        MenuCenterActivity menu = openMenu("ana@example.com", "secreto1");

        List<String> labels = new ArrayList<>();
        for (View tile : tiles(menu)) labels.add(label(tile));
        // Both the set of tiles and their order are checked.
        assertEquals(List.of("Mi Cuenta", "Reservas", "Pagos", "Bonos", "Crédito", "Accesos", "Clases Colectivas", "Mi QR", "Servicios", "Noticias"), labels);

        assertEquals(QRCodeEntradas.class.getName(), tap(menu, "Mi QR").getComponent().getClassName());
        Intent news = tap(menu, "Noticias");
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        // The news tile starts the web view with redirect type 2 and the portal's news path in the
        // extra "ir".
        assertEquals(2, news.getIntExtra("tipoRedireccion", -1));
        assertEquals(PORTAL + "/Noticias", news.getStringExtra("ir"));
    }

    @Test
    public void optionsChangeTheAutomaticLogin() {
        MenuCenterActivity menu = openMenu("ana@example.com", "secreto1");
        // The options item opens the settings screen, built here from the intent the menu started.
        shadowOf(menu).clickMenuItem(R.id.opciones);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        Switch automatic = settings.findViewById(R.id.switchRecordarAuto);
        assertFalse(automatic.isChecked());
        automatic.performClick();
        // The tap alone writes recordarAuto to true, with no separate save step.
        assertTrue(settings.getSharedPreferences("AppPrefs", 0).getBoolean("recordarAuto", false));
    }

    @Test
    public void withoutASessionTheMenuGoesBackToLogin() {
        StartupTest.newProcess();
        // The menu is built straight after a fresh process, so no login has taken place.
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        StubRunner.settle();

        assertEquals(FullLoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        // The read uses true as its default, so the assertion passes only if recordarAuto was
        // written as false.
        assertFalse(menu.getSharedPreferences("AppPrefs", 0).getBoolean("recordarAuto", true));
    }

    @Test
    public void tappedNotificationOpensItsText() {
        StartupTest.newProcess();
        // The extras are those a tapped custom notification carries into the start screen.
        Intent tap = new Intent(Intent.ACTION_MAIN).setClassName("com.psapp_pbenicassim", UnificadaActivity.class.getName())
                .putExtra("tipo", "Personalizada").putExtra("titulo", "Piscina cerrada")
                .putExtra("mensaje", "Mañana la piscina abre a las 10:00.");
        UnificadaActivity start = Robolectric.buildActivity(UnificadaActivity.class, tap).setup().get();

        // The notification screen is started during setup, before anything settles.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        StubRunner.settle();
        // After settling, the start screen neither starts another screen nor adds a fragment.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.getSupportFragmentManager().getFragments().isEmpty());
        NotificationActivity shown = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        assertEquals("Piscina cerrada", ((TextView) shown.findViewById(R.id.tituloNotificacion)).getText().toString());
        assertEquals("Mañana la piscina abre a las 10:00.", ((TextView) shown.findViewById(R.id.mensajeNotificacion)).getText().toString());
    }

    /** The menu's portal tile (type 0, a key that names no screen): the portal's automatic login. */
    private static WebViewActivity openPortal() {
        MenuCenterActivity menu = openMenu("ana@example.com", "secreto1");
        // Servicios is the portal tile, and its intent goes straight into the web view.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tap(menu, "Servicios")).setup().get();
        StubRunner.settle();
        return web;
    }

    /** The page as the web view loads it, with the headers it was given. */
    private static String load(ShadowWebView shown) throws Exception {
        // Opens the same address the web view last loaded and adds the same Authorization header
        // it was given.
        HttpURLConnection asWebView = (HttpURLConnection) new URL(shown.getLastLoadedUrl()).openConnection();
        asWebView.setRequestProperty("Authorization", shown.getLastAdditionalHttpHeaders().get("Authorization"));
        // Only a 200 reply is read, so a refused token fails here.
        assertEquals(200, asWebView.getResponseCode());
        return new String(asWebView.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void portalOpensLoggedInWithTheMembersData() {
        WebViewActivity web = openPortal();

        String url = shadowOf((WebView) web.findViewById(R.id.webkit)).getLastLoadedUrl();
        // The portal's login is carried in the query: centre id, URL-encoded email and password,
        // then the language.
        assertEquals(PORTAL + "?idInstalacion=1234&email=ana%40example.com&contrasenia=secreto1" + LANGUAGE, url);
        assertTrue(StubRunner.open(url).contains("Hola, Ana"));

        // A result with no file chooser waiting for it (as after the screen was made anew) changes nothing.
        web.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 1);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled result with nothing to receive it must leave the screen open.
        assertFalse(web.isFinishing());
    }

    @Test
    public void integratedPortalPageIsOpenedWithTheMembersWebToken() throws Exception {
        openMenu("ana@example.com", "secreto1");
        // A portal address that already carries a query, so the language is appended with an
        // ampersand.
        String page = PORTAL + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fReservas%2fMisReservas%3fintegration%3dtrue&integration=true";
        Intent history = new Intent().setClassName("com.psapp_pbenicassim", WebViewActivity.class.getName())
                .putExtra("tipoRedireccion", 2).putExtra("ir", page);
        // openMenu above left the member logged in, so the web view can fetch the web token for
        // this intent.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, history).setup().get();
        StubRunner.settle();

        ShadowWebView shown = shadowOf((WebView) web.findViewById(R.id.webkit));
        // The loaded address is the given page with the language appended.
        assertEquals(page + LANGUAGE, shown.getLastLoadedUrl());
        assertTrue(load(shown).contains("Hola, Ana"));
    }

    @Test
    public void portalLinksAndFilesAreFetchedWithTheMembersToken() throws Exception {
        WebViewActivity web = openPortal();
        WebView view = web.findViewById(R.id.webkit);
        ShadowWebView shown = shadowOf(view);

        String link = PORTAL + "/AccesosExternos/MiCuenta";
        // Returning true means the app handles the link itself. The settle then lets it load the
        // link with the token.
        assertTrue(shown.getWebViewClient().shouldOverrideUrlLoading(view, link));
        StubRunner.settle();
        assertEquals(link, shown.getLastLoadedUrl());
        assertTrue(load(shown).contains("Hola, Ana"));

        // A file link is downloaded into the app's files directory under the filename from its
        // query.
        shown.getWebViewClient().shouldOverrideUrlLoading(view, PORTAL + "/MiCuenta/GetArchivo?id=7&filename=pagos.txt");
        StubRunner.settle();
        File saved = new File(web.getFilesDir(), "pagos.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Pagos de Ana"));
        // The saved file is offered through a chooser started from the application context, not
        // from the web activity.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void thePortalsLoginPageClosesTheWindow() {
        WebViewActivity web = openPortal();
        WebView view = web.findViewById(R.id.webkit);

        // The app takes over the portal's login page and closes the web view instead of showing
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PORTAL + "/Login"));
        assertTrue(web.isFinishing());
    }
}
