/*
 * Decodes a QR code from a content URI in three passes, each over a freshly opened stream. The
 * first pass decodes bounds only, to size the image. The second does a sampled full decode to an
 * ARGB bitmap. The third reads EXIF orientation. The bitmap is then rotated or flipped upright,
 * its pixels are copied into an int array, and the array goes to QrPixels.decode. open caps every
 * stream's reads, and the finally block recycles the bitmaps whether decoding succeeds or throws.
 */
package cool.autoloop.console.scan;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class QrImageDecoder {
  private static InputStream open(ContentResolver resolver, Uri input) throws IOException {
    InputStream stream = resolver.openInputStream(input);
    if (stream == null) throw new IOException("IMAGE_ERROR");
    return new FilterInputStream(stream) {
      // 24L << 20 is 24 MiB, counted separately for each opened stream.
      private long remaining = 24L << 20; // bounds metadata reads and the actual bitmap byte stream

      private void used(long count) throws IOException {
        remaining -= Math.max(0, count);
        if (remaining < 0) throw new IOException("IMAGE_ERROR");
      }

      @Override public int read() throws IOException { int value = in.read(); if (value >= 0) used(1); return value; }
      @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        // Asking for at most remaining + 1 bytes lets a read cross the cap by one byte. That
        // throws, so an oversized input fails instead of looking like a short stream.
        int count = in.read(buffer, offset, (int) Math.min(length, remaining + 1));
        used(count); return count;
      }
      @Override public long skip(long count) throws IOException {
        long skipped = in.skip(Math.min(count, remaining + 1));
        used(skipped); return skipped;
      }
    };
  }

  public static String decode(ContentResolver resolver, Uri input) throws Exception {
    Bitmap source = null;
    Bitmap oriented = null;
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream stream = open(resolver, input)) {
        BitmapFactory.decodeStream(stream, null, bounds);
      }
      // A zero or negative size means the bounds decode found no image; an edge over 100,000
      // pixels is refused before any allocation.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 100_000 || bounds.outHeight > 100_000) {
        throw new IOException("IMAGE_ERROR");
      }

      // Example: 4000x3000 gives sample 2, so the decode comes out at about 2000x1500.
      bounds.inSampleSize = QrImageSize.sample(bounds.outWidth, bounds.outHeight);
      bounds.inJustDecodeBounds = false;
      bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
      try (InputStream stream = open(resolver, input)) {
        source = BitmapFactory.decodeStream(stream, null, bounds);
      }
      // The limit is checked again on the decoded bitmap, because it bounds the pixel array
      // allocated below.
      if (source == null || source.getWidth() > QrImageSize.MAX_EDGE || source.getHeight() > QrImageSize.MAX_EDGE) {
        throw new IOException("IMAGE_ERROR");
      }

      final int orientation;
      try (InputStream stream = open(resolver, input)) {
        // An absent tag yields ORIENTATION_NORMAL, which leaves the matrix as identity.
        orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      }
      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
        // Transpose and transverse combine a rotation with a mirror; postScale applies the mirror
        // after the rotation.
        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
      }
      // With an identity matrix, oriented is the same object as source; the finally block relies
      // on this to avoid recycling it twice.
      oriented = matrix.isIdentity() ? source : Bitmap.createBitmap(source, 0, 0,
        source.getWidth(), source.getHeight(), matrix, false);
      int width = oriented.getWidth();
      int height = oriented.getHeight();
      // Both edges are at most MAX_EDGE here, so the array holds at most 2048 x 2048 ints.
      int[] argb = new int[width * height];
      oriented.getPixels(argb, 0, width, 0, 0, width, height);
      return QrPixels.decode(argb, width, height);
    } finally {
      if (oriented != null && oriented != source) oriented.recycle();
      if (source != null) source.recycle();
    }
  }

  private QrImageDecoder() {}
}
