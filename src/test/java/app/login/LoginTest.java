/*
 * Tests the regular login path end to end under Robolectric against a stub server. The launcher,
 * the centre code and the pre-login screen lead to LoginActivity, whose fields are then filled and
 * submitted. Each test begins with StartupTest.newProcess, so app state and remembered settings do
 * not carry over from another test. Results come from the next started activity,
 * AppState.userProfile, shared preferences and toasts. The restart test calls newProcess again
 * midway to act as a cold start.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.centro.StartupTest;
import app.config.AppState;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Login (issue 5): the login screen, a wrong login, the remembered automatic login after a restart. */
@RunWith(StubRunner.class)
public class LoginTest {

    @Before
    public void freshProcess() {
        StartupTest.newProcess();
    }

    /** Launcher, centre code 1234, then Entrar on the pre-login screen: the login screen. */
    private static LoginActivity openLogin() {
        UnificadaActivity start = StartupTest.launch();
        StartupTest.enterCode(start, "1234");
        // Robolectric does not start activities by itself, so the intent the code entry produced
        // is replayed into a built pre-login activity.
        Intent preLogin = shadowOf(start).getNextStartedActivity();
        ProvisportGenericaActivity screen = Robolectric.buildActivity(ProvisportGenericaActivity.class, preLogin).setup().get();
        screen.findViewById(R.id.entrar).performClick();
        StubRunner.settle();
        Intent login = shadowOf(screen).getNextStartedActivity();
        // Fails early if Entrar leads anywhere but the login screen, so every login test starts
        // from that screen.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private static Intent logIn(LoginActivity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.usuario)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.button1).performClick();
        StubRunner.settle();
        // Returns null when the login started no activity, which the wrong-login test relies on.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void rightLoginOpensTheMenu() {
        LoginActivity screen = openLogin();
        Intent next = logIn(screen, "ana@example.com", "secreto1");
        assertEquals(MenuCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, AppState.userProfile.getPersonId());
        // "Recordar contraseña" was off: the password is not kept.
        assertEquals("", screen.getSharedPreferences("AppPrefs", 0).getString("PassRecordado", null));
    }

    @Test
    public void shownPasswordStaysTextAndTheVersionInfoLeavesTheSecretKeyOut() {
        LoginActivity screen = openLogin();
        ((ToggleButton) screen.findViewById(R.id.verpass)).setChecked(true);
        EditText password = screen.findViewById(R.id.password);
        // Masking with TYPE_MASK_CLASS drops the variation bits, so this checks only that the
        // input class is plain text while the password is shown.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);

        // These credentials make the screen fill infotext, which must carry the version string but
        // not the SECRET_KEY resource.
        logIn(screen, "debugviewer", "DEBUG_VIEW_PASSWORD");
        String info = ((TextView) screen.findViewById(R.id.infotext)).getText().toString();
        assertTrue(info.contains(screen.getString(R.string.version_app)));
        assertFalse(info.contains(screen.getString(R.string.SECRET_KEY)));
    }

    @Test
    public void wrongLoginShowsTheServersMessage() {
        Intent next = logIn(openLogin(), "ana@example.com", "otra");
        // A rejected login starts no activity, and the toast carries the stub server's own
        // message.
        assertNull(next);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedLoginLogsInAfterARestart() {
        // A password with characters that mean something in an address.
        StubServer.data().person(1001).password = "a&b+c#1";
        LoginActivity screen = openLogin();
        // Turns on remembering the user, remembering the password and automatic login, so the
        // restart below can log in unattended.
        for (int id : new int[]{R.id.user, R.id.pass, R.id.auto}) ((ToggleButton) screen.findViewById(id)).setChecked(true);
        logIn(screen, "ana@example.com", "a&b+c#1");

        // Clears in-memory state as a new process would, leaving only what the login saved to
        // storage.
        StartupTest.newProcess();
        UnificadaActivity start = StartupTest.launch();
        Intent login = shadowOf(start).getNextStartedActivity();
        // With automatic login remembered, the launcher goes straight to FullLoginActivity instead
        // of asking for a centre code.
        assertEquals(FullLoginActivity.class.getName(), login.getComponent().getClassName());
        FullLoginActivity full = Robolectric.buildActivity(FullLoginActivity.class, login).setup().get();
        // Settling lets the automatic login reach the stub server, and it succeeds only if the
        // saved password arrives intact despite its &, + and # characters.
        StubRunner.settle();

        assertEquals("ana@example.com", ((EditText) full.findViewById(R.id.usuario)).getText().toString());
        Intent next = shadowOf(full).getNextStartedActivity();
        assertEquals(MenuCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, AppState.userProfile.getPersonId());
    }
}
