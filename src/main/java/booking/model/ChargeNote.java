/*
 * Builds a charge note from one JSON object in its constructor, copying the note id, amount,
 * description, date and movement id into fields through the matching setters. The amount is kept
 * as the raw JSON string, not as a number, so any format the server sends is kept as it came.
 */
package booking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeNote {
    
    String description;
    String date;
    int movementId;
    int chargeNoteId;
    String amount;
    
    public ChargeNote(JSONObject chargeNote) {
        
        // Keys are read in this order, and the first missing or mistyped key throws. The catch
        // only prints the trace, so fields read before the failure keep their values, the rest
        // stay null or 0, and construction still completes.
        try {
            setChargeNoteId(chargeNote.getInt("IDNotaDeCargo"));
            setAmount(chargeNote.getString("Importe"));
            setDescription(chargeNote.getString("Descripcion"));
            setDate(chargeNote.getString("Fecha"));
            setMovementId(chargeNote.getInt("IDMovimiento"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getMovementId() {
        return movementId;
    }

    public int getChargeNoteId() {
        return chargeNoteId;
    }

    public String getAmount() {
        return amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMovementId(int movementId) {
        this.movementId = movementId;
    }

    public void setChargeNoteId(int chargeNoteId) {
        this.chargeNoteId = chargeNoteId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
