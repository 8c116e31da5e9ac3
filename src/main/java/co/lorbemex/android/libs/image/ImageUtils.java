/*
 * Static helpers that the loader and its cache actions share for naming and writing cached images.
 * A URL plus an optional size is hashed into a key. The URL's extension picks a compression
 * format, and the key and format together give the cache file name that the save and delete
 * actions both rebuild. Writing compresses the bitmap at full quality into that file.
 */
package co.lorbemex.android.libs.image;

import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageUtils {

  /**
   * An extension ending in "jpg" selects JPEG; any other extension, including an empty one,
   * selects PNG.
   */
  public static Bitmap.CompressFormat getCompressFormat(String source) {
    String ext = MimeTypeMap.getFileExtensionFromUrl(source);
    return ext.endsWith("jpg")
        ? Bitmap.CompressFormat.JPEG
        : Bitmap.CompressFormat.PNG;
  }

  /**
   * For example, key "abc" with JPEG gives the file "abc.jpg" inside cacheDirectory.
   */
  public static File buildCacheFile(File cacheDirectory, String key, Bitmap.CompressFormat format) {
    String ext = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
    String name = key + ext;
    return new File(cacheDirectory, name);
  }

  /**
   * For example, url "u" at 200 by 100 hashes "u_200x100", so each size of one URL gets its own
   * cache entry.
   */
  public static String sizedCacheKey(String url, int reqWidth, int reqHeight) {
    return md5(url + "_" + reqWidth + "x" + reqHeight);
  }

  /**
   * Returns false if the file cannot be opened or written; the stream is closed on both paths.
   */
  public static boolean saveBitmap(Bitmap bitmap, File targetFile, Bitmap.CompressFormat format) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(targetFile);
      bitmap.compress(format, 100, fos);
      Logger.debug("Succeed to write a bitmap to file: %s", targetFile.getAbsolutePath());
      return true;
    } catch (IOException e) {
      Logger.error(e, "saveTempFile failed");
    } finally {
      IoUtils2.closeQuietly(fos);
    }

    return false;
  }

  /**
   * Builds a lowercase hex digest of the text's default-charset bytes; if MD5 is unavailable, it
   * falls back to the decimal hashCode.
   */
  public static String md5(String text) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
      digest.update(text.getBytes());
      StringBuilder hexString = new StringBuilder();
      byte messageDigest[] = digest.digest();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF stops negative bytes from sign-extending, and single digits are
        // zero-padded, so 0x0A becomes "0a" and the digest is always two characters per byte.
        String h = Integer.toHexString(0xFF & aMessageDigest);
        if (h.length() == 1) {
          hexString.append("0");
        }
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      return String.valueOf(text.hashCode());
    }
  }
}
