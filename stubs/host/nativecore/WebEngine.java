/*
 * Stand-in for the WebView engine's side of androidx.webkit: Chromium is not available under
 * Robolectric, where WebViewFeature finds no engine support. These are Robolectric shadows
 * (listed in robolectric.properties) of an engine that supports web message listeners and
 * document-start scripts. An added listener is kept in listeners under its WebView, for the page
 * (a test) to post to; an added script is kept in scripts.
 */
package nativecore;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.webkit.WebViewFeature", isInAndroidSdk = false)
public class WebEngine {
    public static final Map<WebView, WebViewCompat.WebMessageListener> listeners = new WeakHashMap<>();
    public static final Map<WebView, String> scripts = new WeakHashMap<>();

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }

    @Implements(className = "androidx.webkit.WebViewCompat", isInAndroidSdk = false)
    public static class Compat {
        @Implementation
        protected static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                                    WebViewCompat.WebMessageListener listener) {
            listeners.put(webView, listener);
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
            scripts.put(webView, script);
            return null;
        }
    }
}
