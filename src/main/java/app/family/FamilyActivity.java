package app.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FamiliarAdapter;
import app.booking2.Label;
import app.booking2.Slot;
import app.config.AppState;
import app.config.ImageUtils;
import app.net.ApiClient;

import com.psapp_pbenicassim.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Active screen: this class switches the active family member and updates title header
public class FamilyActivity extends AppCompatActivity implements FamiliarAdapter.OnFamiliarClickListener {

    public static String packageName;
    private boolean menuEnabled;

    RecyclerView familyRecycler;
    RelativeLayout currentFamilyLayout;
    TextView currentNameView;
    ImageView currentIconView;

    private List<Slot> familyList = new ArrayList<>();

    /**
     * Only a MenuCenterActivity subclass swaps the current-member panel for the full list; any
     * other screen just shows a toast.
     */
    private void onFamilyPanelClicked(View view) {
        if(this instanceof MenuCenterActivity){
            currentFamilyLayout.setVisibility(View.GONE);
            familyRecycler.setVisibility(View.VISIBLE);
        }else{
            // Switching family members is only allowed from the menu screen
            Toast.makeText(this, R.string.NoPermitidoCambiarFamiliar, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rebuilds the toolbar title and the family panel. Must run after the layout is set, since
     * every view is looked up here and not null-checked.
     */
    public void updateHeader(String title, boolean backButton, boolean forceReloadFamily) {

        boolean showBack = backButton;

        // The overflow menu is inflated only when no back button is shown; onCreateOptionsMenu
        // reads this flag.
        menuEnabled = !showBack;

        // Get views
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        TextView titleView = findViewById(R.id.text_title);
        familyRecycler = findViewById(R.id.familiaresRV);
        currentFamilyLayout = findViewById(R.id.familiaresactual);
        currentNameView = findViewById(R.id.nombreActual);
        currentIconView = findViewById(R.id.iconoActual);

        // Manage title
        if(title.isEmpty()) {
            // Without loaded config only the toolbar colours are set and the title text is left as
            // it was.
            if (AppState.config == null) {
                toolbar.setBackgroundColor(Color.WHITE);
                toolbar.setTitleTextColor(Color.BLACK);
            } else {

                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

                List<Label> listInstallations = AppState.installations;
                // Title priority: installation choice, then sid mode, then the chain title until
                // the first-time chain flag is stored for this chain id, then the custom title,
                // then the app name.
                if (listInstallations != null && listInstallations.size() > 0) { // can choose installation
                    titleView.setText(getString(R.string.app_name));
                } else if (AppState.sidMode) {
                    titleView.setText(AppState.config.getChainTitle());
                } else if (AppState.config.getChainId() > 0 && !prefs.getBoolean("PRIMERAVEZCADENA" + AppState.config.getChainId(), false) &&
                        Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
                    titleView.setText(AppState.config.getChainTitle());
                } else {
                    if (AppState.config.getCustomTitle() != null) {
                        titleView.setText(AppState.config.getCustomTitle());
                    } else {
                        titleView.setText(getText(R.string.app_name));
                    }
                }
            }
        }else{
            titleView.setText(title);
        }

        // The family panel is not shown on the login and generic screens
        boolean newHeaderWillContainFamily = AppState.userProfile != null && ! (this instanceof LoginActivity || this instanceof ProvisportGenericaActivity || this instanceof ActividadesColectivasActivityGeneral) && forceReloadFamily;

        if (newHeaderWillContainFamily) {
            // Force reload if necessary
            List<Slot> members = AppState.getFamilyMembers();
            // When the cache is null a fresh empty list is used, so later code can iterate it
            // without a null check.
            familyList = members != null ? members : new ArrayList<>();

            // The list is fetched when empty or on the menu screen, without waiting: the panel is
            // built from whatever the list holds now, and onPostExecute refills familyList and the
            // panel when the reply comes.
            if (members == null || members.size() == 0 || this instanceof MenuCenterActivity) {
                FamilyLoadTask task = new FamilyLoadTask();
                task.execute();
            }

            // A member is matched by comparing its person id with the active person
            // id; with no match the name and icon keep their previous values.
            for (Slot member : familyList) {
                if (member.personId == AppState.getActivePersonId()) {
                    currentFamilyLayout.setVisibility(View.VISIBLE);
                    currentFamilyLayout.setBackgroundColor(AppState.config.getPrimaryColor());
                    currentNameView.setTextColor(AppState.config.getTextColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable myIcon;
                        myIcon = getApplicationContext().getDrawable(R.drawable.person_crop_circle);

                        currentIconView.setImageDrawable(myIcon);
                    }
                    currentNameView.setText(member.label);
                }
            }

            // Set listeners
            currentFamilyLayout.setOnClickListener(view -> onFamilyPanelClicked(view));

            // Show family title
            familyRecycler.setVisibility(View.GONE);
            currentFamilyLayout.setVisibility(View.VISIBLE);
            familyRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

            // The adapter receives familyList itself, so the clear and refill in FamilyLoadTask
            // change the list it shows.
            FamiliarAdapter adapter = new FamiliarAdapter(getApplicationContext(), familyList, null);
            adapter.setOnFamiliarClickListener(this);
            familyRecycler.setAdapter(adapter);

        } else {
            // Hide family title
            familyRecycler.setVisibility(View.GONE);
            currentFamilyLayout.setVisibility(View.GONE);
        }

        // Manage other toolbar setup after text setup:
        if (toolbar != null) {
            // Sets the Toolbar to act as the ActionBar for this activity window.
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // getNavigationIcon and getOverflowIcon are used without null checks, and config is
            // assumed loaded at this point.
            Drawable image = toolbar.getNavigationIcon();
            image.setColorFilter(AppState.config.getTextColor(), PorterDuff.Mode.SRC_ATOP);

            // Set logo image from app state config
            ImageView logo_image = findViewById(R.id.logo_image);
            logo_image.setImageDrawable(ImageUtils.loadDrawableById(0, getResources(), getApplicationContext()));

            toolbar.setBackgroundColor(AppState.config.getToolbarColor());
            titleView.setTextColor(AppState.config.getTextColor());

            Drawable menuTools = toolbar.getOverflowIcon();
            menuTools.setColorFilter(AppState.config.getTextColor(), PorterDuff.Mode.SRC_ATOP);
        }

    }

    @Override
    public void onFamiliarSelected(Slot familiar) {
        findViewById(R.id.familiaresactual).setVisibility(View.VISIBLE);
        findViewById(R.id.familiaresRV).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(),familiar.label, Toast.LENGTH_LONG).show();
    }

    /**
     * A negative person id marks the "Nuevo Familiar" entry: the family head becomes the current family member
     * and the web page for adding a member opens.
     */
    public void switchFamily(Slot newSlot) {

        findViewById(R.id.familiaresactual).setVisibility(View.VISIBLE);
        findViewById(R.id.familiaresRV).setVisibility(View.GONE);

        if(newSlot.personId < 0){

            // Switch to the family head before opening the new member page
            Slot head = null;

            // The last family head entry wins. With no head found, head stays null and null is set as the
            // current family member.
            for(Slot member : AppState.familyMembers){
                if(member.familyHead)
                    head = member;
            }
            AppState.setCurrentFamilyMember(head);
            String url = AppState.config.getLoginUrl() + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fMisFamiliares%2fNuevo%3fintegration%3dtrue&integration=true";
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("tipoRedireccion", 2);
            intent.putExtra("ir", url);
            startActivity(intent);

        }else {
            Drawable myIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A badge marks a member other than the active person.
                if (newSlot.personId != AppState.getActivePersonId())
                    myIcon = getApplicationContext().getDrawable(R.drawable.person_crop_circle_badge_exclam);
                else
                    myIcon = getApplicationContext().getDrawable(R.drawable.person_crop_circle);

                ((ImageView) findViewById(R.id.iconoActual)).setImageDrawable(myIcon);
            }
            ((TextView) findViewById(R.id.nombreActual)).setText(newSlot.label);
            AppState.setCurrentFamilyMember(newSlot);
        }

        findViewById(R.id.pb1).setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.init(this);

        // Static and overwritten by every instance created.
        packageName = getBaseContext().getPackageName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(menuEnabled)
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.opciones:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            case android.R.id.home: // back arrow in the toolbar
                super.onBackPressed();
                return true;
            // Logout empties the cached family and current family member, then clears the task stack so
            // back cannot return to a logged-in screen.
            case R.id.desconectar:
                // Clean user ID (it requires re-login)
                AppState.setFamilyMembers(new ArrayList<Slot>());
                AppState.setCurrentFamilyMember(null);
                familyList = new ArrayList<>();

                Intent intent = new Intent(this, UnificadaActivity.class);
                // Clear back stack
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("logout", true);
                startActivity(intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void resetTitle(){
        applyTitle("");
    }
    public void applyTitle(String title) { applyTitle(title, false); }
    public void applyTitle(String title, boolean backButton) {
        // The family panel is rebuilt only for standalone apps; config must be non-null here.
        boolean forceReloadFamily = AppState.config.isStandaloneApp();

        updateHeader(title, backButton, forceReloadFamily);

    }
    public void applyEmptyTitle(boolean backButton) {
        applyTitle("", backButton);
    }

    class FamilyLoadTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(final String ... params) {
            String reply = null;
            String route="/api/person/family/management?installationID=";

            // Needs a logged-in profile; a null userProfile throws here on the worker thread.
            String url = "https://" + getString(R.string.url_apibase) + route + AppState.installationId + "&clientID=" + AppState.userProfile.getPersonId();
            reply = ApiClient.getRequest(url);

            return reply;
        }

        @Override
        protected void onPostExecute(final String json) {

            // The list is cleared before parsing, so any failed or non-success reply leaves it
            // empty and falls through to the fallback below.
            familyList.clear();

            // The cache is replaced only on a "success" message; a JSON error partway through
            // keeps the members parsed so far, uncached.
            if(json != null && !json.isEmpty()) {

                try {
                    JSONObject session = new JSONObject(json);
                    if (session.getString("message").equalsIgnoreCase("success")) {

                        JSONArray slots = session.getJSONArray("result");
                        for(int i=0; i<slots.length(); i++){

                            JSONObject slot = slots.getJSONObject(i);
                            Slot member = new Slot();
                            member.personId = slot.getInt("idPersona");
                            member.customerTypeId = slot.getInt("idTipoDeCliente");
                            member.label = slot.getString("nombre") + " " + slot.getString("apellidos");
                            member.familyHead = slot.getBoolean("esCabezaDeFamilia");
                            familyList.add(member);

                        }
                        AppState.setFamilyMembers(familyList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With nothing parsed, the logged-in user alone is shown, flagged as head.
            if(familyList.size() <= 0){
                // If the family is missing, the current user is added manually
                Slot member = new Slot();
                member.personId = AppState.userProfile.getPersonId();
                member.customerTypeId = AppState.userProfile.getCustomerType().getId();
                member.label = AppState.userProfile.getFirstName() + " " + AppState.userProfile.getLastName();
                member.familyHead = true;
                familyList.add(member);
            }

            // Sort family by name
            Collections.sort(familyList, (lhs, rhs) -> {
                return compareFamilyNames(lhs, rhs);
            });

            // Add the option of creating a new family member when the client type allows it
            if(AppState.userProfile.getCustomerType().isEnabled()){
                Slot cNew = new Slot();
                cNew.label = "Nuevo Familiar";
                cNew.personId = -1;
                cNew.familyHead = false;
                familyList.add(cNew);
            }

            for(Slot member : familyList) {
                if (member.personId == AppState.getActivePersonId()) {
                    currentFamilyLayout.setVisibility(View.VISIBLE);
                    currentFamilyLayout.setBackgroundColor(AppState.config.getPrimaryColor());
                    currentNameView.setTextColor(AppState.config.getTextColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable myIcon = getApplicationContext().getDrawable(R.drawable.person_crop_circle);
                        currentIconView.setImageDrawable(myIcon);
                    }
                    currentNameView.setText(member.label);
                }
            }

            // Wakes a thread that may be waiting on this list; notify needs the list's monitor,
            // hence the block.
            synchronized(familyList) {
                familyList.notify(); // wake up a thread waiting on the list
            }
        }

        private static int compareFamilyNames(Slot lhs, Slot rhs) {
            return lhs.label.compareToIgnoreCase(rhs.label);
        }
    }

}
