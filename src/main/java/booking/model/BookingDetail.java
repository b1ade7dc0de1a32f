/*
 * Holds one customer's booking profile as mutable fields that most callers fill through setters
 * and read through getters. The customer type and installation are kept as references to separate
 * model objects rather than copied. The only derived value is displayName, which chooses a label
 * from the NIF and email each time it is called, so it always reflects the setters that ran last.
 */
package booking.model;

/**
 * A person's profile filled through setters; no field is checked, and contact starts false until
 * setContact is called.
 */
public class BookingDetail {
    
    String lastName;
    String postcode;
    String address;
    /**
     * The client type, whose isEnabled is false if setEnabled was never called.
     */
    CustomerType customerType;
    /**
     * Stored by reference, so later changes made to the same Installation object also show through
     * getInstallation.
     */
    Installation installation;
    String provinceName;
    String phone;
    String firstName;
    String mobileCountryId;
    String sex;
    String allowCommercialNotices;
    /**
     * customerCode and installationId are public fields with no accessors in this class, so
     * callers read and write them directly, and both start at 0.
     */
    public int customerCode;
    public int installationId;
    /**
     * provinceId and personId start at 0 until set, so getProvinceId and getPersonId return 0 for
     * an unset id, the same as for a real id of 0.
     */
    int provinceId;
    int personId;
    String town;
    String lastSignUpDate;
    String email;
    String date;
    String bankAccount;
    String nick;
    String observation;
    String mobile;
    String nif;
    boolean contact = false;
    String zone;

    // Prefers the NIF, falls back to the email, else empty
    public String displayName() {
        
        // Starting from an empty string means the method never returns null: when the NIF and
        // email are both null or empty, the result is an empty string.
        String name = "";
        // Each value is read once through its getter, so a subclass that overrides getNif or
        // getEmail changes the outcome.
        String shortname = getNif();
        String longname = getEmail();
        
        // The comparison ignores case, but it still matches only the empty string, so a blank
        // NIF such as " " counts as present.
        if ((shortname != null) && (!shortname.equalsIgnoreCase("")))
            name = getNif();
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

    public void setMobileCountryId(String mobileCountryId) {
        this.mobileCountryId = mobileCountryId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setAllowCommercialNotices(String allowCommercialNotices) {
        this.allowCommercialNotices = allowCommercialNotices;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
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

    public void setSex(String sex) {
        this.sex = sex;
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

    /**
     * Each String getter returns null until its setter runs, because no String field has an
     * initializer.
     */
    public String getLastName() {
        return lastName;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddress() {
        return address;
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

    public String getMobileCountryId() {
        return mobileCountryId;
    }

    public int getPersonId() {
        return personId;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public String getTown() {
        return town;
    }

    public String getAllowCommercialNotices() {
        return allowCommercialNotices;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNick() {
        return nick;
    }

    public String getNif() {
        return nif;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getBankAccount() {
        return bankAccount;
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

    public String getSex() {
        return sex;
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

    public void setAddress(String address) {
        this.address = address;
    }
}
