/*
 * Robolectric tests for the QR access screens and the access log, each reached by logging in
 * through MenuTest and tapping a menu entry. shown waits for a screen's lists and QR image,
 * polling because the image is loaded off the main thread. assertShowsItsCode checks that the
 * image is visible and taps Compartir. It then reads the shared PNG back from disk, decodes it
 * with ZXing and compares the text with the screen's QRItem extra. The tests cover a member with a
 * pass, who gets a list. A member with only the personal code is forwarded straight to that code.
 * A third test checks the order and texts of the access log.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.QR.QRCode;
import com.alralia.activity.QR.QRCodeEntradas;
import com.alralia.activity.QR.VerQR;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.psapp_pbenicassim.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import testsupport.StubRunner;

/** QR access codes and the access log (issue 12). */
@RunWith(StubRunner.class)
public class QrAccessTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets the screen lay out its lists and load its image (Glide decodes on threads of its own). */
    private static void shown(Activity screen) throws InterruptedException {
        // The image may be null on screens without it, and then the loop stops at once.
        ImageView image = screen.findViewById(R.id.imagenVerQR);
        // Up to 100 rounds, each settling 100 ms of runner time and then sleeping 50 ms of real
        // time. The loop ends as soon as the image has a drawable, and after the last round it
        // returns with no error.
        for (int i = 0; i < 100; i++) {
            StubRunner.settle(Duration.ofMillis(100));
            if (image == null || image.getDrawable() != null) return;
            Thread.sleep(50);
        }
    }

    /** The code is on screen, and Compartir shares it as a PNG that decodes to the code's own text. */
    private static void assertShowsItsCode(VerQR screen) throws Exception {
        ImageView image = screen.findViewById(R.id.imagenVerQR);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        screen.findViewById(R.id.btnCompartir).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a URI from the app's file provider. Its last segment is the PNG's
        // name in the external Pictures directory.
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.psapp_pbenicassim.provider", png.getAuthority());
        File file = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), png.getLastPathSegment());
        Bitmap shared = BitmapFactory.decodeFile(file.getPath());
        int[] pixels = new int[shared.getWidth() * shared.getHeight()];
        // The bitmap's ARGB pixels are copied row by row, with the stride equal to the width, so
        // RGBLuminanceSource gets a packed array.
        shared.getPixels(pixels, 0, shared.getWidth(), 0, 0, shared.getWidth(), shared.getHeight());
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shared.getWidth(), shared.getHeight(), pixels)));
        // decode throws if no QR code is found. Otherwise its text must match the QRItem extra the
        // screen was opened with.
        assertEquals(screen.getIntent().getStringExtra("QRItem"), new QRCodeReader().decode(code).getText());
    }

    @Test
    public void qrListShowsTheMembersCodesAndOneOpensItsImage() throws Exception {
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        QRCodeEntradas list = Robolectric.buildActivity(QRCodeEntradas.class, MenuTest.tap(menu, "Mi QR")).setup().get();
        shown(list);

        // The first row of the people list carries the member's full name.
        assertEquals("Ana García Pérez", text(list.findViewById(R.id.listaQRPersonas), R.id.nombreQR));
        RecyclerView passes = list.findViewById(R.id.listaQRBonos);
        assertEquals(1, passes.getAdapter().getItemCount());
        View pass = passes.getChildAt(0);
        assertEquals("Bono 10 pádel", text(pass, R.id.nombreQR));
        // The label is the sesiones_disp string, a space, then used-of-total sessions, here 7/10.
        assertEquals(list.getString(R.string.sesiones_disp) + " 7/10", text(pass, R.id.sesionesQR));

        pass.findViewById(R.id.btnVerQR).performClick();
        // The start of VerQR from this button is read from the application's shadow rather than
        // the list activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerQR.class.getName(), open.getComponent().getClassName());
        // QRItem holds a JSON object whose tipo is bono and whose id is the pass's id, 51.
        JSONObject code = new JSONObject(open.getStringExtra("QRItem"));
        assertEquals("bono", code.getString("tipo"));
        assertEquals(51, code.getInt("id"));

        VerQR screen = Robolectric.buildActivity(VerQR.class, open).setup().get();
        shown(screen);
        assertEquals("Bono 10 pádel", ((TextView) screen.findViewById(R.id.QRNombre)).getText().toString());
        assertShowsItsCode(screen);
    }

    @Test
    public void withOnlyThePersonalCodeTheListGoesStraightToIt() throws Exception {
        MenuCenterActivity menu = MenuTest.openMenu("pablo@example.com", "pablo2");
        QRCodeEntradas list = Robolectric.buildActivity(QRCodeEntradas.class, MenuTest.tap(menu, "Mi QR")).setup().get();
        StubRunner.settle();

        // With no pass, the list finishes itself and starts QRCode for the personal code instead.
        assertTrue(list.isFinishing());
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(QRCode.class.getName(), open.getComponent().getClassName());
        QRCode screen = Robolectric.buildActivity(QRCode.class, open).setup().get();
        shown(screen);
        assertEquals("Pablo García Ruiz", ((TextView) screen.findViewById(R.id.QRNombre)).getText().toString());
        assertShowsItsCode(screen);
    }

    @Test
    public void accessLogListsTheMembersEntriesNewestFirst() {
        MenuCenterActivity menu = MenuTest.openMenu("ana@example.com", "secreto1");
        AccesosActivity log = Robolectric.buildActivity(AccesosActivity.class, MenuTest.tap(menu, "Accesos")).setup().get();
        StubRunner.settle();

        ListView entries = log.findViewById(R.id.listaAccesos);
        // Ana has three access entries, with the first one dated yesterday, so the newest comes
        // first.
        assertEquals(3, entries.getAdapter().getCount());
        View first = entries.getAdapter().getView(0, null, entries);
        // Dates are shown as dd/MM/yyyy, and the date is built from today's date so the check does
        // not age.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(first, R.id.fecha));
        assertEquals("19:02", text(first, R.id.hora));
        assertEquals("Acceso permitido", text(first, R.id.mensaje));
        assertEquals("Centro Deportivo Norte", text(first, R.id.instalacion));
        // Position 2, the last entry, is a refusal with its reason after the colon.
        assertEquals("Acceso denegado: fuera de horario", text(entries.getAdapter().getView(2, null, entries), R.id.mensaje));
    }
}
