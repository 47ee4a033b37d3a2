/*
 * Drives a lyric projection screen: it splits a song's lyric lines into numbered cues, lets the
 * operator step, jump or blank them, and mirrors the current cue to two optional audience outputs.
 * showSong rebuilds the cue and section lists, and every state change goes through publish, which
 * refreshes the controls and pushes the same text to the browser server and the external-display
 * presentation. The server is opened on a worker thread and accepted on the main thread only if
 * its request token is still current. close shuts both outputs and blocks later starts.
 */
package com.prilevik.worship;

import android.app.AlertDialog;
import android.app.Presentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LyricProjection {
    private static final int AUDIENCE_BG = 0xff0a0d0c;
    private static final int AUDIENCE_TEXT = 0xfffff8ea;
    /**
     * Upper bound in chars for one cue; appendCue splits longer lyric lines into several cues,
     * preferring a space past the halfway mark.
     */
    private static final int MAX_CUE_LENGTH = 350;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Matches a whole trimmed line that is only a section header, such as "[Chorus]", "Verse 2" or
     * a Chinese equivalent with optional brackets or a trailing colon; group 1 is the bare name
     * without brackets.
     */
    private static final Pattern SECTION = Pattern.compile("^[\\[【(（]?\\s*((?:主歌|副歌|桥段|尾声|副段|重唱)(?:\\s*\\d+)?|(?:verse|chorus|bridge|outro|refrain|pre-chorus)(?:\\s*\\d+)?)\\s*[\\]】)）:：]?$",
            Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final LinearLayout root;
    private final TextView title;
    private final TextView preview;
    private final TextView position;
    private final TextView previous;
    private final TextView next;
    private final TextView jump;
    private final TextView blank;
    private final TextView connection;
    private final TextView address;
    private final TextView wireless;
    private final TextView copy;
    private final TextView wired;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Projectable text, one entry per cue after splitting; index always points into this list when
     * it is non-empty.
     */
    private final List<String> cues = new ArrayList<>();
    /**
     * Section headers found in the lyrics, each remembering the cue index that follows it; headers
     * never become cues themselves.
     */
    private final List<Section> sections = new ArrayList<>();
    /**
     * The list last passed to showSong, compared by identity so an unchanged entry is not
     * re-parsed.
     */
    private List<PracticeResources.Line> source = Collections.emptyList();
    private String trackId;
    private int index;
    /**
     * Start token: each server start takes a new value and stopServer bumps it, so finishStart can
     * drop a result that arrives after a stop or a newer start.
     */
    private int requestId;
    private boolean closed;
    /**
     * True while a background start is in flight, so repeated taps do not launch a second thread.
     */
    private boolean starting;
    private boolean blanked;
    private ProjectionServer server;
    private AudienceDisplay presentation;

    private static String tr(String s) {
        return I18n.t("LyricProjection", s);
    }

    LyricProjection(Context context, Runnable close) {
        this.context = context;
        root = column();
        root.setBackgroundColor(0xff0c1213);
        root.setKeepScreenOn(true);
        // Leaving the window counts as closing, so the server and external display are released
        // even if the close callback is never run.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) { LyricProjection.this.close(); }
        });

        LinearLayout header = row();
        header.setPadding(dp(15), dp(5), dp(11), dp(5));
        header.setBackgroundColor(0xff182122);
        TextView heading = Ui.text(context, tr("歌词投影"), 23, 0xfff4eddb);
        Ui.serif(heading);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(51), 1));
        header.addView(button(tr("退出投影"), close), new LinearLayout.LayoutParams(WRAP, dp(48)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout content = column();
        content.setPadding(dp(19), dp(16), dp(19), dp(21));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));

        title = Ui.text(context, "", 16, 0xffdec18f);
        Ui.singleLine(title);
        content.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));

        preview = Ui.text(context, "", 28, AUDIENCE_TEXT);
        preview.setGravity(Gravity.CENTER);
        preview.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        preview.setPadding(dp(15), dp(15), dp(15), dp(15));
        preview.setMinHeight(dp(145));
        preview.setBackground(Ui.rounded(AUDIENCE_BG, 16, context));
        add(content, preview, 10);

        position = Ui.text(context, "", 13, 0xffa9b1a9);
        position.setGravity(Gravity.CENTER);
        add(content, position, 8);

        LinearLayout navigation = row();
        previous = button(tr("上一句"), () -> select(index - 1));
        next = button(tr("下一句"), () -> select(index + 1));
        navigation.addView(previous, weight());
        navigation.addView(next, weight());
        add(content, navigation, 8);

        LinearLayout controls = row();
        jump = button(tr("跳到某句"), this::jump);
        blank = button(tr("黑屏"), this::toggleBlank);
        controls.addView(jump, weight());
        controls.addView(blank, weight());
        add(content, controls, 5);

        LinearLayout options = column();
        options.setPadding(dp(12), dp(10), dp(12), dp(10));
        options.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 17, context));
        connection = Ui.text(context, tr("同一 Wi-Fi 下，在电视或电脑的浏览器打开投影地址。"), 13, 0xffa9b1a9);
        connection.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        options.addView(connection, new LinearLayout.LayoutParams(MATCH, WRAP));
        address = Ui.text(context, "", 14, 0xfff4eddb);
        address.setTextIsSelectable(true);
        address.setVisibility(View.GONE);
        add(options, address, 8);
        LinearLayout network = row();
        wireless = button(tr("开启浏览器投影"), this::toggleServer);
        copy = button(tr("复制地址"), this::copyAddress);
        copy.setVisibility(View.GONE);
        network.addView(wireless, weight());
        network.addView(copy, weight());
        add(options, network, 7);
        wired = button(tr("选择外接屏幕"), this::togglePresentation);
        add(options, wired, 5);
        add(content, options, 14);
        // Sets the initial empty-state text and disables the cue controls until a song with lyrics
        // arrives.
        publish();
    }

    View view() { return root; }

    /**
     * A null track or entry yields an empty cue list, which publish shows as the no-lyrics
     * message.
     */
    void showSong(Track track, PracticeResources.Entry entry) {
        String id = track == null ? null : track.id;
        List<PracticeResources.Line> lines = entry == null ? Collections.emptyList() : entry.lines;
        // Returns early only when both the track id matches and the exact same list instance is
        // given; a new list for the same song is re-parsed.
        if (TextUtils.equals(trackId, id) && source == lines) return;
        boolean sameSong = TextUtils.equals(trackId, id);
        source = lines;
        trackId = id;
        title.setText(track == null ? "" : track.title);
        cues.clear();
        sections.clear();
        for (PracticeResources.Line lyricLine : lines) {
            String text = lyricLine.text.trim();
            if (text.isEmpty()) continue;
            Matcher section = SECTION.matcher(text);
            // The header records cues.size() before any following cue is added, so it points at
            // the first cue after it; a header at the end of the lyrics points one past the last
            // cue.
            if (section.matches()) sections.add(new Section(section.group(1), cues.size()));
            else appendCue(text);
        }
        // Reloading the same song keeps the position, clamped to the new length: index 10 with a
        // re-parsed list of 8 cues becomes 7, and an empty list gives 0. A different song starts
        // at the first cue.
        index = sameSong ? Math.min(index, Math.max(0, cues.size() - 1)) : 0;
        publish();
    }

    /**
     * Cuts text into chunks of at most MAX_CUE_LENGTH chars. Example with 400 chars and a space at
     * 300: end starts at 350, the last space before it is at 300, which is past 175, so the first
     * cue is [0,300) and the second is [300,400) trimmed.
     */
    private void appendCue(String text) {
        for (int start = 0; start < text.length();) {
            int end = Math.min(start + MAX_CUE_LENGTH, text.length());
            // Steps back one char so a surrogate pair is never split across two cues.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            // The final chunk is taken whole; only an interior cut looks for a space.
            int space = end == text.length() ? -1 : text.lastIndexOf(' ', end - 1);
            // A space at or before the halfway point is ignored, so a long unbroken run is
            // hard-cut at the length limit rather than producing a very short cue.
            if (space > start + MAX_CUE_LENGTH / 2) end = space;
            String cue = text.substring(start, end).trim();
            if (!cue.isEmpty()) cues.add(cue);
            // The space at the cut begins the next chunk and is removed by trim there.
            start = end;
        }
    }

    /**
     * Only the sign of keyCode matters: negative steps back, positive steps forward. It returns
     * true even when already at the first or last cue, so the press is treated as handled while
     * the position stays clamped.
     */
    boolean turnPedal(int keyCode) {
        if (closed || cues.isEmpty() || keyCode == 0) return false;
        int delta = keyCode < 0 ? -1 : 1;
        int target = Math.max(0, Math.min(cues.size() - 1, index + delta));
        if (target != index) select(target);
        return true;
    }

    private void select(int value) {
        // Out-of-range targets are ignored, which is how the previous and next buttons stop at the
        // ends.
        if (value < 0 || value >= cues.size()) return;
        index = value;
        publish();
    }

    private void jump() {
        List<Section> choices = new ArrayList<>();
        // Drops headers that point past the last cue, as a trailing header would.
        for (Section section : sections) if (section.line < cues.size()) choices.add(section);
        // When the first section starts later than cue 0, a start entry is added so the opening
        // lines stay reachable from the section list.
        if (!choices.isEmpty() && choices.get(0).line != 0) choices.add(0, new Section(tr("开头"), 0));
        String[] labels;
        // Lyrics without usable sections go straight to the per-cue list.
        if (choices.isEmpty()) {
            jumpToLine();
            return;
        }
        labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = choices.get(i).name;
        new AlertDialog.Builder(context)
                .setTitle(tr("跳到段落"))
                .setItems(labels, (dialog, which) -> select(choices.get(which).line))
                .setNeutralButton(tr("按句选择"), (dialog, which) -> jumpToLine())
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    private void jumpToLine() {
        new AlertDialog.Builder(context)
                .setTitle(tr("跳到某句"))
                .setSingleChoiceItems(cues.toArray(new String[0]), index, (dialog, which) -> {
                    select(which);
                    dialog.dismiss();
                })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    /**
     * Blanking keeps the index, so showing lyrics again resumes on the same cue.
     */
    private void toggleBlank() {
        blanked = !blanked;
        publish();
    }

    private void publish() {
        // The empty string is what the outputs receive when blanked or when there are no cues; the
        // no-lyrics message below appears only in the local preview.
        String text = cues.isEmpty() || blanked ? "" : cues.get(index);
        preview.setText(cues.isEmpty() ? tr("当前歌曲没有可投影的歌词") : text);
        // Shows a one-based position, e.g. "3 / 12", with a suffix while blanked.
        position.setText(cues.isEmpty() ? "" : (index + 1) + " / " + cues.size() + (blanked ? tr(" · 黑屏") : ""));
        previous.setEnabled(!cues.isEmpty() && index > 0);
        next.setEnabled(!cues.isEmpty() && index + 1 < cues.size());
        jump.setEnabled(!cues.isEmpty());
        jump.setText(sections.isEmpty() ? tr("跳到某句") : tr("跳到段落"));
        blank.setEnabled(!cues.isEmpty());
        blank.setText(blanked ? tr("显示歌词") : tr("黑屏"));
        // Both outputs are fed the same text on every publish, so a newly attached output gets the
        // current cue through the publish call made when it opens.
        if (server != null) server.setLine(text);
        if (presentation != null) presentation.showLine(text);
    }

    private void toggleServer() {
        if (server != null) {
            stopServer();
            connection.setText(tr("浏览器投影已停止。"));
            return;
        }
        if (starting) return;
        starting = true;
        wireless.setEnabled(false);
        connection.setText(tr("正在开启浏览器投影…"));
        // Captured by the thread so finishStart can tell whether this attempt is still the latest.
        int id = ++requestId;
        new Thread(() -> {
            ProjectionServer candidate = null;
            try {
                LinkAddress address = findLanAddress();
                if (address != null) candidate = new ProjectionServer(
                        (Inet4Address) address.getAddress(), address.getPrefixLength());
            } catch (IOException | RuntimeException ignored) {
                // Report an unavailable network on the main thread.
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            ProjectionServer opened = candidate;
            // The result always returns to the main thread, even on failure, so the start button
            // is re-enabled there.
            main.post(() -> finishStart(id, opened));
        }, "start-lyric-projection").start();
    }

    private void finishStart(int id, ProjectionServer opened) {
        // A result that arrives after close or after a newer request is closed at once instead of
        // being kept.
        if (closed || id != requestId) {
            if (opened != null) opened.close();
            return;
        }
        starting = false;
        wireless.setEnabled(true);
        // A null server (no LAN address or a construction failure) and a server that reports
        // inactive get the same network message.
        if (opened == null || !opened.isActive()) {
            connection.setText(tr("尚未连接可投影的局域网。请连接 Wi-Fi 或有线网络后重试。"));
            return;
        }
        server = opened;
        address.setText(opened.url());
        address.setVisibility(View.VISIBLE);
        copy.setVisibility(View.VISIBLE);
        wireless.setText(tr("停止浏览器投影"));
        connection.setText(tr("在同一 Wi-Fi 下的电视或电脑上，用浏览器打开此地址。"));
        // Pushes the current cue to the freshly started server.
        publish();
    }

    /**
     * Returns the first IPv4 address that is site-local or link-local, has a positive prefix
     * length, and belongs to a Wi-Fi or Ethernet network that is not a VPN; null when none
     * qualifies or the service is missing.
     */
    private LinkAddress findLanAddress() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) continue;
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress inet = linkAddress.getAddress();
                if (inet instanceof Inet4Address && (inet.isSiteLocalAddress()
                        || inet.isLinkLocalAddress()) && linkAddress.getPrefixLength() > 0) return linkAddress;
            }
        }
        return null;
    }

    private void stopServer() {
        // Invalidates any start still in flight, so its result is closed in finishStart rather
        // than installed.
        requestId++;
        starting = false;
        if (server != null) {
            server.close();
            server = null;
        }
        wireless.setText(tr("开启浏览器投影"));
        wireless.setEnabled(true);
        address.setVisibility(View.GONE);
        copy.setVisibility(View.GONE);
    }

    private void copyAddress() {
        // Does nothing unless a server is running, since the address only exists while it runs.
        if (server == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(tr("歌词投影地址"), server.url()));
        Toast.makeText(context, tr("已复制投影地址"), Toast.LENGTH_SHORT).show();
    }

    private void togglePresentation() {
        if (presentation != null) {
            closePresentation();
            return;
        }
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = manager == null ? new Display[0]
                : manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) {
            Toast.makeText(context, tr("请先连接 Android 可识别的外接显示器"), Toast.LENGTH_SHORT).show();
            return;
        }
        // A single presentation display is opened directly; several offer a choice by display
        // name.
        if (displays.length == 1) {
            openPresentation(displays[0]);
            return;
        }
        String[] names = new String[displays.length];
        for (int i = 0; i < displays.length; i++) names[i] = displays[i].getName();
        // A named copy of the array for the click lambda to capture.
        Display[] choices = displays;
        new AlertDialog.Builder(context)
                .setTitle(tr("选择外接屏幕"))
                .setItems(names, (dialog, which) -> openPresentation(choices[which]))
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    private void openPresentation(Display display) {
        if (closed) return;
        AudienceDisplay audience = new AudienceDisplay(context, display);
        // The identity check keeps a dismissal of an older presentation from clearing a newer one;
        // it also resets the button when the display goes away on its own.
        audience.setOnDismissListener(dialog -> {
            if (presentation != audience) return;
            presentation = null;
            wired.setText(tr("选择外接屏幕"));
        });
        try {
            audience.show();
            // Applied after show, once the presentation window exists, so the audience view fills
            // the whole display.
            audience.getWindow().setLayout(MATCH, MATCH);
            presentation = audience;
            wired.setText(tr("停止外接屏幕"));
            publish();
        } catch (WindowManager.InvalidDisplayException ignored) {
            audience.dismiss();
            Toast.makeText(context, tr("外接屏幕已断开"), Toast.LENGTH_SHORT).show();
        }
    }

    private void closePresentation() {
        AudienceDisplay audience = presentation;
        if (audience == null) return;
        // Cleared before dismiss so the dismiss listener sees a mismatch and returns; the button
        // text is reset here instead.
        presentation = null;
        audience.dismiss();
        wired.setText(tr("选择外接屏幕"));
    }

    /**
     * Runs once; the closed flag also makes later finishStart and openPresentation calls discard
     * their work.
     */
    void close() {
        if (closed) return;
        closed = true;
        root.setKeepScreenOn(false);
        stopServer();
        closePresentation();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() { return new LinearLayout(context); }

    /**
     * Adds a full-width, wrap-height child with the given top margin in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH, WRAP);
        parameters.topMargin = dp(topDp);
        parent.addView(child, parameters);
    }

    /**
     * Equal-weight share of a row, 48dp tall with 3dp side gaps.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(48), 1);
        parameters.setMargins(dp(3), 0, dp(3), 0);
        return parameters;
    }

    private TextView button(String label, Runnable action) {
        TextView view = Ui.text(context, label, 14, 0xffdec18f);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(46));
        view.setPadding(dp(11), 0, dp(11), 0);
        Ui.ripple(view, 0xff182122, 11);
        Ui.clickable(view, action);
        return view;
    }

    private int dp(int value) { return Ui.dp(context, value); }

    /** Fullscreen audience surface presented on an external display. */
    private static final class AudienceDisplay extends Presentation {
        /**
         * Created in onCreate, so it is null until the presentation has been shown.
         */
        private TextView lyric;

        AudienceDisplay(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getContext();
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(AUDIENCE_BG);
            root.setPadding(Ui.dp(context, 32f), Ui.dp(context, 22f),
                    Ui.dp(context, 32f), Ui.dp(context, 22f));
            lyric = Ui.text(context, "", 49, AUDIENCE_TEXT);
            lyric.setGravity(Gravity.CENTER);
            lyric.setLineSpacing(0, 1.2f);
            Ui.bold(lyric);
            // On API 26 and later the text shrinks or grows between 20 and 92 sp in 2 sp steps to
            // fit the display; earlier versions keep the fixed size set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lyric.setAutoSizeTextTypeUniformWithConfiguration(
                        20, 92, 2, TypedValue.COMPLEX_UNIT_SP);
            }
            root.addView(lyric, new FrameLayout.LayoutParams(MATCH, MATCH));
            setContentView(root);
            getWindow().setBackgroundDrawableResource(android.R.color.black);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        void showLine(String text) {
            // Null-guarded so a publish before onCreate is ignored instead of failing.
            if (lyric != null) lyric.setText(text);
        }
    }

    /**
     * A section header label and the index of the first cue after it; line may equal cues.size()
     * when the header comes last.
     */
    private static final class Section {
        final String name;
        final int line;
        Section(String name, int line) {
            this.name = name;
            this.line = line;
        }
    }
}
