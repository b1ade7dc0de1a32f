/*
 * Holds one country record filled by parseJson from a JSON string with the keys idPais, codigo,
 * nombre and prefijoTelefono.
 */
package app.booking;

import org.json.JSONException;
import org.json.JSONObject;

public class Country
{
	public int countryId;
	public String code;
	public String name;
	public String phonePrefix;

	public void parseJson(String json)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			countryId = jsonObject.getInt("idPais");
			code = jsonObject.getString("codigo");
			name = jsonObject.getString("nombre");
			phonePrefix = jsonObject.getString("prefijoTelefono");
		} catch (JSONException e)
		{
			// A missing key stops parsing, so earlier fields keep their new values and later ones
			// keep their old values.
			e.printStackTrace();
		}
	}

	public int getCountryId()
	{
		return countryId;
	}

	public String getName()
	{
		return name;
	}

	public String getPhonePrefix()
	{
		return phonePrefix;
	}
}
