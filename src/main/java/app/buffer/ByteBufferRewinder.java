/*
 * Lets Glide reread a ByteBuffer from its start. The Factory builds one rewinder per buffer, and
 * each rewindAndGet call resets that same buffer's position to zero and hands it back.
 */
package app.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rewinds a {@link ByteBuffer} to position zero before handing it out.
 */
public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {

  private final ByteBuffer buffer;

  public ByteBufferRewinder(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Only the position is reset; the limit is left as it is, so the readable bytes stay the same
   * each time.
   */
  @Override
  public ByteBuffer rewindAndGet() {
    ((Buffer) buffer).position(0);
    return buffer;
  }

  @Override
  public void cleanup() {
    // Nothing to release.
  }

  public static class Factory implements  DataRewinder.Factory<ByteBuffer> {

    @Override
    public Class<ByteBuffer> getDataClass() {
      return ByteBuffer.class;
    }

    @Override
    public DataRewinder<ByteBuffer> build(ByteBuffer buffer) {
      return new ByteBufferRewinder(buffer);
    }
  }
}
