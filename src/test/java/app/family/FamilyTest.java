/*
 * Drives the menu screen under Robolectric against a stub server to check whom the app acts for
 * once a family member is chosen. Each test logs in through MenuTest.openMenu and may change the
 * stub server's data before or after doing so. It then reads the outcome from the account screen,
 * a toast or the next started activity. pick and openMyAccount both call StubRunner.settle after
 * acting, so the asserts see the work that the click or the new screen queued.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.MenuTest;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.WebViewActivity;
import com.psapp_pbenicassim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.server.StubServer;
import testsupport.StubRunner;

@RunWith(StubRunner.class)
public class FamilyTest {

    /** Opens the menu's family list and taps the entry whose name starts so. */
    private static void pick(MenuCenterActivity menu, String name) {
        menu.findViewById(R.id.familiaresactual).performClick();
        RecyclerView family = menu.findViewById(R.id.familiaresRV);
        // Measuring and laying out by hand makes the RecyclerView bind rows, so getChildCount and
        // getChildAt have views to search. Only rows that fit the 1000 by 1000 box get bound, so
        // an entry beyond it would not be found.
        family.measure(0, 0);
        family.layout(0, 0, 1000, 1000);
        for (int i = 0; i < family.getChildCount(); i++) {
            TextView entry = family.getChildAt(i).findViewById(R.id.nombreFamiliar);
            // Matches by prefix, so a first name finds an entry that shows a full name, and the
            // first match in list order wins.
            if (entry.getText().toString().startsWith(name)) {
                family.getChildAt(i).performClick();
                // Settles before returning so the selection's background work is done before the
                // caller opens the next screen.
                StubRunner.settle();
                return;
            }
        }
        // Reached when no bound row matches, failing the test instead of leaving the current
        // member selected.
        throw new AssertionError("no family entry " + name);
    }

    private static MiCuentaActivity openMyAccount(MenuCenterActivity menu) {
        Intent tile = new Intent(menu, MiCuentaActivity.class);
        // setup runs the activity through create, start and resume, and the settle after it lets
        // the account screen's data load finish before its fields are read.
        MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class, tile).setup().get();
        StubRunner.settle();
        return account;
    }

    @Test
    public void pickingAFamilyMemberMakesTheNextScreenActForThem() {
        // Ana, head of her family, logs in at centre 1234, whose configuration says it has its own app.
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        assertEquals("Ana García Pérez", ((TextView) menu.findViewById(R.id.nombreActual)).getText().toString());

        pick(menu, "Pablo");

        MiCuentaActivity account = openMyAccount(menu);
        // The name field shows the picked member rather than the logged-in head, which shows that
        // the selection carried into the account screen.
        assertEquals("Pablo", ((EditText) account.findViewById(R.id.nombreEt)).getText().toString());
    }

    @Test
    public void aMemberWhoseClientTypeComesWithoutItsDetailsGetsTheFamilyPanel() {
        // The server sends IDTipoDeCliente alone, without TiposDeClientes, for a type it does not detail.
        StubServer.data().person(1001).clientTypeId = 3;
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        assertEquals("Ana García Pérez", ((TextView) menu.findViewById(R.id.nombreActual)).getText().toString());
    }

    @Test
    public void aMemberWhoseRecordDoesNotComeIsSaidSo() {
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        pick(menu, "Pablo");
        // Meanwhile the centre no longer has Pablo's record.
        StubServer.data().persons.remove(1002);

        MiCuentaActivity account = openMyAccount(menu);
        assertEquals(account.getString(R.string.ProblemaCargaDatosPersonales), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingAFamilyMemberActsForTheFamilyHead() {
        // Pablo's client type may add family members; Ana heads his family.
        StubServer.data().clientTypes.get(2).canAddFamily = true;
        MenuCenterActivity menu = MenuTest.openMenu("pablo@example.com", "pablo2");

        // Nuevo Familiar is a list entry like the members, and choosing it starts WebViewActivity,
        // as the next assert checks.
        pick(menu, "Nuevo Familiar");
        assertEquals(WebViewActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        MiCuentaActivity account = openMyAccount(menu);
        // The login was as a member, yet the account screen shows the head's first name: adding a
        // member switches whom the app acts for.
        assertEquals("Ana", ((EditText) account.findViewById(R.id.nombreEt)).getText().toString());
    }

    @Test
    public void aSlowFamilyRequestDoesNotHoldTheMenuScreen() {
        MenuCenterActivity first = MenuTest.openMenu("ana@example.com", "secreto1");
        // The app's background thread is held, as by a slow network, until let go (10 s at most).
        CountDownLatch network = new CountDownLatch(1);
        AtomicBoolean heldToTheEnd = new AtomicBoolean();
        // Read by reflection, this is the executor that Robolectric's paused AsyncTask shadow runs
        // tasks on. A blocking task submitted to it first keeps later app tasks waiting behind it.
        Executor tasks = ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride");
        tasks.execute(() -> {
            try {
                // Stores true only if the 10 second wait ran out, that is, if the latch was not
                // counted down in time.
                heldToTheEnd.set(!network.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // If building the menu waited on the held executor, setup would not return until the 10 s
        // timeout, heldToTheEnd would become true and the assertFalse below would fail.
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class, first.getIntent()).setup().get();
        network.countDown();
        // Once the executor is released, settling runs the queued family request, and the name
        // assert checks that it still completes.
        StubRunner.settle();
        assertFalse(heldToTheEnd.get());
        assertEquals("Ana García Pérez", ((TextView) menu.findViewById(R.id.nombreActual)).getText().toString());
    }
}
