package com.alralia.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_pbenicassim.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.centro.StartupTest;
import app.config.AppState;
import stub.server.StubServer;
import testsupport.StubRunner;

/** A member logged in at a centre (the app's own login call), the card gateway's part, and a text finder. */
final class Member {

    /**
     * Static helpers only; never instantiated.
     */
    private Member() {
    }

    /** Ana at Centro Deportivo Norte (1234), with the centre settings given as AppConfig JSON (or none). */
    static void logInAna(String configJson) {
        StartupTest.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("AppPrefs", 0).edit()
                .putInt("IDInstalacion", 1234).putString("UsuarioRecordado", "ana@example.com");
        // Without JSON, the key is left unset.
        if (configJson != null) prefs.putString("DatosConfiguracion", configJson);
        // commit writes synchronously, so AppState.init below reads these values.
        prefs.commit();
        // Cleared so that no family member is left over from an earlier test.
        AppState.currentFamilyMember = null;
        AppState.init(app);
        assertTrue(AppState.login(app, "secreto1", true));
    }

    /** The payment screen the given activity started, run to where it shows the gateway. */
    static TPVActivity openTpv(Intent intent) {
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
        StubRunner.settle();
        return tpv;
    }

    /**
     * The card gateway: the member pays the operation the server prepared (the last one) and the
     * gateway sends the browser to its ok (or ko) URL, which the payment screen loads.
     */
    static void payAtGateway(TPVActivity tpv, boolean ok) {
        String url = ok ? StubServer.data().lastOperation().okUrl() : StubServer.data().lastOperation().koUrl();
        StubRunner.open(url);
        WebView web = tpv.findViewById(R.id.webView);
        // Must come before loadUrl. It makes the shadow's loadUrl run the client's page callbacks,
        // so the payment screen sees the result page finish.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        StubRunner.settle();
    }

    /** The row of the list (a RecyclerView) that shows the given text, or null. */
    static View row(Activity activity, int list, String text) {
        RecyclerView rv = activity.findViewById(list);
        // Only rows attached right now are searched, so a row outside the visible list is not
        // found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i), text) != null) return rv.getChildAt(i);
        }
        return null;
    }

    /** The first text view under root whose text contains the given text, or null. */
    static TextView text(View root, String contains) {
        // Depth-first, checking the view itself before its children; the first match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(contains)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), contains);
                if (found != null) return found;
            }
        }
        return null;
    }
}
