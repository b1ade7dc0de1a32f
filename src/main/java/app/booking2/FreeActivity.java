/*
 * Holds one free activity, with its ids, name, colour and image, parsed from server JSON and
 * passed through a Parcel. The JSON constructor reads the required ids and name first, then the
 * optional image and colour keys, skipping values that are empty or the text "null". writeToParcel
 * and the Parcel constructor carry activityId, groupId, name and image in that order. compareTo
 * uses the same accent- and case-insensitive name match as ActivityGroup.
 */
package app.booking2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.config.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeActivity implements Comparable<String>, Parcelable {
    public int groupId;
    public int activityId;
    public String name;
    public String colorHex;
    public String image;

    public FreeActivity() {
    }

    /**
     * The required keys are read first, so if any is missing the exception also skips the image
     * and colour reads, and those stay null.
     */
    public FreeActivity(JSONObject json) {
        try {
            activityId = json.getInt("idActividadLibre");
            groupId = json.getInt("idAgrupacion");
            name = json.getString("nombre");
            if (json.has("imagen") && !TextUtils.isEmpty(json.getString("imagen"))
                && !json.getString("imagen").equalsIgnoreCase("null")) {
                image = json.getString("imagen");
            }
            // Both "colorHex" and "ColorHex" are accepted. When both hold a usable value, the
            // capitalised key wins because it is checked last.
            if (json.has("colorHex") && !TextUtils.isEmpty(json.getString("colorHex"))
                && !json.getString("colorHex").equalsIgnoreCase("null")) {
                colorHex = json.getString("colorHex");
            }
            if (json.has("ColorHex") && !TextUtils.isEmpty(json.getString("ColorHex"))
                && !json.getString("ColorHex").equalsIgnoreCase("null")) {
                colorHex = json.getString("ColorHex");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(String other) {
        return ImageUtils.removeAccents(getName()).compareToIgnoreCase(ImageUtils.removeAccents(other));
    }

    public String getColorHex() {
        return colorHex;
    }

    public int getActivityId() {
        return activityId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getImage() {
        return image;
    }

    public Bitmap getImageBitmap() {
        return ImageUtils.decodeBase64Bitmap(image);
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
        dest.writeInt(activityId);
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeString(image);
    }

    public static final Creator<FreeActivity> CREATOR = new Creator<FreeActivity>() {
        @Override
        public FreeActivity createFromParcel(Parcel src) {
            return new FreeActivity(src);
        }

        @Override
        public FreeActivity[] newArray(int size) {
            return new FreeActivity[size];
        }
    };

    /**
     * Reads must stay in the same order as writeToParcel: activityId, groupId, name, image.
     */
    protected FreeActivity(Parcel src) {
        activityId = src.readInt();
        groupId = src.readInt();
        name = src.readString();
        image = src.readString();
    }
}
