/*
 * Reads a named session with a date-time from JSON, and orders sessions by that time with the
 * earliest first.
 */
package app.booking;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SessionItem implements Comparable<SessionItem> {

    public String name;
    public Date dateTime;

    public static SessionItem parse(JSONObject object) {
        SessionItem s = new SessionItem();
        try {

            s.name = object.getString("Nombre");

            // The pattern expects a literal T between date and time and uses the default time
            // zone. On any failure the item is still returned, with dateTime left null.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            s.dateTime = format.parse(object.getString("FechaHora"));

        } catch (Exception ex) {
            Log.wtf("PARSE", ex.toString());
        }

        return s;
    }

    @Override
    public int compareTo(SessionItem other) {
        // Both items need a parsed dateTime here.
        return dateTime.compareTo(other.dateTime);
    }
}
