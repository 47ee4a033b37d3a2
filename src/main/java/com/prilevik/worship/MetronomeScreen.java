/*
 * Builds the metronome page in code and drives a MetronomeEngine from its buttons. Settings come
 * from RhythmSettings at construction; they are reloaded on each start and after the settings
 * editor closes, and saved when the tempo is nudged. refresh redraws the tempo, the meter, the
 * count-in text and one numbered dot per beat. Every stop path goes through stop(String), which
 * halts the engine and resets the start button, the beat display and the dots. The closed flag
 * blocks restarts and late settings callbacks after close.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MetronomeScreen {
    private static String tr(String text) { return I18n.t("MetronomeScreen", text); }
    /**
     * These views are kept as fields because refresh, paintDots and the engine listener update
     * them later.
     */
    private final Activity activity; private final ScrollView root; private final TextView tempo, meter, beat, status, countIn, start;
    private final LinearLayout dots; private final MetronomeEngine engine; private RhythmSettings settings; private boolean closed;

    MetronomeScreen(Activity context, Runnable back) {
        activity = context; engine = new MetronomeEngine(context); settings = RhythmSettings.load(context);
        root = new ScrollView(activity); root.setBackgroundColor(0xff0c1213); root.setFillViewport(true);
        LinearLayout page = column(); page.setPadding(dp(22), dp(12), dp(22), dp(28)); root.addView(page);
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.action(activity, "‹", tr("关闭节拍器"), back), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = Ui.text(activity, tr("节拍器与预备拍"), 25, 0xfff4eddb); Ui.bold(title);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(top); add(page, Ui.text(activity, tr("稳定练习，整齐进入"), 15, 0xffa9b1a9), 12);

        LinearLayout panel = column(); panel.setGravity(Gravity.CENTER); panel.setPadding(dp(12), dp(28), dp(12), dp(28));
        panel.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 24, activity)); add(page, panel, 24);
        tempo = Ui.text(activity, "", 68, 0xffdec18f); tempo.setGravity(Gravity.CENTER); Ui.bold(tempo); panel.addView(tempo);
        panel.addView(Ui.text(activity, tr("BPM · 每分钟拍数"), 14, 0xffa9b1a9));
        meter = Ui.text(activity, "", 18, 0xfff4eddb); meter.setGravity(Gravity.CENTER); add(panel, meter, 18);
        beat = Ui.text(activity, "—", 52, 0xfff4eddb); beat.setGravity(Gravity.CENTER); add(panel, beat, 20);
        dots = new LinearLayout(activity); dots.setGravity(Gravity.CENTER); add(panel, dots, 12);
        // A polite live region lets screen readers announce status changes such as bar numbers.
        status = Ui.text(activity, tr("点击开始练习"), 14, 0xffa9b1a9); status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(panel, status, 18);

        LinearLayout controls = new LinearLayout(activity);
        controls.addView(Ui.action(activity, "− 5", tr("节拍速度减 5 BPM"), () -> adjust(-5)), new LinearLayout.LayoutParams(0, dp(56), 1));
        controls.addView(Ui.action(activity, tr("设置"), tr("节拍器与预备拍设置"), this::edit), new LinearLayout.LayoutParams(0, dp(56), 1));
        controls.addView(Ui.action(activity, "+ 5", tr("节拍速度加 5 BPM"), () -> adjust(5)), new LinearLayout.LayoutParams(0, dp(56), 1));
        add(page, controls, 14);
        start = Ui.action(activity, tr("开始节拍器"), tr("开始节拍器"), this::toggle); start.setTextSize(22); start.setTextColor(0xff0c1213);
        start.setBackground(Ui.rounded(0xffdec18f, 20, activity)); add(page, start, 12); start.setMinHeight(dp(76));
        countIn = Ui.text(activity, "", 16, 0xffdec18f); add(page, countIn, 24);
        add(page, Ui.text(activity, tr("在设置中选择 1 或 2 小节后，播放器的播放按钮、练唱录音会先响预备拍。可随时取消；离开应用会停止节拍。"), 14, 0xffa9b1a9), 10);
        add(page, Ui.text(activity, tr("声音跟随手机媒体音量。6/8 拍每次响声代表一个八分音符。"), 13, 0xffa9b1a9), 12);
        refresh();
    }

    View view() { return root; }
    /**
     * Returns false so the host handles back itself.
     */
    boolean handleBack() { return false; }
    void onHostStart() { }
    /**
     * Leaving the app stops the engine, and nothing restarts it on return.
     */
    void onHostStop() { stop(tr("节拍器已停止，点击可重新开始")); }
    void close() { closed = true; stop(tr("节拍器已停止")); }

    private void toggle() {
        // The running check comes before closed, so stopping still works after close.
        if (engine.isRunning()) { stop(tr("节拍器已停止")); return; }
        // The screen stays on for the run; stop clears the flag.
        if (closed) return; settings = RhythmSettings.load(activity); status.setText(tr("正在准备节拍…")); root.setKeepScreenOn(true); start.setText(tr("停止节拍器")); start.setContentDescription(tr("停止节拍器"));
        // A repeat of 0 runs until stopped.
        engine.start(settings, 0, new MetronomeEngine.Listener() {
            // index counts from 0 across bars. With 4 beats per bar, index 9 gives local 1, so the
            // display shows beat 2 of bar 9/4+1 = 3. Only the first beat is tinted when accent is
            // on.
            public void onBeat(long index) { int local = (int) (index % settings.beatsPerBar); beat.setText(String.valueOf(local + 1)); beat.setContentDescription(I18n.f("MetronomeScreen", "节拍器，第 %1$d 拍", local + 1)); beat.setTextColor(local == 0 && settings.accent ? 0xffdec18f : 0xfff4eddb); status.setText(I18n.f("MetronomeScreen", "第 %1$d 小节", index / settings.beatsPerBar + 1)); paintDots(local); }
            // Errors and completion both end through stop so that the UI is reset.
            public void onError(String message) { stop(message); }
            public void onComplete() { stop(tr("节拍器已停止")); }
        });
    }

    /**
     * Also called when nothing is running; paintDots(-1) highlights no dot.
     */
    private void stop(String message) { engine.stop(); root.setKeepScreenOn(false); start.setText(tr("开始节拍器")); start.setContentDescription(tr("开始节拍器")); beat.setText("—"); status.setText(message); paintDots(-1); }
    private void edit() {
        // Stopping before the editor opens means the next start uses the new settings.
        stop(tr("设置完成后可重新开始"));
        // The callback does nothing once the screen is closed.
        RhythmSettings.edit(activity, () -> { if (closed) return; settings = RhythmSettings.load(activity); refresh(); });
    }

    /**
     * Saves a new RhythmSettings with the changed tempo and restarts only if the engine was
     * running, so the new tempo is heard at once.
     */
    private void adjust(int delta) { boolean wasRunning = engine.isRunning(); stop(tr("点击开始练习")); settings = new RhythmSettings(settings.bpm + delta, settings.meter, settings.countInBars, settings.accent); settings.save(activity); refresh(); if (wasRunning) toggle(); }
    /**
     * The dots are rebuilt on every refresh because beatsPerBar changes with the meter. They are
     * hidden from accessibility because the beat text already carries a description.
     */
    private void refresh() { tempo.setText(String.valueOf(settings.bpm)); tempo.setContentDescription(I18n.f("MetronomeScreen", "节拍速度 %1$d BPM", settings.bpm)); meter.setText(RhythmSettings.METERS[settings.meter] + tr(" 拍") + tr(settings.accent ? " · 第一拍重音" : " · 重音关闭")); countIn.setText(settings.countInSummary()); dots.removeAllViews(); for (int i = 0; i < settings.beatsPerBar; i++) { TextView dot = Ui.text(activity, String.valueOf(i + 1), 15, 0xffa9b1a9); dot.setGravity(Gravity.CENTER); dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(34), dp(34)); params.setMargins(dp(3), 0, dp(3), 0); dots.addView(dot, params); } paintDots(-1); }
    /**
     * Only the dot at active is highlighted; -1 matches none.
     */
    private void paintDots(int active) { for (int i = 0; i < dots.getChildCount(); i++) { TextView dot = (TextView) dots.getChildAt(i); dot.setTextColor(i == active ? 0xff0c1213 : 0xffa9b1a9); dot.setBackground(Ui.rounded(i == active ? 0xffdec18f : 0xff2b3735, 17, activity)); } }

    private LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
    /**
     * Converts dp to pixels through Ui.dp.
     */
    private int dp(int value) { return Ui.dp(activity, value); }
    private void add(LinearLayout parent, View child, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(top); parent.addView(child, params); }
}
