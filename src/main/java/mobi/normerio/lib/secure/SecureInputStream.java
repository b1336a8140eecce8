/*
 * Undoes SecureOutputStream's XOR by combining each byte read with the key byte at the same
 * position, cycling through the key.
 */
package mobi.normerio.lib.secure;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream that SecureOutputStream wrote with the same key.
 */
public final class SecureInputStream extends FilterInputStream {
  private final byte[] key;
  private int position;

  public SecureInputStream(InputStream in, byte[] key) {
    super(in);
    this.key = key;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    // The position counter is shared by both read methods and moves once per byte; with a 4-byte
    // key the fifth byte uses key[0] again.
    return b < 0 ? b : (b ^ key[position++ % key.length]) & 0xff;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int n = super.read(buffer, offset, length);
    for (int i = 0; i < n; i++) {
      buffer[offset + i] ^= key[position++ % key.length];
    }
    return n;
  }
}
