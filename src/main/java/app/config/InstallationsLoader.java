/*
 * Fetches the installation list over HTTP in the background, then on the main thread replaces
 * AppState.installations with Labels parsed from the JSON array and sorts them by name, ignoring
 * case. A null, "null" or "KO" response leaves the existing list untouched.
 */
package app.config;

import android.os.AsyncTask;

import app.booking2.Label;
import app.net.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

class InstallationsLoader extends AsyncTask<String, String, String> {
    public InstallationsLoader() {
    }

    @Override
    protected String doInBackground(String... params) {
        // The URL is the first parameter; loadInstallations passes exactly one.
        return ApiClient.getRequest(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && !result.equalsIgnoreCase("null") && !result.equalsIgnoreCase("KO")) {
            try {
                JSONArray jArr = new JSONArray(result);
                // The list is replaced before parsing, so a JSON error midway leaves the entries
                // parsed so far, unsorted, because the exception is swallowed.
                AppState.installations = new ArrayList();
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jObj = jArr.getJSONObject(i);
                    Label l = new Label();
                    l.name = jObj.getString("nomInstalacion");
                    l.id = jObj.getInt("idInstalacion");
                    l.region = jObj.getString("region");
                    AppState.installations.add(l);
                }
                Collections.sort(AppState.installations, new Comparator<Label>() {

                    @Override
                    public int compare(Label s1, Label s2) {
                        return s1.name.compareToIgnoreCase(s2.name);
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
