/*
 * Robolectric tests run under StubRunner, with server answers coming from StubServer's data, where
 * centres are keyed by code: 1234 is known, 4321 is switched off and 5678 is on the centre list.
 * Each test starts from newProcess, which clears AppState's static fields but leaves preferences
 * and files. launch then starts UnificadaActivity from a launcher intent and settles. The tests
 * cover the offline and time checks, code entry through configuration and asset download, failed
 * and outdated assets, leaving mid-download, wrong or switched-off codes, and the centre list.
 */
package app.centro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import app.adapters.CentroAdapter;
import app.booking.Facility;
import app.config.AppState;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Start-up (issue 4): the launcher, the centre code, configuration and asset download, the centre list. */
@RunWith(StubRunner.class)
public class StartupTest {

    @Before
    public void freshProcess() {
        // Clearing the statics before each test keeps the centre or login set by an earlier test
        // from steering this one's start-up.
        newProcess();
    }

    /** A new process on a phone with automatic time: no state left in memory (the preferences stay). */
    public static void newProcess() {
        Context app = RuntimeEnvironment.getApplication();
        // Automatic time is on, so start-up does not stop at the time dialog; the second test
        // turns it off to reach that dialog.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // appContext is cleared through ReflectionHelpers rather than by direct assignment as the
        // other fields below are.
        ReflectionHelpers.setStaticField(AppState.class, "appContext", null);
        // -1 means no centre is chosen; the switched-off test expects it to stay -1.
        AppState.installationId = -1;
        AppState.installationName = null;
        AppState.configVersion = "0";
        AppState.cadenaCode = -1;
        AppState.config = null;
        AppState.userProfile = null;
        AppState.recoveryUrls = null;
        AppState.passportMode = false;
        UnificadaActivity.loginResponse = null;
        UnificadaActivity.rememberLogin = false;
    }

    /** Starts the app as the launcher does and lets its start-up run. */
    public static UnificadaActivity launch() {
        // setup() runs create, start and resume; settling for one second lets the start-up work
        // and its replies on the main looper run.
        UnificadaActivity activity = start().get();
        StubRunner.settle(Duration.ofSeconds(1));
        return activity;
    }

    /** Starts the app as the launcher does; its start-up is still to run. */
    private static ActivityController<UnificadaActivity> start() {
        // ACTION_MAIN with CATEGORY_LAUNCHER gives the activity the same intent a tap on the app
        // icon would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), UnificadaActivity.class);
        return Robolectric.buildActivity(UnificadaActivity.class, launcher).setup();
    }

    /** Types the code into the four boxes and presses Buscar, letting nothing run yet. */
    private static void pressSearch(UnificadaActivity activity, String code) {
        int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // One character per box: "1234" fills all four boxes, while "999" fills three and leaves
        // the fourth as it was.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        // The click is not followed by a settle, so the leaving tests can interrupt the lookup
        // while it is still pending.
        activity.findViewById(R.id.search_code).performClick();
    }

    /** Types the code into the four boxes and presses Buscar. */
    public static void enterCode(UnificadaActivity activity, String code) {
        pressSearch(activity, code);
        StubRunner.settle(Duration.ofSeconds(1));
    }

    private static Fragment shown(UnificadaActivity activity) {
        // Returns null when nothing is in the container yet, which the offline check relies on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void firstRunShowsTheCentreCodeScreen() {
        UnificadaActivity activity = launch();
        assertTrue(shown(activity) instanceof CentroCodeFragment);
    }

    @Test
    public void startupGoesOnOnceTheNetworkAndTheAutomaticTimeAreBack() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every network is marked disconnected before launch, so start-up shows the NoHayInternet
        // toast and puts no fragment in the container.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        UnificadaActivity activity = launch();
        assertEquals(activity.getString(R.string.NoHayInternet), ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity));
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // No relaunch: once the networks read as connected again, the waiting start-up goes on by
        // itself within the five seconds settled here.
        StubRunner.settle(Duration.ofSeconds(5));
        assertTrue(shown(activity) instanceof CentroCodeFragment);

        // Automatic time off: the dialog sends the member to the date settings; back from them, startup goes on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        activity = launch();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubRunner.settle();
        Intent dateSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATE_SETTINGS, dateSettings.getAction());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The result is RESULT_CANCELED, so only the automatic-time setting, now back at 1, lets
        // start-up continue.
        shadowOf(activity).receiveResult(dateSettings, Activity.RESULT_CANCELED, null);
        StubRunner.settle(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof CentroCodeFragment);
    }

    @Test
    public void knownCodeDownloadsConfigurationAndAssetsThenOpensThePreLoginScreen() {
        UnificadaActivity activity = launch();
        enterCode(activity, "1234");

        // Code 1234 ends on the pre-login screen, with the centre id stored as IDInstalacion, the
        // configuration loaded at version "3", and MenuCenter.json written to the files directory.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvisportGenericaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1234, activity.getSharedPreferences("AppPrefs", 0).getInt("IDInstalacion", -1));
        assertEquals("Centro Deportivo Norte", AppState.config.getCenterName());
        assertEquals("3", AppState.config.getConfigVersion());
        assertTrue(new File(activity.getFilesDir(), "MenuCenter.json").exists());

        // The pre-login screen is built from the very intent that was started, and it shows the
        // Entrar button.
        ProvisportGenericaActivity preLogin = Robolectric.buildActivity(ProvisportGenericaActivity.class, next).setup().get();
        assertEquals("Entrar", ((android.widget.Button) preLogin.findViewById(R.id.entrar)).getText().toString());
    }

    @Test
    public void imagesAndTextsThatFailedAreAskedForAgainOnTheNextStart() {
        // Changing centre 1234's data before launch makes image 7 fail to download and leaves the
        // centre with no texts.
        Data.Centre north = StubServer.data().centres.get(1234);
        north.missingImages.add(7);
        north.hasTexts = false;
        enterCode(launch(), "1234");

        // Image 7 sits at slot 4 of the configuration's images (slot 16 holds image 14).
        assertEquals("0", AppState.config.getImages().get(4));
        // In these lists "0" marks a failed item and "1" a downloaded one; the version held at "0"
        // makes the next start treat the configuration as outdated and ask again.
        assertEquals("1", AppState.config.getImages().get(16));
        assertEquals("0", AppState.config.getLanguages().get(0));
        assertEquals("0", AppState.config.getConfigVersion());
    }

    @Test
    public void aConfigurationWithMoreImagesThanTheStoredOneIsDownloaded() {
        enterCode(launch(), "1234");
        // As an earlier configuration of the centre left it: one image fewer, an older version.
        AppState.config.getImages().remove(20);
        AppState.config.setConfigVersion("2");
        // Saving lets the next process load this older configuration from storage.
        AppState.saveConfig(AppState.config);

        // newProcess keeps the stored IDInstalacion 1234, so this launch skips the code screen,
        // sees the stored version "2", downloads the centre's configuration again and opens
        // pre-login.
        newProcess();
        UnificadaActivity activity = launch();
        assertEquals(ProvisportGenericaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(21, AppState.config.getImages().size());
    }

    @Test
    public void leavingTheAssetDownloadAndComingBackFinishesIt() throws InterruptedException {
        ActivityController<UnificadaActivity> start = start();
        StubRunner.settle(Duration.ofSeconds(1));
        pressSearch(start.get(), "1234");
        // The download runs on background threads in real time, so this polls at most 2000 times,
        // sleeping 5 ms and idling the main looper each time (about ten seconds), and stops as
        // soon as AssetDownloadFragment is shown.
        for (int i = 0; i < 2000 && !(shown(start.get()) instanceof AssetDownloadFragment); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown(start.get()) instanceof AssetDownloadFragment);
        // Pausing and stopping, then starting and resuming, acts like leaving the app and coming
        // back mid-download; the download must still finish and open pre-login.
        start.pause().stop();
        start.start().resume();
        StubRunner.settle();
        assertEquals(ProvisportGenericaActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheCodeIsCheckedEndsQuietly() {
        ActivityController<UnificadaActivity> start = start();
        StubRunner.settle(Duration.ofSeconds(1));
        pressSearch(start.get(), "1234");
        // The activity is destroyed before any settle, so the code check's reply arrives after the
        // fragment is gone; the test passes if nothing throws.
        start.pause().stop().destroy();
        StubRunner.settle(); // the reply comes to a fragment that is gone, and is let go
    }

    @Test
    public void leavingWhileTheConfigurationLoadsEndsQuietly() {
        // commit() writes synchronously, so the stored centre is in place before start() reads it
        // and start-up goes straight to DescargaConfigFragment.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit().putInt("IDInstalacion", 1234).commit();
        ActivityController<UnificadaActivity> start = start();
        // Main-looper tasks run one at a time, at most 100, so the loop halts just as
        // DescargaConfigFragment appears, before the configuration has arrived.
        for (int i = 0; i < 100 && !(shown(start.get()) instanceof DescargaConfigFragment); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shown(start.get()) instanceof DescargaConfigFragment);
        start.pause().stop().destroy();
        StubRunner.settle(); // the configuration comes to a fragment that is gone, and is let go
    }

    @Test
    public void wrongCodeSaysSo() {
        UnificadaActivity activity = launch();
        // "999" is unknown to the server: the result is a codigo_no_valido toast, and the code
        // screen stays.
        enterCode(activity, "999");
        assertEquals(activity.getString(R.string.codigo_no_valido), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof CentroCodeFragment);
    }

    @Test
    public void switchedOffCentreSaysTheServiceIsNotAvailable() {
        UnificadaActivity activity = launch();
        // 4321 is switched off: the dialog shows servicio_no_disponible_largo, and installationId
        // stays -1, so no centre is kept.
        enterCode(activity, "4321");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.servicio_no_disponible_largo),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(-1, AppState.installationId);
    }

    @Test
    public void repeatedWrongCodesOfferTheCentreList() {
        UnificadaActivity activity = launch();
        // After MAX_IDCODE_FAILED_TIMES wrong codes, a dialog offers the list; its positive button
        // opens ProvisportGenericaActivity with the action "cargarCentros".
        for (int i = 0; i < AppState.MAX_IDCODE_FAILED_TIMES; i++) enterCode(activity, "999");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubRunner.settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvisportGenericaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cargarCentros", next.getStringExtra("action"));
    }

    @Test
    public void centreListShowsTheCentresByProvinceAndPickingOneRestartsWithIt() {
        UnificadaActivity activity = launch();
        // manual_search opens the centre list without any wrong codes.
        activity.findViewById(R.id.manual_search).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        ProvisportGenericaActivity screen = Robolectric.buildActivity(ProvisportGenericaActivity.class, list).setup().get();
        StubRunner.settle();

        Spinner provinces = screen.findViewById(R.id.centroSpinner);
        // Four entries: the hint at position 0, then the three provinces, with Alicante at 1 and
        // Valencia at 3.
        assertEquals(4, provinces.getCount());
        assertEquals("Alicante", provinces.getItemAtPosition(1));
        assertEquals("Valencia", provinces.getItemAtPosition(3));
        ListView centres = screen.findViewById(R.id.listView1);
        // Before a province is chosen (the spinner stands at its hint), every centre is listed.
        assertEquals(3, centres.getAdapter().getCount());

        // Picking Valencia filters the list; the adapter is read again afterwards and holds only
        // the one centre there.
        provinces.setSelection(3);
        StubRunner.settle(Duration.ofMillis(100));
        CentroAdapter valencia = (CentroAdapter) centres.getAdapter();
        assertEquals(1, valencia.getCount());
        assertEquals("Piscina Municipal Sur", ((Facility) valencia.getItem(0)).facilityName);

        // Tapping the row sets installationId to 5678 and starts UnificadaActivity again with that
        // centre.
        valencia.getView(0, null, centres).performClick();
        assertEquals(5678, AppState.installationId);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnificadaActivity.class.getName(), restart.getComponent().getClassName());
    }
}
