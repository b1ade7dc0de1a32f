/*
 * Lets the user enter a centre code of three or four characters across four single-character
 * boxes, and checks it against the server before the configuration is downloaded. One shared
 * TextWatcher keeps each box to its newest character. It moves focus forward as boxes fill and
 * back as they empty. The search button starts a CodeSearchTask: its background step queries the
 * installation endpoints, and its onPostExecute turns the reply Code into the next screen, a
 * message or a dialog. Repeated not-found replies, counted in retryCount, lead to an offer of the
 * manual centre search, which the other button opens directly.
 */
package app.centro;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.config.AppState;
import app.net2.HttpRequests;

import com.psapp_pbenicassim.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentroCodeFragment extends Fragment {
    EditText code1Input;
    EditText code2Input;
    EditText code3Input;
    EditText code4Input;
    /**
     * Number of 110 replies so far in this fragment instance. It is never reset, so once it
     * reaches AppState.MAX_IDCODE_FAILED_TIMES, every later 110 shows the manual-search dialog
     * instead of a toast.
     */
    int retryCount=0;
    Button searchButton ;
    Button manualSearchButton;
    /**
     * Concatenation of the four boxes, rebuilt on every text change and cleared each time the view
     * is created.
     */
    String fullCode;
    public CentroCodeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_introducir_codigo_centro, container, false);
        searchButton=rootView.findViewById(R.id.search_code);
        manualSearchButton=rootView.findViewById(R.id.manual_search);
        fullCode="";
        code1Input = (EditText) rootView.findViewById(R.id.code1);
        code2Input = (EditText) rootView.findViewById(R.id.code2);
        code3Input = (EditText) rootView.findViewById(R.id.code3);
        code4Input = (EditText) rootView.findViewById(R.id.code4);

        code1Input.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        code2Input.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        code3Input.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        code4Input.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The keyboard is forced visible only when the first box actually takes focus, so the user
        // can type the first digit at once.
        if(code1Input.requestFocus())
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // All four boxes share this single watcher, so its callbacks cannot tell which box changed
        // and instead inspect every box each time.
        TextWatcher textWatcher=new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Entra aquí en cada cambio de digito, s es la frase que hay ahora mismo.
                fullCode = code1Input.getText().toString() + code2Input.getText().toString() + code3Input.getText().toString() + code4Input.getText().toString();
                // Focus is reset to the first box and then walks forward past each filled one:
                // with boxes "4","2","","" focus ends on the third box.
                code1Input.requestFocus();
                if(code1Input.getText().toString().length()==1){
                    code2Input.requestFocus();
                }
                if(code2Input.getText().toString().length()==1){
                    code3Input.requestFocus();
                }
                if(code3Input.getText().toString().length()==1){
                    code4Input.requestFocus();
                }
           }

            @Override
            public void afterTextChanged(Editable s) {
                //En esta función coger el evento DELETE y actualizar
                if( s != null && s.length() > 1 ){
                    // Typing into a filled box leaves two characters. Dropping the first keeps the
                    // newest, so "3" followed by "7" leaves "7", and the cursor moves to the end.
                    // The delete itself re-enters this watcher, which then sees a single
                    // character.
                    s.delete(0,1);
                    Selection.setSelection(s, s.length());
                }
                // An emptied box sends focus back to the third box, then further back while the
                // earlier box is also empty, so deleting steps leftwards.
                if (s.length()==0){
                    code3Input.requestFocus();
                    if(code3Input.getText().toString().length()==0)
                        code2Input.requestFocus();
                    if(code2Input.getText().toString().length()==0)
                        code1Input.requestFocus();

                }

            }
        };
        code1Input.addTextChangedListener(textWatcher);
        code2Input.addTextChangedListener(textWatcher);
        code3Input.addTextChangedListener(textWatcher);
        code4Input.addTextChangedListener(textWatcher);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String codeInserted;
                codeInserted = code1Input.getText().toString()+code2Input.getText().toString()+code3Input.getText().toString()+code4Input.getText().toString();
                // Only codes of three or four characters are searched. Each box keeps one
                // character, so four is the most the boxes can hold, and "12" gets the error
                // toast.
                if (codeInserted.length() > 2 && codeInserted.length() < 5) {
                    CodeSearchTask codeSearchTask = new CodeSearchTask(codeInserted);
                    codeSearchTask.execute();
                } else {
                    Toast.makeText(getContext(), "El código no es correcto", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Skips the code and opens the generic activity with the action that loads the centre list
        // for manual choice; the 110 dialog sends the same intent.
        manualSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProvisportGenericaActivity.class);
                intent.putExtra("action", "cargarCentros");
                startActivity(intent);

            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Runs the lookup off the UI thread. The code comes in through the constructor, not the
     * execute arguments, and the raw reply string becomes onPostExecute's input.
     */
    class CodeSearchTask extends AsyncTask<String, String, String> {
        String code;

        public CodeSearchTask(String code) {
            this.code = code;
        }


        @Override
        protected String doInBackground(String... args) {
            List<String> installationIds = new ArrayList<>();
            // When the demo resource is non-empty, the code must first appear among the
            // installation ids from the demo listing. A missing id or any exception while parsing
            // returns a reply that onPostExecute reads as Code 202, and the check request is never
            // sent.
            if(!getString(R.string.demo).isEmpty()) {
                SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro, getContext());
                String resultado = HttpRequests.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + secretKeyManager.getSecretKey() + "&demo=demo&all=1");
                try {
                    JSONArray installations = new JSONArray(resultado);
                    for (int i = 0; i < installations.length(); i++) {
                        JSONObject install = new JSONObject(installations.get(i).toString());
                        // Ids are compared as strings, so the entered code must match the server's
                        // IDInstalacion text exactly.
                        installationIds.add(install.get("IDInstalacion").toString());
                    }
                    if (!installationIds.contains(code))
                        return "{Code: 202}";
                } catch (Exception ignored) {
                    return "{Code: 202}";
                }
            }

            // The code goes into the query string as typed, alongside the centre-scoped secret
            // key.
            String resultado = HttpRequests.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + code + "&" + "secretKey=" + new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro,getContext()).getSecretKey());
            //Nos devuelve un 100 si existe el centro.
            return resultado;
        }
        @Override
        protected void onPostExecute(String result) {
            // A fragment no longer added (rotated or left meanwhile) has no activity to go on with.
            if (!isAdded()) return;
            // Stays 0 when there is no reply (null after failed attempts) or it has no readable
            // Code, which falls to the default error branch.
            int responseCode = 0;
            try {
                // Code is read through toString, so both a number and a numeric string such as
                // "100" parse. "{Code: 202}" parses too, because org.json accepts unquoted keys.
                responseCode = Integer.parseInt(new JSONObject(result).get("Code").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (responseCode) {
                case 100:
                    // The stored id comes from the entered text, so a code with a non-digit
                    // character would make parseInt throw here. The host activity must be a
                    // UnificadaActivity for the cast that shows the download fragment.
                    AppState.setInstallationId(Integer.parseInt(code)); //Configuración el ID de instalación.

                    DescargaConfigFragment fragment = new DescargaConfigFragment();
                    ((UnificadaActivity)getActivity()).showFragment(fragment,"descargarconfiguracion");
                    break;
                case 110:
                          // If the limit were 3, the first two not-found replies would show a
                          // toast and the third would open the dialog.
                          if (++retryCount >= AppState.MAX_IDCODE_FAILED_TIMES) {
                            //Mostrar diálogo de que no se ha encontrado el centro con ese código
                            // para que el usuario seleccione la edificación.
                            AlertDialog.Builder dialogManualSearch = new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.codigo_no_encontrado))
                                    .setMessage(getString(R.string.buscar_por_provincia))
                                    .setPositiveButton(getString(R.string.Si),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(getContext(), ProvisportGenericaActivity.class);
                                            intent.putExtra("action", "cargarCentros");
                                            startActivity(intent);
                                            // The dialog closes once the manual-search activity
                                            // starts; the negative button only dismisses it.
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(getString(R.string.cancelar),null);
                            dialogManualSearch.show();
                            break;
                        } else {
                              Toast.makeText(getContext(), getString(R.string.codigo_no_valido), Toast.LENGTH_SHORT).show();
                          }
                    break;
                case 202:
                    Toast.makeText(getActivity().getBaseContext(), getString(R.string.no_es_posible_acceder), Toast.LENGTH_SHORT).show();
                    break;
                // 403 gets a dialog that stays until dismissed, unlike the toasts shown for the
                // other codes.
                case 403:
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.servicio_no_disponible))
                            .setMessage(getString(R.string.servicio_no_disponible_largo))
                            .setNegativeButton("ACEPTAR", null).show();
                    break;
                // Unknown codes such as 500 also land here, not only unreadable replies.
                default:
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
