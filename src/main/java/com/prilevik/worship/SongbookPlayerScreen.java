/*
 * Shows one songbook entry's player inside an embedded WebView: a local wrapper page is loaded at
 * a fixed base URL and pulls in the remote widget script, with widget attributes copied from the
 * entry's validated embed URL. Header actions close the screen, open source pages in an external
 * browser, or rebuild the player. The host drives the lifecycle through onHostStart, onHostStop
 * and close: stopping tears the WebView down, starting rebuilds it, and close is final.
 * Navigation, requests and errors from the page all pass through PlayerClient, which admits only
 * the wrapper and validated embed URLs and reports problems through fail on a shared status line.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

final class SongbookPlayerScreen {
    private static String tr(String source) { return I18n.t("SongbookPlayerScreen", source); }
    /**
     * Used both as the base URL and as the history URL of the generated page, and PlayerClient
     * compares URLs against this exact string, so changing it (even its trailing slash) changes
     * what counts as the wrapper page.
     */
    private static final String WRAPPER = "https://appassets.androidplatform.net/praisevoice-songbook/";
    private static final String JUKEBOX = "https://www.hymnal.net/cn/home#jukebox";
    private static final String WIDGET_SCRIPT = "https://www.hymnal.net/js/widget/widget.min.js?ver=1.5";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Activity activity;
    private final SongbookLibrary.Entry entry;
    private final LinearLayout root;
    private final FrameLayout playerHolder;
    private final TextView status;
    private WebView webView;
    /**
     * Starts true so the constructor's loadPlayer call goes ahead; onHostStop clears it and
     * onHostStart sets it again, while closed is terminal and is never reset.
     */
    private boolean active = true;
    private boolean closed;
    /**
     * Set by fail and cleared only at the start of loadPlayer, so once a load has failed the
     * timeout hint and the page-finished hint no longer overwrite the error message.
     */
    private boolean failed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted 18 s after each load; it shows a hint only if the screen is still open, active, has a
     * WebView and no failure has been reported since that load began.
     */
    private final Runnable loadTimeout = () -> {
        if (!closed && active && webView != null && !failed) {
            showStatus(tr("若播放器尚未显示或只显示链接，请重新加载或在来源网站打开。"), false);
        }
    };

    SongbookPlayerScreen(Activity activity, SongbookLibrary.Entry entry, Runnable back) {
        this.activity = activity;
        this.entry = entry;

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0C1213);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(3), dp(10), dp(3));
        header.addView(Ui.iconButton(activity, "close", 0xFFF4EDDB, 21,
                tr("关闭诗歌本来源播放器"), back), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = Ui.text(activity, entry.title == null ? tr("诗歌本播放器") : entry.title,
                18, 0xFFF4EDDB);
        Ui.bold(title);
        Ui.singleLine(title);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(dp(10), 0, dp(10), 0);
        TextView source = Ui.action(activity, tr("在来源网站打开"),
                tr("在浏览器打开此诗歌的 hymnal.net 来源页面"), () -> openExternal(entry.sourceUrl));
        source.setTextSize(14f);
        actions.addView(source, new LinearLayout.LayoutParams(0, dp(46), 1));
        TextView jukebox = Ui.action(activity, tr("原站点唱机"),
                tr("在浏览器打开 hymnal.net 原站点唱机，播放选项由网站提供"),
                () -> openExternal(JUKEBOX));
        jukebox.setTextSize(14f);
        actions.addView(jukebox, new LinearLayout.LayoutParams(0, dp(46), 1));
        TextView reload = Ui.action(activity, tr("重新加载"), tr("重新加载完整官方诗歌播放器"), this::loadPlayer);
        reload.setTextSize(14f);
        actions.addView(reload, new LinearLayout.LayoutParams(dp(80), dp(46)));
        root.addView(actions, new LinearLayout.LayoutParams(MATCH, WRAP));

        status = Ui.text(activity, "", 13f, 0xFFA9B1A9);
        status.setPadding(dp(16), dp(5), dp(16), dp(7));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, new LinearLayout.LayoutParams(MATCH, WRAP));

        playerHolder = new FrameLayout(activity);
        playerHolder.setBackgroundColor(0xFF0C1213);
        root.addView(playerHolder, new LinearLayout.LayoutParams(MATCH, 0, 1));

        TextView footnote = Ui.text(activity,
                tr("hymnal.net 官方嵌入播放器 · 仅前台播放，返回后需重新点播。"), 11f, 0xFFA9B1A9);
        footnote.setPadding(dp(14), dp(6), dp(14), dp(9));
        root.addView(footnote, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Detaching the root from its window counts as a host stop, so the WebView is destroyed
        // even if the host never calls onHostStop.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { onHostStop(); }
        });
        // Runs last because loadPlayer adds the WebView to playerHolder and writes to status, and
        // both must already exist.
        loadPlayer();
    }

    View view() { return root; }

    /** Back is not consumed by this screen. */
    boolean handleBack() { return false; }

    /**
     * Rebuilds the player only when onHostStop or a failed openExternal left no WebView; if a
     * WebView is still alive it is kept as is.
     */
    void onHostStart() {
        if (closed) return;
        active = true;
        if (webView == null) loadPlayer();
    }

    /**
     * Playback cannot continue in the background: the WebView is destroyed outright rather than
     * paused, so coming back always means a fresh load.
     */
    void onHostStop() {
        if (closed) return;
        active = false;
        main.removeCallbacks(loadTimeout);
        destroyWebView();
        showStatus(tr("来源播放器已停止。返回后会重新载入，请在播放器内重新点播。"), false);
    }

    void close() {
        if (closed) return;
        closed = true;
        active = false;
        // Passing null clears every pending callback and message on this handler, not just
        // loadTimeout, so nothing posted earlier can run after close.
        main.removeCallbacksAndMessages(null);
        destroyWebView();
    }

    /**
     * Order matters: the pending timeout is cancelled and the previous WebView destroyed before
     * failed is reset, so a stale timeout or old-view callback cannot act on the new load. The
     * reload action also calls this method.
     */
    private void loadPlayer() {
        if (closed || !active) return;
        main.removeCallbacks(loadTimeout);
        destroyWebView();
        failed = false;
        if (!validatesEmbedUrl(entry.embedUrl)) {
            fail(tr("此诗歌没有可验证的官方嵌入地址，请在来源网站打开。"));
            return;
        }

        final WebView view;
        try {
            view = new WebView(activity);
        } catch (RuntimeException unavailable) {
            fail(tr("此设备无法启动 Android System WebView，请在来源网站打开。"));
            return;
        }
        // Assigned before the client is attached, because every PlayerClient callback ignores
        // views other than the current webView.
        webView = view;
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        view.setBackgroundColor(0xFF0C1213);
        view.setContentDescription(tr("完整 hymnal.net 官方嵌入播放器"));
        view.setWebViewClient(new PlayerClient());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                showStatus(tr("此处仅显示官方播放器。需要网站其他功能时，请在来源网站打开。"), false));
        playerHolder.addView(view, new FrameLayout.LayoutParams(MATCH, MATCH));
        showStatus(tr("正在加载原站播放器；显示后请在播放器内点击播放。"), false);
        // The page is generated locally rather than fetched, so WRAPPER is only its origin; the
        // widget script named in it is the only remote page content.
        view.loadDataWithBaseURL(WRAPPER, widgetHtml(entry.embedUrl),
                "text/html", "utf-8", WRAPPER);
        // 18_000 ms means the hint appears 18 seconds after the load starts; onPageFinished does
        // not cancel it.
        main.postDelayed(loadTimeout, 18_000);
    }

    private static String widgetHtml(String embedUrl) {
        // Relies on loadPlayer having validated embedUrl first, so the map is non-null and the n,
        // theme and loop values contain only lowercase letters and digits before they are placed
        // inside quoted attributes.
        Map<String, String> q = parameters(URI.create(embedUrl).getRawQuery());
        return "<!doctype html><html><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">"
                + "<style>html,body{margin:0;padding:0;min-height:100%;background:#0c1213}"
                + ".widget-host{box-sizing:border-box;margin:16px auto;padding:0;width:320px;max-width:100%;min-width:250px}"
                + "</style></head><body><div class=\"widget-host\">"
                + "<div id=\"hymnalnet-widget\" type=\"ch\" num=\"" + q.get("n")
                + "\" width=\"320\" height=\"90\" theme=\"" + q.get("theme")
                + "\" autoplay=\"false\" loop=\"" + q.get("loop")
                + "\" title=\"true\" ding=\"false\"></div></div>"
                + "<script src=\"" + WIDGET_SCRIPT + "\"></script></body></html>";
    }

    private void destroyWebView() {
        WebView view = webView;
        // The field is cleared before the view is torn down, so callbacks raised during teardown
        // fail the view == webView checks in PlayerClient.
        webView = null;
        if (view == null) return;
        view.stopLoading();
        view.onPause();
        // Swapping in a plain WebViewClient keeps the about:blank load below from reaching
        // PlayerClient.
        view.setWebViewClient(new WebViewClient());
        view.setWebChromeClient(null);
        view.loadUrl("about:blank");
        playerHolder.removeView(view);
        view.removeAllViews();
        view.destroy();
    }

    private void openExternal(String url) {
        if (closed || !officialHttps(url)) {
            showStatus(tr("来源地址不可用，请返回列表重试。"), true);
            return;
        }
        // Stopping first destroys the player before the browser takes over; if no browser exists,
        // onHostStart below rebuilds it so the screen is not left empty.
        onHostStop();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .putExtra(Intent.EXTRA_REFERRER,
                            Uri.parse("android-app://" + activity.getPackageName())));
        } catch (ActivityNotFoundException unavailable) {
            Toast.makeText(activity, tr("此设备没有可打开来源网站的浏览器"), Toast.LENGTH_SHORT).show();
            onHostStart();
        }
    }

    /**
     * Cancels the pending timeout so its milder hint cannot replace this message later.
     */
    private void fail(String message) {
        failed = true;
        main.removeCallbacks(loadTimeout);
        showStatus(message, true);
    }

    private void showStatus(String message, boolean important) {
        status.setText(message);
        status.setTextColor(important ? 0xFFDEC18F : 0xFFA9B1A9);
        status.setContentDescription(tr("诗歌本播放器状态：") + message);
    }

    /**
     * Accepts only an allowed host, path exactly /widgets/site-widget, no fragment, and exactly
     * seven query keys. For example
     * t=ch&n=12&theme=dark&loop=false&autoplay=false&title=true&ding=false passes: seven distinct
     * keys, the fixed values match, theme is one of three words, loop is a boolean and 12 is
     * within 1 to 780.
     */
    static boolean validatesEmbedUrl(String value) {
        if (!officialHttps(value)) return false;
        final URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException invalid) {
            return false;
        }
        if (!"/widgets/site-widget".equals(uri.getRawPath()) || uri.getRawFragment() != null) {
            return false;
        }
        Map<String, String> q = parameters(uri.getRawQuery());
        if (q == null || q.size() != 7 || !"ch".equals(q.get("t"))
                || !"false".equals(q.get("autoplay")) || !"true".equals(q.get("title"))
                || !"false".equals(q.get("ding"))) {
            return false;
        }
        String theme = q.get("theme");
        String loop = q.get("loop");
        String number = q.get("n");
        return ("light".equals(theme) || "dark".equals(theme) || "plain".equals(theme))
                && ("false".equals(loop) || "true".equals(loop))
                && number != null && number.matches("[1-9][0-9]{0,2}")
                && Integer.parseInt(number) <= 780;
    }

    /**
     * Returns null for a missing query or one longer than 256 characters, and for any pair that is
     * not exactly key=value with a lowercase key and a lowercase-alphanumeric value. For example a
     * trailing & yields an empty pair with one part, and a=b=c splits into three parts, so both
     * reject the whole query.
     */
    private static Map<String, String> parameters(String rawQuery) {
        if (rawQuery == null || rawQuery.length() > 256) return null;
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery.split("&", -1)) {
            String[] parts = pair.split("=", -1);
            if (parts.length != 2 || !parts[0].matches("[a-z]+")
                    || !parts[1].matches("[a-z0-9]+")
                    || values.put(parts[0], parts[1]) != null) {
                return null;
            }
        }
        return values;
    }

    private static boolean officialHttps(String value) {
        if (value == null || value.length() > 2048) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("www.hymnal.net".equalsIgnoreCase(host)
                    || "hymnal.net".equalsIgnoreCase(host));
        } catch (URISyntaxException invalid) {
            return false;
        }
    }

    /**
     * An empty text/plain body, returned in place of a network response so the request never
     * reaches the network.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
    }

    private int dp(float value) { return Ui.dp(activity, value); }

    private final class PlayerClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Subframe navigations are allowed only to a validated embed URL; returning true
            // cancels any other one.
            if (!request.isForMainFrame()) return !validatesEmbedUrl(url);
            if (WRAPPER.equals(url)) return false;
            // A user-tapped link to an allowed host leaves the app through openExternal; any other
            // main-frame navigation is cancelled and reported. Either way the WebView stays on the
            // wrapper.
            if (request.hasGesture() && officialHttps(url)) openExternal(url);
            else fail(tr("来源播放器请求打开其他页面，请使用「在来源网站打开」。"));
            return true;
        }

        /**
         * Older callback without a request object; it can't tell frames or gestures apart, so it
         * allows only the wrapper or a validated embed URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (WRAPPER.equals(url) || validatesEmbedUrl(url)) return false;
            fail(tr("请使用「在来源网站打开」查看来源页面。"));
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (request.isForMainFrame()) {
                // Null lets the WebView load normally; any main-frame URL other than the wrapper
                // gets the empty response instead.
                return WRAPPER.equals(url) ? null : blocked();
            }
            // Subresources from any host load as long as they use https; other schemes get the
            // empty response.
            if ("https".equalsIgnoreCase(request.getUrl().getScheme())) return null;
            return blocked();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Stopping a load that leaves the wrapper is a second check alongside the navigation
            // hooks above.
            if (view != webView) return;
            if (!WRAPPER.equals(url)) {
                view.stopLoading();
                fail(tr("来源页面已变化，请在来源网站打开。"));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == webView && !closed && active && !failed && WRAPPER.equals(url)) {
                showStatus(tr("请在官方播放器中点播放；若只显示链接，请在来源网站打开。"), false);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only failures of the main frame, the embed frame or the widget script mark the
            // player as failed; errors on other subresources are ignored.
            if (view == webView && (request.isForMainFrame()
                    || validatesEmbedUrl(request.getUrl().toString())
                    || request.getUrl().toString().equals(WIDGET_SCRIPT))) {
                fail(tr("官方播放器暂时无法连接，请重新加载或在来源网站打开。"));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            if (view == webView && (request.isForMainFrame()
                    || validatesEmbedUrl(request.getUrl().toString())
                    || request.getUrl().toString().equals(WIDGET_SCRIPT))) {
                fail(tr("来源网站暂未提供此播放器，请重新加载或在来源网站打开。"));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Cancelling refuses the certificate for every view, including ones already replaced;
            // only the current view reports the failure.
            handler.cancel();
            if (view == webView) {
                fail(tr("来源网站的安全连接验证失败，请稍后重试或在来源网站打开。"));
            }
        }
    }
}
