/*
 * Orders ByteStrings lexicographically by unsigned byte value, with an empty array sorting before
 * any non-empty one.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;

import java.util.Comparator;

class ByteStringComparator implements Comparator<ByteString> {

  public int compare(ByteString o1, ByteString o2) {
    byte[] b1 = o1.toByteArray();
    byte[] b2 = o2.toByteArray();
    if (b1.length == 0 && b2.length == 0) {
      return 0;
    }
    if (b1.length == 0 && b2.length != 0) {
      return -1;
    }
    if (b1.length != 0 && b2.length == 0) {
      return 1;
    }
    int i = 0, j = 0;
    for (; i < b1.length && j < b2.length; i++, j++) {
      // Unsigned conversion makes 0x80 (128) sort after 0x7F (127); as signed bytes it would be
      // -128 and sort first.
      int v1 = Byte.toUnsignedInt(b1[i]);
      int v2 = Byte.toUnsignedInt(b2[j]);
      if (v1 != v2) {
        return (v1 < v2) ? -1 : 1;
      }
    }

    if (i == b1.length && j == b2.length)
      return 0;

    // The loop ended without finding a difference, so the shorter array is a prefix of the other
    // and sorts first, e.g. {1} before {1, 0}.
    return (i == b1.length) ? -1 : 1;
  }
}
