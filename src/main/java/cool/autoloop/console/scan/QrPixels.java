/*
 * Takes ARGB pixels, finds every QR code in them with ZXing, and returns the one decoded text that
 * isBinding accepts. The plain image is scanned first. The inverted image is scanned only when the
 * plain pass finds no QR code at all, so light-on-dark codes still read. Every other outcome is a
 * ScanFailure with code NO_QR, INVALID_BIND or AMBIGUOUS.
 */
package cool.autoloop.console.scan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Decodes a binding QR code from raw ARGB pixels, trying the normal and the inverted image. */
public final class QrPixels {
  private static final Pattern BIND = Pattern.compile("(?:autoloop://bind\\?token=)?[0-9a-f]{64}");
  private static final Pattern FRAGMENT = Pattern.compile("bind=[0-9a-f]{64}");
  /**
   * Accepts three forms: a bare 64-char lowercase hex token; that token after the autoloop bind
   * prefix; or an https URL (http only for a loopback host) that has a host, no user info, path
   * exactly /mobile/, no query, and a fragment of exactly bind= plus the token. Text that URI
   * cannot parse is rejected.
   */
  private static boolean isBinding(String value) {
    String trimmed = value.trim(); if (BIND.matcher(trimmed).matches()) return true;
    try { URI uri = new URI(trimmed); String host = uri.getHost();
      boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
      return ("https".equals(uri.getScheme()) || (loopback && "http".equals(uri.getScheme()))) && host != null
        && uri.getRawUserInfo() == null && uri.getPort() <= 65535 && "/mobile/".equals(uri.getRawPath())
        && uri.getRawQuery() == null && uri.getRawFragment() != null && FRAGMENT.matcher(uri.getRawFragment()).matches();
    } catch (URISyntaxException e) { return false; }
  }
  public static String decode(int[] argb, int width, int height) throws ScanFailure {
    RGBLuminanceSource source = new RGBLuminanceSource(width, height, argb);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    for (int pass = 0; pass < 2; pass++) try {
      Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(pass == 0 ? source : source.invert())), hints);
      // A second binding result, even one with identical text, makes the frame AMBIGUOUS.
      // ScanFailure is not a NotFoundException, so AMBIGUOUS or INVALID_BIND ends both passes at
      // once.
      String value = null; for (Result result : results) if (isBinding(result.getText())) { if (value != null) throw new ScanFailure("AMBIGUOUS"); value = result.getText(); }
      if (value == null) throw new ScanFailure("INVALID_BIND"); return value;
    } catch (NotFoundException ignored) {}
    throw new ScanFailure("NO_QR");
  }
  /**
   * The code field holds the same string as the exception message, for callers that branch on it.
   */
  public static final class ScanFailure extends Exception { public final String code; public ScanFailure(String code) { super(code); this.code = code; } }
  private QrPixels() {}
}
