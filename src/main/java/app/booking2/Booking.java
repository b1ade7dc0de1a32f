package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Booking implements Parcelable {
    public int id;
    public String title;
    public String subtitle;
    public String date;
    public String time;
    public float price;
    public float duration;
    public int capacity;
    public boolean visible;
    public boolean cancelled;
    public boolean recurring;

    public float total;
    public boolean paid;
    public boolean confirmed;

    /**
     * Only id, capacity, title, time and date pass through a Parcel; groups and options stay null
     * in the rebuilt object.
     */
    public Booking(Parcel src) {
        id = src.readInt();
        capacity = src.readInt();
        title = src.readString();
        time = src.readString();
        date = src.readString();
    }

    public Booking() {
        groups = new ArrayList<>();
        options = new ArrayList<>();
    }

    public List<SupplementGroup> groups;
    public List<ItemOption> options;

    /**
     * Throws IndexOutOfBoundsException for an index outside groups, and throws if groups is null,
     * as after Parcel construction. An empty group yields an empty list.
     */
    public List<ItemOption> getOptionsOfGroup(int index) {
        SupplementGroup group = groups.get(index);
        List<ItemOption> listOptions = new ArrayList<>();
        if (group != null && group.items.size() > 0) {
            for (Supplement item : group.items) {
                ItemOption option = new ItemOption();
                option.id = item.id;
                option.mandatory = item.mandatory;
                option.price = item.price;
                option.name = item.name;
                listOptions.add(option);
            }
        }
        return listOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: id, capacity, title, time, date.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(capacity);
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(date);
    }

    public static final Creator CREATOR = new Creator() {
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };
}
