package app.booking;

/** The centre's sign-up and password recovery pages (RecuperarDatosApp/GetDatosInstalacion). */
public class RecoveryUrls {
    /**
     * Both start null until they are filled from the centre's data.
     */
    public String signUpUrl;
    public String recoverPasswordUrl;
}
