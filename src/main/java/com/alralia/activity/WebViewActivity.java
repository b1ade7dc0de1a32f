/*
 * Shows a web portal inside one WebView, choosing the start address in onCreate from intent extras
 * and configuring the view in loadInitialUrl. Every in-page navigation passes through PageClient.
 * It closes the screen on home or login pages, sends portal file links to FileDownloadTask, and
 * adds a Bearer header from jwtToken, which TokenFetchTask fills when it is empty.
 * CustomChromeClient handles full-screen video, popup windows and the file picker, whose result
 * returns through onActivityResult via filePathCallback and photoPath. JsBridge gives page scripts
 * native calls under the name "Android". FileDownloadTask saves a response into app-private
 * storage and offers it to a viewer app through the package's ".provider" FileProvider authority.
 */
package com.alralia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.psapp_pbenicassim.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net.ApiClient;

public class WebViewActivity extends FamilyActivity {
  /**
   * Kept so onBackPressed can ask whether a full-screen custom view is showing before it navigates
   * back.
   */
  private CustomChromeClient chromeClient;
  /**
   * Pending callback from onShowFileChooser. onActivityResult answers it and then clears it.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Single-Uri callback answered only in the pre-Lollipop branch of onActivityResult.
   */
  private ValueCallback<Uri> uploadCallback;
  /**
   * "file:" Uri of the camera output file created in onShowFileChooser. It is used as the picker
   * result when the returned Intent carries no data Uri.
   */
  private String photoPath;
  private WebView webView;
  /**
   * Made visible while a token fetch runs and hidden by PageClient.onPageFinished.
   */
  public ProgressBar progressBar;
  /**
   * Empty string means no token yet. TokenFetchTask fills it, and it is sent as a Bearer header on
   * portal loads and downloads.
   */
  private String jwtToken;
  /**
   * Captured before any override so that YouTube links can switch back to the WebView's own agent.
   */
  String defaultUserAgent;
  //region - Inicio
  @SuppressLint({"SetJavaScriptEnabled"})
  private void loadInitialUrl(String url) {
    // Both clients are attached before the first load, so the first navigation already goes
    // through PageClient and CustomChromeClient.
    this.webView.setWebViewClient(new PageClient());
    this.chromeClient = new CustomChromeClient();
    this.webView.setWebChromeClient(this.chromeClient);
    this.webView.setHorizontalScrollBarEnabled(false);
    this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    this.webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
    WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSaveFormData(false);
    settings.setAllowFileAccess(false);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    settings.setDomStorageEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBlockNetworkLoads(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // With multiple windows on, target=_blank links and window.open reach
    // CustomChromeClient.onCreateWindow instead of loading in place.
    settings.setSupportMultipleWindows(true);
    // Read before the possible override below, so it always holds the WebView's original agent.
    this.defaultUserAgent = settings.getUserAgentString();
    // Case-insensitive substring test: any address containing "MisVentajas" in any letter case
    // gets the fixed desktop agent.
    if (url.toLowerCase().contains("misventajas")) {
      settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-ES; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
    }
    // Every download the page starts goes to handleDownload, which decides between an in-app
    // download and an external viewer.
    this.webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> handleDownload(downloadUrl, userAgent, contentDisposition, mimetype, contentLength));


    if (url.toLowerCase().contains("sportsweb.example") ) {
      Uri uri = Uri.parse(url);
      uri = uri.buildUpon()
              .appendQueryParameter("idioma", Locale.getDefault().getLanguage().substring(0,2))
              .build();
      url=uri.toString();
    }
    //Con integration=true obtenemos el TOKEN y lo añadimos en la cabecera para el autologin
    if (url.toLowerCase().contains("integration=true")) {
      // The token is fetched off the UI thread and the page loads only in
      // TokenFetchTask.onPostExecute, so the bar covers that wait.
      this.progressBar.setVisibility(View.VISIBLE);
      new TokenFetchTask().execute(url);
    } else {
      webView.loadUrl(url);
    }
  }
  //endregion

  /** Whether the address's host is the portal's domain, sportsweb.example or a name under it. */
  private static boolean isPortalHost(String url) {
    String host = Uri.parse(url).getHost();
    return host != null && (host.equalsIgnoreCase("sportsweb.example") || host.toLowerCase().endsWith(".sportsweb.example"));
  }

  //region createImageFile
  private File createImageFile() throws IOException {
    // The timestamp prefix keeps names readable. createTempFile adds random digits, so two calls
    // in the same second still get distinct files.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "img_" + timeStamp + "_";
    // App-specific external pictures folder. If this returns null, createTempFile falls back to
    // the system temp directory.
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    return File.createTempFile(imageFileName, ".jpg", storageDir);
  }
  //endregion
  private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    try {
      // Aplicamos en lógica de la descarga del adjunto solo cuando es funcionalidades de la APP
      if (isPortalHost(url) && url.toLowerCase().contains("sportsweb.example/micuenta/getarchivo")) {
        String cookie = CookieManager.getInstance().getCookie(url);
        new WebViewActivity.FileDownloadTask(getApplicationContext(), this.jwtToken, cookie)
                .execute(url);

      } else {
        // Any other download is handed to whichever app handles ACTION_VIEW. If no app resolves,
        // the exception is caught below and a toast is shown.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Ha ocurrido un error", Toast.LENGTH_LONG).show();
    }
  }
  //region onActivityResult
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Uri[] results;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Stays null on cancel or on another request code. Null is still delivered below, so the
      // page's file input is released instead of waiting.
      results = null;
      // Request code 1 matches the startActivityForResult call in onShowFileChooser.
      if (resultCode == Activity.RESULT_OK && requestCode == 1) {
        // A gallery or file pick returns its content Uri as the data string.
        if (data != null && data.getDataString() != null) {
          String dataString = data.getDataString();
          if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
          }
        }
        // A camera app that ignored the output file may return only a thumbnail Bitmap in the
        // "data" extra. It is written to a private file and exposed through FileProvider.
        if (results == null && data != null && data.getExtras() != null) {
          try {
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
            String extension ="jpeg" ;
            String random ="img11";
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
            // Produces a name of the form "_img11_<yyyyMMdd_HHmmss>.jpeg" inside getFilesDir,
            // which is where openFileOutput writes.
            String filename = "_"+random+"_" + timeStamp + "." + extension;
            FileOutputStream fileOutputStream=getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            // The authority is the package name plus ".provider", the same one FileDownloadTask
            // uses. It has to match a FileProvider declared by the app.
            results = new Uri[]{FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", new File(getFilesDir(), filename))};
          } catch (Exception ignored) {
          }
        }
        // Checked last, so whenever the returned Intent has no data Uri the camera file from
        // onShowFileChooser becomes the result.
        if ((data == null || data.getData() == null) && this.photoPath != null) {
          results = new Uri[]{Uri.parse(this.photoPath)};
        }
      }
      if (this.filePathCallback == null) {
        return;
      }
      this.filePathCallback.onReceiveValue(results);
      // Cleared after delivery, so the next onShowFileChooser does not answer this already-used
      // callback a second time.
      this.filePathCallback = null;
    } else if (requestCode == 1) {
      if (this.uploadCallback == null) {
        return;
      }
      // A cancelled or empty result is delivered as null.
      Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
      uploadCallback.onReceiveValue(result);
      uploadCallback = null;
    }
  }
  //endregion

  //region onBackPressed
  @Override
  public void onBackPressed() {
    if (this.webView == null) {
      return;
    }
    // Back leaves full-screen video first, then steps back through WebView history, and only then
    // closes the activity.
    if (this.chromeClient.isCustomViewShown()) {
      this.chromeClient.onHideCustomView();
    } else if (this.webView.canGoBack()) {
       this.webView.goBack();
    } else {
      finish();
    }
  }
  //endregion

  //region onCreate
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    webView = (WebView) findViewById(R.id.webkit);
    progressBar = (ProgressBar) findViewById(R.id.pb1);
    // Starting empty makes the first portal navigation or integration load fetch a fresh token
    // through TokenFetchTask.
    this.jwtToken="";
    // A missing extra gives -1, which falls to the default portal address.
    int tipoRedireccion=getIntent().getIntExtra("tipoRedireccion", -1);
    String paramUrl=getIntent().getStringExtra("ir");
    boolean backButton=getIntent().getBooleanExtra("quitarMenu", false);
    String urlWeb = "";
    applyEmptyTitle(backButton);
    switch (tipoRedireccion) {
      case 1:
        // Builds the portal entry address from the installation id plus the email and remembered
        // password, each passed through LoginActivity.encodeQueryValue.
        urlWeb="https://"+getString(R.string.url_base)+"?idInstalacion="+AppState.installationId+"&email="+LoginActivity.encodeQueryValue(AppState.userProfile.getEmail())+"&contrasenia="+LoginActivity.encodeQueryValue(AppState.rememberedPassword);
        // The "ir" extra is appended as the notificacion value without that encoding step.
        urlWeb=urlWeb+"&notificacion=" + paramUrl;
        break;
      case 2: //Ir a una web
      case 4:
      case 5:
        // Types 2, 4 and 5 load the address from the "ir" extra as given.
        urlWeb=paramUrl;
        break;
      case 6: //Notificacion - Ir a web abrir navegador
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(paramUrl));
        startActivity(intent);
        finish();
        // Returning here skips loadInitialUrl: the address opens in an external app and this
        // screen closes.
        return;
      default:
        urlWeb="https://"+getString(R.string.url_base)+"?idInstalacion="+AppState.installationId+"&email="+LoginActivity.encodeQueryValue(AppState.userProfile.getEmail())+"&contrasenia="+LoginActivity.encodeQueryValue(AppState.rememberedPassword);
        break;
    }
    // Every type except 6 reaches this call.
    loadInitialUrl(urlWeb);
  }
  //endregion

  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // Restores the WebView history saved by onSaveInstanceState below.
    this.webView.restoreState(state);
  }

  //región onResume
  public void onResume() {
    super.onResume();
    // Runs on each resume, including the first one after onCreate.
    AppState.init(this);
  }
  //endregion


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves WebView history into the same bundle that onRestoreInstanceState reads back.
    this.webView.saveState(outState);
  }
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  //region TokenFetchTask
  public class TokenFetchTask extends AsyncTask<String, String, String[]>
  {
    /**
     * Returns {address, token}. Index 0 is the address to load and index 1 is the token or the
     * sentinel "NO TOKEN".
     */
    @Override
    protected String[] doInBackground(String... params) {
      String[] res=new String[2];
      res[0]=params[0];

      // A token cached from an earlier fetch is reused without any network call.
      if (!jwtToken.isEmpty())
        res[1]=jwtToken;
      else {
        try {
          // The login identifier is the first non-empty value among NIF, nick and email, in that
          // order.
          if ((AppState.userProfile.getNif()!=null) && (AppState.userProfile.getNif().length()>0))
            res[1] = AppState.userProfile.getNif();
          else if ((AppState.userProfile.getNick()!=null) && (AppState.userProfile.getNick().length()>0))
            res[1] = AppState.userProfile.getNick();
          else
            res[1] = AppState.userProfile.getEmail();

          String idInstalacion = "";
          // The installation id is the first positive value among the config, AppState and the
          // profile. If none is positive, an empty string is sent.
          if (AppState.config.getInstallationId()>0)
            idInstalacion = String.valueOf(AppState.config.getInstallationId());
          else if (AppState.installationId>0)
            idInstalacion = String.valueOf(AppState.installationId);
          else if (AppState.userProfile.installationId>0) {
            idInstalacion = String.valueOf(AppState.userProfile.installationId);
          } else {
            idInstalacion = "";
          }

          JSONObject credentials = new JSONObject();
          credentials.put("idInstallation",idInstalacion);
          credentials.put("NifNickEmail",res[1]);
          credentials.put("password",AppState.rememberedPassword);
          // Posts the credentials JSON to the login endpoint on the url_apibase host over HTTPS.
          res[1] = ApiClient.postJsonDefault("https://" + getString(R.string.url_apibase) + "/api/login/", credentials);
          // Strips quote characters, so a response body of "\"abc.def\"" becomes abc.def.
          res[1]=res[1].replace("\"","");
          // Cached on the activity, so later navigations and downloads reuse it.
          jwtToken=res[1];
        } catch (Exception e) {
          // Any failure, including a JSON or network exception, is reported through the sentinel
          // that onPostExecute checks.
          res[1]="NO TOKEN";
          Log.w("JWT",e.toString()+e.getMessage());
          FirebaseCrashlytics.getInstance().log("Exception - WebView(obtenerTokenJWT) - "+e.getMessage());
        }
      }
      return res;
    }
    /**
     * Runs on the UI thread. The sentinel shows a toast and closes the screen. Otherwise the
     * address loads with the token as a Bearer header.
     */
    protected void onPostExecute(String[] res) {
      if(res==null || res[1]==null || res[1].equals("NO TOKEN")){
        Toast.makeText(WebViewActivity.this, "No ha sido posible conectar con el centro, inténtalo de nuevo en unos segundos", Toast.LENGTH_LONG).show();
        WebViewActivity.this.finish();
      }
      try {
        Map<String, String> cabecera = new HashMap<String, String>();
        cabecera.put("Authorization", "Bearer " + res[1]);
        webView.loadUrl(res[0], cabecera);
      } catch (Exception e) {
        Log.w("JWT", e.toString()+e.getMessage());
      }
    }
  }
  //endregion
  //region CustomChromeClient
  private class CustomChromeClient extends WebChromeClient {
    /**
     * The full-screen view handed over by WebView, or null when none is shown.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Orientation and system UI flags saved by onShowCustomView and put back by onHideCustomView.
     */
    private int originalOrientation;
    private int originalSystemUiVisibility;
    /**
     * Read by onBackPressed to decide whether Back should leave full screen.
     */
    private boolean customViewShown = false;



    /**
     * Returns null while no custom view is shown. Otherwise it decodes a bitmap from the app
     * resources by its numeric id.
     */
    public Bitmap getDefaultVideoPoster() {
      if (this.customView == null) {
        return null;
      }
      return BitmapFactory.decodeResource(WebViewActivity.this.getApplicationContext().getResources(), 2130837573);
    }

    /**
     * The popup WebView is never added to the layout. It only serves to catch the popup's first
     * navigation in the overridden client below. That client always returns true, so the popup
     * itself never renders a page.
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      WebView newWV = new WebView(view.getContext());
      newWV.setWebChromeClient(new CustomChromeClient());
      newWV.getSettings().setJavaScriptEnabled(true);
      newWV.setWebViewClient(new PageClient()
      {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {

          // Invoice and receipt print pages on the portal host are downloaded as a PDF. Any other
          // popup address opens in an external app.
          if(isPortalHost(String.valueOf(request.getUrl())) && (String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirfactura") ||
                  String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirrecibo"))) {
            String[] Permitions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

            // requestPermissions only shows the system prompt and returns at once. Execution
            // continues to the download in this same call.
            if ((ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
              // ¿Has otorgado ya el permiso?
              ActivityCompat.requestPermissions(WebViewActivity.this, Permitions, 1);
            } else if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              String[] PERMISSIONS_STORAGE = {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE,
                      Manifest.permission.READ_EXTERNAL_STORAGE
              };
              ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS_STORAGE, 1);
            }
            String cookie = CookieManager.getInstance().getCookie(String.valueOf(request.getUrl()));
            // Replaces the spaces in Date.toString output with underscores and appends ".pdf".
            // This gives a name with no spaces that differs from second to second.
            String fileName = Calendar.getInstance().getTime().toString().replace(' ', '_') + ".pdf";
            new WebViewActivity.FileDownloadTask(getApplicationContext(), WebViewActivity.this.jwtToken, cookie,fileName)
                    .execute(String.valueOf(request.getUrl()));
          }else{
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            view.getContext().startActivity(intent);
          }
          return true;
        }
      });
      // Handing the new WebView back through the message transport is what completes window
      // creation. Returning true tells WebView a window was supplied.
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(newWV);
      resultMsg.sendToTarget();
      return true;
    }

    /**
     * Undoes onShowCustomView in reverse order and notifies WebView through the saved callback. It
     * must only run while a view is shown, because customViewCallback is null otherwise;
     * onBackPressed ensures this through isCustomViewShown.
     */
    public void onHideCustomView() {
      ((FrameLayout) WebViewActivity.this.getWindow().getDecorView()).removeView(this.customView);
      this.customView = null;
      WebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
      WebViewActivity.this.setRequestedOrientation(this.originalOrientation);
      this.customViewCallback.onCustomViewHidden();
      this.customViewCallback = null;
      this.customViewShown = false;
    }

    /**
     * A second show request while one view is up hides the current one instead of stacking
     * another.
     */
    public void onShowCustomView(View view, CustomViewCallback callback) {
      if (this.customView != null) {
        onHideCustomView();
        return;
      }
      this.customView = view;
      // The current values are saved before being changed, so that onHideCustomView can restore
      // them exactly.
      this.originalSystemUiVisibility = WebViewActivity.this.getWindow().getDecorView().getSystemUiVisibility();
      this.originalOrientation = WebViewActivity.this.getRequestedOrientation();
      WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      this.customViewCallback = callback;
      ((FrameLayout) WebViewActivity.this.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      // Applies a fixed set of system UI flags for full screen. The value saved above replaces it
      // on hide.
      WebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(3846);
      this.customViewShown = true;
    }

    //region onShowFileChooser
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
      String[] Permitions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

      if ((ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) &&
              (ContextCompat.checkSelfPermission(WebViewActivity.this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)){
        // ¿Has otorgado ya el permiso?
        ActivityCompat.requestPermissions(WebViewActivity.this,Permitions,1);
      }
      else if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS_STORAGE,1);
      }else {

        if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) {
          if (WebViewActivity.this.filePathCallback != null)
          {
            // Any earlier callback still pending is answered with null first, since WebView
            // expects each callback to be answered once.
            WebViewActivity.this.filePathCallback.onReceiveValue(null);
          }
          WebViewActivity.this.filePathCallback = filePathCallback;
          Intent intent = null;
          Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          if (takePictureIntent.resolveActivity(WebViewActivity.this.getPackageManager()) != null)
          {
            File photoFile = null;
            try
            {
              photoFile = WebViewActivity.this.createImageFile();
              takePictureIntent.putExtra("PhotoPath", WebViewActivity.this.photoPath);
            }
            catch (IOException ex)
            {
              Log.e("WEBVIEW", "Image file creation failed", ex);
            }
            if (photoFile != null)
            {
              // The "file:" prefix lets onActivityResult turn it back into a Uri with Uri.parse.
              WebViewActivity.this.photoPath = "file:" + photoFile.getAbsolutePath();
              // "output" is the MediaStore extra naming where the camera app should write the
              // full-size photo.
              takePictureIntent.putExtra("output", Uri.fromFile(photoFile));
              intent = takePictureIntent;
            }
          }
          else
          {
            intent = takePictureIntent;
          }
          // The chooser's main option picks an image through GET_CONTENT. The camera intent, when
          // there is one, is offered as an initial intent beside it. Both reply to request code 1
          // in onActivityResult.
          Intent contentSelectionIntent = new Intent("android.intent.action.GET_CONTENT");
          contentSelectionIntent.addCategory("android.intent.category.OPENABLE");
          contentSelectionIntent.setType("image/*");
          Intent[] intentArray;
          if (intent != null)
          {
            intentArray = new Intent[] { intent };
          }
          else
          {
            intentArray = new Intent[0];
          }
          Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
          chooserIntent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
          chooserIntent.putExtra("android.intent.extra.TITLE", "File Chooser");
          chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
          WebViewActivity.this.startActivityForResult(chooserIntent, 1);
          return true;

        }else {
          ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA},1);
        }
      }

      return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
    public boolean isCustomViewShown() {
      return this.customViewShown;
    }
  }
  //endregion

  //region PageClient
  private class PageClient extends WebViewClient {
    /**
     * On matching portal pages, hides the site header, footer and language selector by injecting a
     * style element after the page loads.
     */
    public void onPageFinished(WebView view, String url) { //Oculta las cabeceras propias de la web dependiendo de la url
      if (url.toLowerCase().contains(".sportsweb.example/oficinavirtual/") || url.toLowerCase().contains(".sportsweb.example/public/")
              || url.toLowerCase().contains("?recordarcontrasenia=1")
              || url.toLowerCase().contains("/public/recordar.aspx")
              || url.toLowerCase().contains("/loginmigracion/index")
              || url.toLowerCase().contains("/public/procesoalta/procesodealta.aspx")
              || url.toLowerCase().contains("/public/procesoalta/pasoseleccioncuota.aspx")
              || url.toLowerCase().contains("/public/procesoalta/pasodatospersonales.aspx")
              || url.toLowerCase().contains("/public/procesoalta/pasoresumencompra.aspx")
              || url.toLowerCase().contains("/reservas/actividadesagrupaciones")
              || url.toLowerCase().contains("/reservas/actividadeslibrespublic")
              || url.toLowerCase().contains("/reservas/selectorcentros")
              || url.toLowerCase().contains("/reservas/actividadeslibreshorarioszonas")){
        try { //Ocultar cabecera y pie de las páginas web
          // The CSS is Base64-encoded here and decoded in the page with atob. This way its quotes
          // and braces cannot break the javascript: address built below.
          InputStream istr = new ByteArrayInputStream((" #footer {display: none;}  body.sticky-menu-active #header {position: relative !important; display: none !important;}"+"  #header {display: none;}"+" #idiomas { display: none; } "+" .sticky-menu-active { padding-top: 0px !important; } ").getBytes(StandardCharsets.UTF_8.name()));
          // For a ByteArrayInputStream, available() is the full remaining length, so one read
          // fills the buffer.
          int size = istr.available();
          byte[] buffer = new byte[size];
          istr.read(buffer);
          istr.close();
          String escaped = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';style.innerHTML = window.atob('" + Base64.encodeToString(buffer,Base64.NO_WRAP) + "');parent.appendChild(style)})()";

          // The header is sent along when a token exists, matching how other portal loads are
          // made.
          if (WebViewActivity.this.jwtToken!=null && !WebViewActivity.this.jwtToken.isEmpty()) {
            Map<String, String> cabecera = new HashMap<String, String>();
            cabecera.put("Authorization", "Bearer " + WebViewActivity.this.jwtToken);
            view.loadUrl(escaped, cabecera);
          } else {
            view.loadUrl(escaped);
          }

        } catch (Exception e){
          e.printStackTrace();
        }
      }
      super.onPageFinished(view, url);
      // Hides the bar shown while a token fetch or load was under way.
      progressBar.setVisibility(View.INVISIBLE);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Any load error this callback reports closes the screen after the toast.
      Toast.makeText(WebViewActivity.this.getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
      finish();
    }
    /**
     * Every branch returns true, so WebView never navigates by itself. Each branch either loads
     * the address explicitly, starts a task, or closes the screen.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      //region Páginas de inicio o login: cerramos la ventana
      if (url.toLowerCase().endsWith(".sportsweb.example") || url.toLowerCase().endsWith(".sportsweb.example/default.aspx") ||
              url.toLowerCase().endsWith("cityweb.example/sports/default.aspx") ||
              url.toLowerCase().contains("/url_landing.aspx") || url.toLowerCase().contains("oficinavirtual/public/inicio.aspx") ||
              url.toLowerCase().contains("sportsweb.example/public/inicio.aspx") || url.toLowerCase().contains("cityweb.example/sports/public/inicio.aspx") ||
              url.toLowerCase().contains("sportsweb.example/login") || url.toLowerCase().contains("cityweb.example/sports/login") ||
              url.toLowerCase().contains("sportsweb.example/home/index") || url.toLowerCase().contains("cityweb.example/sports/home/index")) {

        finish();
        return true;
      }
      //endregion

      if (isPortalHost(url) && url.toLowerCase().contains("sportsweb.example/micuenta/getarchivo")) {
        String[] Permitions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};

        if ((ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(WebViewActivity.this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)){
          // ¿Has otorgado ya el permiso?
          ActivityCompat.requestPermissions(WebViewActivity.this,Permitions,1);
        }
        else if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
          String[] PERMISSIONS_STORAGE = {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.READ_EXTERNAL_STORAGE
          };
          ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS_STORAGE,1);
        }
        // Same download path as handleDownload: the page's cookies and the cached token go with
        // the background request.
        String cookie = CookieManager.getInstance().getCookie(url);
        new WebViewActivity.FileDownloadTask(getApplicationContext(), WebViewActivity.this.jwtToken, cookie)
                .execute(url);
      } else if (url.toLowerCase().contains("youtube")) {
          // Para los vídeos de youtube se usa el user agent por defecto
          webView.getSettings().setUserAgentString(WebViewActivity.this.defaultUserAgent);
          view.loadUrl(url);
      } else {
        // A new bridge is registered on each such navigation. It replaces the previous object
        // named "Android" and becomes visible to scripts from the page being loaded.
        WebViewActivity.JsBridge jsBridge = new JsBridge(WebViewActivity.this);
        webView.addJavascriptInterface(jsBridge, "Android");
        //Si es dominio del portal le añadimos el TOKEN en la cabecera para el autologin
        if (isPortalHost(url) && (AppState.userProfile != null)) {
          if (WebViewActivity.this.jwtToken != null && !WebViewActivity.this.jwtToken.isEmpty()) {
            Map<String, String> cabecera = new HashMap<String, String>();
            cabecera.put("Authorization", "Bearer " + WebViewActivity.this.jwtToken);
            view.loadUrl(url, cabecera);
          } else {
            WebViewActivity.TokenFetchTask tokenFetchTask = new WebViewActivity.TokenFetchTask();
            tokenFetchTask.execute(url);
          }
        } else {
          // Non-portal addresses, or portal addresses without a profile, load with no extra
          // header.
          view.loadUrl(url);
        }
      }
      return true;
    }
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }
  }
  //endregion
  //Interfaz para que desde javascript podemos hacer cosas nativas
  public class JsBridge {

    /**
     * The activity that created the bridge, used for toasts.
     */
    Context context;

    JsBridge(Context c) {
      context = c;
    }

    @JavascriptInterface
    public void recuperaLogo(String LOGO64) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
      String logoPrev = sp.getString("LOGO64","");
      if (!logoPrev.equals(LOGO64)) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("LOGO64", LOGO64);
        spEditor.commit();
      }
    }
    @JavascriptInterface
    public void setVisible() {
      // Bridge methods are called on a WebView background thread, so the view change is posted to
      // the UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WebViewActivity.this.webView.setVisibility(View.VISIBLE);
        }
      });
    }
    @JavascriptInterface
    public void showToast(String toast) {
      Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Static so it keeps no reference to the activity. The token and cookie are captured when the
   * task is created, so a later token change does not affect a running download.
   */
  private static class FileDownloadTask extends AsyncTask<String, String, String> {
    private final Context context;
    private final String token;
    private final String cookie;
    private String fileName;

    FileDownloadTask(Context context, String token, String cookie) {
      this.context = context;
      this.token = token;
      this.cookie = cookie;
      // An empty name tells doInBackground to take the name from the "filename=" parameter of the
      // address.
      this.fileName = "";
    }

    //region FileDownloadTask(Context context, String token, String cookie, String fileName)
    FileDownloadTask(Context context, String token, String cookie, String fileName) {
      this.context = context;
      this.token = token;
      this.cookie = cookie;
      this.fileName = fileName;
    }
    //endregion

    @Override
    protected String doInBackground(String... paths) {
      String path;
      DefaultHttpClient httpClient = new DefaultHttpClient();
      HttpGet request = new HttpGet(paths[0]);
      // Adding JWT token to request header
      request.addHeader("Authorization", "Bearer " + token);
      request.addHeader("cookie", cookie);
      if(this.fileName == "") {
        // Takes everything after "filename=" in the lowercased address. For example,
        // ".../getarchivo?id=7&filename=Recibo.PDF" gives "recibo.pdf".
        this.fileName = paths[0].toLowerCase().substring(paths[0].toLowerCase().indexOf("filename=") + 9);
      }
      try {
        // FirebasePerfHttpClient.execute runs the request through the given client while recording
        // it for performance monitoring.
        HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request);
        // A status other than 200 returns null, and a missing body returns an empty string.
        // onPostExecute treats both as a failed download.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          // Same location as openFileOutput below, since both resolve to getFilesDir plus the file
          // name.
          File file = new File(context.getFilesDir().getAbsolutePath() + "/" + this.fileName);
          HttpEntity entity = response.getEntity();
          if (entity != null) {
            // The whole body is buffered in memory and then written to the private file, replacing
            // any earlier file of the same name.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileOutputStream fileOutput = context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
            entity.writeTo(bytes);
            bytes.writeTo(fileOutput);
            //write the bytes in file
            bytes.close();
            fileOutput.close();
            path = file.getAbsolutePath();
          } else {
            return "";
          }
        } else {
          return null;
        }
      } catch (Exception e) {
        // Toasts can only be shown from the main thread
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this.context, "Ha ocurrido un error, intentalo más tarde", Toast.LENGTH_SHORT).show());
        return null;
      }
      return path;
    }

    @Override
    protected void onPostExecute(String path) {
      try {
        if ((path != null) && (!path.isEmpty())) {
          File file = new File(path);
          Uri localFilepath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // The MIME type comes from ImageUtils.getMimeType for the content Uri, so the chooser
          // lists apps for that file type.
          intent.setDataAndType(localFilepath, ImageUtils.getMimeType(localFilepath, context));
          int flags = android.content.Intent.FLAG_ACTIVITY_NO_HISTORY;
          intent.setFlags(flags);
          intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent openIntent = Intent.createChooser(intent, "Abrir con ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            this.context.startActivity(openIntent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this.context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer este tipo de archivo", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(this.context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        Toast.makeText(this.context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
