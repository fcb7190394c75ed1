/*
 * Exposes WebView features that can come from the Android framework or from the installed WebView
 * provider. Each entry point first checks its feature flag and throws the exception from
 * FeatureFlags.unsupportedFeature when the feature is absent. Otherwise it creates a provider for
 * the given WebView through the loaded ProviderFactory, wraps it in a ProviderWrapper and forwards
 * the call. getCurrentWebViewPackage uses the framework API from Android O and falls back to
 * reflection below that.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import webkit.FeatureFlags;
import webkit.ProviderFactory;
import webkit.ProviderLoader;
import webkit.ProviderWrapper;
import webkit.SdkCompat;

public abstract class WebViewCompat {
    public static DocumentStartCallback addDocumentStartJavaScript(final WebView webView,
            String script, final Set<String> allowedOriginRules) {
        if (!FeatureFlags.DOCUMENT_START_SCRIPT.isSupportedByWebView()) {
            throw FeatureFlags.unsupportedFeature();
        }
        // The origin rules are copied into an array because the provider takes String[]; an empty
        // set yields an empty array.
        return getProvider(webView).addDocumentStartJavaScript(script,
                        allowedOriginRules.toArray(new String[0]));
    }

    public static void addWebMessageListener(final WebView webView,
            String jsObjectName, final Set<String> allowedOriginRules,
            WebMessageListener webMessageListener) {

        if (!FeatureFlags.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
            throw FeatureFlags.unsupportedFeature();
        }
        // Same check-then-forward pattern; the listener is handed to the provider together with
        // the JavaScript object name it answers for.
        getProvider(webView).addWebMessageListener(jsObjectName, allowedOriginRules.toArray(new String[0]), webMessageListener);
    }

    private static WebViewProviderBoundaryInterface createProvider(WebView webView) {
        // Each call asks the factory for a new provider-side object for the WebView, and this
        // class caches nothing.
        return getProviderFactory().createWebView(webView);
    }

    private static final Uri wildcardUri = Uri.parse("*");
    private static final Uri emptyUri = Uri.parse("");

    public static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return SdkCompat.getCurrentWebViewPackage();
        }
        try {
            // Below Android O the loaded package is read by reflection, and any reflection failure
            // makes the method return null instead of throwing.
            return loadPackageInfoReflectively();
        } catch (ClassNotFoundException | IllegalAccessException
                | InvocationTargetException | NoSuchMethodException exception) {
            return null;
        }
    }

    private static ProviderFactory getProviderFactory() {
        return ProviderLoader.loadProviderFactory();
    }

    /**
     * Reads the loaded WebView package through the hidden WebViewFactory class.
     */
    private static PackageInfo loadPackageInfoReflectively() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> webViewFactory = Class.forName("android.webkit.WebViewFactory");
        // getLoadedPackageInfo is static, hence the null receiver passed to invoke.
        return (PackageInfo)webViewFactory.getMethod("getLoadedPackageInfo").invoke(null);
    }

    private static ProviderWrapper getProvider(WebView webView) {
        // Wraps the raw boundary interface so the public methods can call typed helpers on
        // ProviderWrapper.
        return new ProviderWrapper(createProvider(webView));
    }

    /**
     * Interface to listen for web messages from the WebView. It could be registered via {@link
     * #addWebMessageListener}.
     */
    public interface WebMessageListener {
        /**
         * Invoked when a new web message is received from the registered JavaScript object.
         * @param view the WebView which registered the listener
         * @param message the message from the JavaScript
         * @param sourceOrigin the origin of the JavaScript sender frame
         * @param isMainFrame whether the source of the event is from the main frame
         * @param replyProxy the object to reply to the source of the event
         */
        void onMessage(WebView view, WebMessage message,
                Uri sourceOrigin, boolean isMainFrame,
                ReplyProxy replyProxy);
    }

    public static WebViewClient getWebViewClient(WebView webview) {
        // The framework implementation comes first; the WebView provider is asked only when the
        // framework lacks the feature, and an exception is thrown when neither has it.
        if (FeatureFlags.GET_WEB_VIEW_CLIENT.isSupportedByFramework()) {
            return SdkCompat.getWebViewClient(webview);
        } else if (FeatureFlags.GET_WEB_VIEW_CLIENT.isSupportedByWebView()) {
            return getProvider(webview).getWebViewClient();
        } else {
            throw FeatureFlags.unsupportedFeature();
        }
    }

    public static boolean isMultiProcessEnabled() {
        if (FeatureFlags.MULTI_PROCESS.isSupportedByWebView()) {
            // Reads from the factory's statics rather than from a per-WebView provider, so no
            // WebView argument is needed.
            return ProviderLoader.loadProviderFactory().getStatics().isMultiProcessEnabled();
        } else {
            throw FeatureFlags.unsupportedFeature();
        }
    }

    public static void setDataDirectorySuffix(android.webkit.WebView thisWebView,
                                             String suffix) {
        if (FeatureFlags.DATA_DIRECTORY_SUFFIX.isSupportedByWebView()) {
            getProvider(thisWebView).setDataDirectorySuffix(suffix);
        } else {
            throw FeatureFlags.unsupportedFeature();
        }
    }

    public static void setBooleanSetting(WebView view, boolean value) {
        if (FeatureFlags.BOOLEAN_SETTING.isSupportedByWebView()) {
            getProvider(view).setBooleanSetting(value);
        } else {
            throw FeatureFlags.unsupportedFeature();
        }
    }
}
