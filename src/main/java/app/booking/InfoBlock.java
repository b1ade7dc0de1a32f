/*
 * Plain holder for five string values, with no behavior.
 */
package app.booking;

public class InfoBlock {
    public String date;
    public String level;
    public String value;
    public String time;
    public String installation;
}
