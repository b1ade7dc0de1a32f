/*
 * Holds the server's answer to a card payment request, parsed from JSON or restored from a parcel.
 * The fields are final and are set only by the two constructors.
 */
package app.booking;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a card payment request: result 0 = post body to url (the gateway page),
 * 1 = already paid, -1 = the payment could not be prepared.
 */
public class TpvRequest implements Parcelable {

    private final int result;
    private final String url;
    private final String body;

    public TpvRequest(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getInt requires "result", so JSON without it throws JSONException and no object is
        // built.
        result = o.getInt("result");
        // The null fallback leaves url and body null when the answer has no such key, for example
        // in the already-paid case.
        url = o.optString("url", null);
        body = o.optString("body", null);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: result, then url, then body.
     * Reordering either side would mix the fields up.
     */
    protected TpvRequest(Parcel in) {
        result = in.readInt();
        url = in.readString();
        body = in.readString();
    }

    public int getResult() {
        return result;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(url);
        dest.writeString(body);
    }

    public static final Creator<TpvRequest> CREATOR = new Creator<TpvRequest>() {
        @Override
        public TpvRequest createFromParcel(Parcel in) {
            return new TpvRequest(in);
        }

        @Override
        public TpvRequest[] newArray(int size) {
            return new TpvRequest[size];
        }
    };
}
