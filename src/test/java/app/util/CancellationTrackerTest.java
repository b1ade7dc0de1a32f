/*
 * Checks that a listener set before cancel runs once despite two cancels, and that a listener set
 * after cancel runs at once, also once.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CancellationTrackerTest {
    @Test
    public void listenerRunsOnceWhetherSetBeforeOrAfterCancel() {
        AtomicInteger before = new AtomicInteger();
        AtomicInteger after = new AtomicInteger();
        CancellationTracker tracker = new CancellationTracker();
        tracker.setOnCancelListener(before::incrementAndGet);

        tracker.cancel();
        tracker.cancel();
        tracker.setOnCancelListener(after::incrementAndGet);

        assertTrue(tracker.isCanceled());
        assertEquals(1, before.get());
        assertEquals(1, after.get());
    }
}
