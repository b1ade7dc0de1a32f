/*
 * Reads one seat's ids, grid row and column, name and reserved flag from a JSON object in its
 * constructor. The fields are private and the class has no setters, so a seat keeps the values it
 * was built with.
 */
package booking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Seat {
    
  
    private int seatId;
    private int zoneId;
    private int typeId;
    private int row;
    private int column;
    private String name;
    private boolean reserved;
    
    

    public Seat(JSONObject seat) {
        
        // The first missing or mistyped key throws, and the catch prints it. Fields read before
        // the failure keep their values and the rest keep their defaults.
        try {
            seatId = seat.getInt("IDPlaza");
            zoneId = seat.getInt("IDZona");
            typeId = seat.getInt("IDTipoDePlaza");
            row = seat.getInt("Fila");
            column = seat.getInt("Columna");
            name = seat.getString("Nombre");
            reserved = seat.getBoolean("EstaReservada");
            
        } catch (JSONException ex) {
            ex.printStackTrace();
            
        }        
    }

    /**
     * Gives a seat with ids, row and column all 0, a null name and reserved false.
     */
    public Seat() {
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getSeatId() {
        return seatId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public boolean isReserved() {
        return reserved;
    }


}
