/*
 * Computes a file's MD5 digest and renders bytes as uppercase hexadecimal text.
 */
package com.pelronor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
  /**
   * Returns an empty string when the file is missing or when mapping, reading or the MD5 lookup
   * fails, after printing the stack trace; otherwise it returns 32 uppercase hex characters. The
   * whole file is memory-mapped read-only and fed to the digest in one update.
   */
  public static String md5OfFile(File f) {
    if (!f.exists()) {
      return "";
    }
    String md5 = "";
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(f);
      MappedByteBuffer buf = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, f.length());
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(buf);
      byte[] hash = digest.digest();

      md5 = toHex(hash);
    } catch (NoSuchAlgorithmException ignored) {
      ignored.printStackTrace();
    } catch (IOException ignored) {
      ignored.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignored) {
        }
      }
    }
    return md5;
  }

  public static String toHex(byte[] bytes) {
    char[] chs = new char[bytes.length * 2];
    char[] HEX_DIGITS =
        new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    // Each byte gives two characters, high nibble first; the & 0xF drops the sign bits that
    // byte-to-int promotion adds, so byte 0xAB yields "AB".
    for (int i = 0, k = 0; i < bytes.length; i++) {
      chs[(k++)] = HEX_DIGITS[(bytes[i] >>> 4 & 0xF)];
      chs[(k++)] = HEX_DIGITS[(bytes[i] & 0xF)];
    }
    return new String(chs);
  }
}
