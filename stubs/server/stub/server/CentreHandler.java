package stub.server;

// Stands for the server's start-up side: centre list and code check (InstalacionesApp/*), the app
// configuration of a centre (GetConfiguracionInstalacionApp, keys of app.booking.AppConfig), its custom
// images (RecuperarImagenesPersonalizacion/*: base64 of the project's placeholder PNGs), its texts
// (/Personalizaciones/{id}/Idiomas/strings.json) and its menu and web links (RecuperarDatosApp/*).

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class CentreHandler extends StubServer.Handler {

    /** Image id (0-20 images, 90-99 partners, 100-130 menu icons) -> placeholder in res/drawable. */
    static String drawableFor(int id) {
        switch (id) {
            case 1: return "fondo_menu4";
            case 2: return "fondo_menu_src";
            case 3: case 10: return "empty_drawable";
            case 4: return "fondo_menu_center";
            case 5: return "fondo_menu_micuenta_fondo";
            case 6: return "fondo_menu_micuenta_src";
            case 7: case 8: case 9: return "fondo_menu2";
            case 11: case 12: case 19: case 20: return "fondo_reservas";
            case 13: case 14: case 15: case 16: case 17: case 18: return "fondo_credito";
            case 90: return "neofit";
            case 91: return "aplifit";
            case 92: return "mywellness";
            case 100: return "icon_entrar_2";
            case 101: return "icon_actividades_colectivas";
            case 102: return "icon_cambiarcentro_2";
            case 103: return "acessos";
            case 104: return "bonos";
            case 105: return "clases_colectivas";
            case 106: return "compra_credito";
            case 107: return "mi_cuenta";
            case 108: return "noticias";
            case 109: return "pagos";
            case 110: case 121: return "partidos";
            case 111: return "reservas";
            case 112: return "servicios";
            case 113: return "arrow_left_white";
            case 114: return "arrow_right_white";
            case 115: return "chekbox";
            case 116: return "chekbox_checked";
            case 117: return "filter";
            case 118: return "felcha_derecha";
            case 119: return "marcador";
            case 120: return "rutinas";
            case 122: return "qr_code";
            case 126: return "articulos";
            case 127: return "documentos";
            case 128: return "ocupacion";
            case 129: return "marcador_lista_espera";
            default: return id >= 0 && id < 150 ? "logo" : null;
        }
    }

    @Override
    void register() {
        api("GET", "InstalacionesApp/GetInstalacionesApp", c -> {
            // Switched-off centres are listed too: the app sends their members to the centre's own web.
            JSONArray list = new JSONArray();
            for (Data.Centre centre : data().centres.values()) list.put(centre.facilityJson());
            return StubServer.Reply.json(list);
        });

        api("GET", "InstalacionesApp/GetComprobarInstalacionApp", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            int code = centre == null ? 110 : centre.active ? 100 : 403;
            return StubServer.Reply.json(new JSONObject().put("Code", code));
        });

        api("GET", "InstalacionesApp/GetConfiguracionInstalacionApp", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            if (centre == null) return StubServer.Reply.json(new JSONObject().put("Code", 110));
            if (!centre.active) return StubServer.Reply.json(new JSONObject().put("Code", 403));
            // 200: the app's stored version is current; 201: a new configuration with its assets.
            int code = centre.configVersion.equals(c.param("versionConfiguracion")) ? 200 : 201;
            return StubServer.Reply.json(new JSONObject().put("Code", code).put("Configuracion", configuration(centre)));
        });

        api("GET", "RecuperarImagenesPersonalizacion/GetImagenPersonalizada", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            String name = drawableFor(c.intParam("imagen", -1));
            String image = centre == null || name == null || centre.missingImages.contains(c.intParam("imagen", -1))
                    ? null : StubServer.drawableBase64(name);
            if (image == null) return StubServer.Reply.status(404, "No image");
            return StubServer.Reply.text("text/plain; charset=us-ascii", image);
        });

        // A static file: sent without a charset, so the client reads its UTF-8 bytes as ISO-8859-1 and the
        // app turns them back (ImageUtils.getLocalizedText).
        rest("GET", "/Personalizaciones/{id}/Idiomas/strings.json", c -> {
            Data.Centre centre = data().centres.get(c.pathInt("id"));
            if (centre == null || !centre.hasTexts) return StubServer.Reply.status(404, "Not found");
            JSONObject es = new JSONObject();
            for (Map.Entry<String, String> e : texts().entrySet()) es.put(e.getKey(), e.getValue());
            return StubServer.Reply.bytes("text/plain",
                    new JSONObject().put("es", es).toString().getBytes(StandardCharsets.UTF_8));
        });

        api("GET", "RecuperarDatosApp/GetDatosInstalacion", c -> {
            if (!data().centres.containsKey(c.intParam("idInstalacion", -1))) {
                return StubServer.Reply.text("application/json; charset=utf-8", "null");
            }
            return StubServer.Reply.json(new JSONObject()
                    .put("URL_DarDeAlta", portal() + "/Registro")
                    .put("URL_RecordarCotnraseña", portal() + "/RecordarContrasena"));
        });

        api("GET", "RecuperarDatosApp/GetRecuperarMenu", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            if (centre == null) return StubServer.Reply.text("application/json; charset=utf-8", "null");
            JSONArray menu = new JSONArray()
                    .put(menuItem("Mi Cuenta", "mi_cuenta", "miCuenta", 0, true, "02002000"))
                    .put(menuItem("Reservas", "reservas", "reservas", 0, true, "02002004"))
                    .put(menuItem("Pagos", "pagos", "pagosPendientes", 0, true, "02002005"))
                    .put(menuItem("Bonos", "bonos", "bonos", 0, true, "02002008"))
                    .put(menuItem("Crédito", "compra_credito", "credito", 0, true, "02002007"))
                    .put(menuItem("Accesos", "acessos", "accesso", 0, true, "02002002"))
                    .put(menuItem("Clases Colectivas", "clases_colectivas", "clasesColectivas", 0, centre.hasGroupClasses, "02002003"))
                    // Sent without "activo", as a server does for an item that is always shown.
                    .put(menuItem("Mi QR", "qr_code", "codigoQR", 0, null, null))
                    .put(menuItem("Servicios", "servicios", "link", 0, true, "02002006"))
                    .put(menuItem("Noticias", "noticias", portal() + "/Noticias", 2, true, "02002001"))
                    .put(menuItem("Partidos", "partidos", portal() + "/Partidos", 2, false, "02002009"));
            return StubServer.Reply.json(menu);
        });
    }

    private String portal() {
        return server.portal;
    }

    private static JSONObject menuItem(String name, String image, String link, int type, Boolean active, String label) throws JSONException {
        JSONObject o = new JSONObject().put("nombre", name).put("imagen", image).put("irDirecto", link)
                .put("tipo", type);
        if (active != null) o.put("activo", active);
        if (label != null) o.put("idEtiqueta", label);
        return o;
    }

    /** "Configuracion": the keys of app.booking.AppConfig, plus the app's own package. */
    private JSONObject configuration(Data.Centre centre) throws JSONException {
        Data.Chain chain = data().chains.get(centre.chainId);
        JSONArray images = new JSONArray();
        for (int i = 0; i < 21; i++) images.put("1");
        JSONArray icons = new JSONArray();
        for (int i = 0; i < 31; i++) icons.put("1");
        return new JSONObject()
                .put("apiUrl", StubServer.HOST)
                .put("configVersion", centre.configVersion)
                .put("installationId", centre.id)
                .put("chainId", centre.chainId)
                .put("independentApp", centre.independentApp)
                .put("passportEnabled", chain != null)
                .put("centerName", centre.name)
                .put("chainName", chain == null ? centre.name : chain.name)
                .put("chainTitle", chain == null ? centre.name : chain.name)
                .put("customTitle", JSONObject.NULL)
                .put("brandName", chain == null ? centre.name : chain.name)
                .put("appTitle", centre.name)
                .put("signUpUrl", portal() + "/Registro?idInstalacion=" + centre.id)
                .put("recoverPasswordUrl", portal() + "/RecordarContrasena?idInstalacion=" + centre.id)
                .put("loginUrl", portal())
                .put("images", images)
                .put("languages", new JSONArray().put("1"))
                .put("partners", new JSONArray())
                .put("icons", icons)
                .put("primaryColor", centre.primaryColor)
                .put("secondaryColor", centre.secondaryColor)
                .put("accentColor", centre.accentColor)
                .put("navigationColor", centre.navigationColor)
                .put("navigationTextColor", centre.navigationTextColor)
                .put("toolbarColor", centre.toolbarColor)
                .put("backgroundColor", centre.backgroundColor)
                .put("textColor", centre.textColor)
                .put("linkColor", centre.linkColor)
                .put("buttonColor", centre.buttonColor)
                .put("buttonTextColor", centre.buttonTextColor)
                .put("titleColor", centre.titleColor)
                .put("iconColor", centre.iconColor)
                .put("transparentButtons", false)
                .put("buttonImagePosition", 0)
                .put("hasCollectiveClasses", centre.hasGroupClasses)
                .put("tpvMode", 0)
                .put("clientId", centre.id)
                .put("monitorHidden", false)
                .put("occupancyHidden", false)
                .put("Configuracion", new JSONObject().put("AppPropiaAndroid", "com.psapp_pbenicassim"));
    }

    /** The centre's texts by key (the keys ImageUtils and the login screens look up). */
    private Map<String, String> texts() {
        Map<String, String> t = new java.util.LinkedHashMap<>();
        t.put("02000000", "Entrar");
        t.put("02000001", "Actividades\nColectivas");
        t.put("02000002", "Centros\n");
        t.put("02001000", "DNI/NIF o Email");
        t.put("02001001", "Contraseña");
        t.put("02001002", "Recordar");
        t.put("02001003", "He olvidado mi contraseña");
        t.put("02001004", "Entrar");
        t.put("02001005", "Darme de alta en el centro");
        t.put("02001006", "Ayuda");
        t.put("02001007", "Entrar desde la web");
        t.put("02001008", "Login erróneo");
        t.put("02001009", "No se ha encontrado ningún usuario con los datos introducidos");
        t.put("02002000", "Mi Cuenta");
        t.put("02002001", "Noticias");
        t.put("02002002", "Accesos");
        t.put("02002003", "Clases Colectivas");
        t.put("02002004", "Reservas");
        t.put("02002005", "Pagos");
        t.put("02002006", "Servicios");
        t.put("02002007", "Crédito");
        t.put("02002008", "Bonos");
        t.put("02002009", "Partidos");
        t.put("02002010", "Aviso Importante");
        t.put("02002011", "Rutinas");
        t.put("02002012", "Perfil Partidos");
        t.put("03001000", portal() + "/Ayuda");
        t.put("03001001", portal() + "/Login");
        return t;
    }
}
