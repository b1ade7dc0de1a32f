/*
 * Checks a session from Session.newSession: its id is 32 lowercase hex digits, gauges are off and
 * it is not timed out. A Parcelable round trip keeps the id and the gauge flag.
 */
package app.perf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void newSessionIsNotSampledWhilePerformanceMonitoringIsOff() {
        Session session = Session.newSession();

        assertTrue(session.getSessionId().matches("[0-9a-f]{32}"));
        assertFalse(session.isGaugesEnabled());
        assertFalse(session.isTimedOut());
    }

    @Test
    public void parcelKeepsIdAndGaugeFlag() {
        Session session = Session.newSession();
        session.setGaugesEnabled(true);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound to 0 or CREATOR would read
        // nothing.
        parcel.setDataPosition(0);

        Session restored = Session.CREATOR.createFromParcel(parcel);

        assertEquals(session.getSessionId(), restored.getSessionId());
        assertTrue(restored.isGaugesEnabled());
        assertFalse(restored.isTimedOut());
    }
}
