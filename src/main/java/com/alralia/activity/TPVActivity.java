/*
 * Runs a payment inside a WebView. The "pagoViene" and "tipoDePago" extras choose between two
 * paths: posting a signed gateway form, or acting on a TpvRequest by posting its body or showing a
 * result dialog. With origin 0 the operation is first fetched from the server, by
 * PendingPaymentsTask when movement ids are given or by PaymentFormTask otherwise, and their
 * onPostExecute hands the response to submitRedsysForm or showPaymentResult. With origin 1 the
 * operation already arrives as a parcelable extra, or pendingUrl is loaded. PaymentWebViewClient
 * watches finished page URLs and closes the activity on the OK, KO or landing pages, setting
 * RESULT_OK only for OK.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.psapp_pbenicassim.R;

import app.booking.ServerUrlProvider;
import app.booking.TpvRequest;
import app.config.AppState;
import app.family.FamilyActivity;
import app.net.ApiClient;
import app.net2.HttpRequests;
import com.alralia.gestores.SecretKeyManager;
import tpv.OperacionTPVBasica;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Actividad que contiene la WebView con la pasarela de pagos
 */
public class TPVActivity extends FamilyActivity {

    WebView webView;
    ProgressBar progressBar;
    /**
     * Shows a loading or processing text while the WebView stays hidden for payment types 1 and 5;
     * for type 0 it is hidden instead.
     */
    TextView messageText;

    /**
     * Comes from the "tipoDePago" extra. Cases 0, 1 and 5 change what the view shows; 0 and 5
     * post a gateway form, 1 (PayPal) opens pendingUrl.
     */
    public int paymentType = 0;
    /**
     * Loaded only when pagoViene is 1 and paymentType is 1, so it must already hold the URL when
     * onCreate runs; being static, it keeps its value across instances.
     */
    public static String pendingUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tpv);
        resetTitle();

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        messageText = (TextView)findViewById(R.id.texto);

        // JavaScript, DOM storage and automatic window opening are enabled for the gateway pages;
        // the chrome client below returns true for unload prompts, new windows and JS prompts, so
        // WebView shows no dialog or popup of its own for them.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                return true;
            }
        });
        // Cache and history are cleared so pages from an earlier payment are neither reused nor
        // reachable with back.
        webView.clearCache(true);
        webView.clearHistory();
        Bundle bundle = getIntent().getExtras();

        // The extras must be present; a missing "tipoDePago" key reads as 0, as Bundle.getInt
        // returns 0 by default.
        paymentType = bundle.getInt("tipoDePago");

        // Payment types other than 0, 1 and 5 leave both views as laid out.
        switch (paymentType){
            case 0:
                messageText.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // Web view queda invisible y mostramos mensaje "Cargando"
                webView.setVisibility(View.INVISIBLE);
                messageText.setText(getString(R.string.cargando));
                break;
            case 5:
                webView.setVisibility(View.INVISIBLE);
                messageText.setText("Procesando...");
                break;
        }

        ServerUrlProvider urlProvider = new ServerUrlProvider(getApplicationContext());

        // Defaults to 0, meaning the operation must first be requested from the server; with 1 the
        // operation or URL is already in the extras, and any other value does nothing.
        int origenDePago = bundle.getInt("pagoViene",0);
        switch (origenDePago) {
            case 0:
                try {
                    // A non-empty IdsMovimientos requests the movements' pending payments through
                    // PendingPaymentsTask; otherwise PaymentFormTask builds the operation from
                    // IdsNotasDeCargo, with this installation's secret key in the query. Both
                    // lists are URL-encoded as UTF-8 so separators in them survive the query
                    // string.
                    if (!TextUtils.isEmpty(getIntent().getExtras().getString("IdsMovimientos"))) {
                        String urlStr = "https://"+ getString(R.string.url_apibase)
                                + "/api/person/" + AppState.getActivePersonId() + "/pendingpayments?paymentType=0&origen=1&paymentsList=" + URLEncoder.encode(getIntent().getExtras().getString("IdsMovimientos"),"utf-8") + "&installationid=" + AppState.installationId;
                        new PendingPaymentsTask().execute(urlStr);
                    } else {
                        String url = urlProvider.tpvOperationUrl() + "?idPersona=" + AppState.getActivePersonId()
                                + "&notasDeCargo=" + URLEncoder.encode(getIntent().getExtras().getString("IdsNotasDeCargo"), "utf-8")
                                + "&idInstalacion=" + AppState.installationId
                                + "&secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, this).getSecretKey(AppState.installationId)
                                + "&tipoDePago=" + paymentType;
                        new PaymentFormTask().execute(url);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                // The three payment types here mirror the first switch: 0 posts a gateway form or
                // handles a TpvRequest, 5 does the same with a different target, and 1 loads
                // pendingUrl.
                switch (paymentType) {
                    case 0:
                        // Both branches use this same condition, the senders' one turned round: the
                        // TPV mode must be -1 or below and the demo string must be empty. Only then
                        // is the gateway form posted directly. In every other case the extra is read
                        // as a TpvRequest.
                        if (AppState.config.getTpvMode() <= -1 && getString(R.string.demo).isEmpty()) {
                            submitRedsysForm((OperacionTPVBasica) bundle.getParcelable("TPVOperacion"));
                        } else {
                            showPaymentResult((TpvRequest) bundle.getParcelable("TPVOperacion"));
                        }
                        break;
                    case 5:
                        if (AppState.config.getTpvMode() <= -1 && getString(R.string.demo).isEmpty()) {
                            // For type 5 the form goes to the URL-OK address carried by the
                            // operation itself: its data field is Base64 of a JSON object, and
                            // DS_MERCHANT_URLOK is read from it.
                            OperacionTPVBasica operacionTPVBasica = this.getIntent().getExtras().getParcelable("TPVOperacion");
                            String urlOK = "";
                            try {
                                byte[] data = Base64.decode(operacionTPVBasica.data, Base64.DEFAULT);

                                String dataString = new String(data, StandardCharsets.UTF_8);
                                JSONObject jsonObject = new JSONObject(dataString);
                                urlOK = jsonObject.getString("DS_MERCHANT_URLOK");
                            }catch (Exception ex){
                            }
                            postPaymentForm(webView, urlOK, operacionTPVBasica);
                        } else {
                            TpvRequest tpvRequest = this.getIntent().getExtras().
                                    getParcelable("TPVOperacion");
                            showPaymentResult(tpvRequest);
                        }
                        break;
                    case 1:
                        // The WebView was hidden by the first switch, so it is shown again before
                        // loading.
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(pendingUrl);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns page loads into the activity's outcome: started pages show the progress bar, finished
     * pages decide when to close, and load errors close at once.
     */
    private class PaymentWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean isFinishNecessary = false;
            if (url.contains("Movil/URL_OK.aspx")) {
                isFinishNecessary = true;
            } else if(url.contains("Movil/URL_KO.aspx")) {
                isFinishNecessary = true;
            }

            // Returning false lets the WebView load every URL itself, including the OK and KO
            // pages, so onPageFinished sees them.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Closes without setting a result, so the caller gets the default cancelled result.
            Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // URLs are lower-cased so any casing of the page names matches; only the OK page sets
            // RESULT_OK. Example: a page ending in /URL_OK.aspx gives the success toast and
            // RESULT_OK, one ending in /UrlKo.aspx the failure toast and no result.
            if (url.toLowerCase().contains("/url_ok.aspx")){
                Toast.makeText(TPVActivity.this, R.string.PagoRealizadoExito, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK, null);
                finish();
            } else if (url.toLowerCase().contains("/url_ko.aspx") || url.toLowerCase().contains("/urlko.aspx")){
                Toast.makeText(TPVActivity.this, R.string.PagoNoRealizado, Toast.LENGTH_LONG).show();
                finish();
            } else if (url.toLowerCase().endsWith(".vendor.example/")
                    || url.toLowerCase().endsWith(".vendor.example/default.aspx")
                    || url.toLowerCase().contains("/url_landing.aspx")
                    || url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx")) {
                finish();
            }
            // A URL containing noCargarPb keeps the progress bar visible; this check is
            // case-sensitive, unlike the ones above.
            if (url.indexOf("noCargarPb") == -1) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fetches the operation through HttpRequests.putWithRetry and, for payment type 0, turns the
     * reply into a gateway form or a TpvRequest. The progress bar is shown as soon as the task is
     * built, on the thread that builds it.
     */
    class PaymentFormTask extends AsyncTask<String, String, String>
    {
        public PaymentFormTask() {
            super();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpRequests.putWithRetry(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.INVISIBLE);

            // A null reply shows the no-connection toast and the literal text null, in any case,
            // the bad-response toast; on these failures this task leaves the activity open.
            if (result != null){
                if (result.equalsIgnoreCase("null")) {

                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();

                }else {
                    try {
                        // Only type 0 acts on the reply, using the same gateway check as onCreate;
                        // other types drop it.
                        switch (paymentType){
                            case 0:
                                if (AppState.config.getTpvMode() <= -1 && getString(R.string.demo).isEmpty()) {
                                    OperacionTPVBasica operacionTPVBasica = new OperacionTPVBasica(result);
                                    submitRedsysForm(operacionTPVBasica);
                                } else {
                                    TpvRequest tpvRequest = new TpvRequest(result);
                                    showPaymentResult(tpvRequest);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else{
                Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Posts an empty JSON object to the pending-payments URL through ApiClient.postJsonDefault,
     * then handles the reply as PaymentFormTask does but closes the activity on every failure.
     */
    class PendingPaymentsTask extends AsyncTask<String, String, String>
    {
        public PendingPaymentsTask() {
            super();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            return ApiClient.postJsonDefault(params[0], jsonObject);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null){
                if (result.equalsIgnoreCase("null")) {

                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                    finish();

                }else {
                    try {
                        switch (paymentType){
                            case 0:
                                if (AppState.config.getTpvMode() <= -1 && getString(R.string.demo).isEmpty()) {
                                    OperacionTPVBasica operacionTPVBasica = new OperacionTPVBasica(result);
                                    submitRedsysForm(operacionTPVBasica);
                                } else {
                                    TpvRequest tpvRequest = new TpvRequest(result);
                                    showPaymentResult(tpvRequest);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
            else{
                Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }



    //Funciones comunes

    public void showPaymentResult(TpvRequest tpvRequest){

        // A null request counts as -1. Result 0 posts the request's body to its URL in the
        // WebView; 1 shows the paid dialog, -1 the failed-payment dialog, and any other value the
        // generic platform error. Each dialog's accept button closes the activity.
        int resultado = (tpvRequest != null) ? tpvRequest.getResult() : -1;

        //Virtual
        if (resultado == 0){

            // getBytes encodes the body in the platform default charset.
            webView.postUrl(tpvRequest.getUrl(), tpvRequest.getBody().getBytes());
        }else{
            int titulo = R.string.error;
            int descripcion = R.string.error_plataforma_pago;

            // Example: result 2 matches neither branch and keeps the defaults, error and
            // error_plataforma_pago.
            if (resultado == 1){
                titulo = R.string.pago_realizado;
                descripcion = R.string.pago_realizado_2;

            }else if (resultado == -1){
                titulo = R.string.pago_erroneo;
                descripcion = R.string.pago_erroneo_2;
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(titulo))
                    .setMessage(getString(descripcion))
                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Sends the operation's signature fields to the gateway's fixed payment endpoint through
     * postPaymentForm.
     */
    public void submitRedsysForm(OperacionTPVBasica operacionTPVBasica){
        Map<String, String> map = new HashMap<String, String>();

        map.put("DS_SIGNATURE", operacionTPVBasica.getSignature());
        map.put("DS_MERCHANTPARAMETERS", operacionTPVBasica.getMerchantParameters());
        map.put("DS_SIGNATUREVERSION", operacionTPVBasica.getSignatureVersion());

        map.entrySet();

        String url = "https://sis.redsys.es/sis/realizarPago";
        postPaymentForm(webView, url, operacionTPVBasica);
    }

    public void postPaymentForm(WebView webView, String url, OperacionTPVBasica operacion) {

        String postData = null;
        try {
            // Builds a form body from the signature, merchant parameters and signature version,
            // each URL-encoded as UTF-8 so characters such as + and = survive; a signature
            // containing + is sent as %2B.
            postData = "DS_SIGNATURE=" + URLEncoder.encode(operacion.getSignature(),"UTF-8") +
                    "&DS_MERCHANTPARAMETERS=" + URLEncoder.encode(operacion.getMerchantParameters(),"UTF-8") +
                    "&DS_SIGNATUREVERSION=" + URLEncoder.encode(operacion.getSignatureVersion(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        webView.postUrl(url, postData.getBytes());
    }





    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
