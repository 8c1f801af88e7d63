/*
 * Installs a script that runs before the page's own scripts in every document, when the WebView
 * passes the androidx feature check.
 */
package alteto.support.webview;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/**
 * Registers a script that runs at the start of every document the WebView loads, where the
 * WebView supports it.
 */
final class DocumentStartScriptHelper {
    private DocumentStartScriptHelper() {
    }

    static void install(WebView webView, String payload) {
        // Without the feature the call does nothing at all; the "*" rule lets the script run for
        // every origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, payload, Collections.singleton("*"));
        }
    }
}
