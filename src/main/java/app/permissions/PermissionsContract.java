/*
 * Requests a set of runtime permissions through the Activity Result API and returns each
 * permission mapped to whether it was granted. createIntent builds the androidx
 * REQUEST_PERMISSIONS intent. getSynchronousResult answers without launching when every permission
 * is already held. parseResult reads permission names and grant codes back from the returned
 * intent, matching them by index.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] input) {
        return PermissionsContract.buildIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // An empty or null request gives an empty map straight away and launches nothing.
        if (input == null || input.length == 0) {
            return new SynchronousResult<>(Collections.emptyMap());
        }
        Map<String, Boolean> map = new ArrayMap<>();
        boolean allGranted = true;
        for (String p : input) {
            int result = ContextCompat.checkSelfPermission(context, p);
            boolean granted = result == PackageManager.PERMISSION_GRANTED;
            // Each permission's current grant state is recorded, though the map is returned only
            // if all of them are granted.
            map.put(p, granted);
            if (!granted) {
                allGranted = false;
            }
        }
        if (allGranted) {

            return new SynchronousResult<>(map);
        }
        // Returning null makes the launcher start the request intent, so the system prompt appears
        // only when at least one permission is missing.
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled request, or one that returned no data, yields an empty map rather than a map
        // of denials.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra(
                "androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }
        Map<String, Boolean> map = new HashMap<>();
        // Names and results are paired by index, so permissions[1] is granted exactly when
        // grantResults[1] equals PERMISSION_GRANTED.
        for (int i = 0; i < permissions.length; i++) {
            map.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return map;
    }

    /**
     * Uses the androidx request action and the same PERMISSIONS extra key that parseResult reads
     * back.
     */
    static Intent buildIntent(String[] permissions) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    }
}
