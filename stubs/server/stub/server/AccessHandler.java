package stub.server;

// Stands for the server's access control side: a member's door log (/api/access/history), the QR codes
// they may show at the door (/api/access/qrcode/byid: personal, monthly fee, each pass with sessions left,
// each paid booking to come) and the image of one of them (/bytype: a QR code of the code's own text, for
// a code the server knows, drawn with ZXing).

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class AccessHandler extends StubServer.Handler {

    /**
     * One QR item: nombre, fechaFin (valid until, or null), sesionesDisponibles/sesionesTotales (or null),
     * fechaHora (of a booking, or null), codigoQR (JSON text the app posts back to /bytype for the image).
     */
    static JSONObject item(String name, String until, Double left, Double total, String when, JSONObject code) throws JSONException {
        return new JSONObject().put("nombre", name)
                .put("fechaFin", until == null ? JSONObject.NULL : until)
                .put("sesionesDisponibles", left == null ? JSONObject.NULL : left)
                .put("sesionesTotales", total == null ? JSONObject.NULL : total)
                .put("fechaHora", when == null ? JSONObject.NULL : when)
                .put("codigoQR", code.toString());
    }

    static JSONObject code(String type, int id, Data.Person p) throws JSONException {
        return new JSONObject().put("tipo", type).put("id", id).put("idPersona", p.id).put("idInstalacion", p.centreId);
    }

    @Override
    void register() {
        rest("GET", "/api/access/qrcode/byid", c -> {
            Data d = data();
            Data.Person p = d.person(c.intParam("personid", -1));
            if (p == null || p.centreId != c.intParam("installationid", -1)) return StubServer.Reply.status(404, "Persona no encontrada");
            JSONArray fees = new JSONArray();
            if (p.feeSessions > 0 || d.clientTypes.get(p.clientTypeId).canAddFamily) {
                fees.put(item("Cuota " + d.clientTypes.get(p.clientTypeId).name,
                        d.today.withDayOfMonth(d.today.lengthOfMonth()).atTime(23, 59, 59).format(Data.ISO),
                        null, null, null, code("cuota", p.clientTypeId, p)));
            }
            JSONArray passes = new JSONArray();
            for (Data.Pass pass : d.passes.values()) {
                if (pass.personId != p.id || pass.sessionsLeft <= 0 || (pass.expires != null && pass.expires.isBefore(d.today))) continue;
                passes.put(item(d.passTypes.get(pass.typeId).name,
                        pass.expires == null ? null : pass.expires.atStartOfDay().format(Data.ISO),
                        pass.sessionsLeft, pass.sessionsTotal, null, code("bono", pass.id, p)));
            }
            JSONArray bookings = new JSONArray();
            for (Data.Reservation r : d.reservations.values()) {
                if (r.personId != p.id || r.cancelled || !r.confirmed || !r.end().isAfter(LocalDateTime.now())) continue;
                bookings.put(item(d.activities.get(r.activityId).name + " - " + d.zones.get(r.zoneId).name,
                        null, null, null, r.start.format(Data.ISO), code("reserva", r.id, p)));
            }
            return StubServer.Reply.json(new JSONObject().put("result", new JSONObject()
                    .put("mostrarQRPersonal", true).put("cuotasQR", fees).put("bonosQR", passes).put("reservasQR", bookings)));
        });

        rest("GET", "/api/access/history", c -> {
            Data.Person p = data().person(c.intParam("personid", -1));
            if (p == null || p.centreId != c.intParam("installationid", -1)) return StubServer.Reply.status(404, "Persona no encontrada");
            List<Data.Access> own = new ArrayList<>();
            for (Data.Access a : data().accesses) if (a.personId == p.id) own.add(a);
            own.sort((x, y) -> y.when.compareTo(x.when));
            JSONArray list = new JSONArray();
            for (Data.Access a : own) list.put(a.json(data()));
            return StubServer.Reply.json(new JSONObject().put("result", list));
        });

        rest("POST", "/api/access/qrcode/bytype", c -> {
            Data d = data();
            JSONObject in = c.json();
            Data.Person p = d.person(in.optInt("idPersona", -1));
            String type = in.optString("tipo", "personal");
            int id = in.optInt("id", -1);
            boolean known = p != null && switch (type) {
                case "personal" -> true;
                case "cuota" -> p.clientTypeId == id;
                case "bono" -> d.passes.containsKey(id) && d.passes.get(id).personId == p.id;
                case "reserva" -> d.reservations.containsKey(id) && d.reservations.get(id).personId == p.id
                        && !d.reservations.get(id).cancelled;
                default -> false;
            };
            if (!known) return StubServer.Reply.status(404, "Código QR desconocido");
            return StubServer.Reply.json(new JSONObject().put("result", qrPng(in.toString())));
        });
    }

    /** A QR code of text, as a Base64 PNG. */
    static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
