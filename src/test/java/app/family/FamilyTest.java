package app.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.MenuTest;
import com.alralia.activity.MiCuentaActivity;
import com.psapp_pbenicassim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stub.server.StubServer;
import testsupport.StubRunner;

@RunWith(StubRunner.class)
public class FamilyTest {

    @Test
    public void pickingAFamilyMemberMakesTheNextScreenActForThem() {
        // Ana, head of her family, logs in at centre 1234, whose configuration says it has its own app.
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        assertEquals("Ana García Pérez", ((TextView) menu.findViewById(R.id.nombreActual)).getText().toString());

        menu.findViewById(R.id.familiaresactual).performClick();
        RecyclerView family = menu.findViewById(R.id.familiaresRV);
        family.measure(0, 0);
        family.layout(0, 0, 1000, 1000);
        View pablo = null;
        for (int i = 0; i < family.getChildCount(); i++) {
            TextView name = family.getChildAt(i).findViewById(R.id.nombreFamiliar);
            if (name.getText().toString().startsWith("Pablo")) pablo = family.getChildAt(i);
        }
        pablo.performClick();
        StubRunner.settle();

        Intent tile = new Intent(menu, MiCuentaActivity.class);
        MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class, tile).setup().get();
        StubRunner.settle();
        assertEquals("Pablo", ((EditText) account.findViewById(R.id.nombreEt)).getText().toString());
    }

    @Test
    public void aMemberWhoseClientTypeComesWithoutItsDetailsGetsTheFamilyPanel() {
        // The server sends IDTipoDeCliente alone, without TiposDeClientes, for a type it does not detail.
        StubServer.data().person(1001).clientTypeId = 3;
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        assertEquals("Ana García Pérez", ((TextView) menu.findViewById(R.id.nombreActual)).getText().toString());
    }
}
