/*
 * Passes WebView camera and microphone requests and file chooser requests to Android runtime
 * permissions and activity results. Both paths find the hosting FragmentActivity by unwrapping a
 * WebView's context. Each then stores the pending WebView callback in a field and hands the system
 * flow to AutoLoopHostFragment, whose callback later completes the stored request. One permission
 * request and one file chooser are tracked at a time. Capture denials are also reported to the
 * page with JS_PERMISSION_DENIED.
 */
package cool.autoloop.console.auth;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 WebView 的摄像头/麦克风请求与文件选择转交系统运行时权限和宿主 Activity。
 *
 * 系统运行时权限在网页发起请求时才申请；权限拒绝只回传稳定错误码。
 */
public class AutoLoopWebChromeClient extends WebChromeClient {

    public static final String JS_PERMISSION_DENIED = "AUTOLOOP_CAMERA_PERMISSION_DENIED";

    /**
     * Request codes handed to the host fragment. Its result handlers do not check them.
     */
    static final int REQ_CAMERA = 0x4C01;
    static final int REQ_FILE = 0x4C02;

    private PermissionRequest pendingPermission;
    private ValueCallback<Uri[]> pendingFile;

    /** 把 WebView 的摄像头/麦克风请求转成系统运行时权限。 */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A request that names neither video nor audio capture is denied outright, without
        // notifying the page.
        String[] resources = request.getResources();
        boolean camera = contains(resources, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        boolean mic = contains(resources, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        if (!camera && !mic) {
            request.deny();
            return;
        }
        // The activity comes from the bridge's WebView rather than from the request, so having no
        // registered WebView leads to a coded denial.
        FragmentActivity activity = activityOf(AutoLoopBridge.webView());
        if (activity == null) {
            denyWithCode(request);
            return;
        }
        List<String> missing = new ArrayList<>();
        if (camera && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (mic && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // Permissions already held are granted at once. Only capture resources are granted, even
        // when the page asked for more. Example: video plus protected media, with CAMERA held,
        // grants video alone.
        if (missing.isEmpty()) {
            request.grant(captureResources(resources));
            return;
        }
        // The callback reads this field instead of capturing request, and clears it before acting.
        // A result that arrives after the field was cleared does nothing.
        pendingPermission = request;
        AutoLoopHostFragment.attach(activity)
                .requestRuntimePermissions(missing.toArray(new String[0]), REQ_CAMERA, granted -> {
                    PermissionRequest pending = pendingPermission;
                    pendingPermission = null;
                    if (pending == null) return;
                    if (granted) {
                        // granted means every missing permission was allowed, so all requested
                        // capture resources can be granted.
                        pending.grant(captureResources(pending.getResources()));
                    } else {
                        denyWithCode(pending);
                    }
                });
    }

    private void denyWithCode(PermissionRequest request) {
        request.deny();
        AutoLoopBridge.reportToJs("autoloop:permission-denied", JS_PERMISSION_DENIED,
                "相机或麦克风权限被拒绝，请在系统设置中允许后重试");
    }

    /** `<input type=file>` 的文件选择入口。 */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Each chooser callback must be answered once. The previous one is answered with null
        // before the new one is stored.
        if (pendingFile != null) pendingFile.onReceiveValue(null);
        pendingFile = callback;
        FragmentActivity activity = activityOf(webView);
        if (activity == null) {
            pendingFile.onReceiveValue(null);
            pendingFile = null;
            // Returning false tells the WebView that no chooser is shown. The callback has already
            // been answered with null.
            return false;
        }
        Intent intent;
        try {
            intent = params.createIntent();
        } catch (Exception e) {
            pendingFile.onReceiveValue(null);
            pendingFile = null;
            return false;
        }
        AutoLoopHostFragment.attach(activity)
                .launchForResult(intent, REQ_FILE, (resultCode, data) -> {
                    ValueCallback<Uri[]> cb = pendingFile;
                    pendingFile = null;
                    if (cb == null) return;
                    Uri result = null;
                    // A cancelled result or one without data leaves result null, which reaches the
                    // WebView as no selection.
                    if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                        result = Uri.parse(data.getDataString());
                    }
                    // 多选时选中的文件在 ClipData 里
                    ClipData clip = resultCode == Activity.RESULT_OK && data != null ? data.getClipData() : null;
                    // ClipData with items takes precedence over the single data URI. A
                    // multi-select returns every picked URI in order, and the getDataString value
                    // is dropped.
                    if (clip != null && clip.getItemCount() > 0) {
                        Uri[] picked = new Uri[clip.getItemCount()];
                        for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
                        cb.onReceiveValue(picked);
                        return;
                    }
                    cb.onReceiveValue(result == null ? null : new Uri[]{result});
                });
        // true tells the WebView that the callback will be answered later, from the activity
        // result.
        return true;
    }

    private static boolean contains(String[] resources, String target) {
        for (String resource : resources) {
            if (target.equals(resource)) return true;
        }
        return false;
    }

    /**
     * Keeps the capture entries in their requested order. Example: [video, protected media, audio]
     * gives [video, audio].
     */
    private static String[] captureResources(String[] requested) {
        List<String> granted = new ArrayList<>();
        for (String resource : requested) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                granted.add(resource);
            }
        }
        return granted.toArray(new String[0]);
    }

    private static FragmentActivity activityOf(WebView webView) {
        if (webView == null) return null;
        Context context = webView.getContext();
        // Unwraps ContextWrapper layers, because a WebView's context can wrap the activity. The
        // loop ends on the first FragmentActivity. When it reaches a context that is not a
        // wrapper, that context gets one last check.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof FragmentActivity ? (FragmentActivity) context : null;
    }
}
