package app.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.MiCuentaActivity;
import com.psapp_pbenicassim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.config.AppState;
import testsupport.StubRunner;

@RunWith(StubRunner.class)
public class FamilyTest {

    @Test
    public void pickingAFamilyMemberMakesTheNextScreenActForThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Ana, head of her family, logged in before in a build made for her centre.
        context.getSharedPreferences("AppPrefs", 0).edit().putInt("IDInstalacion", 1234)
                .putString("UsuarioRecordado", "ana@example.com").apply();
        AppState.init(context);
        AppState.config.setIndependentApp(1234);
        AppState.saveConfig(AppState.config);
        assertEquals(true, AppState.login(context, "secreto1", true));

        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        StubRunner.settle();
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
}
