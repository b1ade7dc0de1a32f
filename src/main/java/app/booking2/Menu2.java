/*
 * Holds a titled menu with a list of Section entries and moves both through a Parcel.
 * writeToParcel writes the title, then the list with writeList. readFromParcel reads the title and
 * fills a new list using Section's class loader, so each entry is rebuilt through Section's
 * CREATOR. Section is an inner class, so each Section needs an enclosing Menu2 instance.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Menu2 implements Parcelable {
    public String title;
    public List<Section> sections;

    public class Section implements Parcelable {
        public int id;
        public String title;
        public int order;
        public int count;

        public Section() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order is id, title, order, count, and Section(Parcel) reads them back in
            // the same order.
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeInt(order);
            dest.writeInt(count);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Section createFromParcel(Parcel row) {
                // new Menu2() supplies the enclosing instance that the inner Section constructor
                // needs; that Menu2 has a null title and null sections and is not kept.
                return new Menu2().new Section(row);
            }

            @Override
            public Section[] newArray(int i) {
                return new Section[i];
            }
        };

        public Section(Parcel src) {
            id = src.readInt();
            title = src.readString();
            order = src.readInt();
            count = src.readInt();
        }
    }

    public Menu2(Parcel src) {
        readFromParcel(src);
    }

    /**
     * readList adds into an existing list, so sections is assigned a fresh one first.
     */
    public void readFromParcel(Parcel src) {
        title = src.readString();
        sections = new ArrayList<>();
        src.readList(sections, Section.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // writeList stores each Section as a Parcelable tagged with its class name, and readList
        // uses that name to find Section.CREATOR.
        dest.writeList(sections);
    }

    public static final Creator CREATOR = new Creator() {
        public Menu2 createFromParcel(Parcel in) {
            return new Menu2(in);
        }

        public Menu2[] newArray(int size) {
            return new Menu2[size];
        }
    };


    /**
     * Leaves title and sections null; Section's CREATOR uses it only as an enclosing instance.
     */
    public Menu2() {

    }
}
