/*
 * Stores four values exactly as given through paired setters and getters. number starts at 0 and
 * the strings start as null.
 */
package booking.model;

/**
 * Plain holder for a payment made (description, date, number, amount), with no parsing or validation.
 */
public class Venue {
    

    String description;
    String date;
    int number;
    /**
     * amount is a String, so any formatting the caller used is kept as it was set.
     */
    String amount;
    
    

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getNumber() {
        return number;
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

    public void setNumber(int number) {
        this.number = number;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
    

}
