/*
 * Exposes the Android system speech recognizer to the web page as a Capacitor plugin. Every plugin
 * method moves to the main thread before it touches the shared state: recognizer, listening,
 * pendingCall and pendingRelease. start checks the service and the microphone permission, and may
 * wait on SpeechPermissionFragment, before doStartOnMain builds a fresh recognizer. Listener
 * events and failures go to the page through AutoLoopSpeechBridge.reportToJs. stop only asks the
 * recognizer to finish and destroys it after a delay, so final results can still arrive.
 */
package cool.autoloop.console.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 本机 Android 系统语音识别插件。
 *
 * <p>
 * 识别器调用在主线程执行；识别事件通过 WebView.evaluateJavascript 回传给前端。
 * </p>
 */
@CapacitorPlugin(name = "AutoloopSpeech")
public class AutoLoopSpeech extends Plugin {
  /**
   * Passed to the permission fragment, whose result handler does not check it.
   */
  private static final int REQ_RECORD_AUDIO = 23063;
  /**
   * Time between stop() and destroying the recognizer, leaving room for onResults or onError to
   * arrive first.
   */
  private static final long RELEASE_DELAY_MS = 1500L;

  private static final String EVENT_PARTIAL = "autoloop:speech-partial";
  private static final String EVENT_FINAL = "autoloop:speech-final";
  private static final String EVENT_ERROR = "autoloop:speech-error";

  private static final String ERR_NO_SERVICE = "AUTOLOOP_SPEECH_NO_SERVICE";
  private static final String ERR_PERMISSION = "AUTOLOOP_SPEECH_PERMISSION_DENIED";
  private static final String ERR_NETWORK = "AUTOLOOP_SPEECH_NETWORK";
  private static final String ERR_TIMEOUT = "AUTOLOOP_SPEECH_TIMEOUT";
  private static final String ERR_BUSY = "AUTOLOOP_SPEECH_BUSY";
  private static final String ERR_UNKNOWN = "AUTOLOOP_SPEECH_UNKNOWN";

  /**
   * Used when no Activity is attached, and always for the delayed release, so that release can be
   * cancelled by removeCallbacks.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private SpeechRecognizer recognizer;
  private boolean listening;
  /**
   * Non-null only while a microphone permission request is outstanding; it is the call that will
   * be started or failed when the answer comes.
   */
  private PluginCall pendingCall;
  private Runnable pendingRelease;

  @Override
  public void load() {
    super.load();
    // The JS shim has to be in the page before reportToJs can deliver anything, because reportToJs
    // relies on the WebView stored here.
    AutoLoopSpeechBridge.inject(this);
  }

  private void runOnMain(Runnable task) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(task);
    } else {
      mainHandler.post(task);
    }
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    runOnMain(() -> {
      Context context = getContext();
      boolean available = context != null && SpeechRecognizer.isRecognitionAvailable(context);
      JSObject result = new JSObject();
      result.put("available", available);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void start(PluginCall call) {
    runOnMain(() -> startOnMain(call));
  }

  private void startOnMain(PluginCall call) {
    Context context = getContext();
    if (context == null) {
      fail(call, ERR_NO_SERVICE, "当前环境没有可用的语音识别服务");
      return;
    }
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      fail(call, ERR_NO_SERVICE, "当前设备没有可用的系统语音识别服务");
      return;
    }
    // A second start during a permission prompt is refused rather than replacing the waiting call,
    // which would otherwise never be resolved.
    if (pendingCall != null) {
      fail(call, ERR_BUSY, "正在申请麦克风权限，请稍后再试");
      return;
    }

    boolean granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    if (!granted) {
      pendingCall = call;
      requestRecordAudio();
      return;
    }
    doStartOnMain(call);
  }

  private void requestRecordAudio() {
    Activity activity = getActivity();
    if (!(activity instanceof FragmentActivity)) {
      PluginCall call = pendingCall;
      pendingCall = null;
      if (call != null) {
        fail(call, ERR_PERMISSION, "当前页面无法申请麦克风权限");
      }
      return;
    }

    SpeechPermissionFragment fragment = SpeechPermissionFragment.attach((FragmentActivity) activity);
    fragment.requestRuntimePermissions(
        new String[] { Manifest.permission.RECORD_AUDIO },
        REQ_RECORD_AUDIO,
        granted -> {
          // The waiting call is read and cleared first, so a late or repeated answer cannot
          // resolve it twice.
          PluginCall call = pendingCall;
          pendingCall = null;
          if (call == null) {
            return;
          }
          if (granted) {
            doStartOnMain(call);
          } else {
            fail(call, ERR_PERMISSION, "麦克风权限被拒绝，请用键盘输入");
          }
        });
  }

  private void doStartOnMain(PluginCall call) {
    // Guards against a second session; the flag is cleared by stop, onEndOfSpeech, onResults,
    // onError and releaseRecognizerNow.
    if (listening) {
      fail(call, ERR_BUSY, "正在聆听中");
      return;
    }

    Context context = getContext();
    try {
      // Cancelling first keeps a delayed release from an earlier stop() from destroying the
      // recognizer created below.
      cancelScheduledRelease();
      releaseRecognizerNow();
      recognizer = SpeechRecognizer.createSpeechRecognizer(context);
      recognizer.setRecognitionListener(new SpeechListener());

      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

      recognizer.startListening(intent);
      // Set only after startListening returns without throwing; the catch below destroys the
      // half-built recognizer and reports NO_SERVICE.
      listening = true;

      JSObject result = new JSObject();
      result.put("started", true);
      call.resolve(result);
    } catch (Exception e) {
      releaseRecognizerNow();
      fail(call, ERR_NO_SERVICE, "语音识别启动失败，请用键盘输入");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    runOnMain(() -> {
      // With no recognizer this still resolves stopped:true, so repeated stop calls are harmless.
      SpeechRecognizer current = recognizer;
      if (current != null) {
        try {
          current.stopListening();
        } catch (Exception ignored) {
        }
        scheduleRelease();
      }
      listening = false;
      JSObject result = new JSObject();
      result.put("stopped", true);
      call.resolve(result);
    });
  }

  private void scheduleRelease() {
    cancelScheduledRelease();
    pendingRelease = () -> {
      pendingRelease = null;
      releaseRecognizerNow();
    };
    mainHandler.postDelayed(pendingRelease, RELEASE_DELAY_MS);
  }

  private void cancelScheduledRelease() {
    if (pendingRelease != null) {
      mainHandler.removeCallbacks(pendingRelease);
      pendingRelease = null;
    }
  }

  /**
   * Failures resolve instead of rejecting, with started:false and the error code; they also emit
   * the error event so onError listeners see them.
   */
  private void fail(PluginCall call, String code, String message) {
    AutoLoopSpeechBridge.reportToJs(EVENT_ERROR, code, message, "");
    JSObject result = new JSObject();
    result.put("started", false);
    result.put("error", code);
    call.resolve(result);
  }

  /**
   * Also cancels any delayed release, so an earlier stop() cannot later destroy a recognizer made
   * after this one.
   */
  private void releaseRecognizerNow() {
    listening = false;
    cancelScheduledRelease();
    SpeechRecognizer current = recognizer;
    if (current != null) {
      try {
        current.destroy();
      } catch (Exception ignored) {
      }
      recognizer = null;
    }
  }

  private final class SpeechListener implements RecognitionListener {
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
      // The recognizer is kept alive here because results still arrive after the end of speech.
      listening = false;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
      AutoLoopSpeechBridge.reportToJs(EVENT_PARTIAL, "", "", firstText(partialResults));
    }

    @Override
    public void onResults(Bundle results) {
      listening = false;
      AutoLoopSpeechBridge.reportToJs(EVENT_FINAL, "", "", firstText(results));
      releaseRecognizerNow();
    }

    @Override
    public void onError(int error) {
      listening = false;
      String code;
      String message;
      // NO_MATCH and SPEECH_TIMEOUT both map to ERR_TIMEOUT, with different messages. Codes not
      // listed, such as client or audio errors, become ERR_UNKNOWN.
      switch (error) {
        case SpeechRecognizer.ERROR_NETWORK:
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
          code = ERR_NETWORK;
          message = "网络不可用，语音识别失败";
          break;
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
          code = ERR_TIMEOUT;
          message = "没有听清，请重试";
          break;
        case SpeechRecognizer.ERROR_NO_MATCH:
          code = ERR_TIMEOUT;
          message = "没有识别到语音，请重试";
          break;
        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
          code = ERR_PERMISSION;
          message = "麦克风权限被拒绝，请用键盘输入";
          break;
        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
          code = ERR_BUSY;
          message = "识别服务忙，请稍后重试";
          break;
        default:
          code = ERR_UNKNOWN;
          message = "语音识别失败，请用键盘输入";
          break;
      }
      AutoLoopSpeechBridge.reportToJs(EVENT_ERROR, code, message, "");
      releaseRecognizerNow();
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
  }

  /**
   * Returns "" for a missing bundle or an empty result list. Only the first entry is used, which
   * matches EXTRA_MAX_RESULTS of 1.
   */
  private static String firstText(Bundle bundle) {
    if (bundle == null) {
      return "";
    }
    ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null || matches.isEmpty()) {
      return "";
    }
    return matches.get(0);
  }
}
