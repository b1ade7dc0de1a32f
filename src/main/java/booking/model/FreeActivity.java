/*
 * Models a free activity that can be built from a JSON string or passed between Android components
 * as a Parcelable. The JSON constructor fills activityId, name and description, and writeToParcel
 * and CREATOR move the same three fields in the same order.
 */
package booking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeActivity implements Parcelable{  
  
    public String name;
    public int activityId;
    public String description;

    

    /**
     * Leaves name and description null and activityId 0. CREATOR uses it before filling the fields
     * from the parcel.
     */
    public FreeActivity() {
    }
    
    public FreeActivity(String jsonActivity) {
        JSONObject activity;
        // A malformed string or a missing key is caught and printed. Fields read before the
        // failure keep their values, so a missing Descripcion leaves the id and name set and
        // description null.
        try {
            activity = new JSONObject(jsonActivity);
            setActivityId(activity.getInt("IDActividadLibre"));
            setName(activity.getString("Nombre"));
            setDescription(activity.getString("Descripcion"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            
        }
    }
  
    /**
     * The order int, string, string must match createFromParcel exactly, because a Parcel is read
     * by position.
     */
    public void writeToParcel(Parcel out, int flags) {  
        out.writeInt(activityId);  
        out.writeString(name);  
        out.writeString(description);  
    }  
  
    public static final Creator CREATOR = new Creator() {  
        public FreeActivity createFromParcel(Parcel in) {  
            // Fields are assigned directly in the write order; swapping the two string reads would
            // put the name into description.
            FreeActivity activity = new FreeActivity();
            activity.activityId = in.readInt();
            activity.name = in.readString();
            activity.description = in.readString();
            return activity;
        }  
  
        public FreeActivity[] newArray(int size) {  
            return new FreeActivity[size];  
        }  
    };  
  
    /**
     * Returning 0 tells the framework the parcel holds no special objects such as file
     * descriptors.
     */
    public int describeContents() {  
        return 0;  
    }
     public String getName() {
        return name;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }
  
}
