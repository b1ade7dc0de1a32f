/*
 * Holds an id, name and region. It compares its name to a plain string ignoring case, after both
 * pass through ImageUtils.removeAccents; it is not Parcelable.
 */
package app.booking2;

import app.config.ImageUtils;

public class Label implements Comparable<String> {
    public int id;
    public String name;
    public String region;

    @Override
    public int compareTo(String other) {
        return ImageUtils.removeAccents(getName()).compareToIgnoreCase(ImageUtils.removeAccents(other));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }
}
