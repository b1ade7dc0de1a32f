/*
 * Holds one booking and its priced extras, and moves the whole object through an Android Parcel.
 * writeToParcel writes the scalar fields and then a five-slot boolean array. It then writes each
 * SupplementGroup, with a count-prefixed list of its Supplement items, and finally a
 * count-prefixed list of ItemOption. The Parcel constructor reads that same sequence back.
 * getOptionsOfGroup turns one group's supplements into separate ItemOption copies.
 */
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
    public int zoneId;
    public boolean visible;
    public boolean cancelled;
    public boolean recurring;

    public float total;
    public boolean paid;
    public boolean confirmed;

    /**
     * Every field passes through a Parcel, groups with their supplements and the options too.
     */
    public Booking(Parcel src) {
        // this() must come first because it creates groups and options; without it the first add
        // below throws NullPointerException.
        this();
        id = src.readInt();
        zoneId = src.readInt();
        title = src.readString();
        time = src.readString();
        date = src.readString();
        subtitle = src.readString();
        price = src.readFloat();
        duration = src.readFloat();
        total = src.readFloat();
        // readBooleanArray needs an array the same length as the one written, which is five. The
        // slots map to visible, cancelled, recurring, paid and confirmed in the same order
        // writeToParcel uses.
        boolean[] flags = new boolean[5];
        src.readBooleanArray(flags);
        visible = flags[0]; cancelled = flags[1]; recurring = flags[2]; paid = flags[3]; confirmed = flags[4];
        // Each count is read just before its elements, and the loops count down, so a count of 0
        // reads nothing. For example, a count of 2 with item counts 3 and 0 reads two group
        // headers and three supplements.
        for (int g = src.readInt(); g > 0; g--) {
            SupplementGroup group = new SupplementGroup();
            group.groupId = src.readInt();
            group.priceFrom = src.readFloat();
            group.priceTo = src.readFloat();
            group.priceStep = src.readFloat();
            // A supplement carries only id, name, price and mandatory through the parcel, so
            // personCount, articleId and priceId come back as 0.
            for (int i = src.readInt(); i > 0; i--) {
                Supplement item = new Supplement();
                item.id = src.readInt();
                item.name = src.readString();
                item.price = src.readFloat();
                // mandatory travels as the int 1 or 0, and any value other than 1 reads back as
                // false.
                item.mandatory = src.readInt() == 1;
                group.items.add(item);
            }
            groups.add(group);
        }
        for (int o = src.readInt(); o > 0; o--) {
            ItemOption option = new ItemOption();
            option.id = src.readInt();
            option.name = src.readString();
            option.price = src.readFloat();
            option.mandatory = src.readInt() == 1;
            options.add(option);
        }
    }

    public Booking() {
        groups = new ArrayList<>();
        options = new ArrayList<>();
    }

    /**
     * Both lists are assigned by the no-arg constructor, which the Parcel constructor also runs,
     * so neither is null right after construction.
     */
    public List<SupplementGroup> groups;
    public List<ItemOption> options;

    /**
     * index must lie within groups, or List.get throws IndexOutOfBoundsException. The result is a
     * new list of fresh ItemOption objects, so editing them leaves the group's Supplement items
     * untouched. An empty group gives an empty list.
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
     * Order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(zoneId);
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(subtitle);
        dest.writeFloat(price);
        dest.writeFloat(duration);
        dest.writeFloat(total);
        dest.writeBooleanArray(new boolean[]{visible, cancelled, recurring, paid, confirmed});
        dest.writeInt(groups.size());
        for (SupplementGroup group : groups) {
            dest.writeInt(group.groupId);
            dest.writeFloat(group.priceFrom);
            dest.writeFloat(group.priceTo);
            dest.writeFloat(group.priceStep);
            dest.writeInt(group.items.size());
            for (Supplement item : group.items) {
                dest.writeInt(item.id);
                dest.writeString(item.name);
                dest.writeFloat(item.price);
                dest.writeInt(item.mandatory ? 1 : 0);
            }
        }
        dest.writeInt(options.size());
        for (ItemOption option : options) {
            dest.writeInt(option.id);
            dest.writeString(option.name);
            dest.writeFloat(option.price);
            dest.writeInt(option.mandatory ? 1 : 0);
        }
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
