package stub.server;

// Stands for the server's court and lane booking (Reservas/*): a member's active reservations and the
// activities they can book, the free hours and zones of a day, the prices and payment options of a slot,
// booking it (taking the slot, paying by card, PayPal, credit, pass, monthly fee, at reception or free),
// cancelling it (freeing the slot), and the card payment of a booking still unpaid
// (/api/activities/reservation/{id}/pendingpayments).

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class ReservationHandler extends StubServer.Handler {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "d-M-yyyy H:mm:ss", "d-M-yyyy H:mm", "d/M/yyyy H:mm:ss", "d/M/yyyy H:mm"};
    private static final String[] DAY_FORMATS = {"yyyy-MM-dd", "d-M-yyyy", "d/M/yyyy"};
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** The date-times the app sends (ISO from the server's own "hora", d-M-yyyy H:mm, or a day). */
    static LocalDateTime parseDateTime(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String f : DATE_FORMATS) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(f));
            } catch (Exception ignored) {
            }
        }
        for (String f : DAY_FORMATS) {
            try {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(f)).atStartOfDay();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    void register() {
        api("GET", "Reservas/GetDatosReservasXPersona", c -> {
            int centreId = c.intParam("idInstalacion", -1);
            int personId = c.intParam("idPersona", -1);
            JSONArray active = new JSONArray();
            LocalDateTime now = LocalDateTime.now();
            for (Data.Reservation r : data().reservations.values()) {
                if (r.personId == personId && r.centreId == centreId && !r.cancelled && r.end().isAfter(now)) {
                    active.put(r.json(data()));
                }
            }
            JSONArray bookable = new JSONArray();
            for (Data.Activity a : data().activities.values()) if (a.centreId == centreId) bookable.put(a.freeActivityJson());
            return StubServer.Reply.json(new JSONObject().put("listaReservasActivas", active)
                    .put("listaActividadesAReservar", bookable));
        });

        // The second booking flow: groups of activities, the activities of a group, where one is held.
        api("GET", "Reservas/GetAgrupacionesActividadesLibres", c -> {
            int centreId = c.intParam("idInstalacion", -1);
            JSONArray groups = new JSONArray();
            for (Data.ActivityGroup g : data().groups.values()) {
                for (Data.Activity a : data().activities.values()) {
                    if (a.groupId == g.id && a.centreId == centreId) {
                        groups.put(g.json());
                        break;
                    }
                }
            }
            return StubServer.Reply.json(groups);
        });

        api("GET", "Reservas/GetActividadesLibresXAgrupacion", c -> {
            JSONArray list = new JSONArray();
            for (Data.Activity a : data().activities.values()) {
                if (a.groupId == c.intParam("idAgrupacion", -1) && a.centreId == c.intParam("idInstalacion", -1)) list.put(a.json());
            }
            return StubServer.Reply.json(list);
        });

        api("GET", "Reservas/GetInstalacionesXActividadLibre", c -> {
            Data.Activity a = data().activities.get(c.intParam("idActividad", -1));
            JSONArray list = new JSONArray();
            if (a != null && a.centreId == c.intParam("idInstalacion", -1)) {
                Data.Centre centre = data().centres.get(a.centreId);
                list.put(new JSONObject().put("nomInstalacion", centre.name).put("idInstalacion", centre.id).put("imagen", ""));
            }
            return StubServer.Reply.json(list);
        });

        api("GET", "Reservas/GetReservasPosiblesXIDActividadYIDPersona", c -> {
            Data.Activity a = data().activities.get(c.intParam("idActividad", -1));
            LocalDateTime wanted = parseDateTime(c.param("fechaHoraDeseada"));
            JSONArray hours = new JSONArray();
            if (a == null || a.centreId != c.intParam("idInstalacion", -1) || wanted == null) {
                return StubServer.Reply.json(hours);
            }
            int shortest = a.prices.get(0).minutes;
            for (Data.Price p : a.prices) shortest = Math.min(shortest, p.minutes);
            LocalDateTime now = LocalDateTime.now();
            for (LocalTime t = a.opens; !t.plusMinutes(shortest).isAfter(a.closes) && !t.isBefore(a.opens);
                 t = t.plusMinutes(a.stepMinutes)) {
                LocalDateTime start = wanted.toLocalDate().atTime(t);
                if (start.isBefore(wanted) || start.isBefore(now)) continue;
                JSONArray zones = new JSONArray();
                for (int zoneId : a.zoneIds) {
                    Data.Zone z = data().zones.get(zoneId);
                    int taken = data().bookingsAt(zoneId, start, shortest);
                    if (taken < z.capacity) {
                        zones.put(new JSONObject().put("IDZona", z.id).put("NombreZona", z.name)
                                .put("SimultaneasOcupadas", taken).put("SimultaneasTotal", z.capacity));
                    }
                }
                if (zones.length() > 0) hours.put(new JSONObject().put("hora", start.format(Data.ISO)).put("listaZonas", zones));
            }
            return StubServer.Reply.json(hours);
        });

        api("GET", "Reservas/GetDetallesNuevaReservaXActividadYPersona", c -> {
            Data.Activity a = data().activities.get(c.intParam("idActividad", -1));
            Data.Person person = data().person(c.intParam("idPersona", -1));
            LocalDateTime start = parseDateTime(c.param("fechaHoraDeseada"));
            int zoneId = c.intParam("idZona", -1);
            String problem = null;
            if (a == null || person == null || start == null || !a.zoneIds.contains(zoneId)) {
                problem = "No se han encontrado la actividad o la zona pedidas";
            } else if (start.isBefore(LocalDateTime.now())) {
                problem = "No se puede reservar una hora pasada";
            }
            JSONArray prices = new JSONArray();
            if (problem == null) {
                for (Data.Price p : a.prices) {
                    if (fits(a, start, p.minutes) && data().free(zoneId, start, p.minutes)) prices.put(priceJson(a, p));
                }
                if (prices.length() == 0) problem = "La zona ya está reservada a esa hora";
            }
            if (problem != null) {
                return StubServer.Reply.json(new JSONObject().put("puedeReservar", false).put("mensaje", problem));
            }
            JSONArray articles = new JSONArray();
            for (Data.Extra e : a.articles) {
                articles.put(new JSONObject().put("idArticulo", e.id).put("nombre", e.name).put("importe", e.amount)
                        .put("esObligatorio", e.mandatory));
            }
            return StubServer.Reply.json(new JSONObject().put("puedeReservar", true).put("mensaje", "")
                    .put("cantidadBonos", a.payWithPass ? data().passSessions(person.id, a.id) : 0)
                    .put("cantidadCredito", person.credit)
                    .put("cantidadBonosCuota", a.payWithFee ? person.feeSessions : 0)
                    .put("permitirPagosPendientes", a.payLater).put("permitirPagarPaypal", a.payByPaypal)
                    .put("permitirPagarTPV", a.payByCard).put("permitirPagarBonos", a.payWithPass)
                    .put("permitirPagarBonosCuota", a.payWithFee)
                    .put("listaPrecios", prices).put("listaArticulos", articles));
        });

        api("PUT", "Reservas/PutIntentarReservarPistaContenedorTPV", this::book);

        api("POST", "Reservas/PostAnularReserva", c -> {
            Data.Reservation r = data().reservations.get(c.intParam("idReserva", -1));
            int personId = c.intParam("idPersona", -1);
            if (r == null || r.cancelled || r.personId != personId || r.centreId != c.intParam("idInstalacion", -1)) {
                return cancelReply(false, "No se ha encontrado la reserva");
            }
            if (!r.start.isAfter(LocalDateTime.now())) return cancelReply(false, "La reserva ya ha comenzado");
            cancel(r);
            return cancelReply(true, "Reserva anulada: " + describe(r));
        });

        rest("POST", "/api/activities/reservation/{id}/pendingpayments", c -> {
            Data.Reservation r = data().reservations.get(c.pathInt("id"));
            if (r == null || r.cancelled || r.personId != c.intParam("personID", -1)) {
                return StubServer.Reply.status(404, "Reserva no encontrada");
            }
            if (r.confirmed) return StubServer.Reply.json(new JSONObject().put("result", 1));
            Data.Charge charge = null;
            for (Data.Charge ch : data().charges.values()) if (ch.reservationId == r.id && !ch.paid()) charge = ch;
            if (charge == null) charge = data().addCharge(r.personId, r.centreId, r.amount, "Reserva " + describe(r), r.id);
            Data.Operation op = PaymentHandler.newOperation(data(), r.personId, r.centreId, charge.amount,
                    charge.description, "cargos", 0);
            op.refs.add(charge.id);
            return StubServer.Reply.json(PaymentHandler.gatewayReply(op));
        });
    }

    private static boolean fits(Data.Activity a, LocalDateTime start, int minutes) {
        LocalTime t = start.toLocalTime();
        return !t.isBefore(a.opens) && !t.plusMinutes(minutes).isAfter(a.closes)
                && t.plusMinutes(minutes).isAfter(t);
    }

    private static JSONObject priceJson(Data.Activity a, Data.Price p) throws JSONException {
        JSONArray supplements = new JSONArray();
        for (Data.Extra e : p.supplements) {
            supplements.put(new JSONObject().put("IDSuplemento", e.id).put("NombreSuplemento", e.name)
                    .put("Importe", e.amount).put("Obligatorio", e.mandatory).put("NumeroPersonas", 1)
                    .put("IDActividadLibreArticulo", e.id).put("IDArticuloImporte", e.id * 10 + p.minutes / 30));
        }
        return new JSONObject().put("duracion", p.minutes)
                .put("importe", p.amount == null ? JSONObject.NULL : p.amount)
                .put("sesiones", p.sessions == null ? JSONObject.NULL : p.sessions)
                .put("sesionesCuota", p.feeSessions == null ? JSONObject.NULL : p.feeSessions)
                .put("listaSuplementos", supplements.length() == 0 ? JSONObject.NULL : supplements);
    }

    private String describe(Data.Reservation r) {
        return data().activities.get(r.activityId).name + ", " + data().zones.get(r.zoneId).name + ", " + r.start.format(SHOWN);
    }

    private static StubServer.Reply ko(String message) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("status", "KO").put("mensaje", message));
    }

    private static StubServer.Reply cancelReply(boolean done, String message) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("reservaRealizada", done).put("mensaje", message));
    }

    /** PutIntentarReservarPistaContenedorTPV: takes the slot if it is free and the payment holds. */
    private StubServer.Reply book(StubServer.Call c) throws JSONException {
        Data d = data();
        int payType = c.intParam("tipoDePago", -1);
        Data.Activity a = d.activities.get(c.intParam("idActividad", -1));
        Data.Person person = d.person(c.intParam("idPersona", -1));
        int zoneId = c.intParam("IDZona", -1);
        LocalDateTime start = parseDateTime(c.param("fechaHoraDeseada"));
        Data.Price price = a == null ? null : a.price(c.intParam("duracion", -1));
        if (a == null || person == null || start == null || price == null || !a.zoneIds.contains(zoneId)
                || a.centreId != c.intParam("idInstalacion", -1)) {
            return ko("No se han encontrado la actividad, la zona o la duración pedidas");
        }
        if (start.isBefore(LocalDateTime.now()) || !fits(a, start, price.minutes)) {
            return ko("No se puede reservar a esa hora");
        }
        if (!d.free(zoneId, start, price.minutes)) return StubServer.Reply.json("ReservaOcupada");

        List<Data.Extra> extras = new ArrayList<>();
        String ids = c.param("idArticulos");
        if (ids != null && !ids.isBlank()) {
            for (String id : ids.split("\\|")) {
                Data.Extra found = null;
                for (Data.Extra e : price.supplements) if (String.valueOf(e.id).equals(id.trim())) found = e;
                for (Data.Extra e : a.articles) if (String.valueOf(e.id).equals(id.trim())) found = e;
                if (found == null) return ko("Suplemento desconocido: " + id);
                extras.add(found);
            }
        }
        for (Data.Extra e : price.supplements) {
            if (e.mandatory && !extras.contains(e)) return ko("Falta el suplemento obligatorio " + e.name);
        }
        double extrasAmount = 0;
        for (Data.Extra e : extras) extrasAmount += e.amount;
        double amount = Math.round(((price.amount == null ? 0 : price.amount) + extrasAmount) * 100) / 100.0;

        boolean withPass = payType == 3 || "true".equalsIgnoreCase(c.param("tieneBono"));
        if (!withPass && payType != 6) {
            // The amount the app computed must be what the server computes (locale decimals accepted).
            double sent;
            try {
                sent = Double.parseDouble(c.param("importeTotal").trim().replace(',', '.'));
            } catch (Exception e) {
                return StubServer.Reply.json("ImporteIncorrecto");
            }
            if (price.amount == null || Math.abs(sent - amount) > 0.005) return StubServer.Reply.json("ImporteIncorrecto");
        }

        Data.Reservation r = new Data.Reservation();
        r.id = d.newId();
        r.personId = person.id;
        r.centreId = a.centreId;
        r.activityId = a.id;
        r.zoneId = zoneId;
        r.start = start;
        r.minutes = price.minutes;
        r.amount = amount;
        r.payType = withPass ? 3 : payType;
        for (Data.Extra e : extras) r.extras.add(e.id);

        if (withPass) {
            // The app asks the same for "Pagar con bono" and "Pagar con cuota" (tieneBono=true): a pass of the
            // activity with enough sessions goes first, else the member's fee sessions where the activity takes them.
            boolean byPass = price.sessions != null && a.payWithPass && d.passSessions(person.id, a.id) >= price.sessions;
            if (payType != 3 && !byPass && price.feeSessions != null && a.payWithFee && person.feeSessions >= price.feeSessions) {
                person.feeSessions -= price.feeSessions.intValue();
                r.payType = 6;
            } else {
                if (price.sessions == null || !a.payWithPass) return ko("Esta reserva no se puede pagar con bono");
                if (!byPass) return ko("No dispone de sesiones de bono suficientes");
                r.passId = takeSessions(d, person, a, price.sessions, start);
            }
            r.confirmed = true;
            d.reservations.put(r.id, r);
            if (extrasAmount > 0) d.addCharge(person.id, a.centreId, extrasAmount, "Suplementos reserva " + describe(r), 0);
            return booked(r);
        }
        switch (payType) {
            case 6:
                if (price.feeSessions == null || !a.payWithFee) return ko("Esta reserva no se puede pagar con la cuota");
                if (person.feeSessions < price.feeSessions) return ko("No dispone de sesiones de cuota suficientes");
                person.feeSessions -= price.feeSessions.intValue();
                r.confirmed = true;
                break;
            case 2:
                if (person.credit < amount) return StubServer.Reply.json("CreditoInsuficiente");
                d.reservations.put(r.id, r);
                d.addCredit(person, -amount, "Pago de reserva " + a.name);
                d.addPayment(person.id, a.centreId, amount, "Reserva " + describe(r), 2);
                r.confirmed = true;
                break;
            case 4:
                if (!a.payLater) return ko("Esta reserva no se puede pagar en recepción");
                d.reservations.put(r.id, r);
                d.addCharge(person.id, a.centreId, amount, "Reserva " + describe(r), r.id);
                break;
            case 5:
                if (amount != 0) return StubServer.Reply.json("ImporteIncorrecto");
                r.confirmed = true;
                break;
            case 0:
            case 1:
                if (payType == 0 ? !a.payByCard : !a.payByPaypal) return ko("Forma de pago no admitida");
                d.reservations.put(r.id, r);
                Data.Charge charge = d.addCharge(person.id, a.centreId, amount, "Reserva " + describe(r), r.id);
                Data.Operation op = PaymentHandler.newOperation(d, person.id, a.centreId, amount, charge.description,
                        "cargos", payType);
                op.refs.add(charge.id);
                JSONObject reply = PaymentHandler.gatewayReply(op).put("status", "ok").put("idReserva", r.id);
                if (payType == 1) reply.put("DS_MERCHANT_MERCHANTCODE", PaymentHandler.paypalUrl(op));
                return StubServer.Reply.json(reply);
            default:
                return ko("Forma de pago no válida");
        }
        d.reservations.put(r.id, r);
        return booked(r);
    }

    private StubServer.Reply booked(Data.Reservation r) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("status", "ok").put("reservaRealizada", true)
                .put("idReserva", r.id).put("mensaje", "Reserva realizada: " + describe(r)));
    }

    /** Takes sessions from the member's passes for the activity, soonest to expire first. */
    private static int takeSessions(Data d, Data.Person person, Data.Activity a, double sessions, LocalDateTime when) {
        int used = 0;
        List<Data.Pass> own = new ArrayList<>();
        for (Data.Pass p : d.passes.values()) {
            if (p.personId == person.id && d.passTypes.get(p.typeId).activityId == a.id && p.sessionsLeft > 0
                    && (p.expires == null || !p.expires.isBefore(d.today))) own.add(p);
        }
        own.sort((x, y) -> x.expires == null ? 1 : y.expires == null ? -1 : x.expires.compareTo(y.expires));
        for (Data.Pass p : own) {
            if (sessions <= 0) break;
            double take = Math.min(sessions, p.sessionsLeft);
            p.sessionsLeft -= take;
            sessions -= take;
            p.uses.add(new String[]{a.name, when.format(Data.ISO)});
            used = p.id;
        }
        return used;
    }

    /** Frees the slot and gives back what was paid from the member's balances. */
    private void cancel(Data.Reservation r) {
        Data d = data();
        r.cancelled = true;
        Data.Person person = d.person(r.personId);
        Data.Activity a = d.activities.get(r.activityId);
        Data.Price price = a.price(r.minutes);
        if (r.confirmed && r.payType == 2) d.addCredit(person, r.amount, "Devolución reserva " + a.name);
        if (r.confirmed && r.payType == 3 && d.passes.containsKey(r.passId)) d.passes.get(r.passId).sessionsLeft += price.sessions;
        if (r.confirmed && r.payType == 6) person.feeSessions += price.feeSessions.intValue();
        d.charges.values().removeIf(ch -> ch.reservationId == r.id && !ch.paid());
    }
}
