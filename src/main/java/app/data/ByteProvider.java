/*
 * An abstract base whose subclasses hand out their bytes through getBytes.
 */
package app.data;

abstract class ByteProvider {

  private final byte[] bytes;

  ByteProvider(final byte[] bytes) {this.bytes = bytes;}

  protected abstract byte[] getBytes();
}
