package stub.server;

// Stands for the server's member side: login by email/NIF/nick and password (login/*), the member's
// record (GetPersonaXID, "Persona" as CustomerParser reads it), the web login token (/api/login/, a
// signed JWT), the family (/api/person/family/management), the profile form's permissions and its
// update (MiCuenta/*), the device's push token (/api/notifications/token) and the country list
// (/api/installations/countries).

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class PersonHandler extends StubServer.Handler {

    static final String JWT_SECRET = "stub-portal-signing-key";

    /** Spanish provinces by name without accents, upper case -> INE code. */
    static final Map<String, Integer> PROVINCES = new LinkedHashMap<>();

    static {
        String[] names = {"ALAVA:1", "ALBACETE:2", "ALICANTE:3", "ALMERIA:4", "AVILA:5", "BADAJOZ:6",
                "ISLAS BALEARES:7", "BARCELONA:8", "BURGOS:9", "CACERES:10", "CADIZ:11", "CASTELLON:12",
                "CIUDAD REAL:13", "CORDOBA:14", "LA CORUNA:15", "CUENCA:16", "GERONA:17", "GRANADA:18",
                "GUADALAJARA:19", "GUIPUZCOA:20", "HUELVA:21", "HUESCA:22", "JAEN:23", "LEON:24", "LERIDA:25",
                "LA RIOJA:26", "LUGO:27", "MADRID:28", "MALAGA:29", "MURCIA:30", "NAVARRA:31", "ORENSE:32",
                "ASTURIAS:33", "PALENCIA:34", "LAS PALMAS:35", "PONTEVEDRA:36", "SALAMANCA:37",
                "SANTA CRUZ DE TENERIFE:38", "CANTABRIA:39", "SEGOVIA:40", "SEVILLA:41", "SORIA:42",
                "TARRAGONA:43", "TERUEL:44", "TOLEDO:45", "VALENCIA:46", "VALLADOLID:47", "VIZCAYA:48",
                "ZAMORA:49", "ZARAGOZA:50", "CEUTA:51", "MELILLA:52"};
        for (String n : names) PROVINCES.put(n.split(":")[0], Integer.parseInt(n.split(":")[1]));
    }

    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT).trim();
    }

    @Override
    void register() {
        api("GET", "login/GetPersonaXEmailPassword", c -> {
            int centreId = c.intParam("idInstalacion", -1);
            int chainId = c.intParam("idCadena", 0);
            Data.Person p = find(c.param("email"), c.param("password"), centreId, chainId);
            if (p == null) {
                return StubServer.Reply.json(new JSONObject().put("Codigo", 1)
                        .put("Mensaje", "Usuario o contraseña incorrectos").put("LoginPermitido", false)
                        .put("Persona", JSONObject.NULL));
            }
            return StubServer.Reply.json(loginReply(p));
        });

        api("GET", "login/GetPersonaXID", c -> {
            Data.Person p = data().person(c.intParam("idPersona", -1));
            if (p == null || p.centreId != c.intParam("idInstalacion", -1)) {
                return StubServer.Reply.json(new JSONObject().put("Codigo", 2)
                        .put("Mensaje", "Persona no encontrada").put("LoginPermitido", false)
                        .put("Persona", JSONObject.NULL));
            }
            return StubServer.Reply.json(loginReply(p));
        });

        rest("POST", "/api/login/", c -> {
            JSONObject in = c.json();
            Data.Person p = find(in.optString("NifNickEmail"), in.optString("password"),
                    parseInt(in.optString("idInstallation")), 0);
            if (p == null) return StubServer.Reply.status(401, "Unauthorized");
            return StubServer.Reply.json(token(p));
        });

        rest("GET", "/api/person/family/management", c -> {
            Data.Person p = data().person(c.intParam("clientID", -1));
            if (p == null || p.centreId != c.intParam("installationID", -1)) {
                return StubServer.Reply.json(new JSONObject().put("message", "Persona no encontrada")
                        .put("result", new JSONArray()));
            }
            JSONArray family = new JSONArray();
            for (Data.Person f : data().family(p)) family.put(f.familyJson());
            return StubServer.Reply.json(new JSONObject().put("message", "success").put("result", family));
        });

        api("GET", "MiCuenta/GetConfiguracionWeb", c -> {
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            if (centre == null) return StubServer.Reply.text("application/json; charset=utf-8", "null");
            return StubServer.Reply.json(centre.webConfig);
        });

        api("POST", "MiCuenta/PostActualizarPersona", c -> {
            JSONObject in = c.json();
            Data.Centre centre = data().centres.get(c.intParam("idInstalacion", -1));
            Data.Person p = data().person(parseInt(in.optString("idPersona")));
            if (centre == null || p == null || p.centreId != centre.id) {
                return StubServer.Reply.text("application/json; charset=utf-8", "null");
            }
            return update(p, centre.webConfig, in);
        });

        rest("POST", "/api/notifications/token", c -> {
            JSONObject in = c.json();
            Data.Person p = data().person(in.optInt("idPersona", -1));
            if (p == null || p.centreId != in.optInt("idInstalacion", -1) || in.optString("token").isEmpty()) {
                return StubServer.Reply.status(404, "Persona no encontrada");
            }
            p.pushToken = in.getString("token");
            return StubServer.Reply.json(new JSONObject().put("message", "success"));
        });

        rest("GET", "/api/installations/countries", c -> {
            JSONArray list = new JSONArray();
            for (Data.Country country : data().countries) list.put(country.json());
            return StubServer.Reply.json(new JSONObject().put("result", list));
        });
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private JSONObject loginReply(Data.Person p) throws JSONException {
        return new JSONObject().put("Codigo", 0).put("Mensaje", JSONObject.NULL).put("LoginPermitido", true)
                .put("Persona", p.personaJson(data()));
    }

    /** The member with this email, NIF or nick and password, in the centre or (idCadena) its chain. */
    private Data.Person find(String user, String password, int centreId, int chainId) {
        if (user == null || password == null) return null;
        for (Data.Person p : data().persons.values()) {
            Data.Centre centre = data().centres.get(p.centreId);
            boolean here = p.centreId == centreId || (chainId > 0 && centre.chainId == chainId);
            boolean named = user.trim().equalsIgnoreCase(p.email) || user.trim().equalsIgnoreCase(p.nif)
                    || (p.nick != null && user.trim().equalsIgnoreCase(p.nick));
            if (here && named && p.password.equals(password)) return p;
        }
        return null;
    }

    /** A JWT (HS256) naming the member and centre, valid for a day. */
    static String token(Data.Person p) throws JSONException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(new JSONObject().put("sub", String.valueOf(p.id))
                .put("idInstallation", String.valueOf(p.centreId))
                .put("exp", System.currentTimeMillis() / 1000 + 86400).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + b64.encodeToString(sign(header + "." + payload));
    }

    /** The member a JWT names, or null when it is not one this server signed or it has expired. */
    static Data.Person member(Data d, String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign(parts[0] + "." + parts[1]));
            if (!expected.equals(parts[2])) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (claims.getLong("exp") < System.currentTimeMillis() / 1000) return null;
            return d.person(Integer.parseInt(claims.getString("sub")));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWT_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the changed fields MiCuentaActivity sends. A field the centre does not let members change
     * answers Code 60, a malformed one Code 70; then nothing is changed. Otherwise "OK".
     */
    private StubServer.Reply update(Data.Person p, JSONObject permissions, JSONObject in) throws JSONException {
        String[][] rules = {
                {"DNI", "EditarNIF"}, {"Nombre", "EditarNombre"}, {"Apellidos", "EditarApellidos"},
                {"Nick", "EditarNick"}, {"Sexo", "EditarSexo"}, {"FechaDeNacimiento", "EditarFechaDeNacimiento"},
                {"Direccion", "EditarDireccion"}, {"DireccionTipoDeVia", "EditarDireccion"},
                {"DireccionNombreVia", "EditarDireccion"}, {"DireccionNumero", "EditarDireccion"},
                {"DireccionPiso", "EditarDireccion"}, {"DireccionPuerta", "EditarDireccion"},
                {"DireccionBloque", "EditarDireccion"}, {"DireccionEscalera", "EditarDireccion"},
                {"Localidad", "EditarLocalidad"}, {"CP", "EditarCp"}, {"Provincia", "EditarIDProvincia"},
                {"IDPaisMovil", "EditarMovil"}, {"Movil", "EditarMovil"}, {"Telefono", "EditarTelefono"},
                {"Email", "EditarEmail"}, {"Banco", "EditarCuentaBanco"}, {"Contrasena", "EditarContasenia"}};
        for (String[] rule : rules) {
            if (in.has(rule[0]) && !permissions.optBoolean(rule[1], false)) {
                return StubServer.Reply.json(new JSONObject().put("Code", 60).put("Details", " (" + rule[0] + ")"));
            }
        }
        String email = in.optString("Email", null);
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return invalid("Email");
        LocalDate birth = null;
        if (in.has("FechaDeNacimiento")) {
            try {
                birth = LocalDate.parse(in.getString("FechaDeNacimiento"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            } catch (Exception e) {
                return invalid("FechaDeNacimiento");
            }
        }
        String bank = in.optString("Banco", null);
        if (bank != null && !bank.matches("\\d{20}")) return invalid("Banco");
        String sex = in.optString("Sexo", null);
        if (sex != null && !sex.matches("[HMX]")) return invalid("Sexo");
        Integer province = null;
        if (in.has("Provincia")) {
            province = PROVINCES.get(plain(in.getString("Provincia")));
            if (province == null) return invalid("Provincia");
        }

        if (in.has("DNI")) p.nif = in.getString("DNI");
        if (in.has("Nombre")) p.name = in.getString("Nombre");
        if (in.has("Apellidos")) p.surnames = in.getString("Apellidos");
        if (in.has("Nick")) p.nick = in.getString("Nick");
        if (sex != null) p.sex = sex;
        if (birth != null) p.birthDate = birth;
        if (in.has("Direccion")) p.address = in.getString("Direccion");
        if (in.has("DireccionTipoDeVia")) p.streetType = in.getString("DireccionTipoDeVia");
        if (in.has("DireccionNombreVia")) p.streetName = in.getString("DireccionNombreVia");
        if (in.has("DireccionNumero")) p.number = in.getString("DireccionNumero");
        if (in.has("DireccionPiso")) p.floor = in.getString("DireccionPiso");
        if (in.has("DireccionPuerta")) p.door = in.getString("DireccionPuerta");
        if (in.has("DireccionBloque")) p.block = in.getString("DireccionBloque");
        if (in.has("DireccionEscalera")) p.stair = in.getString("DireccionEscalera");
        if (in.has("Localidad")) p.town = in.getString("Localidad");
        if (in.has("CP")) p.postCode = in.getString("CP");
        if (province != null) {
            p.provinceId = province;
            p.provinceName = plain(in.getString("Provincia"));
        }
        if (in.has("IDPaisMovil")) p.mobileCountryId = in.getString("IDPaisMovil");
        if (in.has("Movil")) p.mobile = in.getString("Movil");
        if (in.has("Telefono")) p.phone = in.getString("Telefono");
        if (email != null) p.email = email;
        if (bank != null) {
            p.bank = bank.substring(0, 4);
            p.branch = bank.substring(4, 8);
            p.dc = bank.substring(8, 10);
            p.account = bank.substring(10);
        }
        if (in.has("Contrasena")) p.password = in.getString("Contrasena");
        if (in.has("PermitirNotificacionesComercialesLOPD")) p.lopd = in.getString("PermitirNotificacionesComercialesLOPD");
        if (in.has("PermitirCompartirEnRedesSociales")) p.socialNetworks = in.getString("PermitirCompartirEnRedesSociales");
        if (in.has("PermitirCompartirDatosATerceros")) p.thirdParties = in.getString("PermitirCompartirDatosATerceros");
        return StubServer.Reply.json("OK");
    }

    private static StubServer.Reply invalid(String field) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("Code", 70).put("Details", " (" + field + ")"));
    }
}
