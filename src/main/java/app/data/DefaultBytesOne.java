/*
 * ByteProvider subclass whose getBytes encodes a fixed literal through TextBytes, not its
 * constructor array.
 */
package app.data;

final class DefaultBytesOne extends ByteProvider {

  DefaultBytesOne(final byte[] bytes) {super(bytes);}

  @Override
  protected final byte[] getBytes() {
    return TextBytes.encode("");
  }
}
