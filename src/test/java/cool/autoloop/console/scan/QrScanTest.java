/*
 * Exercises the QR scan bridge under Robolectric. Each test calls an "AutoloopQrScan" method
 * through AppHarness, answers the activity result that the call started (the document picker or
 * the ZXing scanner), and reads the JSON reply for that call. Test images are real QR codes drawn
 * with ZXing and served as PNG through a shadow content resolver, so decoding runs on actual
 * pixels. Some tests call QrPixels and QrImageSize directly to check the binding-code rules and
 * the downsampling factor.
 */
package cool.autoloop.console.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;

import cool.autoloop.console.AppHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class QrScanTest {

    // A 64-character hex token: sixteen characters repeated four times.
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    /** White pixels with a QR code for each text, side by side. */
    private static BufferedImage codes(String... texts) throws Exception {
        // Each code gets a 240-pixel square cell. Math.max keeps the width at 240 when no text is
        // given, so codes() with no arguments returns one blank white cell.
        BufferedImage image = new BufferedImage(240 * Math.max(1, texts.length), 240, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB starts all black, so the image is painted white first; this gives the codes
        // a light background and a quiet zone.
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, 0xffffff);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix matrix = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 200, 200);
            // Each 200x200 matrix sits 20 pixels inside its cell, which leaves a white margin on
            // every side; for example, the second code (i=1) starts at x=260.
            for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) if (matrix.get(x, y)) image.setRGB(240 * i + 20 + x, 20 + y, 0);
        }
        return image;
    }

    // Returns the decoded text on success or the ScanFailure code on failure, so one assertEquals
    // can check either outcome.
    private static String decodePixels(String... texts) throws Exception {
        BufferedImage image = codes(texts);
        // Passing a scansize equal to the width gives row-major ARGB pixels, the layout that is
        // passed to QrPixels.decode along with the width and height.
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        try {
            return QrPixels.decode(argb, image.getWidth(), image.getHeight());
        } catch (QrPixels.ScanFailure failure) {
            return failure.code;
        }
    }

    /** Picks an image as the document picker would hand it back. */
    private static void pick(AppHarness app, BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://picked/qr.png");
        // The supplier builds a new stream on every open, so the URI can be read more than once.
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The bridge must already have started the picker; its intent is needed to deliver the
        // result.
        Intent picker = app.nextStartedForResult(Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedImageWithBindCodeIsDecoded() throws Exception {
        AppHarness app = new AppHarness();
        String call = app.call("AutoloopQrScan", "pickImage", new JSONObject());
        AppHarness.idle();
        pick(app, codes("autoloop://bind?token=" + TOKEN));
        assertEquals("autoloop://bind?token=" + TOKEN, app.result(call).getJSONObject("data").getString("text"));
    }

    @Test
    public void secondRequestIsBusyAndBlankImageHasNoQr() throws Exception {
        AppHarness app = new AppHarness();
        String first = app.call("AutoloopQrScan", "pickImage", new JSONObject());
        AppHarness.idle();
        String second = app.call("AutoloopQrScan", "pickImage", new JSONObject());
        // While the first picker is still open, a second pickImage is answered at once with BUSY,
        // and the first call stays pending.
        assertEquals("BUSY", app.result(second).getJSONObject("data").getString("error"));
        // A blank image makes the pending first call end with NO_QR.
        pick(app, codes());
        assertEquals("NO_QR", app.result(first).getJSONObject("data").getString("error"));
    }

    @Test
    public void cameraScanReturnsTheScannersText() throws Exception {
        AppHarness app = new AppHarness();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String call = app.call("AutoloopQrScan", "startCamera", new JSONObject());
        AppHarness.idle();
        // With camera permission granted, startCamera must launch the SCAN action aimed at the
        // bundled CaptureActivity.
        Intent scanner = app.nextStartedForResult("com.google.zxing.client.android.SCAN");
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner's SCAN_RESULT extra comes back unchanged as the reply's text.
        shadowOf(app.activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", TOKEN));
        assertEquals(TOKEN, app.result(call).getJSONObject("data").getString("text"));
    }

    @Test
    public void onlyOneBindingCodeIsAccepted() throws Exception {
        // The accepted form: https, a host with a port, the /mobile/ path, then #bind= and the
        // token.
        String page = "https://console.example:8443/mobile/#bind=" + TOKEN;
        assertEquals(page, decodePixels(page));
        // The same link over http is rejected.
        assertEquals("INVALID_BIND", decodePixels("http://console.example/mobile/#bind=" + TOKEN));
        // One extra character after the token also makes the link invalid.
        assertEquals("INVALID_BIND", decodePixels(page + "x"));
        // Two codes in one image give AMBIGUOUS, even though only one of them is a page link.
        assertEquals("AMBIGUOUS", decodePixels(TOKEN, page));
    }

    @Test
    public void watchdogAnswersTimeoutAndHoldsTheSlotUntilTheLateResult() throws Exception {
        AppHarness app = new AppHarness();
        String first = app.call("AutoloopQrScan", "pickImage", new JSONObject());
        Intent picker = app.nextStartedForResult(Intent.ACTION_OPEN_DOCUMENT);
        // Advancing the main looper 120 seconds with no picker result fires the watchdog; this
        // reply's code is lowercase "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("timeout", app.result(first).getJSONObject("data").getString("error"));
        String second = app.call("AutoloopQrScan", "pickImage", new JSONObject());
        // The slot stays taken after the timeout, so a new call is refused until the late picker
        // result arrives.
        assertEquals("BUSY", app.result(second).getJSONObject("data").getString("error"));
        // A late cancelled result frees the slot, and the next pickImage must start a new picker
        // for nextStartedForResult to find.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        app.call("AutoloopQrScan", "pickImage", new JSONObject());
        app.nextStartedForResult(Intent.ACTION_OPEN_DOCUMENT);
    }

    @Test
    public void largeImagesAreSampledWithinTheEdgeLimit() {
        // The expected factors keep each edge at most 2048 pixels. 2048x1536 already fits, so the
        // factor is 1. 4000/2 is 2000, so the factor is 2. For 1x4097 only the longest edge
        // matters: 4097/2 is still over 2048, so the factor is 4.
        assertEquals(1, QrImageSize.sample(2048, 1536));
        assertEquals(2, QrImageSize.sample(4000, 3000));
        assertEquals(4, QrImageSize.sample(1, 4097));
    }
}
