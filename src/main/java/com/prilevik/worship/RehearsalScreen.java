/*
 * Builds and drives a full-screen landscape rehearsal view for one track. It has a top bar (exit,
 * lyrics/score tabs, play/pause), an annotation toolbar, a stage that shows either large lyrics or
 * one rendered score page, an attribution bar and page navigation. The host calls update when the
 * track or practice entry changes, and updatePosition as playback moves. enterFullscreen saves and
 * hides the system bars; close restores them and tears down the background renderer. Score pages
 * render one at a time on a single-thread executor and are posted back to the main thread, where a
 * generation counter discards results made stale by a newer request.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class RehearsalScreen {
    /**
     * Receives lyricsUrl or scoreUrl from the original-site buttons; refreshPanels hides each
     * button while its URL is empty, so an empty URL is not passed from them.
     */
    interface LinkOpener { void open(String url); }
    /**
     * Same values as Android's LayoutParams.MATCH_PARENT and WRAP_CONTENT, kept short for the many
     * layout calls below.
     */
    private static final int MATCH = -1; private static final int WRAP = -2;
    private final android.app.Activity activity; private final PlaybackModel playback; private final LinkOpener openExternal;
    /**
     * Render tasks run on scoreWorker, so their results are posted through this main-looper
     * handler before any view is touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout layout; private final ScoreInkView scoreImage; private final TextView title, lyricsButton, scoreButton, emptyLyrics, scoreStatus, attribution, originalLyrics, originalScore,
            inkToggle, inkPen, inkEraser, inkColor, inkWidth, inkUndo, inkRedo, inkHint,
            previousPage, pageLabel, nextPage;
    private final ImageView playButton; private final LyricsView lyrics; private final FrameLayout scorePanel;
    private final LinearLayout scoreNavigation; private final HorizontalScrollView inkToolbar;
    /**
     * A score is present when either the file or the URL is set (see hasScore); the strings start
     * empty, not null.
     */
    private File scoreFile; private String scoreUrl = "", lyricsUrl = "", lyricsCredit = "";
    /**
     * scorePage is zero-based and scorePageCount stays 0 until a render succeeds; the previous*
     * fields hold window state saved by enterFullscreen for close; renderGeneration rises on every
     * cancelRender so in-flight results can tell they are stale.
     */
    private int scorePage, scorePageCount, previousOrientation, previousUi, previousVisibleBars, previousBarsBehavior, renderGeneration;
    /**
     * active spans enterFullscreen to close; pdfFailed marks that the last render returned no
     * page; wantsPlay caches the last play state so the icon is only redrawn when it changes.
     */
    private boolean active, hasLyrics, showScore, pdfFailed, wantsPlay;
    /**
     * Worker and renderer are created together on the first renderPage and discarded together in
     * close.
     */
    private Future<?> pendingRender; private ExecutorService scoreWorker; private ScoreRenderer scoreRenderer;
    private static String tr(String sourceText) { return I18n.t("RehearsalScreen", sourceText); }

    /**
     * Builds the view tree top to bottom (bar, ink toolbar, weighted stage, attribution bar,
     * navigation), then wires the ink listener and calls update to fill it.
     */
    RehearsalScreen(android.app.Activity activity, PlaybackModel playback, Runnable closeScreen, LinkOpener opener,
                    Track initialTrack, PracticeResources.Entry initialEntry, boolean initialScorePreference) {
        // The caller's score preference is only a starting point; update forces lyrics when there
        // is no score and the score when there are no lyrics.
        this.activity = activity; this.playback = playback; openExternal = opener; showScore = initialScorePreference;
        layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        // Keeps the display awake while rehearsing; close turns this off again.
        layout.setBackgroundColor(0xff0c1213); layout.setKeepScreenOn(true);
        scoreImage = new ScoreInkView(activity);

        LinearLayout top = horizontal(); top.setPadding(dp(10), 0, dp(10), 0); top.setBackgroundColor(0xff182122);
        top.addView(button(tr("退出排练"), closeScreen), new LinearLayout.LayoutParams(WRAP, dp(52)));
        title = Ui.text(activity, "", 20, 0xfff4eddb); Ui.serif(title); Ui.singleLine(title); title.setPadding(dp(12), 0, dp(6), 0);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        lyricsButton = button(tr("大字歌词"), () -> selectScore(false)); scoreButton = button(tr("歌谱"), () -> selectScore(true));
        lyricsButton.setTextColor(0xffa9b1a9); scoreButton.setTextColor(0xffa9b1a9);
        top.addView(lyricsButton, new LinearLayout.LayoutParams(WRAP, dp(46))); top.addView(scoreButton, new LinearLayout.LayoutParams(WRAP, dp(46)));
        playButton = Ui.icon(activity, "play", 0xfff4eddb, 22); playButton.setContentDescription(tr("播放"));
        // The icon is not changed here; update swaps it once playback reports a different
        // playWhenReady.
        Ui.ripple(playButton, 0, 20); Ui.clickable(playButton, playback::togglePlayPause);
        top.addView(playButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        layout.addView(top, new LinearLayout.LayoutParams(MATCH, dp(52)));

        inkToolbar = new HorizontalScrollView(activity); inkToolbar.setHorizontalScrollBarEnabled(false); inkToolbar.setBackgroundColor(0xff182122);
        LinearLayout inkRow = horizontal(); inkRow.setPadding(dp(8), 0, dp(8), 0); inkToolbar.addView(inkRow);
        // Each ink button only changes ScoreInkView state; the view's onChanged callback then runs
        // refreshInkTools to restyle the toolbar.
        inkToggle = inkButton(inkRow, tr("标注：关"), tr("切换歌谱标注模式"), () -> scoreImage.setEditing(!scoreImage.isEditing()));
        inkPen = inkButton(inkRow, tr("画笔"), tr("歌谱标注画笔"), () -> scoreImage.setEraser(false));
        inkEraser = inkButton(inkRow, tr("橡皮"), tr("歌谱标注橡皮"), () -> scoreImage.setEraser(true));
        inkColor = inkButton(inkRow, tr("颜色"), tr("歌谱标注颜色"), this::chooseInkColor);
        inkWidth = inkButton(inkRow, tr("笔宽"), tr("歌谱标注笔宽"), this::chooseInkWidth);
        inkUndo = inkButton(inkRow, tr("撤销"), tr("撤销歌谱标注"), scoreImage::undo);
        inkRedo = inkButton(inkRow, tr("重做"), tr("重做歌谱标注"), scoreImage::redo);
        // The dialog is built on each click, so the title shows the page current at that moment,
        // as a 1-based number (pageNumber() 0 shows 1).
        inkButton(inkRow, tr("清空本页"), tr("清空本页歌谱标注"), () -> new AlertDialog.Builder(activity)
                .setTitle(I18n.f("RehearsalScreen", "清空第 %1$d 页标注？", scoreImage.pageNumber() + 1))
                .setMessage(tr("可在本次页面中用撤销恢复。"))
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("清空标注"), (__, ___) -> scoreImage.clearAnnotations()).show());
        // 0.71428573 is 1 / 1.4, so one shrink step undoes one enlarge step.
        inkButton(inkRow, "−", tr("缩小歌谱"), () -> scoreImage.zoomBy(0.71428573f));
        inkButton(inkRow, "+", tr("放大歌谱"), () -> scoreImage.zoomBy(1.4f));
        inkButton(inkRow, tr("适页"), tr("歌谱适合页面"), scoreImage::fitPage);
        layout.addView(inkToolbar, new LinearLayout.LayoutParams(MATCH, dp(44)));

        // The stage takes the remaining height through weight 1; lyrics, the empty message and the
        // score panel are stacked in it and refreshPanels decides which is visible.
        FrameLayout lyricStage = new FrameLayout(activity); layout.addView(lyricStage, new LinearLayout.LayoutParams(MATCH, 0, 1));
        lyrics = new LyricsView(activity, 36, 26, 12); lyricStage.addView(lyrics, new FrameLayout.LayoutParams(MATCH, MATCH));
        emptyLyrics = Ui.text(activity, tr("这首诗歌暂时没有可显示的歌词或歌谱。"), 17, 0xffa9b1a9); emptyLyrics.setGravity(android.view.Gravity.CENTER);
        lyricStage.addView(emptyLyrics, new FrameLayout.LayoutParams(MATCH, WRAP, android.view.Gravity.CENTER));
        // The score image stays hidden until displayPage receives a rendered page.
        scorePanel = new FrameLayout(activity); scoreImage.setVisibility(android.view.View.GONE); scorePanel.addView(scoreImage, new FrameLayout.LayoutParams(MATCH, MATCH));
        scoreStatus = Ui.text(activity, "", 16, 0xffa9b1a9); scoreStatus.setGravity(android.view.Gravity.CENTER); scoreStatus.setPadding(dp(18), dp(8), dp(18), dp(8));
        // A polite live region lets accessibility services read out loading and failure messages
        // as they replace each other.
        scoreStatus.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scorePanel.addView(scoreStatus, new FrameLayout.LayoutParams(MATCH, WRAP, android.view.Gravity.CENTER));
        lyricStage.addView(scorePanel, new FrameLayout.LayoutParams(MATCH, MATCH));

        LinearLayout attributionBar = horizontal(); attributionBar.setGravity(android.view.Gravity.CENTER);
        inkHint = Ui.text(activity, "", 12, 0xffa9b1a9); inkHint.setPadding(dp(12), dp(6), dp(12), dp(6));
        attributionBar.addView(inkHint, new LinearLayout.LayoutParams(0, WRAP, 1));
        attribution = Ui.text(activity, "", 12, 0xffa9b1a9); attribution.setGravity(android.view.Gravity.CENTER); attribution.setPadding(dp(12), dp(8), dp(12), dp(8));
        attributionBar.addView(attribution, new LinearLayout.LayoutParams(WRAP, WRAP));
        // The lambdas read the URL fields when clicked, so they follow later update calls.
        originalLyrics = button(tr("原站歌词"), () -> openExternal.open(lyricsUrl));
        attributionBar.addView(originalLyrics, new LinearLayout.LayoutParams(WRAP, dp(44)));
        originalScore = button(tr("打开原站歌谱"), () -> openExternal.open(scoreUrl));
        attributionBar.addView(originalScore, new LinearLayout.LayoutParams(WRAP, dp(44)));
        layout.addView(attributionBar, new LinearLayout.LayoutParams(MATCH, WRAP));

        scoreNavigation = horizontal(); scoreNavigation.setGravity(android.view.Gravity.CENTER); scoreNavigation.setBackgroundColor(0xff182122);
        // setNavigationEnabled disables these at the first and last page, so these buttons do not
        // request a page out of range.
        previousPage = button(tr("上一页"), () -> renderPage(scorePage - 1)); scoreNavigation.addView(previousPage, new LinearLayout.LayoutParams(WRAP, dp(46)));
        pageLabel = Ui.text(activity, "", 14, 0xfff4eddb); pageLabel.setGravity(android.view.Gravity.CENTER); scoreNavigation.addView(pageLabel, new LinearLayout.LayoutParams(dp(86), WRAP));
        nextPage = button(tr("下一页"), () -> renderPage(scorePage + 1)); scoreNavigation.addView(nextPage, new LinearLayout.LayoutParams(WRAP, dp(46)));
        layout.addView(scoreNavigation, new LinearLayout.LayoutParams(MATCH, WRAP));

        scoreImage.setListener(new ScoreInkView.Listener() {
            @Override public void onChanged() { refreshInkTools(); }
            @Override public void onError(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
        });
        // Runs the same path as later track changes, which may start rendering page 0 straight
        // away.
        update(initialTrack, initialEntry);
    }

    View view() { return layout; }
    /**
     * Returns true when the pedal press is consumed. In score mode with annotation editing on,
     * presses are swallowed so the page cannot turn under the pen. A zero direction is passed on
     * to other handlers.
     */
    boolean handlePedal(KeyEvent event) {
        if (!active || !PedalSettings.isTurnKey(activity, event)) return false;
        if (showScore && scoreImage.isEditing()) return true;
        if (PedalSettings.consumeIgnored(activity, event)) return true;
        int delta = PedalSettings.direction(activity, event);
        if (delta == 0) return false;
        if (showScore) {
            // Paging waits while a render is pending, because the page count is only known after a
            // successful render. Example: scorePage 2 of 3 with delta +1 clamps to 2, so nothing
            // is rendered, but the press is still consumed.
            if (pendingRender == null && scorePageCount > 0 && scoreImage.hasPage()) {
                int next = Math.max(0, Math.min(scorePageCount - 1, scorePage + delta));
                if (next != scorePage) renderPage(next);
            }
            return true;
        }
        // In lyrics mode the press counts as handled only when lyrics exist and LyricsView reports
        // that it moved.
        return hasLyrics && lyrics.pageBy(delta);
    }

    /**
     * Saves the requested orientation and legacy UI flags before forcing sensor landscape, so
     * close can put them back.
     */
    void enterFullscreen() {
        active = true; previousOrientation = activity.getRequestedOrientation();
        Window window = activity.getWindow(); View decor = window.getDecorView(); previousUi = decor.getSystemUiVisibility();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
                WindowInsets insets = decor.getRootWindowInsets();
                // Missing insets, as before the view is attached, are treated as visible bars, so
                // close will show them again.
                if (insets == null || insets.isVisible(WindowInsets.Type.statusBars())) previousVisibleBars |= WindowInsets.Type.statusBars();
                if (insets == null || insets.isVisible(WindowInsets.Type.navigationBars())) previousVisibleBars |= WindowInsets.Type.navigationBars();
                previousBarsBehavior = controller.getSystemBarsBehavior();
                // Hidden bars can still be pulled in with a swipe and hide again by themselves.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(bars);
            }
        } else decor.setSystemUiVisibility(previousUi | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        layout.announceForAccessibility(tr(showScore ? "排练模式，歌谱" : "排练模式，大字歌词"));
    }

    void close() {
        // Cancelling first bumps the generation, so any result already posted is dropped instead
        // of shown.
        cancelRender();
        if (scoreWorker != null) {
            // Clear the renderer's download on its own worker before shutting the worker down.
            ScoreRenderer renderer = scoreRenderer;
            // The single worker runs tasks in order and shutdown still runs queued ones, so
            // clearDownload follows any render that is still running; the renderer is captured in
            // a local before the fields are nulled.
            scoreWorker.execute(renderer::clearDownload);
            scoreWorker.shutdown();
            scoreWorker = null; scoreRenderer = null;
        }
        // Page and screen-on cleanup run even if fullscreen was never entered; window restoration
        // only runs when it was.
        scoreImage.clearPage();
        layout.setKeepScreenOn(false);
        if (!active) return; active = false;
        // A finishing or destroyed activity is not given its orientation and bars back.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.setRequestedOrientation(previousOrientation);
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) { controller.setSystemBarsBehavior(previousBarsBehavior); controller.show(previousVisibleBars); }
        } else window.getDecorView().setSystemUiVisibility(previousUi);
    }

    /**
     * Forwards the host's stop and start to the ink view.
     */
    void onHostStop() { scoreImage.finishPending(); }
    void onHostStart() { scoreImage.reload(); }

    /**
     * Re-applies the whole entry, but the score state (page, count, failure, pending render) is
     * reset only when the score file or URL differs, so repeated updates for the same song keep
     * the current page.
     */
    void update(Track track, PracticeResources.Entry entry) {
        title.setText(track == null ? "" : track.title);
        lyricsUrl = entry == null ? "" : entry.lyricsUrl; lyricsCredit = entry == null ? "" : entry.attribution;
        hasLyrics = entry != null && !entry.lines.isEmpty(); lyrics.setLines(hasLyrics ? entry.lines : Collections.emptyList());
        File nextScoreFile = entry == null ? null : entry.scoreFile; String nextScoreUrl = entry == null ? "" : entry.scoreUrl;
        boolean scoreChanged = !Objects.equals(scoreFile, nextScoreFile) || !TextUtils.equals(scoreUrl, nextScoreUrl);
        if (scoreChanged) {
            cancelRender(); scoreImage.clearPage(); scoreImage.setVisibility(android.view.View.GONE);
            scoreFile = nextScoreFile; scoreUrl = nextScoreUrl; scorePage = 0; scorePageCount = 0; pdfFailed = false;
        }
        boolean previousShowScore = showScore;
        // Example: an entry with a score but no lyrics forces showScore true; if it was false
        // before, the check below renders page 0.
        if (!hasScore()) showScore = false; else if (!hasLyrics) showScore = true;
        refreshPanels();
        // Renders only on a new score or a switch into score mode, not on every update.
        if (showScore && (scoreChanged || !previousShowScore)) renderPage(0);
        updatePosition(playback.positionMs());
        boolean nextWant = playback.playWhenReady();
        if (wantsPlay != nextWant) { wantsPlay = nextWant; Ui.setIcon(playButton, nextWant ? "pause" : "play", 0xfff4eddb, 22); playButton.setContentDescription(tr(nextWant ? "暂停" : "播放")); }
        // Without a track the play button is disabled.
        playButton.setEnabled(track != null);
    }

    /**
     * Lyrics only follow playback while visible; selectScore catches them up when switching back.
     */
    void updatePosition(long positionMs) { if (!showScore) lyrics.follow(positionMs); }
    private boolean hasScore() { return scoreFile != null || !scoreUrl.isEmpty(); }
    private void selectScore(boolean wantsScore) {
        // Choosing the mode already shown is ignored unless the last render failed, so tapping the
        // score tab again retries a failed PDF.
        if (showScore == wantsScore && !pdfFailed) return; showScore = wantsScore; refreshPanels();
        // A pending render is left alone instead of being cancelled and restarted.
        if (showScore && (!scoreImage.hasPage() || pdfFailed) && pendingRender == null) renderPage(scorePage);
        if (!showScore) updatePosition(playback.positionMs());
    }

    /**
     * Derives all panel visibility from showScore, hasLyrics, pdfFailed, the URLs and the page
     * count. The tabs appear only when both lyrics and a score exist, the original-score button
     * only after a failure with a URL, and navigation only with more than one page.
     */
    private void refreshPanels() {
        lyricsButton.setVisibility(hasLyrics && hasScore() ? android.view.View.VISIBLE : android.view.View.GONE);
        scoreButton.setVisibility(lyricsButton.getVisibility());
        styleTab(lyricsButton, !showScore); styleTab(scoreButton, showScore);
        lyrics.setVisibility(showScore ? android.view.View.GONE : android.view.View.VISIBLE);
        emptyLyrics.setVisibility(!showScore && !hasLyrics ? android.view.View.VISIBLE : android.view.View.GONE);
        scorePanel.setVisibility(showScore ? android.view.View.VISIBLE : android.view.View.GONE);
        attribution.setText(Track.label(lyricsCredit)); attribution.setVisibility(!showScore && hasLyrics && !TextUtils.isEmpty(lyricsCredit) ? android.view.View.VISIBLE : android.view.View.GONE);
        originalLyrics.setVisibility(!showScore && !lyricsUrl.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        originalScore.setVisibility(showScore && pdfFailed && !scoreUrl.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        scoreNavigation.setVisibility(showScore && scorePageCount > 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        refreshInkTools();
    }

    /**
     * Captures the generation, file and URL before submitting, so the task works on this request's
     * values even if update replaces them. cancelRender runs first so the previous task's result
     * fails the generation check.
     */
    private void renderPage(int requestedPage) {
        if (!hasScore()) return;
        cancelRender();
        int generation = renderGeneration; File file = scoreFile; String url = scoreUrl; pdfFailed = false;
        // Hide the previous page while the requested page is being rendered.
        scoreImage.clearPage(); scoreImage.setVisibility(android.view.View.GONE);
        scoreStatus.setText(tr("正在打开歌谱…")); scoreStatus.setVisibility(android.view.View.VISIBLE); setNavigationEnabled(false); refreshPanels();
        if (scoreWorker == null) {
            scoreWorker = Executors.newSingleThreadExecutor();
            // The renderer works under the activity's cache directory.
            scoreRenderer = new ScoreRenderer(activity.getCacheDir());
        }
        ScoreRenderer renderer = scoreRenderer;
        pendingRender = scoreWorker.submit(() -> {
            ScoreRenderer.Page rendered = null;
            try { rendered = renderer.render(file, url, requestedPage); }
            catch (IOException | RuntimeException ignored) { rendered = null; }
            final ScoreRenderer.Page result = rendered;
            mainHandler.post(() -> {
                if (generation != renderGeneration) { // Cancelled by song/page/lifecycle.
                    // A stale page is never shown, so its bitmap is recycled here.
                    if (result != null) result.bitmap.recycle(); return;
                }
                // pendingRender is cleared only for the current generation, which lets pedals and
                // tab taps start renders again.
                pendingRender = null; displayPage(result);
            });
        });
    }

    /**
     * On failure the status text stays visible and navigation stays usable only if an earlier
     * render found more than one page. On success the page number and count come from the
     * renderer, not the request. Example: pageNumber 0 of 4 is labelled "1 / 4".
     */
    private void displayPage(ScoreRenderer.Page rendered) {
        pdfFailed = rendered == null;
        if (pdfFailed) {
            scoreStatus.setText(tr("暂时无法打开这份 PDF 歌谱。")); setNavigationEnabled(scorePageCount > 1);
        } else {
            scorePage = rendered.pageNumber; scorePageCount = rendered.pageCount; scoreStatus.setVisibility(android.view.View.GONE);
            scoreImage.setPage(rendered); scoreImage.setVisibility(android.view.View.VISIBLE);
            pageLabel.setText((scorePage + 1) + " / " + scorePageCount); setNavigationEnabled(true);
        }
        refreshPanels();
    }

    private TextView inkButton(LinearLayout row, String text, String contentDescription, Runnable action) {
        TextView view = button(text, action);
        view.setContentDescription(contentDescription);
        row.addView(view, new LinearLayout.LayoutParams(WRAP, dp(44)));
        return view;
    }

    /**
     * The toolbar and hint show only in score mode with a page on screen and no failure; while
     * hidden, their labels are not updated.
     */
    private void refreshInkTools() {
        boolean visible = showScore && scoreImage.hasPage() && !pdfFailed;
        inkToolbar.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        inkHint.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!visible) return;
        inkToggle.setText(tr(scoreImage.isEditing() ? "标注：开" : "标注：关"));
        styleTab(inkToggle, scoreImage.isEditing());
        styleTab(inkPen, scoreImage.isEditing() && !scoreImage.isEraser());
        styleTab(inkEraser, scoreImage.isEditing() && scoreImage.isEraser());
        // The pen colour is shown as the button's text colour, except for that one value, which
        // uses the standard light text colour instead.
        inkColor.setTextColor(scoreImage.penColor() == 0xff202020 ? 0xfff4eddb : scoreImage.penColor());
        // Thresholds sit just above the preset widths 0.0010 and 0.0025 in chooseInkWidth, so
        // small float differences still pick the right label.
        inkWidth.setText(tr(scoreImage.penWidth() <= .0011f ? "细笔" : scoreImage.penWidth() <= .0026f ? "中笔" : "粗笔"));
        inkUndo.setEnabled(scoreImage.canUndo()); inkRedo.setEnabled(scoreImage.canRedo());
        inkUndo.setAlpha(inkUndo.isEnabled() ? 1f : .4f); inkRedo.setAlpha(inkRedo.isEnabled() ? 1f : .4f);
        inkHint.setText(tr(scoreImage.isEditing()
                ? (scoreImage.isEraser() ? "整笔橡皮 · " : "单指书写 · ")
                : "单指拖动 · ") + I18n.f("RehearsalScreen", "双指缩放 / 移动 · 已保存 %1$d 笔", scoreImage.strokeCount()));
    }

    private void chooseInkColor() {
        String[] labels = {tr("红色"), tr("蓝色"), tr("绿色"), tr("黑色")};
        // Labels are index-matched to ScoreAnnotations.COLORS; when the current colour is not
        // found, the first entry is checked.
        int checked = 0; for (int i = 0; i < ScoreAnnotations.COLORS.length; i++) if (ScoreAnnotations.COLORS[i] == scoreImage.penColor()) checked = i;
        new AlertDialog.Builder(activity).setTitle(tr("标注颜色"))
                .setSingleChoiceItems(labels, checked, (dialog, which) -> { scoreImage.setPen(ScoreAnnotations.COLORS[which], scoreImage.penWidth()); dialog.dismiss(); })
                .setNegativeButton(tr("取消"), null).show();
    }

    private void chooseInkWidth() {
        float[] widths = {.0010f, .0025f, .0050f};
        // Uses the same thresholds as refreshInkTools, so a pen width of 0.0025 checks the middle
        // choice.
        int checked = scoreImage.penWidth() <= .0011f ? 0 : scoreImage.penWidth() <= .0026f ? 1 : 2;
        new AlertDialog.Builder(activity).setTitle(tr("标注笔宽"))
                .setSingleChoiceItems(new String[]{tr("细"), tr("中"), tr("粗")}, checked, (dialog, which) -> {
                    scoreImage.setPen(scoreImage.penColor(), widths[which]); dialog.dismiss(); })
                .setNegativeButton(tr("取消"), null).show();
    }

    private void setNavigationEnabled(boolean enabled) {
        // Example: page 0 of 3 disables previous and enables next; disabled buttons are dimmed
        // through alpha.
        previousPage.setEnabled(enabled && scorePage > 0); nextPage.setEnabled(enabled && scorePage + 1 < scorePageCount);
        previousPage.setAlpha(previousPage.isEnabled() ? 1f : .42f); nextPage.setAlpha(nextPage.isEnabled() ? 1f : .42f);
    }

    /**
     * The generation rises even when nothing is pending, because a finished task may already have
     * posted its result. cancel(true) may interrupt the task but cannot stop a result that is
     * already posted, so the generation check is what discards it.
     */
    private void cancelRender() { renderGeneration++; if (pendingRender != null) { pendingRender.cancel(true); pendingRender = null; } }
    private void styleTab(TextView tab, boolean selected) {
        // Returns early when the selection is unchanged, so the ripple background is not rebuilt
        // on every refreshPanels.
        if (tab.isSelected() == selected) return;
        tab.setSelected(selected); Ui.ripple(tab, selected ? 0xff2b3735 : 0, 11); tab.setTextColor(selected ? 0xffdec18f : 0xffa9b1a9);
    }
    /**
     * Shared look for text buttons: centred, padded, with a ripple and the given click action.
     */
    private TextView button(String text, Runnable action) { TextView view = Ui.text(activity, text, 14, 0xffdec18f); view.setGravity(android.view.Gravity.CENTER); view.setPadding(dp(10), 0, dp(10), 0); Ui.ripple(view, 0, 11); Ui.clickable(view, action); return view; }
    private LinearLayout horizontal() { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL); return row; }
    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(float value) { return Ui.dp(activity, value); }
}
