/*
 * XORs every written byte with the key, cycling through it by a running byte count, so
 * SecureInputStream can undo it byte for byte.
 */
package mobi.normerio.lib.secure;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a stream masked with the session key; SecureInputStream reads it back.
 */
public final class SecureOutputStream extends FilterOutputStream {
  private final byte[] key;
  private int position;

  public SecureOutputStream(OutputStream out, byte[] key) {
    super(out);
    this.key = key;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b ^ key[position++ % key.length]);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    for (int i = 0; i < length; i++) {
      // Going through write(int) moves the position once per byte, keeping it in step with the
      // reader.
      write(buffer[offset + i]);
    }
  }
}
