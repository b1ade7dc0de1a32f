/*
 * Reports whether any network the ConnectivityManager knows is connected or connecting. Any
 * exception while asking, such as a null context, gives false.
 */
package app.net2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context){
        boolean isConnected = false;

        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            // The result is only taken over once every network was checked without error.
            boolean anyConnected = false;
            for (NetworkInfo network : info) {
                // CONNECTING also counts, so true doesn't mean data can flow yet; an empty network
                // list leaves the result false.
                if ((network.getState() == NetworkInfo.State.CONNECTED) || (network.getState() == NetworkInfo.State.CONNECTING)) {
                    anyConnected = true;
                }
            }
            isConnected = anyConnected;
        }
        catch (Exception e)
        {

        }

        return isConnected;
    }

}
