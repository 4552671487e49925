/*
 * Starts authenticated downloads through the system DownloadManager for the web page and reports
 * back to the page when each one finishes. load injects a window.AutoloopDownload.start wrapper
 * that calls nativeStart, then registers a receiver for download-complete broadcasts. nativeStart
 * checks the URL, reads the device token from AutoLoopSecureStorage and enqueues a request. The id
 * it returns is the same id that later appears in the autoloop:download-complete event.
 * DownloadBridge is a separate WebView DownloadListener that downloads nothing itself and only
 * forwards URLs to the page as autoloop:download-fallback events.
 */
package cool.autoloop.console.auth;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * 下载桥。统一用系统 DownloadManager 下载（保存到公共 Download 目录），
 * 带本机设备令牌走鉴权接口。
 *
 * JS 永远不拿到令牌 —— 下载请求头由本插件在原生侧注入，且只发往当前控制台。
 */
@CapacitorPlugin(name = "AutoloopDownload")
public class AutoLoopDownloads extends Plugin {

    private static final String ERR_INVALID_URL = "AUTOLOOP_DOWNLOAD_INVALID_URL";
    private static final String ERR_NO_TOKEN = "AUTOLOOP_DOWNLOAD_NO_TOKEN";

    /**
     * Kept so that handleOnDestroy can unregister the same instance. It stays null until load
     * runs.
     */
    private BroadcastReceiver completeReceiver;

    @Override
    public void load() {
        super.load();
        // The wrapper turns a missing bridge or a rejection into {started:false, reason}, with
        // message and code joined by a space. Callers of the page API therefore get a resolved
        // promise in every case.
        AutoLoopBridge.inject(this,
                "window.AutoloopDownload={start:function(url,name){"
                +"var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AutoloopDownload;"
                +"if(!p)return Promise.resolve({started:false,reason:'NO_BRIDGE'});"
                +"return p.nativeStart({url:String(url),name:String(name||'\u4e0b\u8f7d')}).then(function(r){return {started:!!(r&&r.started),id:r&&r.id};})"
                +".catch(function(e){return {started:false,reason:String((e&&e.message)||'')+' '+String((e&&e.code)||'')};});}};"
        );
        // Registered after the JS wrapper is injected. The receiver then lives until
        // handleOnDestroy unregisters it.
        registerCompleteReceiver();
    }

    /**
     * 监听系统下载完成广播，向网页端回传 autoloop:download-complete
     * （含下载 id 与是否成功）。
     */
    private void registerCompleteReceiver() {
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to -1 when it is missing, so the guard below drops broadcasts
                // that carry no download id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id < 0) return;
                boolean ok = false;
                // Any query failure leaves ok false, so the page still gets an event, but one that
                // reports failure.
                try {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // Only STATUS_SUCCESSFUL counts as success. A pending, paused or
                            // failed row, or no row at all, gives ok=false.
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            ok = status == DownloadManager.STATUS_SUCCESSFUL;
                        }
                    }
                } catch (Exception ignored) {}
                final boolean downloadOk = ok;
                final WebView webView = AutoLoopBridge.webView();
                if (webView == null) return;
                // evaluateJavascript runs through the WebView's own queue. The id is a long and ok
                // is a boolean, so both go into the script without escaping. Example: id 42 that
                // succeeded gives detail {id:42,ok:true}.
                webView.post(() -> webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('autoloop:download-complete',"
                        + "{detail:{id:" + id + ",ok:" + downloadOk + "}}));", null));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From TIRAMISU on, registerReceiver takes an explicit export flag. Earlier releases only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(completeReceiver, filter);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // The null check covers a destroy that happens before load has registered a receiver.
        if (completeReceiver != null) getContext().unregisterReceiver(completeReceiver);
    }

    @PluginMethod
    public void nativeStart(PluginCall call) {
        String url = call.getString("url");
        String name = call.getString("name");
        if (url == null || !url.startsWith("https://")) {
            call.reject(ERR_INVALID_URL, "下载地址必须是 https");
            return;
        }
        // A token that is missing, empty or throws on read rejects the call. This holds even for
        // another host, where the token would not be sent at all.
        String token = null;
        try {
            token = AutoLoopSecureStorage.readToken(getContext());
        } catch (Exception ignored) {
            // 按"设备凭据不可用"处理，不放行
        }
        if (token == null || token.isEmpty()) {
            call.reject(ERR_NO_TOKEN, "设备凭据不可用，请重新绑定后再下载");
            return;
        }
        // The name serves as the file name in the public Downloads directory as well as in the
        // notification title and description.
        if (name == null || name.isEmpty()) name = "download";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 其他主机的地址照常下载，但不带令牌
        if (AutoLoopSecureStorage.isCurrentConsole(getContext(), url)) request.addRequestHeader("x-device-token", token);
        // Unlike the token, this marker header is sent to every host.
        request.addRequestHeader("x-console-request", "1");
        request.setTitle(name);
        request.setDescription("正在下载 " + name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the system service runs the download. Its outcome arrives
        // later through the completion receiver, keyed by this id.
        long downloadId = dm.enqueue(request);
        call.resolve(new JSObject().put("started", true).put("id", downloadId));
    }

    /**
     * 兜底 DownloadListener：不自行下载，把下载地址以
     * autoloop:download-fallback 事件转交网页端。
     */
    public static final class DownloadBridge implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // With no WebView registered on the bridge there is nowhere to forward the URL, so the
            // event is not sent.
            WebView webView = AutoLoopBridge.webView();
            if (webView == null) return;
            // 地址按 JSON 字符串转义后再拼进脚本
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('autoloop:download-fallback',"
                    + "{detail:{url:" + JSONObject.quote(url) + "}}));", null);
        }

    }
}
