/*
 * Holds one bookable slot parsed from a JSON object. fromJson copies server keys into the public
 * fields and fills optional keys with defaults. It takes installationId from AppState rather than
 * from the JSON. Callers create the object, call fromJson, then read the fields directly.
 */
package app.booking;

import org.json.JSONObject;

import app.config.AppState;

public class BookingSlot {
    public int id;
    /**
     * Stays -1 when "IDArticulo" is absent or null, because isNull is true in both cases.
     */
    public int itemId = -1;
    public String name;
    public String startTime;
    public String endTime;
    public int color;
    public int zone;
    public String zoneName;
    public int imageId;
    public String imageModifiedDate;
    public boolean reservedByPerson;
    public boolean allowsWaitlist;
    public int capacity;
    public int reservationsMade;
    public String groupName;
    public boolean hasImage;
    public boolean trainerHasImage;
    public String icon;
    public int trainerId;
    public int intensity;
    public int totalIntensity;
    public int iconColor;
    public String trainerName;
    public String reservationReason;
    /**
     * Set only for slots where reservedByPerson is true; otherwise it keeps its previous value, 0
     * on a new object.
     */
    public int waitlistPosition;
    public int spots;
    public String spotName;
    /**
     * Stays -1 when "IDBono" is absent or null, as with itemId.
     */
    public int voucherId = -1;
    public int installationId;

    /**
     * Keys read without a has or isNull guard throw when missing or mistyped. The catch absorbs
     * that, so fields assigned before the failure keep their new values and the rest keep their
     * earlier ones.
     */
    public void fromJson(JSONObject data) {
        try {
            if (!data.isNull("Id")) {
                this.id = data.getInt("Id");
            }
            if (!data.isNull("IDArticulo")) {
                this.itemId = data.getInt("IDArticulo");
            }
            if (!data.isNull("IDBono")) {
                this.voucherId = data.getInt("IDBono");
            }

            this.name = data.getString("Nombre");
            this.startTime = data.getString("HoraInicio");
            // When "HoraFin" is absent, endTime is left unchanged, null on a new object.
            if  (data.has("HoraFin")) {
              this.endTime = data.getString("HoraFin");
            }
            this.color = data.getInt("color");
            this.spots = data.getInt("plazas");
            this.zone = data.getInt("Zona");
            this.zoneName = data.getString("nombreZona");
            this.imageId = data.getInt("idImagen");
            this.imageModifiedDate = data.getString("FechaModificacionImagen");
            this.reservedByPerson = data.getBoolean("EstaReservadaPorLaPersona");
            this.capacity = data.getInt("Capacidad");
            this.reservationsMade = data.getInt("ReservasHechas");
            this.groupName = data.getString("NombreAgrupacion");
            this.hasImage = data.getBoolean("TieneImagen");
            // The has check short-circuits, so a missing key yields false instead of a getBoolean
            // exception.
            this.trainerHasImage = (data.has("TrabajadorTieneImagen") && data.getBoolean("TrabajadorTieneImagen"));
            this.trainerName = data.has("NombreTrabajador") ?  data.getString("NombreTrabajador") : "";
            this.trainerId = data.has("IDTrabajador") ? data.getInt("IDTrabajador") : 0;
            this.icon = data.has("Icono") ? data.getString("Icono") : "";
            this.intensity = data.has("ValorIntensidad") ? data.getInt("ValorIntensidad") : 0;
            this.totalIntensity = data.has("ValorIntensidadTotal") ? data.getInt("ValorIntensidadTotal") : 0;
            this.iconColor = data.has("ColorIcono") ? data.getInt("ColorIcono") : 0;
            // Assigning null explicitly clears any reason left by an earlier fromJson call on the
            // same object.
            if (!data.isNull("razonReserva")) {
                this.reservationReason = data.getString("razonReserva");
            }
            else {
                this.reservationReason = null;
            }

            // "nombrePlaza" is required only for booked slots; a booked slot without it throws
            // here and skips every later step.
            if (this.reservedByPerson) {
                this.waitlistPosition = data.has("PosicionListaDeEspera") ? data.getInt("PosicionListaDeEspera") : 0;
                this.spotName = data.getString("nombrePlaza");
            }

            if (data.has("PermiteListaDeEspera")) {
                this.allowsWaitlist = data.getBoolean("PermiteListaDeEspera");
            }

            // Copied from AppState at parse time, so the value reflects whichever installation is
            // current when fromJson runs.
            this.installationId = AppState.installationId;

            // A missing "ColorIcono" and an explicit 0 both end up as 0xFF000000, so iconColor is
            // never 0 after a successful parse.
            if (this.iconColor == 0) {
              this.iconColor = 0xFF000000;
            }

        }
        catch (Exception e) {

        }
    }

}
