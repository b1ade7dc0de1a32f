/*
 * Describes one facility by id, name and image text, built from a server JSON object or from a
 * Parcel. writeToParcel and the Parcel constructor handle id, name and image in that same order.
 * compareTo matches the name against a plain string, ignoring case, after
 * ImageUtils.removeAccents. getImageBitmap decodes the stored image text afresh on each call.
 */
package app.booking2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.config.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Facility implements Comparable<String>, Parcelable {
    public int id;
    public String name;
    public String image;

    public Facility() {
    }

    /**
     * All three keys are required here. If one is missing, the JSONException is printed, and
     * fields read before it keep their values while the rest stay at defaults.
     */
    public Facility(JSONObject json) {
        try {
            name = json.getString("nomInstalacion");
            id = json.getInt("idInstalacion");
            image = json.getString("imagen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(String other) {
        return ImageUtils.removeAccents(getName()).compareToIgnoreCase(ImageUtils.removeAccents(other));
    }

    public Bitmap getImageBitmap() {
        return ImageUtils.decodeBase64Bitmap(image);
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
    }

    public static final Creator<Facility> CREATOR = new Creator<Facility>() {
        @Override
        public Facility createFromParcel(Parcel src) {
            return new Facility(src);
        }

        @Override
        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };

    protected Facility(Parcel src) {
        id = src.readInt();
        name = src.readString();
        image = src.readString();
    }
}
