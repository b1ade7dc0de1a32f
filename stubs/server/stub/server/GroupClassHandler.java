package stub.server;

// Stands for the server's group class side (ActividadesColectivas/*): a day's timetable as a member (or,
// before login, anyone) sees it, the seats of a class, booking a seat or a place on the waiting list, the
// image of a class and of a seat type (a JSON-quoted base64 string or "ERROR"), and a trainer's basic
// data with photo (/api/staff/basicdata/{id}).

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

class GroupClassHandler extends StubServer.Handler {

    @Override
    void register() {
        api("GET", "ActividadesColectivas/GetActividadesColectivas", c -> {
            LocalDateTime day = ReservationHandler.parseDateTime(c.param("fecha"));
            int personId = c.intParam("idPersona", -1);
            List<Data.GroupClass> classes = new ArrayList<>();
            for (Data.GroupClass g : data().groupClasses.values()) {
                if (day != null && g.centreId == c.intParam("idInstalacion", -1) && g.start.toLocalDate().equals(day.toLocalDate())) {
                    classes.add(g);
                }
            }
            classes.sort((x, y) -> x.start.compareTo(y.start));
            JSONArray list = new JSONArray();
            for (Data.GroupClass g : classes) list.put(g.json(data(), personId));
            return StubServer.Reply.json(list);
        });

        api("GET", "ActividadesColectivas/GetPlazasActividadColectiva", c -> {
            Data.GroupClass g = data().groupClasses.get(c.intParam("idActividad", -1));
            if (g == null || g.centreId != c.intParam("idInstalacion", -1)) return StubServer.Reply.json(new JSONArray());
            return StubServer.Reply.json(g.seatsJson());
        });

        // idPlaza: the seat picked, or 0 (a free one, or the waiting list when the class is full).
        api("PUT", "ActividadesColectivas/PutReservarActividadColectiva", c -> {
            Data.GroupClass g = data().groupClasses.get(c.intParam("idActividad", -1));
            Data.Person p = data().person(c.intParam("idPersona", -1));
            if (g == null || p == null || g.centreId != c.intParam("idInstalacion", -1) || p.centreId != g.centreId) {
                return booked(false, "No se ha encontrado la clase");
            }
            if (!g.start.isAfter(LocalDateTime.now())) return booked(false, "La clase ya ha comenzado");
            if (g.booked.containsValue(p.id) || g.waitlist.contains(p.id)) return booked(false, "Ya tienes esta clase reservada");
            int seat = c.intParam("idPlaza", 0);
            if (seat > 0) {
                if (seat > g.capacity) return booked(false, "No existe esa plaza");
                if (g.booked.containsKey(seat) || g.made() >= g.capacity) return booked(false, "La plaza ya está reservada");
            } else if (g.made() < g.capacity) {
                seat = 1;
                while (g.booked.containsKey(seat)) seat++;
            } else {
                if (!g.waitingList) return booked(false, "La clase está completa");
                g.waitlist.add(p.id);
                return booked(true, "Estás en la lista de espera, posición " + g.waitlist.size());
            }
            g.booked.put(seat, p.id);
            return booked(true, "Reserva realizada: " + g.name + ", " + g.seatLabel + " " + seat);
        });

        apiOpen("GET", "ActividadesColectivas/GetImagenActividadColectiva", c -> {
            Data.GroupClass g = data().groupClasses.get(c.intParam("id", -1));
            if (g == null || g.centreId != c.intParam("idInstalacion", -1)) return StubServer.Reply.json("ERROR");
            return StubServer.Reply.json(StubServer.drawableBase64(g.image));
        });

        apiOpen("GET", "ActividadesColectivas/GetImagenTipoDePlaza", c -> {
            // One seat type (1) in the centres that hold group classes.
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            if (centre == null || !centre.hasGroupClasses || c.intParam("id", -1) != 1) return StubServer.Reply.json("ERROR");
            return StubServer.Reply.json(StubServer.drawableBase64("marcador"));
        });

        rest("GET", "/api/staff/basicdata/{id}", c -> {
            Data.Staff s = data().staff.get(c.pathInt("id"));
            if (s == null || s.centreId != c.intParam("installationid", -1)) return StubServer.Reply.status(404, "Trabajador no encontrado");
            return StubServer.Reply.json(new JSONObject().put("idTrabajador", s.id).put("nombre", s.name)
                    .put("imagen", StubServer.drawableBase64(s.image)));
        });
    }

    private static StubServer.Reply booked(boolean done, String message) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("reservaRealizada", done).put("mensaje", message));
    }
}
