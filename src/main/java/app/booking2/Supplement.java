/*
 * Builds a priced supplement from a server JSON object. fromJson returns null, not a half-filled
 * object, when a required key is missing or a value cannot be parsed.
 */
package app.booking2;

import org.json.JSONObject;

public class Supplement {
    public int id;
    public String name;
    public float price;
    public boolean mandatory;
    public int personCount;
    public int articleId;
    public int priceId;

    public static Supplement fromJson(JSONObject json) {
        Supplement supplement = new Supplement();
        try {
            supplement.id = json.getInt("IDSuplemento");
            supplement.name = json.getString("NombreSuplemento");
            // "Importe" is read as text and parsed, so "12.50" gives 12.5f. A non-numeric value
            // throws NumberFormatException, which the catch below turns into a null result.
            supplement.price = Float.parseFloat(json.getString("Importe"));
            supplement.mandatory = json.getBoolean("Obligatorio");
            // NumeroPersonas is optional: if it is absent or JSON null, personCount is 0.
            supplement.personCount = !json.has("NumeroPersonas") || json.isNull("NumeroPersonas") ? 0 : json.getInt("NumeroPersonas");
            supplement.articleId = json.getInt("IDActividadLibreArticulo");
            supplement.priceId = json.getInt("IDArticuloImporte");
        } catch (Exception e) {
            return null;
        }
        return supplement;
    }
}
