package stub.server;

// Stands for the server's group class side: the image of a class and of a seat type
// (ActividadesColectivas/GetImagen*, a JSON-quoted base64 string or "ERROR") and a trainer's basic data
// with photo (/api/staff/basicdata/{id}). The timetable and its booking are not named by the app's code
// yet; Data.GroupClass holds them with the JSON the app reads (BookingSlot, Seat).

import org.json.JSONObject;

class GroupClassHandler extends StubServer.Handler {

    @Override
    void register() {
        apiOpen("GET", "ActividadesColectivas/GetImagenActividadColectiva", c -> {
            Data.GroupClass g = d().groupClasses.get(c.intParam("id", -1));
            if (g == null || g.centreId != c.intParam("idInstalacion", -1)) return StubServer.Reply.json("ERROR");
            return StubServer.Reply.json(StubServer.drawableBase64(g.image));
        });

        apiOpen("GET", "ActividadesColectivas/GetImagenTipoDePlaza", c -> {
            // One seat type (1, a bike) in the centres that hold group classes.
            Data.Centre centre = d().centres.get(c.intParam("idInstalacion", -1));
            if (centre == null || !centre.hasGroupClasses || c.intParam("id", -1) != 1) return StubServer.Reply.json("ERROR");
            return StubServer.Reply.json(StubServer.drawableBase64("marcador"));
        });

        rest("GET", "/api/staff/basicdata/{id}", c -> {
            Data.Staff s = d().staff.get(c.pathInt("id"));
            if (s == null || s.centreId != c.intParam("installationid", -1)) return StubServer.Reply.status(404, "Trabajador no encontrado");
            return StubServer.Reply.json(new JSONObject().put("idTrabajador", s.id).put("nombre", s.name)
                    .put("imagen", StubServer.drawableBase64(s.image)));
        });
    }
}
