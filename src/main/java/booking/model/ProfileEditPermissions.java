/*
 * Turns a JSON object into public boolean flags that say which profile fields may be edited and
 * which confirmations to ask for. parseJson must run before the flags mean anything; until then
 * each flag is false, Java's default. Required keys are read first and the three optional
 * confirmation keys last, so a failure in a required key stops the whole parse there.
 */
package booking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditPermissions {
    
    public boolean editName;
    public boolean editSurname;
    public boolean editNif;
    public boolean editAddress;
    public boolean editTown;
    public boolean editPostalCode;
    public boolean editProvinceId;
    public boolean editBirthDate;
    public boolean editMobile;
    public boolean editPhone;
    public boolean editEmail;
    public boolean editGender;
    public boolean editPassword;
    public boolean editBankAccount;
    public boolean editNick;
    public boolean onlyShowMandatoryFields;
    public boolean askMailingConfirmation;
    public boolean askSocialConfirmation;
    public boolean askThirdPartyConfirmation;
    

    public void parseJson(String json) {
        JSONObject cEditPermissions = null;
        try {
            // A malformed string throws here, before any flag changes, so every flag keeps its
            // earlier value.
            cEditPermissions = new JSONObject(json);
            // If a required key is missing or not a boolean, getBoolean throws and the catch
            // prints the trace. Every later flag, including the optional ones, then keeps its
            // value from before this call.
            editName = cEditPermissions.getBoolean("EditarNombre");
            editSurname = cEditPermissions.getBoolean("EditarApellidos");
            editNif = cEditPermissions.getBoolean("EditarNIF");
            editAddress = cEditPermissions.getBoolean("EditarDireccion");
            editTown = cEditPermissions.getBoolean("EditarLocalidad");
            editPostalCode = cEditPermissions.getBoolean("EditarCp");
            editProvinceId = cEditPermissions.getBoolean("EditarIDProvincia");
            editBirthDate = cEditPermissions.getBoolean("EditarFechaDeNacimiento");
            editMobile = cEditPermissions.getBoolean("EditarMovil");
            editPhone = cEditPermissions.getBoolean("EditarTelefono");
            editEmail = cEditPermissions.getBoolean("EditarEmail");
            editGender = cEditPermissions.getBoolean("EditarSexo");
            editPassword = cEditPermissions.getBoolean("EditarContasenia");
            editBankAccount = cEditPermissions.getBoolean("EditarCuentaBanco");
            editNick = cEditPermissions.getBoolean("EditarNick");
            
            // This key is required too, unlike the three that follow.
            onlyShowMandatoryFields = cEditPermissions.getBoolean("SoloMostrarCamposObligatorios");
            // The confirmation flags are optional and default to false
            askMailingConfirmation = false;
            // has() guards each optional key, so its absence is not an error, but a present key
            // with a non-boolean value still throws.
            if (cEditPermissions.has("PedirConfirmacionMailing"))
                askMailingConfirmation = cEditPermissions.getBoolean("PedirConfirmacionMailing");
            // Resetting to false on each call means a second parse without this key clears a true
            // value left by an earlier parse.
            askSocialConfirmation = false;
            if (cEditPermissions.has("PedirConfirmacionRedes"))
                askSocialConfirmation = cEditPermissions.getBoolean("PedirConfirmacionRedes");
            // Same reset as above, so the flag is true only when the current JSON says so.
            askThirdPartyConfirmation = false;
            if (cEditPermissions.has("PedirConfirmacionTerceros"))
                askThirdPartyConfirmation = cEditPermissions.getBoolean("PedirConfirmacionTerceros");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

}
