/*
 * Shows the online help page in a web view inside a full-screen dialog with a themed title bar.
 * onCreate prepares a date formatter, a main-thread Handler and the host activity as a
 * HelpListener. onCreateView configures the WebView with JavaScript, a script bridge and the
 * navigation and console clients. onViewCreated then colours the title bar, builds the page URL
 * from app and device details, and loads it. Script calls from the page reach JsBridge, which
 * returns diagnostics or posts actions to the handler. HelpWebViewClient keeps the app's own hosts
 * in the view, opens other hosts in another app and switches to a local error page on failure.
 * onResume and onPause attach and release a notification overlay as a pair.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.ApplicationBase;
import app.consent.ConsentManager;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.NotificationView;
import app.ui.StyledToast;
import app.util.DeviceInfo;
import app.util.FileUtils;

/**
 * Full-screen dialog that shows the online help page in a web view.
 */
public final class HelpDialog extends StyledDialogFragment implements View.OnClickListener {

    /**
     * Created in onCreate and used only by getDiagnostics to stamp deviceTime.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Created in onCreate, so it posts to that thread's looper. Bridge calls use it to move work
     * off the bridge thread.
     */
    private Handler handler;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Non-null only between onResume and onPause.
     */
    private NotificationView overlay = null;

    /**
     * Holds the last URL built and loaded in onViewCreated.
     */
    private String currentUrl;
    private TextView titleView;
    private View backButton;
    /**
     * Set from the host activity in onCreate. Bridge actions call it.
     */
    private HelpListener listener = null;

    /**
     * Joins name=value pairs, each starting with "&", so the result has the form base +
     * "?&market=...". Values are appended exactly as they come.
     */
    private String buildUrl() {
        // requireActivity throws if the fragment is not attached, so this runs only while the
        // dialog is shown.
        String device = DeviceInfo.getDeviceType(requireActivity().getResources());
        String model = DeviceInfo.getModel();
        String androidVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);

        String url = "&market=" + AppConfig.market.getKey() +
                "&appName=" + AppConfig.edition.name() +
                "&debug=" + "false" +
                "&theme=" + ThemeManager.INSTANCE.getCurrentTheme().name +
                "&testingServer=" + "false" +
                "&fromApp=" + "true" +
                "&language=" + AppConfig.language +
                "&version=" + "8.8" +
                "&device=" + device +
                "&buildInfo=" + "2025/06/24 12:01:38 - Release" +
                "&deviceModel=" + model +
                "&deviceModel=" + model +
                "&consentStatus=" + ConsentManager.getInstance(activity).getConsentStatus() +
                "&androidVersion=" + androidVersion;

        String manufacturer = Build.MANUFACTURER;
        String buildModel = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        // Each Build field is appended only when it is non-null, so missing values drop their
        // parameter entirely.
        if (manufacturer != null) {
            url += "&manufacturer=" + manufacturer;
        }
        if (buildModel != null) {
            url += "&model=" + buildModel;
        }
        if (release != null) {
            url += "&osVersion=" + release;
        }

        // The base URL comes from the arguments written in create.
        String baseUrl = getArgs().getString("URL");

        return baseUrl + "?" + url;
    }

    private void bindViews(ViewGroup rootView) {
        backButton = rootView.findViewById(R.id.btDlgHelp_BackButton);
        backButton.setOnClickListener(this);

        titleView = rootView.findViewById(R.id.tvHelpTitle);
        progressBar = rootView.findViewById(R.id.progress);
        webView = rootView.findViewById(R.id.webview);
    }

    /**
     * Creates a <code>HelpDialog</code> instance.
     *
     * @param requestCode used to pick up onDialogResult().
     * @return The help dialog instance.
     */
    public static HelpDialog newInstance(int requestCode) {

        // Full-screen with no title and no navigation bar.
        return create(requestCode, WindowStyle.NO_TITLE, DialogTheme.FULL_SCREEN, DialogSize.DEFAULT, false);
    }

    /**
     * Creates a <code>HelpDialog</code> instance.
     *
     * @param requestCode    used to pick up onDialogResult()
     * @param style          whether or not to show title bar etc.
     * @param theme          the dialog theme to used
     * @param size           the dialog size to used
     * @param showNavigation whether the navigation bar is shown
     * @return the dialog instance
     */
    static HelpDialog create(int requestCode, WindowStyle style, DialogTheme theme, DialogSize size, boolean showNavigation) {
        HelpDialog dialog = new HelpDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        args.putBoolean("showNavigation", showNavigation);
        args.putString("URL", "https://mahjong.app-maker.example/help.html");
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Listener for the back button.
     *
     * @param view The view.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btDlgHelp_BackButton) {
            // Back walks the page history first. The dialog closes only when there is nothing left
            // to go back to.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Dismiss once the click has been handled.
                view.post(this::dismiss);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fixed time zone makes deviceTime the same regardless of the device's own zone setting.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        handler = new Handler();
        // The host activity must implement HelpListener, or the cast throws. If there is no
        // activity, listener is null.
        listener = (HelpListener) getActivity();
    }

    @NonNull
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_help, parent, false);
        bindViews(rootView);

        titleView.setText(R.string.menu_string_help);
        webView.setBackgroundColor(getResources().getColor(R.color.webview_bg, null));
        // Passing true also clears disk files, so each opening fetches the page again.
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true); // Scales to fit width.
        // Together with overview mode, this lets the page's viewport width scale to fit the
        // screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        JsBridge jsBridge = new JsBridge();
        // Page script reaches the bridge under this name. Only its methods annotated with
        // JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(jsBridge, "androidInterface");

        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(new ConsoleChromeClient());
        webView.setScrollbarFadingEnabled(false);

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // The overlay is detached from the toast system before being released, and the field is
        // cleared so onResume starts from nothing.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            StyledToast.detach(activity, overlay);
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        Dialog dialog = getDialog();
        if (activity != null && dialog != null) {
            // Builds a fresh overlay in the dialog's container on every resume and registers it
            // for progress and user-info messages. It needs both the activity and the dialog to
            // exist.
            overlay = new NotificationView((FrameLayout) dialog.findViewById(R.id.dlgFrat_OverlayContainer));
            StyledToast.attach(activity, overlay, StyledToast.Category.PROGRESS);
            StyledToast.attach(activity, overlay, StyledToast.Category.USER_INFO);
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Theming and page loading both happen only when the root is a ViewGroup.
        if (rootView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) rootView;

            ThemeManager.Theme.TitleBarColours titleBarColours = ThemeManager.INSTANCE.getCurrentTheme().titleBar;

            ViewGroup header = root.findViewById(R.id.clTitleBar);
            header.setBackgroundColor(titleBarColours.background);

            // This local titleView hides the field of the same name. backText is the text inside
            // the clickable backButton container.
            TextView backText = header.findViewById(R.id.btDlgHelp_BackText);
            backText.setTextColor(titleBarColours.foreground);

            TextView titleView = header.findViewById(R.id.tvHelpTitle);
            titleView.setTextColor(titleBarColours.foreground);

            ImageView closeBtn = header.findViewById(R.id.btDlgHelp_Back);
            closeBtn.setColorFilter(titleBarColours.foreground);

            // The page loads only after the title bar is coloured, and the URL is rebuilt each
            // time the view is created.
            currentUrl = buildUrl();
            webView.loadUrl(currentUrl);
        }
    }

    /**
     * Handle the listener responses defined in the help.html file.
     */
    private class JsBridge {
        /**
         * Show the diagnostics information in the web page.
         *
         * @return diagnostics as a JSON string, or an empty string on error
         */
        @JavascriptInterface
        public String getDiagnostics() {
            // Stays empty when a NullPointerException or JSONException is caught, so the page
            // receives "" on failure.
            String diagnosticsJson = "";
            try {
                Context context = requireContext();
                JSONObject json = new JSONObject();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Float fields use two decimals. For example, density 3, width 1080 and height
                // 2340 give "density: 3.00; width: 1080; height: 2340; ...".
                String formattedMetrics = String.format(Locale.ENGLISH,
                        "density: %01.2f; width: %d; height: %d; scaleDensity: %01.2f; xdpi: %01.2f; ydpi: %01.2f",
                        metrics.density,
                        metrics.widthPixels,
                        metrics.heightPixels,
                        metrics.scaledDensity,
                        metrics.xdpi,
                        metrics.ydpi
                );

                json.put("deviceMetrics", formattedMetrics);
                json.put("appLanguage", AppConfig.language);
                json.put("deviceTime", dateFormat.format(new Date()));
                json.put("cmpStatus", ConsentManager.getInstance(context).getCmpStatus());
                diagnosticsJson = json.toString();
            } catch (NullPointerException | JSONException e) {
                Log.e("help:JsInterfaceClass", "getDiagnostics: error building JSON " + e.getMessage());
            }

            return diagnosticsJson;
        }

        @JavascriptInterface
        public void showFacebook(String pageId, String pageName) {
            // Bridge calls arrive off the main thread, so starting the activity is posted to the
            // handler.
            handler.post(() -> openFacebookPage(pageId, pageName));
        }

        /**
         * Called from the page to show the other apps.
         */
        @JavascriptInterface
        public void showOurApps() {
            // Posted so the listener runs on the handler's thread rather than the bridge thread.
            handler.post(listener::onShowOurApps);
        }

        /**
         * Called from the page to show this app.
         */
        @JavascriptInterface
        public void showThisApp() {
            handler.post(listener::onShowThisApp);
        }

        private void openFacebookPage(String pageId, String profileName) {
            try {
                // Tries the page ID with the fb scheme first. Only when no installed activity
                // handles it does it fall back to a web profile URL.
                Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
                startActivity(fb);
            } catch (ActivityNotFoundException e) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + profileName));
                startActivity(web);
            }
        }
    }

    /**
     * View client for handling navigation events.
     * <p>
     * Keeps the app's own pages in the web view, opens other sites in the browser
     * and shows an error page when loading fails.
     */
    public class HelpWebViewClient extends WebViewClient {

        /**
         * Hides the progress bar once the page has loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs for any finished load, including the error page, so the spinner never stays
            // visible after a page completes.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Something went wrong, possibly no network or the URL was not found.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the main page switch to the error page. Failed images or scripts
            // are ignored.
            if (request.isForMainFrame()) {
                showErrorPage();
            }
        }

        /**
         * Opens links to other hosts in the browser.
         * <p>
         * {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String host = uri.getHost();
            // A URL with no host is left to load inside the web view.
            if (host == null) {
                return false;
            } else if (!isAppHost(host)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(uri);
                startActivity(browserIntent);
                return true;
            }

            // An app host containing "web_error" is redirected to the local error page instead of
            // being loaded.
            if (host.contains("web_error")) {
                showErrorPage();
                return true;
            }

            return false;
        }

        /**
         * Matches the app's domain exactly or any subdomain, ignoring case. A host that merely
         * ends in the same letters without a preceding dot does not match.
         */
        private boolean isAppHost(String host) {
            String name = host.toLowerCase(Locale.ROOT);
            return name.equals("app-maker.example") || name.endsWith(".app-maker.example");
        }

        private void showErrorPage() {
            // Defaults to the bundled asset and is replaced by a downloaded copy under
            // Resources/webpages when that file exists.
            String error = "file:///android_asset/web_error.html";
            File rootDir = FileUtils.getDirectory(ApplicationBase.getInstance(), "Resources");
            if (rootDir != null) {
                File file = new File(rootDir, "webpages/web_error.html");
                if (file.exists()) {
                    error = "file://" + file.getAbsolutePath();
                }
            }

            webView.loadUrl(error);
        }
    }

    /**
     * Redirect the WebView console messages to the system {@linkplain Log}.
     */
    public static class ConsoleChromeClient extends WebChromeClient {
        /**
         * {@inheritDoc}
         * <p>
         * Logs the message at debug level.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled once it has been logged.
            Log.d("DlgHelp", "onConsoleMessage: " + consoleMessage.message());

            return true;
        }
    }

    /**
     * External listeners to respond to background messages from this dialog.
     */
    public interface HelpListener {
        /**
         * Called on the handler's thread after the page asks to show the other apps or this app.
         */
        void onShowOurApps();
        void onShowThisApp();
    }
}
