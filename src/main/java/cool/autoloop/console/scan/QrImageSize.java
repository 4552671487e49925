/*
 * Holds the 2048-pixel edge limit and the power-of-two sample factor that QrImageDecoder uses to
 * stay within it.
 */
package cool.autoloop.console.scan;

/** Pure sizing rules without Android graphics classes. */
public final class QrImageSize {
  public static final int MAX_EDGE = 2048;

  public static int sample(int width, int height) {
    int sample = 1;
    long longest = Math.max(width, height);
    while ((longest + sample - 1) / sample > MAX_EDGE) sample *= 2;
    return sample;
  }

  private QrImageSize() {}
}
