/*
 * Lets the page scan a QR code with the camera, or decode one from a picked image, with one
 * request at a time. begin claims the single pending slot and arms a 120-second watchdog. finish
 * releases the slot and resolves the call, unless the watchdog has already resolved it. A camera
 * request may first go through a permission request, then opens the barcode scanner activity. An
 * image request opens the document picker, then a single background thread decodes the image and
 * posts the result back to the main thread.
 */
package cool.autoloop.console.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Native QR scanning bridge: camera barcode scanning plus chooser-based image decoding. */
@CapacitorPlugin(
  name = "AutoloopQrScan",
  permissions = @Permission(alias = "camera", strings = {Manifest.permission.CAMERA})
)
public class AutoloopQrScan extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  // The one call in flight; a second request made while it is set is answered with error BUSY.
  private PluginCall pending;
  // Set once the watchdog has resolved the call itself, so that finish then frees the slot without
  // resolving a second time.
  private boolean timedOut;
  // Kept so that finish can cancel the delayed timeout when the scan ends first.
  private Runnable watchdog;

  private boolean begin(PluginCall call) {
    if (pending != null) {
      call.resolve(new JSObject().put("error", "BUSY"));
      return false;
    }
    pending = call;
    timedOut = false;
    watchdog = () -> {
      // Does nothing for a call that is no longer pending.
      if (pending != call) return;
      // pending stays set after a timeout, so new requests get BUSY until the late result arrives
      // and finish clears it.
      timedOut = true;
      // The system picker cannot be cancelled. Resolve now; the late result sees timedOut and only
      // clears the pending call.
      call.resolve(new JSObject().put("error", "timeout"));
    };
    // 120-second budget for the whole scan.
    main.postDelayed(watchdog, 120000);
    return true;
  }

  private void finish(PluginCall call, JSObject result) {
    // Results for a call that is not pending are ignored, so each call is finished at most once.
    if (call == null || pending != call) return;
    main.removeCallbacks(watchdog);
    pending = null;
    watchdog = null;
    if (!timedOut) call.resolve(result);
  }

  @PluginMethod
  public void startCamera(PluginCall call) {
    // begin runs on the main thread, so pending is only changed there.
    main.post(() -> {
      if (!begin(call)) return;
      if (getPermissionState("camera") != PermissionState.GRANTED) {
        // Capacitor invokes cameraPermission with the same call once the user answers.
        requestPermissionForAlias("camera", call, "cameraPermission");
      } else {
        launchCamera(call);
      }
    });
  }

  @PermissionCallback
  private void cameraPermission(PluginCall call) {
    if (pending != call) return;
    if (timedOut) {
      // finish skips resolving because timedOut is set; this only frees the slot.
      finish(call, new JSObject().put("cancelled", true));
      return;
    }
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      finish(call, new JSObject().put("error", "PERMISSION_DENIED"));
      return;
    }
    launchCamera(call);
  }

  private void launchCamera(PluginCall call) {
    try {
      ScanOptions options = new ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("扫描 NoMoTo 绑定码")
        .setBeepEnabled(false)
        .setBarcodeImageEnabled(false)
        .setOrientationLocked(false)
        // Give the scanner its own bound instead of allowing an indefinite wait.
        .setTimeout(90000);
      // The scanner reports a missing camera permission as a result extra instead of showing its
      // own dialog, and cameraResult maps that extra to PERMISSION_DENIED.
      options.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
      // Launch through Capacitor so the ActivityResult reaches cameraResult.
      startActivityForResult(call, options.createScanIntent(getContext()), "cameraResult");
    } catch (Exception e) {
      finish(call, new JSObject().put("error", "CAMERA_ERROR"));
    }
  }

  @ActivityCallback
  private void cameraResult(PluginCall call, ActivityResult activityResult) {
    if (pending != call || call == null) return;
    Intent data = activityResult.getData();
    if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
      finish(call, new JSObject().put("error", "PERMISSION_DENIED"));
      return;
    }
    // The scanner's own 90-second timeout comes back as the TIMEOUT extra and is reported the same
    // way as the watchdog's.
    if (data != null && data.getBooleanExtra("TIMEOUT", false)) {
      finish(call, new JSObject().put("error", "timeout"));
      return;
    }
    ScanIntentResult result = ScanIntentResult.parseActivityResult(activityResult.getResultCode(), data);
    // A result with no contents resolves as cancelled.
    finish(call, result.getContents() == null
      ? new JSObject().put("cancelled", true)
      : new JSObject().put("text", result.getContents()));
  }

  @PluginMethod
  public void pickImage(PluginCall call) {
    // Capacitor activity APIs run on the main thread.
    main.post(() -> launchPicker(call));
  }

  private void launchPicker(PluginCall call) {
    if (!begin(call)) return;
    try {
      // The document picker grants temporary read access, so no storage permission is requested.
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivityForResult(call, intent, "imageResult");
    } catch (Exception e) {
      finish(call, new JSObject().put("error", "IMAGE_ERROR"));
    }
  }

  @ActivityCallback
  private void imageResult(PluginCall call, ActivityResult activityResult) {
    if (pending != call || call == null) return;
    // Any result code other than RESULT_OK counts as a cancel.
    if (activityResult.getResultCode() != Activity.RESULT_OK) {
      finish(call, new JSObject().put("cancelled", true));
      return;
    }
    Uri image = activityResult.getData() == null ? null : activityResult.getData().getData();
    // Only content: URIs are accepted, which is what ACTION_OPEN_DOCUMENT returns; any other
    // scheme is IMAGE_ERROR.
    if (image == null || !"content".equals(image.getScheme())) {
      finish(call, new JSObject().put("error", "IMAGE_ERROR"));
      return;
    }
    // Read and decode the image off the main thread.
    decoder.execute(() -> {
      JSObject result;
      try {
        result = new JSObject().put("text", QrImageDecoder.decode(getContext().getContentResolver(), image));
      } catch (QrPixels.ScanFailure failure) {
        // ScanFailure carries its own error code through to the page.
        result = new JSObject().put("error", failure.code);
      } catch (Exception | OutOfMemoryError ignored) {
        // Out-of-memory is reported as IMAGE_ERROR rather than ending the decoder thread.
        result = new JSObject().put("error", "IMAGE_ERROR");
      }
      // Resolve back on the main thread, which owns the pending call.
      final JSObject delivered = result;
      main.post(() -> finish(call, delivered));
    });
  }

  @Override
  protected void handleOnDestroy() {
    // An open request is finished as cancelled, so the page is not left waiting.
    if (pending != null) finish(pending, new JSObject().put("cancelled", true));
    // shutdownNow interrupts a running decode. A result it still posts reaches finish after the
    // slot is cleared, and is ignored.
    decoder.shutdownNow();
    super.handleOnDestroy();
  }
}
