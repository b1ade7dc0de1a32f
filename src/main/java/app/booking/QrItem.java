package app.booking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry with its own access QR (a fee, a pass or a booking), as /api/access/qrcode/byid lists
 * it. qrCode is the JSON that /api/access/qrcode/bytype takes to draw the code; dates are ISO
 * (yyyy-MM-dd'T'HH:mm:ss) and may be absent or "null".
 */
public class QrItem {
    public String name;
    public String endDate;
    public String dateTime;
    public Double availableSessions;
    public Double totalSessions;
    public String qrCode;

    /**
     * Builds one entry per array element. A missing "codigoQR" makes get throw JSONException, and
     * then no list is returned.
     */
    public static List<QrItem> parseList(JSONArray items) throws JSONException {
        List<QrItem> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject data = items.getJSONObject(i);
            QrItem item = new QrItem();
            item.name = data.optString("nombre");
            item.endDate = data.optString("fechaFin");
            item.dateTime = data.optString("fechaHora");
            // isNull is true for an absent key as well as a JSON null, and in both cases the count
            // stays null.
            if (!data.isNull("sesionesDisponibles")) {
                item.availableSessions = data.getDouble("sesionesDisponibles");
            }
            if (!data.isNull("sesionesTotales")) {
                item.totalSessions = data.getDouble("sesionesTotales");
            }
            item.qrCode = data.get("codigoQR").toString();
            list.add(item);
        }
        return list;
    }
}
