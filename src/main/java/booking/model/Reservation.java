/*
 * Fills a reservation from a JSON string with parseJson, which reports success as a boolean, and
 * moves it between components through the Parcel constructor and CREATOR. Callers building from
 * JSON use the empty constructor first, then parseJson.
 */
package booking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Reservation parsed from a JSON string; writeToParcel and readFromParcel carry every field.
 */
public class Reservation implements Parcelable {  
  
    /**
     * Ids start at 0, strings null and confirmed false until parseJson or readFromParcel sets
     * them.
     */
    int reservationId;
    String zone;
    int installationId;
    String startDateTime;
    String endDateTime;

    String activity;
    String description;
    boolean confirmed;  

    /**
     * Any exception, including a malformed string or a missing required key, makes the method
     * return false. Fields assigned before the failure keep their new values, so a false result
     * can leave the object partly updated.
     */
    public boolean parseJson(String jsonReservation) {
        JSONObject reservation = null;
        try {
            reservation = new JSONObject(jsonReservation);
            reservationId = reservation.getInt("IDReserva");
            startDateTime = reservation.getString("FechaHoraInicio");
            endDateTime = reservation.getString("FechaHoraFin");
            zone=reservation.getString("Zona");
            activity=reservation.getString("Actividad");
            description=reservation.getString("Descripcion");
            // When the key is absent, confirmed keeps its current value (false on a new object)
            // instead of being reset.
            if (reservation.has("EstaConfirmado"))
                confirmed=reservation.getBoolean("EstaConfirmado");
            // When the key is absent, installationId keeps its current value, which is 0 on a new
            // object.
            if (reservation.has("IDInstalacion"))
                installationId=reservation.getInt("IDInstalacion");
        } catch (Exception ex) {
            return false;
        }        
        
        return true;
    }
    
    /**
     * Delegates to readFromParcel, so the field order is defined in one place on the read side.
     */
    public Reservation(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * The write order must match readFromParcel exactly: id, zone, end, start, activity,
     * description, confirmed, installationId.
     */
    public void writeToParcel(Parcel out, int flags) {  
        out.writeInt(reservationId);  
        out.writeString(zone);  
        out.writeString(endDateTime);  
        out.writeString(startDateTime);  
        out.writeString(activity);  
        out.writeString(description);
        // confirmed travels as the int 1 or 0.
        out.writeInt(confirmed ? 1 : 0);
        out.writeInt(installationId);
    }

    private void readFromParcel(Parcel in) {
        reservationId = in.readInt();
        zone = in.readString();
        endDateTime = in.readString();
        startDateTime = in.readString();
        activity = in.readString();
        description = in.readString();
        // Only 1 reads back as true; any other int gives false.
        confirmed = in.readInt() == 1;
        installationId = in.readInt();
    }
 
    public static final Creator CREATOR = new Creator() {  
        // Rebuilds the object through the Parcel constructor, which reads the fields in the order
        // they were written.
        public Reservation createFromParcel(Parcel in) {  
            return new Reservation(in);  
        }  
 
        public Reservation[] newArray(int size) {  
            return new Reservation[size];  
        }  
    };  
 
    public int describeContents() {  
        return 0;  
    }
    
    /**
     * Empty constructor for callers that fill the reservation through parseJson afterwards.
     */
    public Reservation() {
    }
    
    public String getActivity() {
        return activity;
    }

    public String getDescription() {
        return description;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public int getInstallationId() {
        return installationId;
    }

    public int getReservationId() {
        return reservationId;
    }

    public String getZone() {
        return zone;
    }
}
