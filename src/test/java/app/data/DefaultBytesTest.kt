/*
 * Both default byte providers give the encoded empty text, whatever bytes they were made with.
 */
package app.data

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class DefaultBytesTest {
  @Test
  fun defaultProvidersGiveTheEncodedEmptyText() {
    assertArrayEquals(ByteArray(0), DefaultBytesOne(byteArrayOf(1, 2)).bytes)
    assertArrayEquals(ByteArray(0), DefaultBytesTwo(byteArrayOf(3)).bytes)
  }
}
