/*
 * Tests an activity-result contract for several runtime permissions. parseResult maps each
 * requested permission to whether it was granted, and getSynchronousResult answers without a
 * launch only when every permission is already held.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsContractTest {
    private final PermissionsContract contract = new PermissionsContract();
    private final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void parsesEachPermissionsGrant() {
        // createIntent carries the requested names, and the test adds the grant results in the
        // same order, so CAMERA pairs with GRANTED and RECORD_AUDIO with DENIED.
        Intent result = contract.createIntent(null, permissions).putExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        Map<String, Boolean> map = contract.parseResult(Activity.RESULT_OK, result);

        assertEquals(Boolean.TRUE, map.get(Manifest.permission.CAMERA));
        assertEquals(Boolean.FALSE, map.get(Manifest.permission.RECORD_AUDIO));
        // A result code other than RESULT_OK yields an empty map even though the grants are
        // present.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, result).isEmpty());
    }

    @Test
    public void answersAtOnceOnlyWhenAllAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // RECORD_AUDIO is not granted, so no synchronous answer comes and the request must be
        // launched; asking for CAMERA alone returns an answer at once.
        assertNull(contract.getSynchronousResult(app, permissions));
        assertEquals(Boolean.TRUE, contract.getSynchronousResult(app, new String[] {Manifest.permission.CAMERA})
                .getValue().get(Manifest.permission.CAMERA));
    }
}
