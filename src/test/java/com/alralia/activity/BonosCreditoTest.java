/*
 * Robolectric tests cover the passes screen and the credit screen, with Ana logged in before each
 * test. A purchase or top-up starts the payment screen for a result. payStarted takes that
 * request, runs the payment screen, pays at the stub gateway, and hands the result code back to
 * the screen that asked, which then shows the new state. The assertions read both the screen's
 * lists and the stub server's last prepared operation.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reservations.ReservasTest;
import stub.server.Data;
import stub.server.StubServer;
import testsupport.StubRunner;

/** Passes and credit (issue 10): see them, buy a pass, top up the credit. */
@RunWith(StubRunner.class)
public class BonosCreditoTest {

    @Before
    public void logIn() {
        // A null configuration leaves the centre settings unset, so no DatosConfiguracion entry is
        // written.
        Member.logInAna(null);
    }

    /** Pays at the gateway what the screen sent to TPVActivity and hands the result back to it. */
    private static void payStarted(android.app.Activity screen) {
        // Takes, and so consumes, the next activity the screen started for a result.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        TPVActivity tpv = Member.openTpv(started.intent);
        Member.payAtGateway(tpv, true);
        // Returns the result against the same intent, so the shadow matches it to the request code
        // the screen used. No result data is passed.
        shadowOf(screen).receiveResult(started.intent, shadowOf(tpv).getResultCode(), null);
        StubRunner.settle();
    }

    private static BonosActivity openBonos() {
        BonosActivity bonos = Robolectric.buildActivity(BonosActivity.class).setup().get();
        StubRunner.settle();
        return bonos;
    }

    @Test
    public void buyingAPassReachesThePurchaseAndThePassListThenHoldsIt() {
        BonosActivity bonos = openBonos();
        // Before the purchase, the owned list holds the padel pass but not the swimming pass.
        assertNotNull(Member.text(bonos.findViewById(R.id.listaBonos), "Bono 10 pádel"));
        assertNull(Member.text(bonos.findViewById(R.id.listaBonos), "Bono 5 baños"));

        // Member.row searches only the RecyclerView's current children, so the pass on sale must
        // be among its laid-out rows.
        Member.row(bonos, R.id.listaBonosCompra, "Bono 5 baños").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog asks the server to prepare the operation, and the settle lets that
        // reply arrive before payStarted reads the started payment screen.
        StubRunner.settle();
        payStarted(bonos);

        // The last operation's kind tells a pass purchase apart from a credit top-up.
        assertEquals("bono", StubServer.data().lastOperation().kind);
        assertNotNull(Member.text(bonos.findViewById(R.id.listaBonos), "Bono 5 baños"));
    }

    @Test
    public void verUsosShowsTheUsesOfThePass() {
        BonosActivity bonos = openBonos();
        Member.text(bonos.findViewById(R.id.listaBonos), "Ver usos").performClick();
        String uses = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Splitting around each "Pádel" gives one more piece than there are matches, so 3 here
        // means three uses listed.
        assertEquals(3, uses.split("Pádel").length - 1);
    }

    @Test
    public void aRowRecycledBetweenABarePassAndAFullOneShowsWhatItsPassHas() {
        // The swimming pass type loses its description, expiry and sessions. A pass 52 of that
        // type is then given to member 1001, so both lists hold a bare row beside full ones.
        Data.PassType swim = StubServer.data().passTypes.get(42);
        swim.description = null;
        swim.expiryDays = 0;
        swim.sessions = 0;
        Data.Pass bare = new Data.Pass();
        bare.id = 52;
        bare.typeId = swim.id;
        bare.personId = 1001;
        StubServer.data().passes.put(bare.id, bare);
        BonosActivity bonos = openBonos();

        RecyclerView onSale = bonos.findViewById(R.id.listaBonosCompra);
        // On sale, the row shown for the bare pass has no sessions line.
        assertEquals(View.GONE, ReservasTest.recycle(onSale, 0, 1).findViewById(R.id.sesionesTV).getVisibility());
        // The helper is called with the two positions the other way round, so the full padel row
        // must show all three lines again.
        View tenPadel = ReservasTest.recycle(onSale, 1, 0);
        for (int id : new int[]{R.id.descripcionTV, R.id.caducaBonoTV, R.id.sesionesTV}) {
            assertEquals(View.VISIBLE, tenPadel.findViewById(id).getVisibility());
        }
        // Among owned passes, the full pass's row must show every line, including its uses link.
        View owned = ReservasTest.recycle(bonos.findViewById(R.id.listaBonos), 1, 0);
        for (int id : new int[]{R.id.edescripcionTV, R.id.caducaBonoTV, R.id.ecaducaBonoTV, R.id.sesionesTV,
                R.id.esesionesTV, R.id.verSesionesTV, R.id.everSesionesTV}) {
            assertEquals(View.VISIBLE, owned.findViewById(id).getVisibility());
        }
    }

    private static CreditoActivity openCredito() {
        CreditoActivity credito = Robolectric.buildActivity(CreditoActivity.class).setup().get();
        StubRunner.settle();
        return credito;
    }

    @Test
    public void aCreditTopUpRaisesTheBalanceShown() {
        CreditoActivity credito = openCredito();
        TextView balance = credito.findViewById(R.id.saldoCredito);
        // The text is passed as the failure message so a wrong balance is printed. 22.00 is the
        // starting credit.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("22.00"));

        ((EditText) credito.findViewById(R.id.importeRecarga)).setText("15");
        credito.findViewById(R.id.botonRecargar).performClick();
        StubRunner.settle();
        // 22.00 plus the 15 topped up gives the 37.00 checked next.
        payStarted(credito);

        assertTrue(balance.getText().toString(), balance.getText().toString().contains("37.00"));
        // The history lists the top-up amount in its own format, 15.0€.
        assertNotNull(Member.text(credito.findViewById(R.id.listaHistorialCreditos), "15.0€"));
    }

    @Test
    public void aTopUpWithoutAmountIsRefusedBeforeAnyPayment() {
        CreditoActivity credito = openCredito();
        // The amount field is left empty before the tap.
        credito.findViewById(R.id.botonRecargar).performClick();
        StubRunner.settle();

        assertEquals(credito.getString(R.string.ImporteIncorrecto), ShadowToast.getTextOfLatestToast());
        // Neither a payment screen nor a server operation may follow a refused amount.
        assertNull(shadowOf(credito).getNextStartedActivityForResult());
        assertNull(StubServer.data().lastOperation());
    }
}
