/*
 * Reads the three signed fields from the server's JSON reply and carries them between components
 * as a Parcelable; the getters hand them to the code that posts the gateway form.
 */
package tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card gateway operation as the server signs it: the merchant parameters (Base64 JSON, kept in
 * data), their signature and the signature version, posted as the gateway form fields.
 */
public class OperacionTPVBasica implements Parcelable {

    /**
     * getMerchantParameters returns this same field.
     */
    public String data;
    private String signature;
    private String signatureVersion;

    /**
     * getString throws JSONException when any of the three keys is absent, so no half-filled
     * operation is built.
     */
    public OperacionTPVBasica(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        data = o.getString("DS_MERCHANTPARAMETERS");
        signature = o.getString("DS_SIGNATURE");
        signatureVersion = o.getString("DS_SIGNATUREVERSION");
    }

    /**
     * Reads back in the order writeToParcel writes: data, signature, signature version. Changing
     * one order without the other swaps the fields.
     */
    protected OperacionTPVBasica(Parcel in) {
        data = in.readString();
        signature = in.readString();
        signatureVersion = in.readString();
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantParameters() {
        return data;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeString(signature);
        dest.writeString(signatureVersion);
    }

    public static final Creator<OperacionTPVBasica> CREATOR = new Creator<OperacionTPVBasica>() {
        @Override
        public OperacionTPVBasica createFromParcel(Parcel in) {
            return new OperacionTPVBasica(in);
        }

        @Override
        public OperacionTPVBasica[] newArray(int size) {
            return new OperacionTPVBasica[size];
        }
    };
}
