/*
 * Builds a voucher from a JSON object. fromJson copies fields whose keys are present and non-null
 * and turns the expiry date into a display string and a validity flag. Used-session entries go
 * through SessionItem.parse and are sorted, and name and description are then replaced by text
 * keyed to the device language. formatExpiryDate and flagExpiry run only from fromJson, after
 * expiryDate is set. The two date formats are per-instance fields built with the default locale.
 */
package app.booking;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Voucher {
    public int voucherId;
    public int activityId;
    public int voucherPersonId;
    public String name;
    public String description;
    public String expiryDate;
    public String expiryDateFormatted;
    public double sessionsTotal;
    public double sessionsAvailable;
    /**
     * Stays -1 when "IDPersonaFamiliar" is absent or null.
     */
    public int familiarId = -1;
    public String familiarName;
    public SessionItem[] usedSessions;
    // true when there is no expiry date or it has not been reached yet
    public Boolean valid = false;


    /**
     * Uses the default locale, so day and month names follow the device language.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    SimpleDateFormat isoDateFormat     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public void fromJson(JSONObject data) {

        try {
            if (!data.isNull("IDBono")) {
                this.voucherId = data.getInt("IDBono");
            }
            if (!data.isNull("IDBonoPersona")) {
                this.voucherPersonId = data.getInt("IDBonoPersona");
            }
            if (!data.isNull("Actividad")) {
                this.activityId = data.getInt("Actividad");
            }
            if (!data.isNull("Nombre")) {
                this.name = data.getString("Nombre");
            }
            if (!data.isNull("Descripcion")) {
                this.description = data.getString("Descripcion");
            }
            // With no expiry date the voucher counts as valid. With one, valid becomes true only
            // if flagExpiry finds the date still in the future.
            if (!data.isNull("FechaCaducidad")) {
                this.expiryDate = data.getString("FechaCaducidad");
                this.formatExpiryDate();
                this.flagExpiry();
            }
            else {
                this.valid = true;
            }
            if (!data.isNull("SesionesTotales")) {
                this.sessionsTotal = data.getDouble("SesionesTotales");
            }
            if (!data.isNull("SesionesDisponibles")) {
                this.sessionsAvailable = data.getDouble("SesionesDisponibles");
            }
            if (!data.isNull("IDPersonaFamiliar")) {
                this.familiarId = data.getInt("IDPersonaFamiliar");
            }
            if (!data.isNull("NombreFamiliar")) {
                this.familiarName = data.getString("NombreFamiliar");
            }
            if (!data.isNull("sesionesUsadas")) {
                JSONArray usedSessionsArray = data.getJSONArray("sesionesUsadas");
                // The array length matches the JSON array. Arrays.sort then applies SessionItem's
                // natural ordering, and an empty array stays empty.
                this.usedSessions = new SessionItem[usedSessionsArray.length()];
                for (int i=0; i<usedSessionsArray.length(); i++) {
                    this.usedSessions[i] = SessionItem.parse(usedSessionsArray.getJSONObject(i));
                }
                Arrays.sort(this.usedSessions);
            }

                // For each of name and description, any key starting with the device language code
                // replaces the value; for language "en", both "en" and "en-US" match. When several
                // keys match, the last one in iteration order wins. Each override applies only
                // when the matching top-level key is non-null.
                if (data.has("Idiomas") && !data.isNull("Idiomas")) {
                    String language = Locale.getDefault().getLanguage();
                    JSONObject idiomas = data.getJSONObject("Idiomas");

                    if (idiomas.has("Nombre") && !data.isNull("Nombre")) {
                        Iterator keys = idiomas.getJSONObject("Nombre").keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            if (key.startsWith(language)) {
                                this.name = idiomas.getJSONObject("Nombre").getString(key);
                            }
                        }
                    }
                    if (idiomas.has("Descripcion") && !data.isNull("Descripcion")) {
                        Iterator keys = idiomas.getJSONObject("Descripcion").keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            if (key.startsWith(language)) {
                                this.description = idiomas.getJSONObject("Descripcion").getString(key);
                            }
                        }
                    }
                }

        }
        catch (Exception e) {
            // Logs the exception; fields set before the failure keep their values and valid stays
            // as it was.
            Log.wtf("PARSE", e.toString());
        }
    }

    /**
     * Replacing "T" with a space lets the value parse whether date and time are separated by "T"
     * or a space. If parsing fails, the stack trace is printed and valid stays false. A time
     * exactly equal to now also leaves valid false.
     */
    private void flagExpiry() {
        SimpleDateFormat sdf_source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date expiryDate = sdf_source.parse(this.expiryDate.replace("T", " "));
            if (System.currentTimeMillis() < expiryDate.getTime()) {
                this.valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isoDateFormat expects the literal "T", so a value separated by a space fails here.
     * expiryDateFormatted then stays null, even though flagExpiry still accepts the same value.
     */
    private void formatExpiryDate() {
        if (!TextUtils.isEmpty(this.expiryDate)) {
            try {
                Date expDate = isoDateFormat.parse(this.expiryDate);
                this.expiryDateFormatted = displayDateFormat.format(expDate);
            }
            catch (Exception e) {

            }
        }
    }
}
