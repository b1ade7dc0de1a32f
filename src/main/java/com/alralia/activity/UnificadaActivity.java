/*
 * Startup screen: after an optional in-app update check, it waits for network and an automatic
 * clock, sets installation and chain ids from resources and preferences, then shows either the
 * centre code selector or the config download fragment. A notification intent of type
 * Personalizada skips all this and opens NotificationActivity. Most branches of the update check
 * end in retryStartup, which either asks the user to fix the clock or schedules startupCheck on
 * the handler; startupCheck reschedules itself every 5 s while offline. loginResponse and
 * rememberLogin are static and so outlive this instance.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.psapp_pbenicassim.R;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.centro.CentroCodeFragment;
import app.centro.DescargaConfigFragment;
import app.config.AppState;
import app.config.ImageUtils;
import app.family.FamilyActivity;
import app.net2.NetworkUtils;

public class UnificadaActivity extends FamilyActivity
{
    FragmentManager fragmentManager;
    ProgressBar progressBar;
    FrameLayout container;
    /**
     * Set from the logout extra in onCreate; startupCheck then clears the remembered-login
     * preferences.
     */
    public boolean logout = false;

    /**
     * Built from the personaRecarga extra only when not logging out; reset to null on every
     * create.
     */
    public static LoginResponse loginResponse;
    /**
     * Read from recordarAuto in startupCheck, or forced to false on logout.
     */
    public static boolean rememberLogin;


    private AppUpdateManager appUpdateManager;
    final String updatesTag = "UpdatesCore";

    Handler handler;
    /**
     * Posted after 1 s by retryStartup or the time dialog's cancel button, and every 5 s while
     * offline; onDestroy removes any pending run.
     */
    Runnable startupCheck;

    /**
     * Replaces the container's fragment; if the commit throws, as it does once the activity state
     * has been saved, the activity is recreated instead.
     */
    public void showFragment(Fragment fragment, String tag) {

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment, tag).commit();
        } catch (Exception ex) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {

        // With no current fragment, or if the lookup throws, the tag stays default and the exit
        // dialog is shown; on the descargarassets fragment back does nothing at all.
        String fragmentTag = "default";

        try{
            FragmentManager fragmentManager =  getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
            fragmentTag = (currentFragment != null) ? currentFragment.getTag() : "default";
        }catch (Exception ex){}

        if (!fragmentTag.equals("descargarassets")){
            //Preguntar si quere salir
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.SeguroQuieresSalir);

            // Not cancelable, so only Yes or No closes it; Yes exits the whole task, No just
            // cancels the dialog.
            builder.setCancelable(false)
                    .setPositiveButton(R.string.Si, (dialog, id) -> exitApp(dialog, id))
                    .setNegativeButton(R.string.No, (dialog, id) -> cancelDialog(dialog, id));

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //Obtenemos la intent de la notificación push (si se ha abierto por una notificación)
        Bundle extras = getIntent().getExtras();

        //Si hay una intent y el tipo es personalizada
        if (extras != null && extras.containsKey("tipo") && extras.getString("tipo").equals("Personalizada")) {
            //Abrimos la notificación
            Intent notIntent = new Intent(getApplicationContext(), NotificationActivity.class);
            // The notification extras are passed on unchanged, and this activity finishes before
            // any layout lookup or startup work.
            notIntent.putExtras(extras);
            startActivity(notIntent);
            finish();
            return;
        }

        progressBar = (ProgressBar)findViewById(R.id.pb1);
        container = (FrameLayout)findViewById(R.id.container);
        fragmentManager = getSupportFragmentManager();

        logout = getIntent().getBooleanExtra("logout",false);
        loginResponse = null;
        if(!logout) {
            if (getIntent().getStringExtra("personaRecarga") !=null) {
                loginResponse = new LoginResponse(getIntent().getStringExtra("personaRecarga"));
            }
        }


        // Created on the main thread in onCreate, so startupCheck runs there and may touch views.
        handler = new Handler();



        startupCheck = new Runnable() {

            @Override
            public void run() {

                SharedPreferences settings = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // On logout, auto-login and fingerprint consent are turned off, and in
                // passportMode or sidMode the chain's first-time flag is set.
                if (logout) {
                    rememberLogin = false;
                    if(AppState.passportMode || AppState.sidMode) {
                        editor.putBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), true);
                    }
                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("recordarAuto", false);
                    editor.apply();
                }else{
                    rememberLogin = settings.getBoolean("recordarAuto", false);
                }

                // With no network a toast is shown and the check runs again in 5 s, so startup
                // goes on once the network is back.
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())){

                    Toast.makeText(UnificadaActivity.this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
                    handler.postDelayed(this, 5000);

                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    container.setVisibility(View.VISIBLE);

                    // A non-empty EsAppIndependiente other than 0 forces that installation id
                    // until the chain's first-time flag is set. Example: a value of 12 with no
                    // PRIMERAVEZCADENA flag sets installation 12; Integer.parseInt throws on a
                    // non-numeric value.
                    if (!getString(R.string.EsAppIndependiente).isEmpty() && !getString(R.string.EsAppIndependiente).equals("0") && !settings.getBoolean("PRIMERAVEZCADENA" + getString(R.string.EsAppIndependienteCadena), false)) {
                        AppState.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                    }

                    if (!getString(R.string.EsAppIndependienteCadena).isEmpty() && !getString(R.string.EsAppIndependienteCadena).equals("0")) {
                        AppState.setCadenaCode(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));
                        // For a standalone chain without a chosen installation, the configured id
                        // is applied and the chain is marked as visited. Later starts then skip
                        // the forced centre id above.
                        if (AppState.installationId < 0) {
                            AppState.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                            editor.putBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), true);
                            editor.apply();
                        }
                    }


                    Fragment fragment = null;
                    String tag = null;

                    //Si no hay instalación o cadena cargada -> Cambiar centro
                    if (AppState.installationId <= 0 && AppState.cadenaCode <= 0) {
                        AppState.saveConfig(new AppConfig());
                        fragment = new CentroCodeFragment();
                        tag = "selectorcodigocentro";
                    }else {

                        fragment = new DescargaConfigFragment();
                        tag = "descargarconfiguracion";
                    }

                    showFragment(fragment, tag);

                }
            }
        };

        // Without Play services, or if that check throws, the update check is skipped and startup
        // goes straight to retryStartup.
        try {
            //SERVICIOS GOOGLE PLAY
            if(ImageUtils.isPlayServicesAvailable(UnificadaActivity.this)){
                checkForUpdates();
            }else{
                retryStartup();
            }

        }catch (Exception ex) {
            retryStartup();
        }
    }

    /**
     * Registers an install-state listener, then asks for update info; the success and failure
     * callbacks both lead on, and an exception while setting up falls back to retryStartup.
     */
    private void checkForUpdates(){
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            installStateListener = state -> onInstallStateChanged(state);
            appUpdateManager.registerListener(installStateListener);

            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> onUpdateInfo(appUpdateInfo))
                    .addOnFailureListener(e -> onUpdateFailure(e));
        }catch (Exception ex){
            Log.i(updatesTag,"checkUpdates: EXCEPTION " + ex.getMessage());
            retryStartup();
        }
    }

    /**
     * Only an available update that allows the flexible type prompts the user; every other state,
     * an already downloaded update included, goes on with startup.
     */
    private void onUpdateInfo(final AppUpdateInfo appUpdateInfo){
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            showUpdateDialog();
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            retryStartup();
        } else {
            retryStartup();
            Log.e(updatesTag,"checkForAppUpdateAvailability: something else");
        }
    }

    InstallStateUpdatedListener installStateListener = null;

    /**
     * On INSTALLED the listener is removed first so it gets no further states; every state calls
     * retryStartup, which posts startupCheck once more per call.
     */
    private void onInstallStateChanged(InstallState state){

        if (state.installStatus() == InstallStatus.INSTALLED){
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(installStateListener);
            }
            retryStartup();

        }else{
            retryStartup();
            Log.i(updatesTag,"InstallStateUpdatedListener: state: " + state.installStatus());
        }
    }

    private void onUpdateFailure(Exception ex){
        retryStartup();
    }

    /**
     * The dialog can't be cancelled: Update opens the store page without continuing startup,
     * Cancel continues it.
     */
    private void showUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(UnificadaActivity.this);
        builder.setTitle(getString(R.string.nueva_version));
        builder.setMessage(getString(R.string.nueva_version_descargar));
        builder.setPositiveButton(getString(R.string.actualizar), (dialog, id) -> openStore(dialog, id));
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                retryStartup();
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setIcon(ImageUtils.loadDrawableById(0, getResources(), getApplicationContext()));
        builder.show();
    }

    private void openStore(DialogInterface dialog, int id) {
        // The market scheme opens the store listing for this app's own package.
        Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
        startActivity(intentUrl);
        dialog.dismiss();
    }

    private void showTimeIncorrectDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(UnificadaActivity.this);
        builder.setTitle(getString(R.string.hora_incorrecta));
        builder.setMessage(getString(R.string.hora_incorrecta_cambiar));
        builder.setPositiveButton(getString(R.string.aceptar), (dialog, id) -> openDateSettings(dialog, id));
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel skips the clock check and runs startupCheck after 1 s anyway.
                handler.postDelayed(startupCheck, 1000);
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setIcon(ImageUtils.loadDrawableById(0, getResources(), getApplicationContext()));
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 only logs a non-OK download result and does not continue startup.
        if (requestCode == 11){
            if (resultCode != RESULT_OK){
                Log.e(updatesTag, "onActivityResult: app download failed");
            }
        } else if (requestCode == 0) {
            retryStartup();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes pending startupCheck runs so none fires after the activity is gone; handler is
        // null when onCreate returned early for a notification.
        if (handler != null) {
            handler.removeCallbacks(startupCheck);
        }
        super.onDestroy();
    }

    private void openDateSettings(DialogInterface dialog, int id) {
        // Returning from settings (request code 0) goes through retryStartup, which checks the
        // time again.
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, final int id){
        dialog.cancel();
    }

    private void exitApp(DialogInterface dialog, int id){
        // finishAndRemoveTask exists only from Lollipop on, so older versions use finishAffinity
        // to close this task's activities.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finishAffinity();
        }else{
            finishAndRemoveTask();
        }
    }

    /**
     * When ImageUtils.isAutoTimeEnabled returns false the time dialog is shown instead of
     * starting; otherwise startupCheck runs after 1 s.
     */
    private void retryStartup() {
        if (!ImageUtils.isAutoTimeEnabled(getApplicationContext())) {
            showTimeIncorrectDialog();
        }else {
            handler.postDelayed(startupCheck, 1000);
        }
    }

}
