/*
 * Parses a facility from JSON, setting each field only when its key is present and non-null, so
 * absent keys leave the previous value in place.
 */
package app.booking;

import org.json.JSONObject;

public class Facility {
    public int facilityId;
    public String facilityName;
    public String province;
    public boolean active;
    public boolean hasGroupClasses;
    public String externalUrl;

    /**
     * A type mismatch throws inside the try and ends parsing; fields read before it keep their new
     * values.
     */
    public void fromJson(JSONObject data) {
        try {
            if (!data.isNull("NombreInstalacion")) {
                this.facilityName = data.getString("NombreInstalacion");
            }
            if (!data.isNull("IDInstalacion")) {
                this.facilityId = data.getInt("IDInstalacion");
            }
            if (!data.isNull("Activo")) {
                this.active = data.getBoolean("Activo");
            }
            if (!data.isNull("Provincia")) {
                this.province = data.getString("Provincia");
            }
            if (!data.isNull("TieneClasesColectivas")) {
                this.hasGroupClasses = data.getBoolean("TieneClasesColectivas");
            }
            if (data.has("UrlExterna") && !data.isNull("UrlExterna")) {
                this.externalUrl = data.getString("UrlExterna");
            }
        }
        catch (Exception e) {

        }
    }
}
