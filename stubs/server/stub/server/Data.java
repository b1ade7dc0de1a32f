package stub.server;

// Stands for the centre's database behind the booking server: centres and their chain, members and
// families, bookable activities with zones, reservations, passes, credit, charges, payments and receipts,
// access log, group classes, staff, card operations. Made anew by StubServer.reset(); dates are relative
// to the day it is made. Each record knows the JSON shape the app reads for it.

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Data {

    public static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final LocalDate today = LocalDate.now();

    public final Map<Integer, Centre> centres = new LinkedHashMap<>();
    public final Map<Integer, Chain> chains = new LinkedHashMap<>();
    public final Map<Integer, ClientType> clientTypes = new LinkedHashMap<>();
    public final Map<Integer, Person> persons = new LinkedHashMap<>();
    public final Map<Integer, ActivityGroup> groups = new LinkedHashMap<>();
    public final Map<Integer, Activity> activities = new LinkedHashMap<>();
    public final Map<Integer, Zone> zones = new LinkedHashMap<>();
    public final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
    public final Map<Integer, PassType> passTypes = new LinkedHashMap<>();
    public final Map<Integer, Pass> passes = new LinkedHashMap<>();
    public final List<CreditMove> creditMoves = new ArrayList<>();
    public final Map<Integer, Charge> charges = new LinkedHashMap<>();
    public final Map<Integer, Payment> payments = new LinkedHashMap<>();
    public final List<Access> accesses = new ArrayList<>();
    public final Map<Integer, Staff> staff = new LinkedHashMap<>();
    public final Map<Integer, GroupClass> groupClasses = new LinkedHashMap<>();
    public final Map<String, Operation> operations = new LinkedHashMap<>();
    public final List<Country> countries = new ArrayList<>();

    private int nextId = 90000;

    public int newId() {
        return nextId++;
    }

    // ================================================================== records

    public static final class Chain {
        public int id;
        public String name;
    }

    public static final class Centre {
        public int id;
        public String name;
        public String province;
        /** false: switched off (the code check answers 403). */
        public boolean active = true;
        public boolean hasGroupClasses = true;
        public String externalUrl;
        public int chainId;
        public String configVersion = "3";
        /** The id of the centre's own app (its configuration's independentApp), 0 when it has none. */
        public int independentApp;
        /** Ids of custom images the server has lost (GetImagenPersonalizada answers 404). */
        public final Set<Integer> missingImages = new HashSet<>();
        /** false: the server has lost its texts (strings.json answers 404). */
        public boolean hasTexts = true;
        // Chosen from how the app pairs them: textColor on primaryColor and toolbarColor, primaryColor on
        // textColor, secondaryColor with primaryColor, navigationTextColor on navigationColor and on
        // backgroundColor (and the reverse), buttonTextColor on buttonColor, iconColor on primaryColor.
        public String primaryColor = "#A5D6A7", secondaryColor = "#1B5E20", textColor = "#212121",
                backgroundColor = "#FAFAFA", accentColor = "#FF6F00", buttonColor = "#2E7D32",
                buttonTextColor = "#FFFFFF", navigationColor = "#C8E6C9", navigationTextColor = "#1B5E20",
                toolbarColor = "#C8E6C9", titleColor = "#1B5E20", iconColor = "#1B5E20", linkColor = "#0D47A1";
        /** What MiCuenta/GetConfiguracionWeb hands out (ProfileEditPermissions keys). */
        public final JSONObject webConfig = new JSONObject();

        /** app.booking.Facility. */
        public JSONObject facilityJson() throws JSONException {
            return new JSONObject()
                    .put("IDInstalacion", id).put("NombreInstalacion", name).put("Provincia", province)
                    .put("Activo", active).put("TieneClasesColectivas", hasGroupClasses)
                    .put("UrlExterna", externalUrl == null ? JSONObject.NULL : externalUrl);
        }
    }

    public static final class ClientType {
        public int id;
        public String name;
        public boolean canAddFamily;

        /** Persona.TiposDeClientes: 1 = the field is shown and editable, for each profile field. */
        public JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("IDTipoDeCliente", id).put("Nombre", name);
            for (String f : new String[]{"NIF", "NombreYApellidos", "Nick", "Sexo", "FechaDeNacimiento", "Direccion",
                    "Localidad", "Cp", "Provincia", "Movil", "Telefono1", "Email"}) o.put(f, 1);
            return o.put("PermitirAnadirNuevosFamiliaresEnCursillosWeb", canAddFamily);
        }
    }

    public static final class Person {
        public int id;
        public int centreId;
        public int clientTypeId;
        /** Members of one family share familyId; the head has head = true. */
        public int familyId;
        public boolean head;
        public String email, password, nif, nick, name, surnames;
        public String sex = "H";
        public LocalDate birthDate;
        public String town, postCode, phone = "", mobile = "", mobileCountryId = "1";
        public int provinceId;
        public String provinceName;
        public String bank, branch, dc, account;
        public String address;
        /** The address in parts (PersonasDirecciones[0]). */
        public String streetType = "C", streetName = "", number = "", floor = "", door = "", block = "", stair = "";
        public String lopd = "true", socialNetworks = "false", thirdParties = "false";
        public LocalDate lastSignUp;
        public double credit;
        /** Sessions of the monthly fee usable for bookings (cuota). */
        public int feeSessions;
        /** Push token registered by the app (/api/notifications/token). */
        public String pushToken;

        public String fullName() {
            return name + " " + surnames;
        }

        /**
         * The "Persona" of login/GetPersonaXEmailPassword and GetPersonaXID (CustomerParser);
         * TiposDeClientes is null for a client type not in clientTypes.
         */
        public JSONObject personaJson(Data d) throws JSONException {
            JSONObject o = new JSONObject()
                    .put("IDPersona", id).put("IDContacto", JSONObject.NULL).put("Codigo", id)
                    .put("IDInstalacion", centreId).put("Nombre", name).put("Apellidos", surnames)
                    .put("Nif", nif).put("Nick", nick == null ? JSONObject.NULL : nick).put("Email", email)
                    .put("Sexo", sex)
                    .put("FechaDeNacimiento", birthDate == null ? JSONObject.NULL : birthDate.atStartOfDay().format(ISO))
                    .put("Localidad", town).put("Cp", postCode).put("IDProvincia", provinceId)
                    .put("Provincias", new JSONObject().put("IDProvincia", provinceId).put("Nombre", provinceName))
                    .put("IDPaisMovil", mobileCountryId).put("Movil", mobile).put("Telefono1", phone)
                    .put("Direccion", address)
                    .put("UltimaFechaDeAlta", lastSignUp == null ? JSONObject.NULL : lastSignUp.atStartOfDay().format(ISO))
                    .put("IDTipoDeCliente", clientTypeId)
                    .put("TiposDeClientes", d.clientTypes.containsKey(clientTypeId) ? d.clientTypes.get(clientTypeId).json() : JSONObject.NULL)
                    .put("PermitirNotificacionesComercialesLOPD", lopd)
                    .put("PermitirCompartirEnRedesSociales", socialNetworks)
                    .put("PermitirCompartirDatosATerceros", thirdParties)
                    .put("PersonasDirecciones", new JSONArray().put(new JSONObject()
                            .put("IDPersonaDireccion", id * 10).put("TipoDeDireccion", 1)
                            .put("IDTipoDeVia", streetType).put("NombreVia", streetName).put("Numero", number)
                            .put("Piso", floor).put("Puerta", door).put("Bloque", block).put("Escalera", stair)));
            if (bank != null) {
                o.put("CodBanco", bank).put("CodSucursal", branch).put("Dc", dc).put("NumeroDeCuenta", account);
            } else {
                o.put("CodBanco", JSONObject.NULL);
            }
            return o;
        }

        /** One member of /api/person/family/management. */
        public JSONObject familyJson() throws JSONException {
            return new JSONObject().put("idPersona", id).put("idTipoDeCliente", clientTypeId)
                    .put("nombre", name).put("apellidos", surnames).put("esCabezaDeFamilia", head);
        }
    }

    public static final class ActivityGroup {
        public int id;
        public String name;
        public String color;
        /** Placeholder in res/drawable sent as its image. */
        public String image;

        /** app.booking2.ActivityGroup (imagen: base64). */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("idAgrupacion", id).put("nombre", name).put("color", color)
                    .put("imagen", image == null ? JSONObject.NULL : StubServer.drawableBase64(image));
        }
    }

    /** One bookable length of an activity and what it costs. */
    public static final class Price {
        public int minutes;
        /** Euros; null when it cannot be paid with money. */
        public Double amount;
        /** Pass sessions it takes; null when passes are not accepted. */
        public Double sessions;
        /** Monthly-fee sessions it takes; null when not accepted. */
        public Double feeSessions;
        public final List<Extra> supplements = new ArrayList<>();
    }

    /** A supplement (listaSuplementos) or an article (listaArticulos) added to a booking. */
    public static final class Extra {
        public int id;
        public String name;
        public double amount;
        public boolean mandatory;
    }

    /** A freely bookable activity (courts, lanes) with its zones. */
    public static final class Activity {
        public int id;
        public int centreId;
        public int groupId;
        public String name;
        public String description;
        public String color = "#2E7D32";
        /** Placeholder in res/drawable sent as its image, or none. */
        public String image;
        public final List<Integer> zoneIds = new ArrayList<>();
        public final List<Price> prices = new ArrayList<>();
        public final List<Extra> articles = new ArrayList<>();
        public LocalTime opens = LocalTime.of(8, 0), closes = LocalTime.of(22, 0);
        public int stepMinutes = 60;
        public boolean payByCard = true, payByPaypal = false, payLater = true, payWithPass = true, payWithFee = true;

        public Price price(int minutes) {
            for (Price p : prices) if (p.minutes == minutes) return p;
            return null;
        }

        /** booking.model.FreeActivity (listaActividadesAReservar). */
        public JSONObject freeActivityJson() throws JSONException {
            return new JSONObject().put("IDActividadLibre", id).put("Nombre", name).put("Descripcion", description);
        }

        /** app.booking2.FreeActivity. */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("idActividadLibre", id).put("idAgrupacion", groupId).put("nombre", name)
                    .put("imagen", image == null ? JSONObject.NULL : StubServer.drawableBase64(image)).put("colorHex", color);
        }
    }

    public static final class Zone {
        public int id;
        public int centreId;
        public String name;
        /** How many bookings it takes at once. */
        public int capacity = 1;
    }

    public static final class Reservation {
        public int id;
        public int personId;
        public int centreId;
        public int activityId;
        public int zoneId;
        public LocalDateTime start;
        public int minutes;
        public double amount;
        /** tipoDePago: 0 card, 1 PayPal, 2 credit, 3 pass, 4 at reception, 5 free, 6 monthly fee. */
        public int payType;
        /** Paid (or nothing to pay). */
        public boolean confirmed;
        public boolean cancelled;
        public final List<Integer> extras = new ArrayList<>();
        /** The pass sessions were taken from, when paid with one. */
        public int passId;

        public LocalDateTime end() {
            return start.plusMinutes(minutes);
        }

        /** booking.model.Reservation. */
        public JSONObject json(Data d) throws JSONException {
            return new JSONObject().put("IDReserva", id)
                    .put("FechaHoraInicio", start.format(ISO)).put("FechaHoraFin", end().format(ISO))
                    .put("Zona", d.zones.get(zoneId).name).put("Actividad", d.activities.get(activityId).name)
                    .put("Descripcion", d.activities.get(activityId).description)
                    .put("EstaConfirmado", confirmed).put("IDInstalacion", centreId);
        }
    }

    /** A pass on sale (app.booking.VoucherAmount). */
    public static final class PassType {
        public int id;
        public int priceId;
        public int centreId;
        public int activityId;
        public String name;
        public String description;
        public int expiryDays;
        public double sessions;
        public double amount;

        public JSONObject json() throws JSONException {
            return new JSONObject().put("IDBono", id).put("IDBonoImporte", priceId).put("Actividad", activityId)
                    .put("Nombre", name).put("Descripcion", description).put("DiasCaducidad", expiryDays)
                    .put("SesionesTotales", sessions).put("Importe", amount);
        }
    }

    /** A pass a member owns (app.booking.Voucher). */
    public static final class Pass {
        public int id;
        public int typeId;
        public int personId;
        public LocalDate expires;
        public double sessionsTotal;
        public double sessionsLeft;
        /** Uses: name and date-time (app.booking.SessionItem). */
        public final List<String[]> uses = new ArrayList<>();

        public JSONObject json(Data d) throws JSONException {
            PassType t = d.passTypes.get(typeId);
            Person p = d.persons.get(personId);
            JSONArray used = new JSONArray();
            for (String[] u : uses) used.put(new JSONObject().put("Nombre", u[0]).put("FechaHora", u[1]));
            return new JSONObject().put("IDBono", t.id).put("IDBonoPersona", id).put("Actividad", t.activityId)
                    .put("Nombre", t.name).put("Descripcion", t.description)
                    .put("FechaCaducidad", expires == null ? JSONObject.NULL : expires.atStartOfDay().format(ISO))
                    .put("SesionesTotales", sessionsTotal).put("SesionesDisponibles", sessionsLeft)
                    .put("IDPersonaFamiliar", p.id).put("NombreFamiliar", p.fullName())
                    .put("sesionesUsadas", used);
        }
    }

    /** A movement of a member's credit (app.booking.Credito). */
    public static final class CreditMove {
        public int personId;
        public LocalDateTime date;
        public double amount;
        public LocalDate expires;
        public String type;

        public JSONObject json() throws JSONException {
            return new JSONObject().put("Fecha", date.format(ISO)).put("Importe", amount)
                    .put("FechaDeCaducidad", expires == null ? JSONObject.NULL : expires.atStartOfDay().format(ISO))
                    .put("TipoDeMovimiento", type);
        }
    }

    /** A charge a member owes (booking.model.ChargeNote); paid ones keep paymentId. */
    public static final class Charge {
        public int id;
        public int movementId;
        public int personId;
        public int centreId;
        public double amount;
        public String description;
        public LocalDate date;
        /** The reservation it is for, or 0. */
        public int reservationId;
        public int paymentId;

        public boolean paid() {
            return paymentId != 0;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("IDNotaDeCargo", id).put("Importe", money(amount))
                    .put("Descripcion", description).put("Fecha", date.atStartOfDay().format(ISO))
                    .put("IDMovimiento", movementId);
        }
    }

    /** A payment made, with its receipt (booking.model.Venue: FC is the text the list shows). */
    public static final class Payment {
        public int id;
        public int personId;
        public int centreId;
        public String receiptCode;
        public LocalDateTime date;
        public double amount;
        public String concept;
        /** 0 card, 2 credit, 4 reception... as tipoDePago. */
        public int payType;
        public double vatRate = 21;

        public double base() {
            return Math.round(amount / (1 + vatRate / 100) * 100) / 100.0;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("ID", id).put("Importe", money(amount)).put("FC", concept)
                    .put("Fecha", date.format(ISO));
        }

        /** Pagos/GetDetallesPago: the receipt with its concept and VAT breakdown. */
        public JSONObject detailJson() throws JSONException {
            String vat = money(amount - base());
            return new JSONObject().put("IDRecibo", id).put("Recibo", receiptCode).put("Fecha", date.format(ISO))
                    .put("Codigo", String.valueOf(id)).put("BaseImponible", money(base())).put("Iva", vat)
                    .put("Total", money(amount))
                    .put("Conceptos", new JSONArray().put(new JSONObject().put("Concepto", concept).put("Base", money(base()))))
                    .put("Desglose", new JSONArray().put(new JSONObject().put("Iva", String.valueOf((int) vatRate))
                            .put("ImporteIva", vat).put("Base", money(base())).put("Subtotal", money(amount))));
        }
    }

    /** One line of the access log. */
    public static final class Access {
        public int personId;
        public int centreId;
        public LocalDateTime when;
        public String message;
        public int level;

        /** One entry of /api/access/history. */
        public JSONObject json(Data d) throws JSONException {
            return new JSONObject().put("fecha", when.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                    .put("hora", when.format(DateTimeFormatter.ofPattern("HH:mm"))).put("mensaje", message)
                    .put("instalacion", d.centres.get(centreId).name).put("nivel", String.valueOf(level));
        }
    }

    public static final class Staff {
        public int id;
        public int centreId;
        public String name;
        public String image = "person_crop_circle";
    }

    /** A group class session (app.booking.BookingSlot) with its seats (booking.model.Seat). */
    public static final class GroupClass {
        public int id;
        public int centreId;
        public String name;
        public String groupName;
        public LocalDateTime start;
        public int minutes;
        public int zoneId;
        public int staffId;
        public int capacity;
        public int color = 0xFF2E7D32;
        public int intensity = 3, intensityTotal = 5;
        public boolean waitingList = true;
        public String image = "clases_colectivas";
        /** What its seats are called ("Bici 3"). */
        public String seatLabel = "Plaza";
        /** Booked seats: seat number -> person id. */
        public final Map<Integer, Integer> booked = new LinkedHashMap<>();
        /** Others' bookings counted without seats. */
        public int otherBookings;
        /** Members waiting for a place, in order. */
        public final List<Integer> waitlist = new ArrayList<>();

        public int made() {
            return booked.size() + otherBookings;
        }

        /**
         * The class as the timetable shows it to a member (personId -1: to no one). razonReserva says how
         * the member may book it (null: they can't); a member on the waiting list has it booked with a
         * position.
         */
        public JSONObject json(Data d, int personId) throws JSONException {
            Integer mine = null;
            for (Map.Entry<Integer, Integer> e : booked.entrySet()) if (e.getValue() == personId) mine = e.getKey();
            int waiting = waitlist.indexOf(personId) + 1;
            boolean future = start.isAfter(LocalDateTime.now());
            String reason = null;
            if (personId > 0 && mine == null && waiting == 0 && future) {
                if (made() < capacity) reason = "Incluida en tu cuota";
                else if (waitingList) reason = "Clase completa. ¿Quieres apuntarte a la lista de espera?";
            }
            Staff s = d.staff.get(staffId);
            JSONObject o = new JSONObject().put("Id", id).put("Nombre", name)
                    .put("HoraInicio", start.format(ISO)).put("HoraFin", start.plusMinutes(minutes).format(ISO))
                    .put("color", color).put("plazas", Math.max(0, capacity - made())).put("Zona", zoneId)
                    .put("nombreZona", d.zones.get(zoneId).name).put("idImagen", id)
                    .put("FechaModificacionImagen", d.today.atStartOfDay().format(ISO))
                    .put("EstaReservadaPorLaPersona", mine != null || waiting > 0).put("Capacidad", capacity)
                    .put("ReservasHechas", made()).put("NombreAgrupacion", groupName).put("TieneImagen", true)
                    .put("TrabajadorTieneImagen", s != null).put("NombreTrabajador", s == null ? "" : s.name)
                    .put("IDTrabajador", staffId).put("ValorIntensidad", intensity)
                    .put("ValorIntensidadTotal", intensityTotal)
                    .put("razonReserva", reason == null ? JSONObject.NULL : reason)
                    .put("PermiteListaDeEspera", waitingList);
            if (mine != null) o.put("nombrePlaza", seatLabel + " " + mine).put("PosicionListaDeEspera", 0);
            if (waiting > 0) o.put("nombrePlaza", "").put("PosicionListaDeEspera", waiting);
            return o;
        }

        public JSONArray seatsJson() throws JSONException {
            JSONArray seats = new JSONArray();
            for (int n = 1; n <= capacity; n++) {
                seats.put(new JSONObject().put("IDPlaza", n).put("IDZona", zoneId).put("IDTipoDePlaza", 1)
                        .put("Fila", (n - 1) / 5 + 1).put("Columna", (n - 1) % 5 + 1).put("Nombre", seatLabel + " " + n)
                        .put("EstaReservada", booked.containsKey(n)));
            }
            return seats;
        }
    }

    /** A card (or PayPal) operation handed to the gateway, paid when the app reaches /url_ok.aspx. */
    public static final class Operation {
        public String order;
        public int personId;
        public int centreId;
        public double amount;
        public String concept;
        /** What paying it does: "reserva", "cargos", "bono", "credito". */
        public String kind;
        public final List<Integer> refs = new ArrayList<>();
        /** The pass on sale for kind "bono". */
        public int passTypeId;
        public int payType;
        public String status = "pendiente";
        public int paymentId;

        public boolean paid() {
            return "pagada".equals(status);
        }

        /** Where the gateway sends the browser once it is paid (and not paid). */
        public String okUrl() {
            return "https://" + StubServer.HOST + "/url_ok.aspx?order=" + order;
        }

        public String koUrl() {
            return "https://" + StubServer.HOST + "/url_ko.aspx?order=" + order;
        }
    }

    public static final class Country {
        public int id;
        public String code, name, prefix;

        public JSONObject json() throws JSONException {
            return new JSONObject().put("idPais", id).put("codigo", code).put("nombre", name)
                    .put("prefijoTelefono", prefix);
        }
    }

    public static String money(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }

    // ================================================================== queries

    public Person person(int id) {
        return persons.get(id);
    }

    /** The card operation made last, or null. */
    public Operation lastOperation() {
        Operation last = null;
        for (Operation op : operations.values()) last = op;
        return last;
    }

    public List<Person> family(Person p) {
        List<Person> list = new ArrayList<>();
        for (Person o : persons.values()) if (o.familyId == p.familyId) list.add(o);
        return list;
    }

    /** Reservations of a zone, not cancelled, overlapping [start, start + minutes). */
    public int bookingsAt(int zoneId, LocalDateTime start, int minutes) {
        LocalDateTime end = start.plusMinutes(minutes);
        int n = 0;
        for (Reservation r : reservations.values()) {
            if (r.cancelled || r.zoneId != zoneId) continue;
            if (r.start.isBefore(end) && r.end().isAfter(start)) n++;
        }
        return n;
    }

    public boolean free(int zoneId, LocalDateTime start, int minutes) {
        return bookingsAt(zoneId, start, minutes) < zones.get(zoneId).capacity;
    }

    /** Sessions left in the member's unexpired passes for an activity. */
    public double passSessions(int personId, int activityId) {
        double n = 0;
        for (Pass p : passes.values()) {
            if (p.personId == personId && passTypes.get(p.typeId).activityId == activityId
                    && (p.expires == null || !p.expires.isBefore(today))) n += p.sessionsLeft;
        }
        return n;
    }

    public void addCredit(Person p, double amount, String type) {
        p.credit = Math.round((p.credit + amount) * 100) / 100.0;
        CreditMove m = new CreditMove();
        m.personId = p.id;
        m.date = LocalDateTime.now().withNano(0);
        m.amount = amount;
        m.expires = amount > 0 ? today.plusYears(1) : null;
        m.type = type;
        creditMoves.add(m);
    }

    public Payment addPayment(int personId, int centreId, double amount, String concept, int payType) {
        Payment pay = new Payment();
        pay.id = newId();
        pay.personId = personId;
        pay.centreId = centreId;
        pay.amount = amount;
        pay.concept = concept;
        pay.payType = payType;
        pay.date = LocalDateTime.now().withNano(0);
        pay.receiptCode = "R" + today.getYear() + "-" + pay.id;
        payments.put(pay.id, pay);
        return pay;
    }

    public Charge addCharge(int personId, int centreId, double amount, String description, int reservationId) {
        Charge c = new Charge();
        c.id = newId();
        c.movementId = newId();
        c.personId = personId;
        c.centreId = centreId;
        c.amount = amount;
        c.description = description;
        c.date = today;
        c.reservationId = reservationId;
        charges.put(c.id, c);
        return c;
    }

    // ================================================================== the world made at reset

    Data() throws JSONException {
        Chain chain = new Chain();
        chain.id = 77;
        chain.name = "Deportes Mediterráneo";
        chains.put(chain.id, chain);

        Centre north = centre(1234, "Centro Deportivo Norte", "Castellón", chain.id, true);
        Centre pool = centre(5678, "Piscina Municipal Sur", "Valencia", chain.id, true);
        north.independentApp = north.id;
        pool.hasGroupClasses = false;
        pool.primaryColor = "#0D47A1";
        Centre closed = centre(4321, "Club Náutico Cerrado", "Alicante", 0, false);
        closed.externalUrl = StubServer.get().portal + "/CentroCerrado";

        ClientType member = new ClientType();
        member.id = 1;
        member.name = "Abonado";
        member.canAddFamily = true;
        clientTypes.put(member.id, member);
        ClientType child = new ClientType();
        child.id = 2;
        child.name = "Abonado infantil";
        clientTypes.put(child.id, child);

        Person ana = person(1001, north.id, 1, 1, true, "ana@example.com", "secreto1", "12345678Z", "anag",
                "Ana", "García Pérez", "M", LocalDate.of(1985, 4, 15));
        ana.town = "Castellón de la Plana";
        ana.postCode = "12001";
        ana.provinceId = 12;
        ana.provinceName = "CASTELLON";
        ana.mobile = "600111222";
        ana.phone = "964000111";
        ana.streetType = "C";
        ana.streetName = "Mayor";
        ana.number = "12";
        ana.floor = "3";
        ana.door = "B";
        ana.address = "Calle Mayor 12 3 B";
        ana.bank = "2100";
        ana.branch = "0001";
        ana.dc = "23";
        ana.account = "0123456789";
        ana.feeSessions = 4;
        Person pablo = person(1002, north.id, 2, 1, false, "pablo@example.com", "pablo2", "23456789D", null,
                "Pablo", "García Ruiz", "H", LocalDate.of(2012, 9, 3));
        pablo.town = ana.town;
        pablo.postCode = ana.postCode;
        pablo.provinceId = 12;
        pablo.provinceName = "CASTELLON";
        pablo.address = ana.address;
        Person marta = person(1003, north.id, 1, 3, true, "marta@example.com", "clave3", "34567890V", "martal",
                "Marta", "López Gil", "M", LocalDate.of(1990, 1, 20));
        marta.town = "Benicàssim";
        marta.postCode = "12560";
        marta.provinceId = 12;
        marta.provinceName = "CASTELLON";
        marta.address = "Avenida del Mar 5";
        marta.streetType = "AV";
        marta.streetName = "del Mar";
        marta.number = "5";
        Person jorge = person(2001, pool.id, 1, 4, true, "jorge@example.com", "piscina4", "45678901G", "jorgem",
                "Jorge", "Martín Sanz", "H", LocalDate.of(1978, 11, 30));
        jorge.town = "Valencia";
        jorge.postCode = "46001";
        jorge.provinceId = 46;
        jorge.provinceName = "VALENCIA";
        jorge.address = "Plaza de la Reina 1";
        jorge.streetType = "PL";
        jorge.streetName = "de la Reina";
        jorge.number = "1";

        // Ana had 30 € of credit and paid 8 € of it for her booking of tomorrow; Marta has 2 €.
        addCredit(ana, 30, "Recarga de crédito");
        creditMoves.get(creditMoves.size() - 1).date = today.minusDays(20).atTime(18, 30);
        addCredit(marta, 2, "Recarga de crédito");

        ActivityGroup racket = group(1, "Raqueta", "#2E7D32");
        racket.image = "reservas";
        ActivityGroup water = group(2, "Agua", "#0277BD");
        water.image = "servicios";

        Zone court1 = zone(101, north.id, "Pista 1", 1);
        Zone court2 = zone(102, north.id, "Pista 2", 1);
        Zone tennis = zone(103, north.id, "Pista de tenis", 1);
        Zone lane = zone(104, north.id, "Calle 1", 4);
        zone(105, north.id, "Sala de ciclo", 20);
        zone(106, north.id, "Sala multiusos", 12);
        Zone poolCourt = zone(201, pool.id, "Pista central", 1);

        Activity padel = activity(11, north.id, racket.id, "Pádel", "Pista de pádel de cristal", court1.id, court2.id);
        Price p60 = price(padel, 60, 8.0, 1.0, 1.0);
        Price p90 = price(padel, 90, 12.0, 2.0, null);
        Extra racketHire = extra(501, "Alquiler de pala", 2.0, false);
        p60.supplements.add(racketHire);
        p90.supplements.add(racketHire);
        padel.articles.add(extra(601, "Luz artificial", 1.5, false));
        Activity tennisA = activity(12, north.id, racket.id, "Tenis", "Pista de tenis de tierra batida", tennis.id);
        price(tennisA, 60, 6.0, 1.0, null);
        tennisA.payByPaypal = true;
        Activity swim = activity(13, north.id, water.id, "Nado libre", "Calle de piscina climatizada", lane.id);
        price(swim, 60, 3.0, 1.0, 1.0);
        swim.payLater = false;
        Activity padelSouth = activity(21, pool.id, racket.id, "Pádel", "Pista central", poolCourt.id);
        price(padelSouth, 60, 9.0, null, null);

        LocalDate tomorrow = today.plusDays(1);
        Reservation paidByCredit = reservation(3001, ana, padel, court1, tomorrow.atTime(10, 0), 60, 8.0, 2, true);
        addCredit(ana, -8, "Pago de reserva " + padel.name);
        addPayment(ana.id, north.id, 8.0, "Reserva " + padel.name + " " + paidByCredit.start.format(ISO), 2);
        Reservation atReception = reservation(3002, ana, tennisA, tennis, tomorrow.atTime(18, 0), 60, 6.0, 4, false);
        addCharge(ana.id, north.id, 6.0, "Reserva " + tennisA.name + " " + atReception.start.format(ISO), atReception.id);
        Reservation jorgeCourt = reservation(3003, jorge, padelSouth, poolCourt, tomorrow.atTime(11, 0), 60, 9.0, 4, false);
        addCharge(jorge.id, pool.id, 9.0, "Reserva " + padelSouth.name + " " + jorgeCourt.start.format(ISO), jorgeCourt.id);

        PassType tenPadel = passType(41, 411, north.id, padel.id, "Bono 10 pádel", "Diez horas de pista de pádel", 90, 10, 70.0);
        passType(42, 421, north.id, swim.id, "Bono 5 baños", "Cinco sesiones de nado libre", 60, 5, 12.5);
        Pass anaPass = new Pass();
        anaPass.id = 51;
        anaPass.typeId = tenPadel.id;
        anaPass.personId = ana.id;
        anaPass.expires = today.plusDays(60);
        anaPass.sessionsTotal = 10;
        anaPass.sessionsLeft = 7;
        for (int i = 1; i <= 3; i++) anaPass.uses.add(new String[]{"Pádel", today.minusDays(7 * i).atTime(19, 0).format(ISO)});
        passes.put(anaPass.id, anaPass);

        addCharge(ana.id, north.id, 35.0, "Cuota mensual " + today.getMonthValue() + "/" + today.getYear(), 0);
        Payment lastFee = addPayment(ana.id, north.id, 35.0, "Cuota mensual " + today.minusMonths(1).getMonthValue()
                + "/" + today.minusMonths(1).getYear(), 0);
        lastFee.date = today.minusMonths(1).withDayOfMonth(1).atTime(9, 0);

        access(ana, north, today.minusDays(1).atTime(19, 2), "Acceso permitido", 1);
        access(ana, north, today.minusDays(3).atTime(8, 15), "Acceso permitido", 1);
        access(ana, north, today.minusDays(3).atTime(7, 50), "Acceso denegado: fuera de horario", 2);

        Staff carlos = staff(71, north.id, "Carlos Ruiz");
        Staff lucia = staff(72, north.id, "Lucía Gómez");
        GroupClass spinning = groupClass(61, north.id, "Spinning", "Ciclo indoor", tomorrow.atTime(19, 0), 45, 105, carlos.id, 20);
        spinning.otherBookings = 5;
        spinning.seatLabel = "Bici";
        GroupClass yoga = groupClass(62, north.id, "Yoga", "Cuerpo y mente", tomorrow.atTime(9, 0), 60, 106, lucia.id, 12);
        yoga.booked.put(3, ana.id);
        yoga.otherBookings = 4;
        yoga.image = "rutinas";
        GroupClass full = groupClass(63, north.id, "Pilates", "Cuerpo y mente", today.plusDays(2).atTime(20, 0), 50, 106, lucia.id, 12);
        full.otherBookings = 12;

        country(1, "ES", "España", "34");
        country(2, "FR", "Francia", "33");
        country(3, "PT", "Portugal", "351");
        country(4, "GB", "Reino Unido", "44");
    }

    private Centre centre(int id, String name, String province, int chainId, boolean active) throws JSONException {
        Centre c = new Centre();
        c.id = id;
        c.name = name;
        c.province = province;
        c.chainId = chainId;
        c.active = active;
        for (String f : new String[]{"EditarNombre", "EditarApellidos", "EditarNIF", "EditarDireccion", "EditarLocalidad",
                "EditarCp", "EditarIDProvincia", "EditarFechaDeNacimiento", "EditarMovil", "EditarTelefono",
                "EditarEmail", "EditarSexo", "EditarContasenia", "EditarCuentaBanco", "EditarNick"}) {
            c.webConfig.put(f, true);
        }
        c.webConfig.put("EditarNIF", false).put("SoloMostrarCamposObligatorios", false)
                .put("PedirConfirmacionMailing", true).put("PedirConfirmacionRedes", true)
                .put("PedirConfirmacionTerceros", true);
        centres.put(id, c);
        return c;
    }

    private Person person(int id, int centreId, int type, int family, boolean head, String email, String password,
                          String nif, String nick, String name, String surnames, String sex, LocalDate birth) {
        Person p = new Person();
        p.id = id;
        p.centreId = centreId;
        p.clientTypeId = type;
        p.familyId = family;
        p.head = head;
        p.email = email;
        p.password = password;
        p.nif = nif;
        p.nick = nick;
        p.name = name;
        p.surnames = surnames;
        p.sex = sex;
        p.birthDate = birth;
        p.lastSignUp = today.minusYears(2);
        persons.put(id, p);
        return p;
    }

    private ActivityGroup group(int id, String name, String color) {
        ActivityGroup g = new ActivityGroup();
        g.id = id;
        g.name = name;
        g.color = color;
        groups.put(id, g);
        return g;
    }

    private Zone zone(int id, int centreId, String name, int capacity) {
        Zone z = new Zone();
        z.id = id;
        z.centreId = centreId;
        z.name = name;
        z.capacity = capacity;
        zones.put(id, z);
        return z;
    }

    private Activity activity(int id, int centreId, int groupId, String name, String description, int... zoneIds) {
        Activity a = new Activity();
        a.id = id;
        a.centreId = centreId;
        a.groupId = groupId;
        a.name = name;
        a.description = description;
        for (int z : zoneIds) a.zoneIds.add(z);
        activities.put(id, a);
        return a;
    }

    private static Price price(Activity a, int minutes, Double amount, Double sessions, Double feeSessions) {
        Price p = new Price();
        p.minutes = minutes;
        p.amount = amount;
        p.sessions = sessions;
        p.feeSessions = feeSessions;
        a.prices.add(p);
        return p;
    }

    private static Extra extra(int id, String name, double amount, boolean mandatory) {
        Extra e = new Extra();
        e.id = id;
        e.name = name;
        e.amount = amount;
        e.mandatory = mandatory;
        return e;
    }

    private Reservation reservation(int id, Person p, Activity a, Zone z, LocalDateTime start, int minutes,
                                    double amount, int payType, boolean confirmed) {
        Reservation r = new Reservation();
        r.id = id;
        r.personId = p.id;
        r.centreId = a.centreId;
        r.activityId = a.id;
        r.zoneId = z.id;
        r.start = start;
        r.minutes = minutes;
        r.amount = amount;
        r.payType = payType;
        r.confirmed = confirmed;
        reservations.put(id, r);
        return r;
    }

    private PassType passType(int id, int priceId, int centreId, int activityId, String name, String description,
                              int days, double sessions, double amount) {
        PassType t = new PassType();
        t.id = id;
        t.priceId = priceId;
        t.centreId = centreId;
        t.activityId = activityId;
        t.name = name;
        t.description = description;
        t.expiryDays = days;
        t.sessions = sessions;
        t.amount = amount;
        passTypes.put(id, t);
        return t;
    }

    private void access(Person p, Centre c, LocalDateTime when, String message, int level) {
        Access a = new Access();
        a.personId = p.id;
        a.centreId = c.id;
        a.when = when;
        a.message = message;
        a.level = level;
        accesses.add(a);
    }

    private Staff staff(int id, int centreId, String name) {
        Staff s = new Staff();
        s.id = id;
        s.centreId = centreId;
        s.name = name;
        staff.put(id, s);
        return s;
    }

    private GroupClass groupClass(int id, int centreId, String name, String groupName, LocalDateTime start,
                                  int minutes, int zoneId, int staffId, int capacity) {
        GroupClass g = new GroupClass();
        g.id = id;
        g.centreId = centreId;
        g.name = name;
        g.groupName = groupName;
        g.start = start;
        g.minutes = minutes;
        g.zoneId = zoneId;
        g.staffId = staffId;
        g.capacity = capacity;
        groupClasses.put(id, g);
        return g;
    }

    private void country(int id, String code, String name, String prefix) {
        Country c = new Country();
        c.id = id;
        c.code = code;
        c.name = name;
        c.prefix = prefix;
        countries.add(c);
    }
}
