/*
 * Links the native plugin to page script. inject runs SPEECH_SHIM, which defines
 * window.AutoloopSpeech over the Capacitor plugin and listens for the three autoloop:speech-*
 * events. reportToJs raises those events by evaluating a script that stores a detail object
 * globally and dispatches a CustomEvent. The shim's listeners then pass the text, or the error
 * detail, to whichever callback the page last registered.
 */
package cool.autoloop.console.speech;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;

import java.lang.ref.WeakReference;

/**
 * 动态脚本注入层。
 *
 * <p>
 * 在 WebView 中注入一段 JS，提供 window.AutoloopSpeech 接口，并把原生识别事件回传给前端。
 */
final class AutoLoopSpeechBridge {

    /**
     * 注入 JS 片段：监听 shell 事件，桥接为 window.AutoloopSpeech 接口。
     */
    static final String SPEECH_SHIM = "window.AutoloopSpeech=(function(){"
        + "var onPartialCb=null,onFinalCb=null,onErrorCb=null;"
        + "function p(){return window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AutoloopSpeech;}"
        // ——事件桥接——
        + "window.addEventListener('autoloop:speech-partial',function(e){"
        + "if(typeof onPartialCb==='function')onPartialCb(String((e.detail&&e.detail.text)||''));"
        + "});"
        + "window.addEventListener('autoloop:speech-final',function(e){"
        + "if(typeof onFinalCb==='function')onFinalCb(String((e.detail&&e.detail.text)||''));"
        + "});"
        + "window.addEventListener('autoloop:speech-error',function(e){"
        + "if(typeof onErrorCb==='function')onErrorCb(e.detail||{code:'AUTOLOOP_SPEECH_UNKNOWN',message:'语音识别失败'});"
        + "});"
        // ——公共接口（Promise<boolean>）——
        + "return {"
        + "isAvailable:function(){var x=p();if(!x)return Promise.resolve(false);return x.isAvailable().then(function(r){return !!(r&&r.available);}).catch(function(){return false;});},"
        + "start:function(opts){var x=p();if(!x)return Promise.resolve(false);return x.start(opts||{}).then(function(r){return !!(r&&r.started);}).catch(function(){return false;});},"
        + "stop:function(){var x=p();return x?x.stop():Promise.resolve(false);},"
        + "onPartial:function(cb){onPartialCb=cb;},"
        + "onFinal:function(cb){onFinalCb=cb;},"
        + "onError:function(cb){onErrorCb=cb;}"
        + "};"
        + "})();";

    /**
     * Held weakly so this static field does not keep the WebView alive. Before inject, or after
     * the WebView is collected, reportToJs drops events silently.
     */
    private static WeakReference<WebView> webViewRef = new WeakReference<>(null);

    private AutoLoopSpeechBridge() {}

    static void inject(Plugin plugin) {
        Bridge bridge = plugin.getBridge();
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            return;
        }
        webViewRef = new WeakReference<>(webView);
        // Posted so the script runs on the WebView's own thread, whatever thread load() runs on.
        webView.post(() -> webView.evaluateJavascript(SPEECH_SHIM, null));
    }

    /**
     * 向 WebView 回传某条识别结果或错误。
     *
     * <ul>
     *   <li>type: autoloop:speech-partial / autoloop:speech-final / autoloop:speech-error</li>
     *   <li>code: 错误码（仅在 type=speech-error 时有效）</li>
     *   <li>message: 中文文案（仅在 type=speech-error 时有效）</li>
     *   <li>text: 识别文本（仅在 type=speech-partial/speech-final 时有效）</li>
     * </ul>
     */
    static void reportToJs(String eventName, String code, String message, String text) {
        WebView webView = webViewRef.get();
        if (webView == null) {
            return;
        }
        // Every value sits inside a single-quoted JS literal, so each one is escaped. For example,
        // a message of it's becomes it\'s.
        String script = "window.AutoloopSpeechEvent="
            + "{"
            + "code:'" + jsEscape(code) + "',"
            + "message:'" + jsEscape(message) + "',"
            + "text:'" + jsEscape(text == null ? "" : text) + "'"
            + "};"
            + "window.dispatchEvent(new CustomEvent('" + eventName + "'"
            + ",{detail:window.AutoloopSpeechEvent}));";
        // Posting lets listener callbacks and fail() report without caring which thread the
        // WebView needs.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /** 轻量 JS 字符串转义（用于单引号字符串字面量）。 */
    private static String jsEscape(String s) {
        // Backslashes are escaped first so the backslashes added later are not doubled. Done last,
        // "a'b" would become a\\'b and close the string early. U+2028 and U+2029 are escaped
        // because older JS engines treat them as line breaks inside string literals.
        return s
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }
}
