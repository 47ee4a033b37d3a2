/*
 * Holds immutable metronome and count-in settings persisted in the "rhythm_settings"
 * SharedPreferences file. The constructor clamps every value, so `load`, `edit` and any caller
 * always get an in-range instance. `edit` reads the stored settings, shows a dialog form, and
 * validates the typed BPM. It then saves a new instance and runs the caller's callback. `summary`
 * and `countInSummary` format the saved values for display.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

final class RhythmSettings {
    final int bpm;
    final int meter; // index into METERS
    /**
     * Derived from the meter through BEATS; 6/8 gives 6, one click per eighth note.
     */
    final int beatsPerBar;
    final int countInBars;
    final boolean accent;

    private static String tr(String s) { return I18n.t("RhythmSettings", s); }

    static final String PREFERENCES = "rhythm_settings";
    static final String[] METERS = {"2/4", "3/4", "4/4", "6/8"};
    /**
     * Parallel to METERS, index for index.
     */
    private static final int[] BEATS = {2, 3, 4, 6};

    /**
     * Clamps instead of rejecting input: BPM 300 becomes 240, meter 7 becomes 3 (6/8), and
     * count-in 5 becomes 2.
     */
    RhythmSettings(int bpm, int meter, int countInBars, boolean accent) {
        this.bpm = Math.max(30, Math.min(240, bpm));
        this.meter = Math.max(0, Math.min(METERS.length - 1, meter));
        beatsPerBar = BEATS[this.meter];
        this.countInBars = Math.max(0, Math.min(2, countInBars));
        this.accent = accent;
    }

    /**
     * Missing keys default to 80 BPM, 4/4 (index 2), no count-in and accent on.
     */
    static RhythmSettings load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        try {
            return new RhythmSettings(preferences.getInt("bpm", 80),
                    preferences.getInt("meter", 2), preferences.getInt("count_in_bars", 0),
                    preferences.getBoolean("accent", true));
        } catch (ClassCastException ignored) {
            // A stored value has an unexpected type; fall back to defaults.
            return new RhythmSettings(80, 2, 0, true);
        }
    }

    /**
     * `apply` writes asynchronously, so a `load` straight afterwards still sees the new values
     * through the same preferences object.
     */
    void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("bpm", bpm).putInt("meter", meter)
                .putInt("count_in_bars", countInBars).putBoolean("accent", accent).apply();
    }

    /**
     * For example "120 BPM · 3/4".
     */
    String summary() { return bpm + " BPM · " + METERS[meter]; }
    String countInSummary() {
        return countInBars == 0 ? tr("预备拍已关闭")
                : I18n.f("RhythmSettings", "预备拍 %1$d 小节 · %2$s", countInBars, summary());
    }

    static void edit(Activity activity, Runnable onSaved) {
        RhythmSettings current = load(activity);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(activity, 22);
        form.setPadding(pad, Ui.dp(activity, 8), pad, Ui.dp(activity, 8));

        form.addView(Ui.text(activity, tr("速度 BPM（30–240，按所选拍号的一拍计速）"), 14, 0xFFF4EDDB));
        EditText bpmInput = new EditText(activity);
        bpmInput.setSingleLine(true);
        bpmInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        bpmInput.setText(String.valueOf(current.bpm));
        bpmInput.setContentDescription(tr("节拍器速度 BPM"));
        form.addView(bpmInput);
        form.addView(Ui.text(activity, tr("拍号"), 14, 0xFFF4EDDB));
        Spinner meterInput = spinner(activity, METERS, tr("节拍器拍号"));
        // The spinner positions follow METERS order, so the stored index selects directly.
        meterInput.setSelection(current.meter);
        form.addView(meterInput, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)));
        form.addView(Ui.text(activity, tr("播放及练唱录音前的预备拍"), 14, 0xFFF4EDDB));
        Spinner countInInput = spinner(activity, new String[]{tr("关闭"), tr("1 小节"), tr("2 小节")},
                tr("预备拍小节数"));
        // Positions 0, 1 and 2 equal the bar counts, so a position is passed straight through as
        // countInBars.
        countInInput.setSelection(current.countInBars);
        form.addView(countInInput, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)));
        CheckBox accentInput = new CheckBox(activity);
        accentInput.setText(tr("强调每小节第一拍"));
        accentInput.setTextColor(0xFFF4EDDB);
        accentInput.setChecked(current.accent);
        form.addView(accentInput);
        form.addView(Ui.text(activity, tr("声音跟随手机媒体音量。6/8 拍每次响声代表一个八分音符；预备拍结束后才开始播放或录音。"),
                13, 0xFFA9B1A9));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("节拍器与预备拍设置"))
                .setView(scroll)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), null)
                .create();
        // The save handler is installed after the dialog is shown and replaces the builder's
        // default, which would dismiss the dialog. That lets an invalid BPM keep the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    int requestedBpm;
                    try {
                        requestedBpm = Integer.parseInt(bpmInput.getText().toString().trim());
                    } catch (NumberFormatException ignoredException) {
                        // Empty, non-numeric or overflowing text maps to -1, so it gets the same
                        // error as an out-of-range number.
                        requestedBpm = -1;
                    }
                    if (requestedBpm < 30 || requestedBpm > 240) {
                        bpmInput.setError(tr("请输入 30–240 之间的速度"));
                        return;
                    }
                    // Only BPM needs explicit checking; the constructor clamps the spinner
                    // positions anyway.
                    new RhythmSettings(requestedBpm, meterInput.getSelectedItemPosition(),
                            countInInput.getSelectedItemPosition(), accentInput.isChecked())
                            .save(activity);
                    dialog.dismiss();
                    // The callback runs after the preferences are written, so it can reload the
                    // new values.
                    if (onSaved != null) onSaved.run();
                    Toast.makeText(activity, tr("节拍与预备拍设置已保存"), Toast.LENGTH_SHORT).show();
                }));
        dialog.show();
        // The window exists only once the dialog has been shown, so the soft-input mode is set
        // after `show`.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Builds a spinner over the given labels using the platform's stock item and drop-down
     * layouts.
     */
    private static Spinner spinner(Activity activity, String[] values, String description) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setContentDescription(description);
        return spinner;
    }
}
