/*
 * Holds an installation's details in package-private fields set through setters. Strings stay null
 * and ints 0 until their setters run, and each setter stores its value as given.
 */
package booking.model;

public class Installation {
    

    String name;
    String type;
    String address;
    String region;
    String city;
    String zip;
    /**
     * number and capacity are plain ints with no bounds check, so zero or negative values are
     * kept.
     */
    int number;
    int capacity;
    String email;
    
    

    
    
    /**
     * Returns null when setRegion was never called; the other String getters behave the same way.
     */
    public String getRegion() {
        return region;
    }


    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setNumber(int number) {
        this.number = number;
    }

}
