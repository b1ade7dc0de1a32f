/*
 * Checks two buffer helpers: the ByteBufferRewinder built by its Factory, and BytesResource over a
 * byte array.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BufferTest {
    @Test
    public void rewinderHandsOutTheBufferAtPositionZero() throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, 2, 3});
        // Two reads leave the position at 2, so the checks below show that the rewind moved it
        // back, not that it was never moved.
        buffer.get();
        buffer.get();

        ByteBuffer rewound = new ByteBufferRewinder.Factory().build(buffer).rewindAndGet();

        assertSame(buffer, rewound);
        assertEquals(0, rewound.position());
        assertEquals(1, rewound.get());
    }

    @Test
    public void byteArrayResourceHoldsTheArray() {
        byte[] data = {4, 5, 6, 7};
        BytesResource resource = new BytesResource(data);

        assertSame(data, resource.get());
        // The size is the array length, 4 here.
        assertEquals(4, resource.getSize());
    }

    @Test(expected = NullPointerException.class)
    public void byteArrayResourceRefusesNull() {
        new BytesResource(null);
    }
}
