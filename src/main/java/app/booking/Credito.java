/*
 * Builds one credit movement from a JSON object and keeps each date twice: raw, and in a display
 * form where the T between date and time becomes a line break.
 */
package app.booking;

import org.json.JSONObject;

public class Credito
{
	public String		displayDate;
	public String		rawDate;
	public float		amount;
	public String		rawExpiry;
	public String		displayExpiry;
	public String		movementType;

	public Credito (JSONObject o)
	{
		try
		{
			// A null or absent Fecha gives empty strings rather than null, and FechaDeCaducidad
			// below follows the same rule.
			if (!o.isNull ("Fecha"))
			{
				rawDate = o.getString("Fecha");
				displayDate = rawDate.replace("T", " \n ");
			}
			else
			{
				rawDate = "";
				displayDate = "";
			}

			// Without Importe, amount keeps its default of 0.
			if (!o.isNull("Importe"))
				amount = (float)o.getDouble("Importe");

			if (!o.isNull("FechaDeCaducidad"))
			{
				rawExpiry = o.getString("FechaDeCaducidad");
				displayExpiry = rawExpiry.replace("T", " \n ");
			}
			else
			{
				rawExpiry = "";
				displayExpiry = "";
			}
			
			if (!o.isNull("TipoDeMovimiento"))
				movementType = o.getString("TipoDeMovimiento");
		}
		catch (Exception ex) {}
	}
	
	public Credito ()
	{
	
	}
}
