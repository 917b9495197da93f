package info.petar.texinline;

/**
 * Armoring of binary data as text that is safe in file names.
 */
public final class Armor {

  private static final char[] BASE32 =
    "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

  private Armor() {
    // Forbidden method
  }

  /**
   * Return the bytes in base-32, five bits to a character, no padding.
   */
  public static char[] armor32(byte[] bs) {
    // Rounds up: 3 bytes, 24 bits, give (24 + 4) / 5 = 5 characters, the last filled with zero
    // bits.
    char[] cs = new char[(bs.length * 8 + 4) / 5];
    for (int i = 0; i < cs.length; i++) {
      int bit = i * 5;
      int w = (bs[bit / 8] & 0xff) << 8;
      if (bit / 8 + 1 < bs.length) {
        w |= bs[bit / 8 + 1] & 0xff;
      }
      cs[i] = BASE32[(w >> (11 - bit % 8)) & 0x1f];
    }
    return cs;
  }
}
