/*
 * Builds a TelemetryClient on the Robolectric application with default options and logs one
 * TelemetryData. It then runs the main looper until the returned Task completes and checks that
 * the Task failed with an ApiException.
 */
package telemetry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    /** Without Play services on the phone the write fails with the library's own answer. */
    @Test
    public void logWithoutPlayServicesFailsWithAnApiException() throws InterruptedException {
        TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(), TelemetryLoggingOptions.builder().build());
        Task<Void> task = client.log(new TelemetryData(1, new ArrayList<>()));
        // Up to 200 rounds of idling and a 20 ms sleep, about four seconds, end early once the
        // task is complete.
        for (int i = 0; i < 200 && !task.isComplete(); i++) {
            // Runs whatever the client has posted to the main looper, which Robolectric does not
            // run on its own.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The message is the exception as text, which reads null if the task never failed.
        assertTrue(String.valueOf(task.getException()), task.getException() instanceof ApiException);
    }
}
