package booking.model;

/**
 * A person's profile filled through setters; no field is checked, and contact starts false until
 * setContact is called.
 */
public class BookingDetail {
    
    String lastName;
    String postcode;
    String category;
    /**
     * The client type, whose isEnabled is false if setEnabled was never called.
     */
    CustomerType customerType;
    Installation installation;
    String provinceName;
    String phone;
    String firstName;
    String description;
    String status;
    String reference;
    public int customerCode;
    public int installationId;
    int index;
    int personId;
    String code;
    String lastSignUpDate;
    String email;
    String date;
    String summary;
    String subtitle;
    String observation;
    String notes;
    String alias;
    boolean contact = false;
    String zone;

    // Prefers the alias, falls back to the email, else empty
    public String displayName() {
        
        String name = "";
        String shortname = getAlias();
        String longname = getEmail();
        
        // The comparison ignores case, but it still matches only the empty string, so a blank
        // alias such as " " counts as present.
        if ((shortname != null) && (!shortname.equalsIgnoreCase("")))
            name = getAlias();
        else {
            if ((longname != null) && (!longname.equalsIgnoreCase("")))
                name = getEmail();
        }
        
        return name;
    }

    
    public void setInstallation(Installation installation) {
        this.installation = installation;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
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

    public void setFirstName(String firstName) {
        this.firstName = firstName;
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



    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    public void setLastSignUpDate(String lastSignUpDate) {
        this.lastSignUpDate = lastSignUpDate;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCategory() {
        return category;
    }

    public Installation getInstallation() {
        return installation;
    }

    public String getEmail() {
        return email;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getPersonId() {
        return personId;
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

    public String getFirstName() {
        return firstName;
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


    public String getProvinceName() {
        return provinceName;
    }

    public String getStatus() {
        return status;
    }

    public String getPhone() {
        return phone;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
