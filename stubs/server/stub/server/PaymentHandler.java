package stub.server;

// Stands for the server's payment side. The card gateway (Redsys, PayPal) is a payment service and is not
// rebuilt here: for the amount due the server makes and records an operation, signed as Redsys asks
// (DS_SIGNATURE, DS_MERCHANTPARAMETERS, DS_SIGNATUREVERSION, with the public test merchant) and offered as
// the app's TpvRequest (result 0: post body to url); the operation is paid when the browser reaches the ok
// URL (/url_ok.aspx), which the gateway sends it to. Also: charges paid by card (tpv/*,
// /api/person/{id}/pendingpayments), buying a pass (Bonos/*) or credit (Creditos/*), and the receipt PDF of
// a payment (/api/payment/receipt).

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class PaymentHandler extends StubServer.Handler {

    /** Redsys's published test merchant and its key, and its test gateway. */
    static final String MERCHANT_CODE = "999008881";
    static final String MERCHANT_KEY = "sq7HjrUOBfKmC576ILgskD5srU870gJ7";
    static final String GATEWAY = "https://sis-t.redsys.es:25443/sis/realizarPago";
    static final String SIGNATURE_VERSION = "HMAC_SHA256_V1";

    private static int orders = 1000;

    /** Records a new operation for the amount due. */
    static Data.Operation newOperation(Data d, int personId, int centreId, double amount, String concept,
                                       String kind, int payType) {
        Data.Operation op = new Data.Operation();
        op.order = String.format("%04d%08d", d.today.getYear() % 10000, ++orders);
        op.personId = personId;
        op.centreId = centreId;
        op.amount = amount;
        op.concept = concept;
        op.kind = kind;
        op.payType = payType;
        d.operations.put(op.order, op);
        return op;
    }

    static String paypalUrl(Data.Operation op) {
        // The token here is just the order number, while PayPal's checkout only knows tokens it
        // issued itself when an order was created through its API, so this link opens no real
        // checkout.
        return "https://www.sandbox.paypal.com/checkoutnow?token=" + op.order;
    }

    /** The operation as the app takes it: TpvRequest (result/url/body) and the signed Redsys fields. */
    static JSONObject gatewayReply(Data.Operation op) throws JSONException {
        String parameters = Base64.getEncoder().encodeToString(new JSONObject()
                .put("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(op.amount * 100)))
                .put("DS_MERCHANT_ORDER", op.order)
                .put("DS_MERCHANT_MERCHANTCODE", MERCHANT_CODE)
                .put("DS_MERCHANT_CURRENCY", "978")
                .put("DS_MERCHANT_TRANSACTIONTYPE", "0")
                .put("DS_MERCHANT_TERMINAL", "1")
                .put("DS_MERCHANT_PRODUCTDESCRIPTION", op.concept)
                .put("DS_MERCHANT_URLOK", op.okUrl())
                .put("DS_MERCHANT_URLKO", op.koUrl())
                .toString().getBytes(StandardCharsets.UTF_8));
        String signature = sign(op.order, parameters);
        String body = "Ds_SignatureVersion=" + enc(SIGNATURE_VERSION) + "&Ds_MerchantParameters=" + enc(parameters)
                + "&Ds_Signature=" + enc(signature);
        return new JSONObject().put("result", 0).put("url", GATEWAY).put("body", body)
                .put("DS_SIGNATURE", signature).put("DS_MERCHANTPARAMETERS", parameters)
                .put("DS_SIGNATUREVERSION", SIGNATURE_VERSION).put("order", op.order)
                .put("importe", Data.money(op.amount));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Redsys HMAC_SHA256_V1: the order, 3DES-encrypted with the merchant key, keys an HMAC of the parameters. */
    static String sign(String order, String parameters) {
        try {
            byte[] orderBytes = Arrays.copyOf(order.getBytes(StandardCharsets.UTF_8), (order.length() + 7) / 8 * 8);
            Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(MERCHANT_KEY), "DESede"),
                    new IvParameterSpec(new byte[8]));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(des.doFinal(orderBytes), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(parameters.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What paying an operation does. */
    static void complete(Data d, Data.Operation op) {
        if (op.paid()) return;
        op.status = "pagada";
        Data.Payment pay = d.addPayment(op.personId, op.centreId, op.amount, op.concept, op.payType);
        op.paymentId = pay.id;
        switch (op.kind) {
            case "cargos":
                for (int id : op.refs) {
                    Data.Charge ch = d.charges.get(id);
                    if (ch == null) continue;
                    ch.paymentId = pay.id;
                    Data.Reservation r = d.reservations.get(ch.reservationId);
                    if (r != null) r.confirmed = true;
                }
                break;
            case "bono":
                Data.PassType t = d.passTypes.get(op.passTypeId);
                Data.Pass pass = new Data.Pass();
                pass.id = d.newId();
                pass.typeId = t.id;
                pass.personId = op.personId;
                pass.expires = d.today.plusDays(t.expiryDays);
                pass.sessionsTotal = t.sessions;
                pass.sessionsLeft = t.sessions;
                d.passes.put(pass.id, pass);
                break;
            case "credito":
                d.addCredit(d.person(op.personId), op.amount, "Recarga de crédito");
                break;
            default:
                break;
        }
    }

    /** Ids in a list the app sends ("1,2", "1|2", "1;2"). */
    static List<Integer> ids(String list) {
        List<Integer> ids = new ArrayList<>();
        if (list == null) return ids;
        for (String s : list.split("[,;|\\s]+")) {
            if (!s.isEmpty()) ids.add(PersonHandler.parseInt(s));
        }
        return ids;
    }

    private static StubServer.Reply refused(String message) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("result", -1).put("status", "KO").put("mensaje", message));
    }

    @Override
    void register() {
        api("GET", "Pagos/GetPagosXPersona", c -> {
            int personId = c.intParam("idPersona", -1), centreId = c.intParam("idInstalacion", -1);
            JSONArray pending = new JSONArray(), paid = new JSONArray();
            for (Data.Charge ch : data().charges.values()) {
                if (ch.personId == personId && ch.centreId == centreId && !ch.paid()) pending.put(ch.json());
            }
            List<Data.Payment> done = new ArrayList<>();
            for (Data.Payment p : data().payments.values()) if (p.personId == personId && p.centreId == centreId) done.add(p);
            done.sort((x, y) -> y.date.compareTo(x.date));
            for (Data.Payment p : done) paid.put(p.json());
            return StubServer.Reply.json(new JSONObject().put("listaPagosPendientes", pending).put("listaPagosRealizados", paid));
        });

        api("GET", "Pagos/GetDetallesPago", c -> {
            Data.Payment p = data().payments.get(c.intParam("idFactura", -1));
            if (p == null || p.personId != c.intParam("idPersona", -1) || p.centreId != c.intParam("idInstalacion", -1)) {
                return StubServer.Reply.text("application/json; charset=utf-8", "null");
            }
            return StubServer.Reply.json(p.detailJson());
        });

        api("GET", "Bonos/GetBonosXPersona", c -> {
            int personId = c.intParam("idPersona", -1), centreId = c.intParam("idInstalacion", -1);
            JSONArray own = new JSONArray(), onSale = new JSONArray();
            for (Data.Pass p : data().passes.values()) {
                if (p.personId == personId && data().passTypes.get(p.typeId).centreId == centreId) own.put(p.json(data()));
            }
            for (Data.PassType t : data().passTypes.values()) if (t.centreId == centreId) onSale.put(t.json());
            return StubServer.Reply.json(new JSONObject().put("listaBonos", own).put("listaBonosALaVenta", onSale));
        });

        api("GET", "Creditos/GetCreditosXPersona", c -> {
            Data.Person p = data().person(c.intParam("idPersona", -1));
            if (p == null || p.centreId != c.intParam("idInstalacion", -1)) {
                return StubServer.Reply.text("application/json; charset=utf-8", "null");
            }
            List<Data.CreditMove> moves = new ArrayList<>();
            for (Data.CreditMove m : data().creditMoves) if (m.personId == p.id) moves.add(m);
            moves.sort((x, y) -> y.date.compareTo(x.date));
            JSONArray list = new JSONArray();
            for (Data.CreditMove m : moves) list.put(m.json());
            return StubServer.Reply.json(new JSONObject().put("cantidadCredito", p.credit).put("listaCreditos", list));
        });

        // The charges the member picked, by IDNotaDeCargo.
        api("PUT", "tpv/PutGenerarOperacionYContenedorTPV", c -> payCharges(c.intParam("idPersona", -1),
                c.intParam("idInstalacion", -1), ids(c.param("notasDeCargo")), false, c.intParam("tipoDePago", 0)));

        // The charges the member picked, by IDMovimiento.
        rest("POST", "/api/person/{id}/pendingpayments", c -> payCharges(c.pathInt("id"),
                c.intParam("installationid", -1), ids(c.param("paymentsList")), true, c.intParam("paymentType", 0)));

        api("PUT", "Bonos/PutComprarBonoContenedorTPV", c -> {
            Data d = data();
            Data.Person p = d.person(c.intParam("idPersona", -1));
            Data.PassType t = null;
            for (Data.PassType pt : d.passTypes.values()) {
                if (pt.id == c.intParam("idBono", -1) || pt.priceId == c.intParam("idBonoImporte", -1)) t = pt;
            }
            if (p == null || t == null || t.centreId != c.intParam("idInstalacion", -1)) return refused("Bono no encontrado");
            Data.Operation op = newOperation(d, p.id, t.centreId, t.amount, "Compra " + t.name, "bono",
                    c.intParam("tipoDePago", 0));
            op.passTypeId = t.id;
            return StubServer.Reply.json(gatewayReply(op));
        });

        api("PUT", "Creditos/PutComprarCreditoContenedorTPV", c -> {
            Data.Person p = data().person(c.intParam("idPersona", -1));
            double amount;
            try {
                amount = Double.parseDouble(c.param("importe").trim().replace(',', '.'));
            } catch (Exception e) {
                amount = 0;
            }
            if (p == null || p.centreId != c.intParam("idInstalacion", -1)) return refused("Persona no encontrada");
            if (amount <= 0) return refused("Importe incorrecto");
            Data.Operation op = newOperation(data(), p.id, p.centreId, amount, "Recarga de crédito", "credito",
                    c.intParam("tipoDePago", 0));
            return StubServer.Reply.json(gatewayReply(op));
        });

        for (String method : new String[]{"GET", "POST"}) {
            rest(method, "/url_ok.aspx", c -> {
                Data.Operation op = operationOf(c);
                if (op == null) return page("Operación desconocida", "No se ha encontrado la operación.");
                complete(data(), op);
                return page("Pago realizado", "Se ha realizado el pago de " + Data.money(op.amount) + " €: " + op.concept);
            });
            rest(method, "/url_ko.aspx", c -> {
                Data.Operation op = operationOf(c);
                if (op != null && !op.paid()) op.status = "denegada";
                return page("Pago no realizado", "El pago no se ha realizado.");
            });
        }

        rest("GET", "/api/payment/receipt", c -> {
            Data.Payment pay = null;
            String receipt = c.param("receipt");
            for (Data.Payment p : data().payments.values()) {
                if (String.valueOf(p.id).equals(receipt) || p.receiptCode.equals(receipt)) pay = p;
            }
            if (pay == null || pay.personId != c.intParam("personid", -1) || pay.centreId != c.intParam("installationid", -1)) {
                return StubServer.Reply.status(404, "Recibo no encontrado");
            }
            Data.Person person = data().person(pay.personId);
            return StubServer.Reply.bytes("application/pdf", pdf(new String[]{
                    data().centres.get(pay.centreId).name,
                    "Recibo " + pay.receiptCode,
                    "Fecha: " + pay.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
                    "Cliente: " + person.fullName() + " (" + person.nif + ")",
                    "Concepto: " + pay.concept,
                    "Base imponible: " + Data.money(pay.base()) + " EUR",
                    "IVA " + (int) pay.vatRate + "%: " + Data.money(pay.amount - pay.base()) + " EUR",
                    "Total: " + Data.money(pay.amount) + " EUR"}))
                    .header("Content-Disposition", "attachment; filename=recibo_" + pay.receiptCode + ".pdf");
        });
    }

    private StubServer.Reply payCharges(int personId, int centreId, List<Integer> ids, boolean byMovement, int payType) throws JSONException {
        Data d = data();
        List<Data.Charge> picked = new ArrayList<>();
        for (Data.Charge ch : d.charges.values()) {
            if (ch.personId == personId && ch.centreId == centreId && !ch.paid()
                    && ids.contains(byMovement ? ch.movementId : ch.id)) picked.add(ch);
        }
        if (picked.isEmpty() || picked.size() != ids.size()) return refused("No hay pagos pendientes con esos datos");
        double total = 0;
        StringBuilder concept = new StringBuilder();
        for (Data.Charge ch : picked) {
            total += ch.amount;
            concept.append(concept.length() == 0 ? "" : "; ").append(ch.description);
        }
        Data.Operation op = newOperation(d, personId, centreId, Math.round(total * 100) / 100.0, concept.toString(),
                "cargos", payType);
        for (Data.Charge ch : picked) op.refs.add(ch.id);
        return StubServer.Reply.json(gatewayReply(op));
    }

    /** The operation named by ?order=, or by the Ds_MerchantParameters the gateway adds. */
    private Data.Operation operationOf(StubServer.Call c) {
        String order = c.param("order");
        if (order == null && c.param("Ds_MerchantParameters") != null) {
            try {
                JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(
                        c.param("Ds_MerchantParameters").replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8));
                order = p.optString("Ds_Order", p.optString("DS_MERCHANT_ORDER"));
            } catch (Exception ignored) {
            }
        }
        return order == null ? null : data().operations.get(order);
    }

    private static StubServer.Reply page(String title, String text) {
        return StubServer.Reply.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    /** A one-page PDF with these lines. */
    static byte[] pdf(String[] lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                null};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            if (objects[i] != null) {
                write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
            } else {
                write(out, (i + 1) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
                out.writeBytes(content);
                write(out, "endstream\nendobj\n");
            }
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
