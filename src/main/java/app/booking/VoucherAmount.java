/*
 * Parses a purchasable voucher option with its price, expiry days and session count from JSON.
 * Each field is set only when its key is present and non-null. Name and description are then
 * replaced by entries in "Idiomas" whose keys start with the device language code. A type mismatch
 * ends parsing without logging, leaving later fields at their defaults.
 */
package app.booking;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class VoucherAmount {
    public int voucherId;
    public int amountId;
    public int activityId;
    public String name;
    public String description;
    public double amount;
    public int expiryDays;
    public double sessionsTotal;


    public void fromJson(JSONObject data) {

        try {
            if (!data.isNull("IDBono")) {
                this.voucherId = data.getInt("IDBono");
            }
            if (!data.isNull("IDBonoImporte")) {
                this.amountId = data.getInt("IDBonoImporte");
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
            if (!data.isNull("DiasCaducidad")) {
                // Read as an int, so a fractional value in the JSON is truncated by org.json.
                this.expiryDays = data.getInt("DiasCaducidad");
            }
            if (!data.isNull("SesionesTotales")) {
                this.sessionsTotal = data.getDouble("SesionesTotales");
            }
            if (!data.isNull("Importe")) {
                this.amount = data.getDouble("Importe");
            }

            if (data.has("Idiomas") && !data.isNull("Idiomas")) {
                String language = Locale.getDefault().getLanguage();
                JSONObject idiomas = data.getJSONObject("Idiomas");

                // Keys are matched by prefix, so language "en" picks "en-GB"; with several
                // matches, the last in iteration order wins. This only applies when the top-level
                // "Nombre" is non-null.
                if (idiomas.has("Nombre") && !data.isNull("Nombre")) {
                    Iterator keys = idiomas.getJSONObject("Nombre").keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (key.startsWith(language)) {
                            this.name = idiomas.getJSONObject("Nombre").getString(key);
                        }
                    }
                }
                // Same prefix rule as for the name, gated on the top-level "Descripcion" being
                // non-null.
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
        }
    }
}
