package tpv;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * PayPal operation as the server hands it: its DS_MERCHANT_* fields by name (the merchant code
 * field holds the page to open, which the senders keep in TPVActivity.pendingUrl).
 */
public class OperacionTPV implements Parcelable {

    /**
     * Every field is kept as a string in a Bundle, so the parcel carries whatever names the server
     * sends.
     */
    private final Bundle fields = new Bundle();

    public OperacionTPV() {
    }

    protected OperacionTPV(Parcel in) {
        // The Bundle is read with this class's loader and copied into the final field.
        fields.putAll(in.readBundle(getClass().getClassLoader()));
    }

    public void parseJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A JSON null is kept as null, not as "null". Numbers are kept as their text, so 10
            // becomes "10".
            fields.putString(key, o.isNull(key) ? null : o.getString(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(fields);
    }

    public static final Creator<OperacionTPV> CREATOR = new Creator<OperacionTPV>() {
        @Override
        public OperacionTPV createFromParcel(Parcel in) {
            return new OperacionTPV(in);
        }

        @Override
        public OperacionTPV[] newArray(int size) {
            return new OperacionTPV[size];
        }
    };
}
