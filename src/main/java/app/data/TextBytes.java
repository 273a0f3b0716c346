/*
 * Turns text into its UTF-8 bytes through one static helper.
 */
package app.data;

import java.nio.charset.StandardCharsets;

final class TextBytes {

  private TextBytes() {}

  static byte[] encode(final String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
