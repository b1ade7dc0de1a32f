package stub.server;

// Stands for the centre's member web portal at url_base: the page the app's WebView opens with the member's
// email and password, its login page, the pages and files (MiCuenta/GetArchivo) reached with the web login
// token (Authorization: Bearer, from /api/login/), and the sign-up, password, help and news pages the
// configuration links to.

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class PortalHandler extends StubServer.Handler {

    private static final String LOGIN_FORM = "<form method=\"get\" action=\"/\"><input name=\"email\">"
            + "<input name=\"contrasenia\" type=\"password\"><button>Entrar</button></form>";

    @Override
    void register() {
        portal("GET", "", c -> {
            Data.Person p = null;
            for (Data.Person o : data().persons.values()) {
                if (o.centreId == c.intParam("idInstalacion", -1) && o.email.equalsIgnoreCase(String.valueOf(c.param("email")))
                        && o.password.equals(c.param("contrasenia"))) p = o;
            }
            if (p == null) p = bearer(c);
            if (p == null) return page(401, "Acceso", LOGIN_FORM);
            String notice = c.param("notificacion") == null ? "" : "<p>Notificación: " + c.param("notificacion") + "</p>";
            return page(200, "Hola, " + p.name, "<p>" + data().centres.get(p.centreId).name + "</p>" + notice);
        });

        portal("GET", "/Login", c -> page(200, "Acceso", LOGIN_FORM));

        portal("GET", "/AccesosExternos/{*rest}", c -> {
            Data.Person p = bearer(c);
            if (p == null) return page(401, "Acceso", "<p>Sesión no válida</p>");
            String target = c.param("ReturnUrl") == null ? "/" : URLDecoder.decode(c.param("ReturnUrl"), StandardCharsets.UTF_8);
            return page(200, "Hola, " + p.name, "<p>" + target + "</p>");
        });

        // A file of the member's account: here, the list of their payments.
        portal("GET", "/MiCuenta/GetArchivo", c -> {
            Data.Person p = bearer(c);
            if (p == null) return page(401, "Acceso", "<p>Sesión no válida</p>");
            StringBuilder doc = new StringBuilder("Pagos de " + p.name + "\n");
            for (Data.Payment pay : data().payments.values()) {
                if (pay.personId == p.id) doc.append(pay.concept).append(": ").append(pay.amount).append(" €\n");
            }
            return StubServer.Reply.bytes("application/octet-stream", doc.toString().getBytes(StandardCharsets.UTF_8))
                    .header("Content-Disposition", "attachment; filename=" + c.param("filename"));
        });

        portal("GET", "/{*rest}", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            return page(200, c.pathVars.get("rest"), centre == null ? "" : "<p>" + centre.name + "</p>");
        });
    }

    private Data.Person bearer(StubServer.Call c) {
        String auth = c.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? PersonHandler.member(data(), auth.substring(7).trim()) : null;
    }

    private static StubServer.Reply page(int status, String title, String body) {
        StubServer.Reply r = StubServer.Reply.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        return status == 200 ? r : new StubServer.Reply(status, r.type, r.body);
    }
}
