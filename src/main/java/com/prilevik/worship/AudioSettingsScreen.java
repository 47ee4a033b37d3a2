/*
 * Builds the audio settings page in code: a title bar with a close button sits above a scrolling
 * column. The column holds a leveling checkbox, a target level radio group and a crossfade radio
 * group, each with explanatory notes. Every control writes straight into the preference file
 * shared with AudioSettings, whose change listener then updates the live values. The screen
 * therefore keeps no state beyond its views.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

final class AudioSettingsScreen {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final LinearLayout root;

    AudioSettingsScreen(Activity activity, Runnable close) {
        this.activity = activity;
        // Uses the same preference file name as AudioSettings, so edits here reach its change
        // listener.
        this.preferences = activity.getSharedPreferences(AudioSettings.PREFERENCES, Activity.MODE_PRIVATE);
        root = column();
        root.setBackgroundColor(0xff0c1213);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(Ui.iconButton(activity, "close", 0xfff4eddb, 21, tr("关闭音频设置"), close), new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView title = Ui.text(activity, tr("音量与切歌"), 24, 0xfff4eddb);
        Ui.bold(title);
        bar.addView(title);
        root.addView(bar);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        body.setPadding(dp(20), dp(12), dp(20), dp(28));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area take all the space left under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        CheckBox leveling = new CheckBox(activity);
        leveling.setText(tr("实时音量均衡"));
        leveling.setTextColor(0xfff4eddb);
        leveling.setTextSize(19);
        leveling.setContentDescription(tr("实时音量均衡开关"));
        // Initial states read the stored values with the same defaults AudioSettings uses: false,
        // -18 and 0.
        leveling.setChecked(preferences.getBoolean(AudioSettings.LEVELING, false));
        leveling.setOnCheckedChangeListener((ignored, checked) -> preferences.edit().putBoolean(AudioSettings.LEVELING, checked).apply());
        body.addView(leveling);
        note(body, tr("按解码后音频的 RMS 包络降低过响部分，让不同录音的音量更接近。安静录音不放大，不改变手机系统音量。此功能不是整首歌曲的离线 LUFS 测量。"));

        heading(body, tr("目标电平"));
        RadioGroup targets = new RadioGroup(activity);
        // If the stored target is not one of TARGETS, no radio button starts checked, while
        // AudioSettings plays with -18.
        int targetValue = preferences.getInt(AudioSettings.TARGET, -18);
        for (int value : AudioSettings.TARGETS) {
            RadioButton button = radio(value + " dBFS" + (value == -18 ? tr(" · 默认") : ""));
            button.setChecked(value == targetValue);
            // Each listener captures its own loop value and saves it with apply, which writes
            // asynchronously.
            button.setOnClickListener(ignored -> preferences.edit().putInt(AudioSettings.TARGET, value).apply());
            targets.addView(button);
        }
        body.addView(targets);

        heading(body, tr("交叉淡化"));
        note(body, tr("自然播完上一首前，预载下一首并让两首短暂叠加，上一首淡出、下一首淡入。需要下一首已缓冲；不可用时使用普通切歌，不会为了淡化中断播放。"));
        RadioGroup fades = new RadioGroup(activity);
        int fadeValue = preferences.getInt(AudioSettings.CROSSFADE, 0);
        for (int value : AudioSettings.FADES) {
            // Integer division is exact because every FADES entry is a whole number of seconds, so
            // 5000 shows as 5.
            RadioButton button = radio(value == 0 ? tr("关闭") : (value / 1000) + tr(" 秒"));
            button.setContentDescription(tr("交叉淡化 ") + (value == 0 ? tr("关闭") : (value / 1000) + tr(" 秒")));
            button.setChecked(value == fadeValue);
            button.setOnClickListener(ignored -> preferences.edit().putInt(AudioSettings.CROSSFADE, value).apply());
            fades.addView(button);
        }
        body.addView(fades);
        note(body, tr("AB 片段循环、单曲循环、睡眠定时、变速或升降调期间跳过交叉淡化。暂停、手动切歌、拖动进度或音频焦点变化会立即停止叠加。只作用于音频播放器，不处理 YouTube 或原站网页播放器。"));
    }

    /**
     * Never consumes the back press.
     */
    boolean handleBack() { return false; }
    View view() { return root; }
    void close() {}

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private int dp(int value) { return Ui.dp(activity, value); }
    /**
     * Passes each text to I18n.t together with this screen's name.
     */
    private static String tr(String text) { return I18n.t("AudioSettingsScreen", text); }
    private RadioButton radio(String text) {
        RadioButton button = new RadioButton(activity);
        // A generated id lets the RadioGroup track which button is checked and keep the choice
        // exclusive.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextColor(0xfff4eddb);
        button.setMinHeight(dp(46));
        return button;
    }
    private void heading(LinearLayout parent, String text) {
        TextView label = Ui.text(activity, text, 19, 0xfff4eddb);
        Ui.bold(label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Headings get a wider top margin than notes so that sections stand apart.
        params.topMargin = dp(22);
        parent.addView(label, params);
    }
    private void note(LinearLayout parent, String text) {
        TextView label = Ui.text(activity, text, 13, 0xffa9b1a9);
        label.setLineSpacing(dp(4), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9);
        parent.addView(label, params);
    }
}
