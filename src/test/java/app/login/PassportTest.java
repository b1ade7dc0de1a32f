/*
 * Runs the app as a passport build of a chain by shadowing Resources for the whole class. The
 * tests check the chain start, a login that moves to the member's centre, and the fallback flows
 * after a failed login. The launcher goes straight to FullLoginActivity, and logIn submits that
 * screen's fields. A successful login restarts the launcher with AppState.installationId switched
 * to the member's centre, and assertMenuOfCentre follows that restart to the menu. A failed login
 * opens a dialog whose buttons lead to a region list and then a centre list in centrosLV.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ListView;

import android.app.AlertDialog;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.centro.StartupTest;
import app.config.AppState;
import app.config.ImageUtils;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Passport mode (issue 5): a passport build of chain 77 that starts at centre 1234. */
@RunWith(StubRunner.class)
@Config(shadows = PassportTest.PassportBuild.class)
public class PassportTest {

    /** The build flags of a passport build: EsPasaporte, the chain and its first centre. */
    @Implements(Resources.class)
    public static class PassportBuild extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Forces EsPasaporte true and passes every other id to the real Resources through the
            // reflector. Its @Direct methods call the unshadowed implementation, so this shadow
            // does not recurse into itself.
            return id == R.bool.EsPasaporte || reflector(Flags.class, real).getBoolean(id);
        }

        @Implementation
        protected CharSequence getText(int id) {
            // Supplies the chain id and the starting centre as build strings; all other ids read
            // the real resources.
            if (id == R.string.EsAppIndependienteCadena) return "77";
            if (id == R.string.EsAppIndependiente) return "1234";
            return reflector(Flags.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Flags {
            @Direct boolean getBoolean(int id);
            @Direct CharSequence getText(int id);
        }
    }

    @Before
    public void freshProcess() {
        StartupTest.newProcess();
    }

    private static FullLoginActivity openLogin() {
        UnificadaActivity start = StartupTest.launch();
        Intent login = shadowOf(start).getNextStartedActivity();
        // In passport mode no centre code is asked for: the launcher hands over to
        // FullLoginActivity directly.
        assertEquals(FullLoginActivity.class.getName(), login.getComponent().getClassName());
        FullLoginActivity screen = Robolectric.buildActivity(FullLoginActivity.class, login).setup().get();
        StubRunner.settle();
        return screen;
    }

    private static void logIn(FullLoginActivity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.usuario)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btn_entrar).performClick();
        StubRunner.settle();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Null items are left out, so the returned texts can be fewer than the adapter's count
            // and need not line up with adapter positions.
            if (item != null) texts.add(item.toString());
        }
        return texts;
    }

    /** Restarts the launcher as the login asks, and follows it: the menu of the member's centre. */
    private static void assertMenuOfCentre(FullLoginActivity screen, int centreId) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // The login does not open the menu itself; it restarts the launcher after switching
        // installationId.
        assertEquals(UnificadaActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(centreId, AppState.installationId);
        UnificadaActivity start = Robolectric.buildActivity(UnificadaActivity.class, restart).setup().get();
        // Settling advances a second of clock time, so work the launcher posts with a delay also
        // runs before the next activity is read.
        StubRunner.settle(Duration.ofSeconds(1));
        assertEquals(MenuCenterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2001, AppState.userProfile.getPersonId());
    }

    @Test
    public void chainStartDownloadsTheChainsIcons() {
        openLogin();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The chain's icons are 100-102 and 113-117; icon 104 waits for a login.
        assertTrue(new File(files, ImageUtils.getMenuImageNames()[113 - 100]).exists());
        assertFalse(new File(files, ImageUtils.getMenuImageNames()[104 - 100]).exists());
    }

    @Test
    public void chainLoginMovesToTheMembersCentre() {
        FullLoginActivity screen = openLogin();
        logIn(screen, "jorge@example.com", "piscina4");
        // "Recordar" was off: the password is not kept.
        assertEquals("", screen.getSharedPreferences("AppPrefs", 0).getString("PassRecordado", null));
        assertFalse(screen.getSharedPreferences("AppPrefs", 0).getBoolean("recordarPass", true));
        assertMenuOfCentre(screen, 5678);
    }

    @Test
    public void failedLoginPicksRegionThenCentreAndLogsInThere() {
        FullLoginActivity screen = openLogin();
        // The pool's members are out of the chain's search (it left the chain after the app listed it).
        StubServer.data().centres.get(5678).chainId = 0;
        logIn(screen, "jorge@example.com", "piscina4");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StubRunner.settle();

        ListView list = screen.findViewById(R.id.centrosLV);
        assertEquals(Arrays.asList("Castellón", "Valencia"), rows(list));
        // Click positions index the adapter directly, counting any null item that rows drops.
        // Choosing a region makes the same list show that region's centres.
        list.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("Piscina Municipal Sur"), rows(list));
        list.performItemClick(null, 1, 0);
        // Picking the centre retries the login there with the credentials already typed, so the
        // member's menu follows.
        StubRunner.settle();
        assertMenuOfCentre(screen, 5678);
    }

    @Test
    public void recoveryAfterAFailedLoginOpensTheChosenCentresPage() {
        FullLoginActivity screen = openLogin();
        logIn(screen, "jorge@example.com", "otra");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubRunner.settle();

        ListView list = screen.findViewById(R.id.centrosLV);
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 1, 0);
        StubRunner.settle();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The recovery page is the portal's RecordarContrasena address carrying the chosen
        // centre's id, passed in the ir extra.
        assertEquals(StubServer.get().portal + "/RecordarContrasena?idInstalacion=5678", web.getStringExtra("ir"));
    }
}
