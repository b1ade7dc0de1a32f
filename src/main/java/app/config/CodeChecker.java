/*
 * Tells whether a chain code is one of four fixed values.
 */
package app.config;

public class CodeChecker {
    public static boolean isSpecialCode(int cadenaCode) {
        return cadenaCode == 5212 || cadenaCode == 5242 || cadenaCode == 9212 || cadenaCode == 9242;
    }
}
