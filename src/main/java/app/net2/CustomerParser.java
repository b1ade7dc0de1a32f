/*
 * Turns server JSON into booking model objects: one customer record into a BookingDetail,
 * transaction arrays into Venue lists and pending-payment arrays into ChargeNote lists. The public
 * methods hand each object to a private parser, and the customer parser calls the address and
 * customer-type parsers for nested data. Parsers report failure by returning null instead of
 * throwing, so callers must expect null results or null list entries. Both list methods write each
 * element they read into the shared lastObject field.
 */
package app.net2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import booking.model.BookingDetail;
import booking.model.ChargeNote;
import booking.model.Installation;
import booking.model.CustomerType;
import booking.model.Venue;

@Deprecated
public class CustomerParser {

    /**
     * Holds the last element taken from an array by either list method; it is overwritten on each
     * read and never reset between calls.
     */
    JSONObject lastObject;

    /**
     * All four keys are required: a missing key, or an ID that isn't numeric, makes getInt or
     * getString throw, and the whole Venue becomes null instead of being returned half filled.
     */
    private Venue parseTransaction(JSONObject objeto) {
        Venue model = new Venue();
        try {
            model.setNumber(objeto.getInt("ID"));
            model.setAmount(objeto.getString("Importe"));
            model.setDescription(objeto.getString("FC"));
            model.setDate(objeto.getString("Fecha"));
        } catch (JSONException e) {
            model = null;
        }
        return model;
    }

    /**
     * isNull is true both for an absent key and for a JSON null, so such fields are left unset.
     * Fields read before the first inner try share the outer catch, so one present but unreadable
     * value there, such as a non-numeric Codigo, makes the whole result null. Later blocks have
     * their own catch and only clear their own field.
     */
    private BookingDetail parseCustomer(JSONObject objeto) {
        BookingDetail model = new BookingDetail();
        try {
            if(!objeto.isNull("IDProvincia")){
                model.setProvinceId(objeto.getInt("IDProvincia"));
            }
            if(!objeto.isNull("Codigo")){
                model.customerCode = objeto.getInt("Codigo");
            }
            if(!objeto.isNull("IDInstalacion")){
                model.installationId = objeto.getInt("IDInstalacion");
            }

            if(!objeto.isNull("Nombre")){
                model.setFirstName(objeto.getString("Nombre"));
            }
            if(!objeto.isNull("Apellidos")){
                model.setLastName(objeto.getString("Apellidos"));
            }
            if(!objeto.isNull("Nif")){
                model.setNif(objeto.getString("Nif"));
            }
            if(!objeto.isNull("FechaDeNacimiento")) {
                model.setDate(objeto.getString("FechaDeNacimiento"));
            }
            if(!objeto.isNull("Localidad")){
                model.setTown(objeto.getString("Localidad"));
            }
            if(!objeto.isNull("Cp")){
                model.setPostcode(objeto.getString("Cp"));
            }

            // Bank, branch, check digits and account number are joined into one value.
            if(!objeto.isNull("CodBanco")){
                // Only CodBanco is checked, so if it is present but one of the other three keys is
                // absent, getString throws and the whole customer becomes null. For example "1234"
                // + "5678" + "90" + "1234567890" gives one 20-character value.
                model.setBankAccount(objeto.getString("CodBanco")
                        + objeto.getString("CodSucursal")
                        + objeto.getString("Dc")
                        + objeto.getString("NumeroDeCuenta"));
            }
            if(!objeto.isNull("IDPaisMovil")){
                model.setMobileCountryId(objeto.getString("IDPaisMovil"));
            }
            if(!objeto.isNull("Movil")){
                model.setMobile(objeto.getString("Movil"));
            }
            if(!objeto.isNull("Telefono1")){
                model.setPhone(objeto.getString("Telefono1"));
            }
            if(!objeto.isNull("Email")){
                model.setEmail(objeto.getString("Email"));
            }
            if(!objeto.isNull("Sexo")) {
                model.setSex(objeto.getString("Sexo"));
            }
            if(!objeto.isNull("Direccion")) {
                model.setAddress(objeto.getString("Direccion"));
            }

            if(!objeto.isNull("Nick")){
                model.setNick(objeto.getString("Nick"));
            }

            try {
                if(!objeto.isNull("Provincias")){
                    // If Provincias isn't an object or has no Nombre, only the province name is
                    // cleared and parsing goes on.
                    model.setProvinceName(objeto.getJSONObject("Provincias").getString("Nombre"));
                }
            } catch (Exception e) {
                model.setProvinceName(null);
            }

            // The catch here is empty, so a failure keeps whatever was already set.
            // setContact(true) runs before IDContacto is read, so a record with neither id is
            // still marked as a contact but gets no person id.
            try {
                if(!objeto.isNull("UltimaFechaDeAlta")){
                    model.setLastSignUpDate(objeto.getString("UltimaFechaDeAlta"));
                }
                if(!objeto.isNull("IDPersona")){
                    model.setPersonId(objeto.getInt("IDPersona"));
                }else{
                    // When IDPersona is null the record is treated as a contact: it is marked
                    // as such and its person id is read from IDContacto.
                    model.setContact(true);
                    model.setPersonId(objeto.getInt("IDContacto"));
                }
            } catch (Exception e) {
            }

            // A full TiposDeClientes object takes priority. Otherwise only the id is filled,
            // from IDTipoDeCliente.
            try {
                if(!objeto.isNull("TiposDeClientes")){
                    // parseCustomerType returns null on its own errors, so a malformed
                    // TiposDeClientes object also leaves the customer type null.
                    model.setCustomerType(parseCustomerType(objeto.getJSONObject("TiposDeClientes")));
                }else if(!objeto.isNull("IDTipoDeCliente")){

                    CustomerType customerType = new CustomerType();

                    customerType.setId(objeto.getInt("IDTipoDeCliente"));

                    model.setCustomerType(customerType);
                }
            } catch (Exception e) {
                model.setCustomerType(null);
            }

            try {
                if(!objeto.isNull("PersonasDirecciones")){
                    // Only the first address entry is used; an empty array makes getJSONObject(0)
                    // throw, which leaves the installation null.
                    model.setInstallation(parseAddress(objeto.getJSONArray("PersonasDirecciones").getJSONObject(0)));
                }
            } catch (Exception e) {
                model.setInstallation(null);
            }

            // Each of the three permission values is stored as the string given, and each has its
            // own try, so a bad value clears only that field.
            try {
                if(!objeto.isNull("PermitirNotificacionesComercialesLOPD")){
                    model.setAllowCommercialNotices(objeto.getString("PermitirNotificacionesComercialesLOPD"));
                }
            } catch (Exception e) {
                model.setAllowCommercialNotices(null);
            }

            try {
                if(!objeto.isNull("PermitirCompartirEnRedesSociales")){
                    model.setZone(objeto.getString("PermitirCompartirEnRedesSociales"));
                }
            } catch (Exception e) {
                model.setZone(null);
            }

            try {
                if(!objeto.isNull("PermitirCompartirDatosATerceros")){
                    model.setObservation(objeto.getString("PermitirCompartirDatosATerceros"));
                }
            } catch (Exception e) {
                model.setObservation(null);
            }

        } catch (JSONException e) {
            model = null;
        }
        return model;
    }

    /**
     * All nine keys are required; one missing key, or a non-numeric value for either int key,
     * makes the whole Installation null.
     */
    private Installation parseAddress(JSONObject objeto) {
        Installation model = new Installation();
        try {
            model.setCapacity(objeto.getInt("IDPersonaDireccion"));
            model.setNumber(objeto.getInt("TipoDeDireccion"));
            model.setName(objeto.getString("IDTipoDeVia"));
            model.setType(objeto.getString("NombreVia"));
            model.setAddress(objeto.getString("Numero"));
            model.setCity(objeto.getString("Piso"));
            model.setZip(objeto.getString("Puerta"));
            model.setRegion(objeto.getString("Bloque"));
            model.setEmail(objeto.getString("Escalera"));

        } catch (JSONException e) {
            model = null;
        }
        return model;
    }

    /**
     * Every key before the flag is read as an int, so one missing or non-numeric value makes the
     * whole CustomerType null. The flag defaults to false; has is true even when the key holds a
     * JSON null, and then getBoolean throws and the result is null too.
     */
    private CustomerType parseCustomerType(JSONObject objeto) {
        CustomerType settings = new CustomerType();
        try {
            settings.setId(objeto.getInt("IDTipoDeCliente"));
            settings.setRank(objeto.getInt("NIF"));
            settings.setWidth(objeto.getInt("NombreYApellidos"));
            settings.setHeight(objeto.getInt("Nick"));
            settings.setSpan(objeto.getInt("Sexo"));
            settings.setDepth(objeto.getInt("FechaDeNacimiento"));
            settings.setWeight(objeto.getInt("Direccion"));
            settings.setSpeed(objeto.getInt("Localidad"));
            settings.setOffset(objeto.getInt("Cp"));
            settings.setMarker(objeto.getInt("Provincia"));
            settings.setLimit(objeto.getInt("Movil"));
            settings.setStep(objeto.getInt("Telefono1"));
            settings.setMode(objeto.getInt("Email"));
            settings.setEnabled(false);
            if (objeto.has("PermitirAnadirNuevosFamiliaresEnCursillosWeb")){
                settings.setEnabled(objeto.getBoolean("PermitirAnadirNuevosFamiliaresEnCursillosWeb"));
            }
        } catch (JSONException e) {
            settings = null;
        }
        return settings;
    }

    /**
     * Each element is passed whole to the ChargeNote constructor. A JSONException, such as an
     * element that isn't an object, ends the loop, and the entries gathered so far are returned.
     */
    public List<ChargeNote> parsePendingPayments(JSONArray jarray) {
        List<ChargeNote> list = new ArrayList<>();

        int i = 0;
        try {
            for (i = 0; i < jarray.length(); i++) {
                lastObject = jarray.getJSONObject(i);
                ChargeNote model = new ChargeNote(lastObject);
                list.add(model);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public List<Venue> parseTransactions(JSONArray jarray) {
        List<Venue> list = new ArrayList<>();

        Venue model = new Venue();
        int i = 0;
        try {
            for (i = 0; i < jarray.length(); i++) {
                lastObject = jarray.getJSONObject(i);
                // parseTransaction catches its own errors and returns null, so a bad record adds a
                // null entry; only a non-object element stops the loop.
                model = parseTransaction(lastObject);
                list.add(model);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public BookingDetail parseCustomerObject(JSONObject jObj) {
        return parseCustomer(jObj);
    }
}
