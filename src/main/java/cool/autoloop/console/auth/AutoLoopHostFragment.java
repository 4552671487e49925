/*
 * A headless fragment that lets callers ask for runtime permissions or start an activity for a
 * result, then get the outcome through one callback. attach finds the fragment by tag or adds it.
 * requestRuntimePermissions or launchForResult then stores the callback and starts the system
 * flow. The matching result method clears the stored callback before invoking it. Only one
 * callback of each kind is held, so a second request made before the first result replaces the
 * earlier callback.
 */
package cool.autoloop.console.auth;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 运行时权限 / startActivityForResult 的收口。
 * 普通 Fragment 无 UI，仅转发结果给回调。
 */
public final class AutoLoopHostFragment extends Fragment {

    /**
     * Lets attach find an instance that is already attached, so repeated calls reuse one fragment
     * per activity.
     */
    private static final String TAG = "autoloop-host-fragment";

    public interface PermissionCallback { void onResult(boolean granted); }
    public interface ActivityResultCallback { void onResult(int resultCode, @Nullable Intent data); }

    private PermissionCallback permissionCallback;
    private ActivityResultCallback activityResultCallback;

    public static AutoLoopHostFragment attach(FragmentActivity activity) {
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (existing instanceof AutoLoopHostFragment) return (AutoLoopHostFragment) existing;
        AutoLoopHostFragment fragment = new AutoLoopHostFragment();
        // commitNow attaches the fragment synchronously, so the caller can request permissions or
        // launch an intent on it right away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        return fragment;
    }

    public void requestRuntimePermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        this.permissionCallback = callback;
        // requestCode is passed on to the system, but neither result handler checks it.
        requestPermissions(permissions, requestCode);
    }

    public void launchForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        this.activityResultCallback = callback;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback is cleared before it runs, so a repeated or late result finds null and
        // fires nothing.
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (callback == null) return;
        // The request counts as granted only when every entry is PERMISSION_GRANTED. An empty
        // array, which the platform delivers when the request is interrupted, counts as denied.
        // Example: [GRANTED, DENIED] gives false.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        callback.onResult(granted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        ActivityResultCallback callback = activityResultCallback;
        activityResultCallback = null;
        // resultCode and data are passed on unchanged, including RESULT_CANCELED with null data.
        if (callback != null) callback.onResult(resultCode, data);
    }
}
