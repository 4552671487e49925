/*
 * Stores device tokens and console bookkeeping for the web page in EncryptedSharedPreferences. A
 * plain SharedPreferences mirror and an in-process map take over once the encrypted store throws.
 * nativeGet, nativeSet and nativeRemove first check the key through resolveKey, then use the
 * encrypted store until its first failure sets keystoreFailed. After that, every call works on the
 * mirror and memory and adds ERR_STORAGE to its result. The static helpers readToken and
 * isCurrentConsole let AutoLoopDownloads find the token for the console recorded under
 * current-console and decide whether a URL belongs to it.
 */
package cool.autoloop.console.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 设备令牌存储插件。主存储为 EncryptedSharedPreferences
 * （主密钥 AES256_GCM，键 AES256_SIV，值 AES256_GCM），并镜像一份到
 * 本机明文 SharedPreferences（仅以 app 沙盒隔离）。
 *
 * 容错：Keystore 异常时改读写明文副本与进程内存，保证绑定不被打断；
 * 同时回传 AUTOLOOP_STORAGE_UNAVAILABLE 让网页端提示安全态。
 */
@CapacitorPlugin(name = "AutoloopSecureStorage")
public class AutoLoopSecureStorage extends Plugin {

    /**
     * Besides rejections, ERR_STORAGE is also attached as an error field to resolved results while
     * the store is degraded.
     */
    static final String ERR_KEY = "AUTOLOOP_STORAGE_INVALID_KEY";
    static final String ERR_STORAGE = "AUTOLOOP_STORAGE_UNAVAILABLE";
    private static final String PREFS_NAME = "autoloop_secure_prefs";
    private static final String PREFS_FALLBACK_NAME = "autoloop_secure_prefs_plain";
    // 历史键名、控制台相关键名与每控制台令牌键后缀
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_CONSOLES = "consoles";
    private static final String KEY_CURRENT_CONSOLE = "current-console";
    private static final String TOKEN_SUFFIX = ":device-token";
    // <authority>:device-token，authority 可含端口与 IPv6 方括号
    private static final Pattern TOKEN_KEY = Pattern.compile("^[A-Za-z0-9.\\-\\[\\]:]{1,300}:device-token$");

    /** Keystore 是否已确认不可用；本插件实例内有效，避免反复异常。 */
    private boolean keystoreFailed;
    /** 内存兜底：磁盘写入失败时仍能在本进程内返回令牌。 */
    private final Map<String, String> memoryTokens = new HashMap<>();

    @Override
    public void load() {
        super.load();
        // The injected API calls the native methods without a key, so it always works on the
        // legacy device_token key. get also sets window.AutoloopSecureStorageError and dispatches
        // autoloop:secure-storage-error when the result carries an error, and it resolves null if
        // the call fails.
        AutoLoopBridge.inject(this,
                "window.AutoloopSecureStorage={get:function(){var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AutoloopSecureStorage;"
                +"if(!p)return Promise.resolve(null);return p.nativeGet().then(function(r){"
                +"if(r&&r.error){window.AutoloopSecureStorageError={code:r.error,message:'安全存储不可用，请重启 App 后重新绑定'};"
                +"window.dispatchEvent(new CustomEvent('autoloop:secure-storage-error',{detail:window.AutoloopSecureStorageError}));}"
                +"return (r&&typeof r.value==='string')?r.value:null;}).catch(function(){return null;});},"
                +"set:function(token){var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AutoloopSecureStorage;"
                +"return p?p.nativeSet({value:String(token)}):Promise.resolve();},"
                +"remove:function(){var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.AutoloopSecureStorage;"
                +"return p?p.nativeRemove():Promise.resolve();}};"
        );
    }

    /**
     * 键名校验：null 映射为历史键 device_token；放行 consoles、current-console
     * 与每控制台 <authority>:device-token，其余返回 null。
     */
    static String resolveKey(String key) {
        // Example: null gives device_token and consoles gives consoles. host:443:device-token is
        // returned unchanged. An explicit device_token gives null, because it matches neither
        // rule.
        if (key == null) return KEY_DEVICE_TOKEN;
        if (KEY_CONSOLES.equals(key) || KEY_CURRENT_CONSOLE.equals(key)) return key;
        return TOKEN_KEY.matcher(key).matches() ? key : null;
    }

    @PluginMethod
    public void nativeGet(PluginCall call) {
        String key = resolveKey(call.getString("key"));
        if (key == null) {
            call.reject(ERR_KEY, "安全存储键名不合法");
            return;
        }
        JSObject result = new JSObject();
        // Once the encrypted store has failed, it is not tried again for the rest of this plugin
        // instance.
        if (keystoreFailed) {
            // 降级态仍从明文副本读取（重启后不丢），无则取进程内存
            String fallback = readPlain(getContext(), key);
            // The mirror takes precedence. The memory map is only consulted when the mirror has no
            // entry for the key.
            result.put("value", fallback != null ? fallback : memoryTokens.get(key));
            result.put("error", ERR_STORAGE);
            call.resolve(result);
            return;
        }
        try {
            SharedPreferences prefs = prefs(getContext());
            // In the healthy state only the encrypted store is read. The mirror is not consulted
            // even when the key is absent there.
            result.put("value", prefs.getString(key, null));
            call.resolve(result);
        } catch (Exception e) {
            // Keystore 不可用：降级，但不丢弃已保存的令牌（明文副本 / 本进程内）
            keystoreFailed = true;
            String fallback = readPlain(getContext(), key);
            result.put("value", fallback != null ? fallback : memoryTokens.get(key));
            result.put("error", ERR_STORAGE);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void nativeSet(PluginCall call) {
        String key = resolveKey(call.getString("key"));
        if (key == null) {
            call.reject(ERR_KEY, "安全存储键名不合法");
            return;
        }
        String value = call.getString("value");
        // Null values are rejected just below, so every resolved result from this method carries
        // ok:true.
        JSObject ok = new JSObject().put("ok", value != null);
        if (value == null) {
            call.reject(ERR_STORAGE, "设备凭证为空，请重新绑定");
            return;
        }
        if (keystoreFailed) {
            // 降级仅保留本进程 / 本机沙盒存储，提示安全态
            memoryTokens.put(key, value);
            // Writing the mirror as well as memory lets the value survive a restart while the
            // encrypted store is unusable.
            writePlain(getContext(), key, value);
            ok.put("error", ERR_STORAGE);
            call.resolve(ok);
            return;
        }
        try {
            SharedPreferences prefs = prefs(getContext());
            // apply commits to memory at once and writes to disk in the background, so a disk
            // write failure does not reach this call.
            prefs.edit().putString(key, value).apply();
            // 镜像到本机沙盒，Keystore 失效后仍可读回
            writePlain(getContext(), key, value);
            call.resolve(ok);
        } catch (Exception e) {
            // The first failure switches the instance to the degraded path. This call still
            // resolves, with ERR_STORAGE attached.
            keystoreFailed = true;
            // 留一份保持令牌可用，但提示安全态
            memoryTokens.put(key, value);
            writePlain(getContext(), key, value);
            ok.put("error", ERR_STORAGE);
            call.resolve(ok);
        }
    }

    @PluginMethod
    public void nativeRemove(PluginCall call) {
        String key = resolveKey(call.getString("key"));
        if (key == null) {
            call.reject(ERR_KEY, "安全存储键名不合法");
            return;
        }
        // Memory and mirror are cleared before the encrypted store is touched, so the removal
        // holds in those copies even if the encrypted store then fails.
        memoryTokens.remove(key);
        removePlain(getContext(), key);
        JSObject ok = new JSObject().put("ok", true);
        if (keystoreFailed) {
            ok.put("error", ERR_STORAGE);
            call.resolve(ok);
            return;
        }
        try {
            SharedPreferences prefs = prefs(getContext());
            prefs.edit().remove(key).apply();
            call.resolve(ok);
        } catch (Exception e) {
            keystoreFailed = true;
            ok.put("error", ERR_STORAGE);
            call.resolve(ok);
        }
    }

    /** 进程内的会话解锁标记。 */
    private static volatile boolean sessionUnlocked;

    @PluginMethod
    public void nativeSessionGet(PluginCall call) {
        call.resolve(new JSObject().put("unlocked", sessionUnlocked));
    }

    @PluginMethod
    public void nativeSessionSet(PluginCall call) {
        // Anything other than an explicit true, including a missing value, stores false. The flag
        // is static and volatile, so all plugin instances in the process share it, and it resets
        // when the process ends.
        sessionUnlocked = Boolean.TRUE.equals(call.getBoolean("unlocked", false));
        call.resolve(new JSObject().put("unlocked", sessionUnlocked));
    }

    /** 按当前控制台解析专属令牌键名；current-console 缺失/非法时返回 null。 */
    static String currentTokenKey(SharedPreferences prefs) {
        String consoleUrl = prefs.getString(KEY_CURRENT_CONSOLE, null);
        if (consoleUrl == null || consoleUrl.isEmpty()) return null;
        try {
            String authority = new URI(consoleUrl).getRawAuthority();
            if (authority == null || authority.isEmpty()) return null;
            String key = authority + TOKEN_SUFFIX;
            // The regex also rejects authorities with user info, because @ is not in the allowed
            // character set.
            return TOKEN_KEY.matcher(key).matches() ? key : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取当前控制台的设备令牌：优先 <authority>:device-token，缺失回落历史 device_token。
     * 供 AutoLoopDownloads 使用；context 为空时返回 null。
     */
    static String readToken(Context context) throws Exception {
        if (context == null) return null;
        SharedPreferences prefs;
        // Falling back to the mirror still finds a token when the encrypted store cannot be
        // opened, since nativeSet writes the mirror as well.
        try {
            prefs = prefs(context);
        } catch (Exception e) {
            // Keystore 异常时读明文镜像兜底
            prefs = plain(context);
        }
        String scoped = currentTokenKey(prefs);
        // contains is checked so that an existing scoped entry is returned as it is. Only when no
        // scoped entry exists does the lookup fall back to the legacy key. Example: a current
        // console is recorded but only device_token is stored, so device_token's value is
        // returned.
        if (scoped != null && prefs.contains(scoped)) return prefs.getString(scoped, null);
        return prefs.getString(KEY_DEVICE_TOKEN, null);
    }

    /** url 是否属于当前控制台（同 authority）；未记录当前控制台时历史令牌无从比对，视为是。 */
    static boolean isCurrentConsole(Context context, String url) {
        SharedPreferences prefs;
        try {
            prefs = prefs(context);
        } catch (Exception e) {
            prefs = plain(context);
        }
        String scoped = currentTokenKey(prefs);
        try {
            return scoped == null || scoped.equalsIgnoreCase(new URI(url).getRawAuthority() + TOKEN_SUFFIX);
        } catch (Exception e) {
            return false;
        }
    }

    private static SharedPreferences plain(Context context) {
        return context.getSharedPreferences(PREFS_FALLBACK_NAME, Context.MODE_PRIVATE);
    }

    private static String readPlain(Context context, String key) {
        // These helpers swallow every exception, so mirror failures never reach callers. readPlain
        // then reports the key as absent.
        try { return context == null || key == null ? null : plain(context).getString(key, null); }
        catch (Exception e) { return null; }
    }

    private static void writePlain(Context context, String key, String value) {
        try { if (context != null && key != null) plain(context).edit().putString(key, value).apply(); }
        catch (Exception ignored) {}
    }

    private static void removePlain(Context context, String key) {
        try { if (context != null && key != null) plain(context).edit().remove(key).apply(); }
        catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context context) throws Exception {
        // Builds the master key and opens the encrypted file on each call. Any Keystore or crypto
        // exception goes up to the caller, and that is how callers detect the degraded state.
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }
}
