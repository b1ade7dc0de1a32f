package booking.model;

/**
 * Plain holder for a venue's type, location, number and label, with no parsing or validation.
 */
public class Venue {
    

    String type;
    String location;
    int number;
    String label;
    
    

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public int getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    

}
