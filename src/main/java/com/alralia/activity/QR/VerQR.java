/*
 * Shows one QR image and lets the user share it. onCreate reads the "QRItem" JSON and the "Nombre"
 * text from the intent extras. Each resume posts that JSON to the bytype endpoint, decodes the
 * base64 "result" into qrBitmap and displays it with Glide. The share button writes qrBitmap to a
 * PNG in the app's external pictures folder and offers it through a FileProvider URI in a chooser.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.psapp_pbenicassim.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.config.AppState;
import app.config.ImageUtils;

import app.family.FamilyActivity;

import app.net.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VerQR extends FamilyActivity {
    Context context;
    ImageView qrImage;
    Button shareButton;
    /**
     * Null until the first successful load, and the share handler returns early while it is null.
     */
    Bitmap qrBitmap;
    TextView nameText;

    ProgressBar progressBar;

    /**
     * The request body posted on every resume. It stays null when the "QRItem" extra does not
     * parse.
     */
    JSONObject qrItem = null;
    String itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_qr);

        resetTitle();

        Bundle bundle = getIntent().getExtras();

        try {
            // When the JSON parse throws, the itemName line is skipped, so itemName stays null.
            qrItem = new JSONObject(bundle.getString("QRItem"));
            itemName = bundle.getString("Nombre");
        } catch (JSONException e) {
            Log.d("QR", e.toString());
        }

        context = getApplicationContext();
        progressBar = findViewById(R.id.pbverqr);
        qrImage = findViewById(R.id.imagenVerQR);
        shareButton = findViewById(R.id.btnCompartir);
        nameText = findViewById(R.id.QRNombre);

        shareButton.setBackgroundColor(AppState.config.getPrimaryColor());
        shareButton.setTextColor(AppState.config.getSecondaryColor());
        nameText.setBackgroundColor(AppState.config.getSecondaryColor());
        nameText.setTextColor(AppState.config.getPrimaryColor());
        nameText.setText(itemName);

        //Al pulsar en Compartir guarda la imagen del QR y abre el menú
        //de Android con todas las aplicaciones que sean capaces de compartir contenido
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v ) {
                //Sin imagen del QR cargada no hay nada que compartir
                if (qrBitmap == null) {
                    return;
                }

                // The timestamp gives each share a new file name, for example share_image_
                // followed by the current milliseconds and .png. Earlier files are not removed
                // here.
                final File file = new File( getExternalFilesDir( Environment.DIRECTORY_PICTURES ), "share_image_" + System.currentTimeMillis() + ".png" );

                final FileOutputStream out;
                try {
                    out = new FileOutputStream( file );
                    // PNG is lossless, so the quality value of 90 is ignored by Bitmap.compress.
                    qrBitmap.compress( Bitmap.CompressFormat.PNG, 90, out );
                } catch ( FileNotFoundException e ) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // A failed close is only printed, and sharing goes on with the file already
                    // written.
                    out.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }

                // The authority, package name plus ".provider", must match the FileProvider
                // registered for the app, or getUriForFile throws.
                final Uri uri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", file );

                final Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "image/*" );
                // A non-empty custom title replaces the brand name, so brand "B" and item "Q" give
                // "B - Q" as both title and text.
                String brandName = AppState.config.getBrandName();
                if(!TextUtils.isEmpty(AppState.config.getCustomTitle())){
                    brandName = AppState.config.getCustomTitle();
                }
                intent.putExtra( Intent.EXTRA_TITLE, brandName + " - " + itemName);
                intent.putExtra( Intent.EXTRA_TEXT, brandName + " - " + itemName);
                intent.putExtra( Intent.EXTRA_STREAM, uri );
                // A null chooser title leaves the system's default heading.
                startActivity(Intent.createChooser(intent, null ) );
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task on each resume reloads the image, for example after coming back from the
        // share chooser.
        new LoadQrImageTask(qrItem).execute(
                "https://" + getString(R.string.url_apibase) + "/api/access/qrcode/bytype");
    }

    class LoadQrImageTask extends AsyncTask<String, String, String> {
        JSONObject requestBody;

        /**
         * The constructor runs on the UI thread that calls execute, so the spinner shows before
         * the POST.
         */
        public LoadQrImageTask(JSONObject req) {
            progressBar.setVisibility(View.VISIBLE);
            requestBody = req;
        }

        @Override
        protected String doInBackground(String... params) {return ApiClient.postJsonDefault(params[0], requestBody);
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.INVISIBLE);

            if (response != null) {
                try {
                    JSONObject result = new JSONObject(response);
                    // "result" is turned into a string and decoded as base64. A decode or JSON
                    // error goes to the catch and leaves the image as it was.
                    qrBitmap = ImageUtils.decodeBase64Bitmap(result.get("result").toString());
                    qrImage.setVisibility(View.VISIBLE);
                    // Glide loads the in-memory bitmap with default RequestOptions.
                    Glide.with(context)
                            .load(qrBitmap)
                            .apply(new RequestOptions())
                            .into( qrImage );
                } catch (Exception e) {
                    Log.e("QR", e.toString());
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                // With no response the screen closes after the toast, because there is no QR to
                // show.
                finish();
            }
        }
    }
}
