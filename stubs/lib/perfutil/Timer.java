// Stand-in for firebase-perf's util.Timer (not served): a start time that measures how long ago it
// was taken and travels in a Parcel.
package perfutil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class Timer implements Parcelable {
    private final long wallClockMicros;
    private final long highResTime;

    public Timer() {
        this(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()), TimeUnit.NANOSECONDS.toMicros(System.nanoTime()));
    }

    private Timer(long wallClockMicros, long highResTime) {
        this.wallClockMicros = wallClockMicros;
        this.highResTime = highResTime;
    }

    public long getDurationMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - highResTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(wallClockMicros);
        out.writeLong(highResTime);
    }

    public static final Creator<Timer> CREATOR = new Creator<Timer>() {
        @Override
        public Timer createFromParcel(Parcel in) {
            return new Timer(in.readLong(), in.readLong());
        }

        @Override
        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };
}
