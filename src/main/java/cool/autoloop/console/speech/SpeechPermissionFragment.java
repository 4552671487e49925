/*
 * A headless Fragment that runs the Android runtime permission request for the speech plugin and
 * hands back one yes-or-no answer. attach reuses the instance stored under TAG.
 * requestRuntimePermissions keeps a single callback, which the result handler clears before
 * calling, so each request answers at most once.
 */
package cool.autoloop.console.speech;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 权限申请 Fragment：为语音识别申请运行时权限，并把结果回调给插件。
 */
public final class SpeechPermissionFragment extends Fragment {
  /**
   * Tag lookup lets repeated attach calls reuse one fragment instead of stacking new ones.
   */
  private static final String TAG = "autoloop-speech-permission-fragment";

  public interface PermissionCallback {
    void onResult(boolean granted);
  }

  private PermissionCallback callback;

  static SpeechPermissionFragment attach(FragmentActivity activity) {
    SpeechPermissionFragment fragment =
        (SpeechPermissionFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    if (fragment == null) {
      fragment = new SpeechPermissionFragment();
      activity.getSupportFragmentManager()
          .beginTransaction()
          .add(fragment, TAG)
          .commitNow();
    }
    return fragment;
  }

  void requestRuntimePermissions(String[] permissions, int requestCode, PermissionCallback callback) {
    // Overwrites any earlier callback, so only the latest request is answered.
    this.callback = callback;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    PermissionCallback currentCallback = callback;
    callback = null;
    if (currentCallback == null) {
      return;
    }

    // An empty array, which Android reports when the request is cancelled, counts as denied;
    // otherwise every permission must be granted.
    boolean granted = grantResults != null && grantResults.length > 0;
    if (granted) {
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }
    currentCallback.onResult(granted);
  }
}
