/*
 * Parses the server's login reply into a result code, message, permission flag and optional
 * customer profile, and turns any parse failure into a fixed error state.
 */
package app.booking;

import org.json.JSONObject;

import app.net2.CustomerParser;
import booking.model.BookingDetail;

public class LoginResponse
{
	public int code;
	public String message;
	public boolean success;

	// parsed from "Persona" when the server sends it
	public BookingDetail profile;

	public LoginResponse(String json) {
		try {
			JSONObject o = new JSONObject(json);

			code = o.getInt("Codigo");

			if (!o.isNull("Mensaje"))
				message = o.getString("Mensaje");
			else
				message = "";

			success = o.getBoolean("LoginPermitido");

			if (!o.isNull("Persona")) {
				CustomerParser customerParser = new CustomerParser();
				profile = customerParser.parseCustomerObject(o.getJSONObject("Persona"));
			}
		} catch (Exception e) {

			// Any failure, including a missing Codigo or LoginPermitido, lands here and refuses
			// the login with code -1 and a fixed user-facing message.
			code = -1;
			success = false;
			message = "Ha ocurrido un error inesperado al intentar entrar, por favor, contacte con tu centro";
		}

	}
}
