/*
 * Holds one activity grouping read from a server JSON object and carries it between Android
 * components as a Parcelable. The JSON constructor fills the fields. writeToParcel and the Parcel
 * constructor round-trip all four fields in one fixed order. compareTo matches the name against a
 * plain string. The image is kept as text and is only decoded into a Bitmap when getImageBitmap is
 * called.
 */
package app.booking2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.config.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * compareTo takes a String, not another ActivityGroup, so it ranks a group against a typed name or
 * search term rather than against other groups.
 */
public class ActivityGroup implements Comparable<String>, Parcelable {
    public int groupId;
    public String name;
    public String color;
    public String image;

    public ActivityGroup() {
    }

    /**
     * Keys are read in the order name, groupId, color, image. A JSONException from a missing or
     * mistyped required key is printed and swallowed, so every field after the failing key keeps
     * its default, such as groupId 0 and color null.
     */
    public ActivityGroup(JSONObject json) {
        try {
            name = json.getString("nombre");
            groupId = json.getInt("idAgrupacion");
            if (json.has("color")) {
                color = json.getString("color");
            }
            // image stays null when the key is absent, empty, or holds the text "null" in any
            // letter case.
            if (json.has("imagen") && !TextUtils.isEmpty(json.getString("imagen"))
                && !json.getString("imagen").equalsIgnoreCase("null")) {
                image = json.getString("imagen");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(String other) {
        // Both sides go through ImageUtils.removeAccents before a case-insensitive comparison, and
        // a null name is handed to it unchanged.
        return ImageUtils.removeAccents(getName()).compareToIgnoreCase(ImageUtils.removeAccents(other));
    }

    public String getColor() {
        return color;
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
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(image);
    }

    public static final Creator<ActivityGroup> CREATOR = new Creator<ActivityGroup>() {
        @Override
        public ActivityGroup createFromParcel(Parcel src) {
            return new ActivityGroup(src);
        }

        @Override
        public ActivityGroup[] newArray(int size) {
            return new ActivityGroup[size];
        }
    };

    protected ActivityGroup(Parcel src) {
        groupId = src.readInt();
        name = src.readString();
        color = src.readString();
        image = src.readString();
    }
}
