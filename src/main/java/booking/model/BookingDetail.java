package booking.model;

/**
 * Booking record filled through setters; no field is checked, and confirmed starts false until
 * setConfirmed is called.
 */
public class BookingDetail {
    
    String color;
    String email;
    String category;
    /**
     * payment holds a CustomerType, whose isEnabled is false if setEnabled was never called.
     */
    CustomerType payment;
    Installation installation;
    String surname;
    String name;
    String title;
    String description;
    String status;
    String reference;
    public int maxItems;
    public int pageSize;
    int index;
    int count;
    String code;
    String phone;
    String fullName;
    String date;
    String summary;
    String subtitle;
    String observation;
    String notes;
    String alias;
    boolean confirmed = false;
    String zone;

    // Prefers the alias, falls back to the full name, else empty
    public String displayName() {
        
        String name = "";
        String shortname = getAlias();
        String longname = getFullName();
        
        // The comparison ignores case, but it still matches only the empty string, so a blank
        // alias such as " " counts as present.
        if ((shortname != null) && (!shortname.equalsIgnoreCase("")))
            name = getAlias();
        else {
            if ((longname != null) && (!longname.equalsIgnoreCase("")))
                name = getFullName();
        }
        
        return name;
    }

    
    public void setInstallation(Installation installation) {
        this.installation = installation;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }



    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayment(CustomerType payment) {
        this.payment = payment;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getColor() {
        return color;
    }

    public String getEmail() {
        return email;
    }

    public String getCategory() {
        return category;
    }

    public Installation getInstallation() {
        return installation;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }

    public String getReference() {
        return reference;
    }

    public String getNotes() {
        return notes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAlias() {
        return alias;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getObservation() {
        return observation;
    }

    public String getZone() {
        return zone;
    }


    public String getSurname() {
        return surname;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public CustomerType getPayment() {
        return payment;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
