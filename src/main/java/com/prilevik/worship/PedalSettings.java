/*
 * Turns keyboard-style key presses from a pedal or remote into page-turn steps. Three settings sit
 * in private "pedal_settings" preferences: an enabled flag, a reversed flag, and a mode index 0..4
 * choosing which key group counts. isTurnKey filters on enabled, no Alt/Ctrl/Meta, and no
 * text-editing focus. direction also requires a first ACTION_DOWN and applies the reversal, while
 * consumeIgnored covers the same keys' up and repeat events so they can be swallowed. show builds
 * a dialog that stores all three settings only on Save.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** 用户配置：按键组决定解析哪些外设按键，方向仍可交换。 */
final class PedalSettings {
    /**
     * Signed steps, so reversal is plain negation and NONE stays 0.
     */
    static final int NONE = 0, PREVIOUS = -1, NEXT = 1;
    private static final String PREFS = "pedal_settings";
    private static String tr(String key) { return I18n.t("PedalSettings", key); }
    /**
     * The index is the stored "mode" value, and keyDirection tests by index with 4 meaning all
     * groups; the strings double as translation keys for tr.
     */
    private static final String[] MODES = {"方向键左右", "PageUp / PageDown",
            "方向键上下", "空格下一页 / Shift+空格上一页", "以上翻页键均可"};

    private PedalSettings() {}

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /** 只解析用户选定组中的外设按键；方向设置运行时读取以立即生效。 */
    static int direction(Activity activity, KeyEvent event) {
        // isTurnKey runs first, so a disabled feature or editing focus gives NONE before action
        // and repeat count are checked.
        if (!isTurnKey(activity, event)
                || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return NONE;
        }
        SharedPreferences preferences = prefs(activity);
        // Mode defaults to 1, PageUp/PageDown, when never saved.
        int base = keyDirection(event.getKeyCode(), event.isShiftPressed(),
                preferences.getInt("mode", 1));
        // Reversed negates the step, e.g. PageDown turns from NEXT (1) into PREVIOUS (-1).
        return preferences.getBoolean("reversed", false) ? -base : base;
    }

    /** 该按键属于所选外设按键组（用于决定是否消费事件）。 */
    static boolean isTurnKey(Activity activity, KeyEvent event) {
        if (event == null || !enabled(activity)
                || event.isAltPressed() || event.isCtrlPressed() || event.isMetaPressed()) {
            return false;
        }
        View focus = activity.getCurrentFocus();
        // Keys aimed at a text field are left to it; no focus at all still allows turning.
        if (focus instanceof EditText || focus != null && focus.onCheckIsTextEditor()) return false;
        int direction = keyDirection(event.getKeyCode(), event.isShiftPressed(),
                prefs(activity).getInt("mode", 1));
        return direction != NONE;
    }

    /** 翻页键的 ACTION_UP 与长按重复不触发翻页，但仍应被消费。 */
    static boolean consumeIgnored(Activity activity, KeyEvent event) {
        return isTurnKey(activity, event)
                && (event.getAction() == KeyEvent.ACTION_UP || event.getRepeatCount() > 0);
    }

    static int keyDirection(int keyCode, boolean shift, int mode) {
        // An out-of-range stored mode maps every key to NONE.
        if (mode < 0 || mode >= MODES.length) return NONE;
        if ((mode == 0 || mode == 4)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return PREVIOUS;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return NEXT;
        }
        if ((mode == 1 || mode == 4)) {
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) return PREVIOUS;
            if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) return NEXT;
        }
        if ((mode == 2 || mode == 4)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return PREVIOUS;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return NEXT;
        }
        // Shift matters only for Space: in mode 3, Shift+Space gives PREVIOUS and plain Space
        // NEXT.
        if ((mode == 3 || mode == 4) && keyCode == KeyEvent.KEYCODE_SPACE) {
            return shift ? PREVIOUS : NEXT;
        }
        return NONE;
    }

    static void show(Activity activity) {
        SharedPreferences preferences = prefs(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(activity, 20f), Ui.dp(activity, 8f), Ui.dp(activity, 20f), Ui.dp(activity, 12f));
        Switch enabled = new Switch(activity);
        enabled.setText(tr("启用蓝牙脚踏／键盘翻谱"));
        enabled.setChecked(preferences.getBoolean("enabled", false));
        panel.addView(enabled);
        Switch reversed = new Switch(activity);
        reversed.setText(tr("交换上一页／下一页"));
        reversed.setChecked(preferences.getBoolean("reversed", false));
        panel.addView(reversed);

        // A one-element array lets the lambdas update the choice, and clamping makes a bad stored
        // value still select a valid item.
        int[] mode = {Math.max(0, Math.min(MODES.length - 1, preferences.getInt("mode", 1)))};
        TextView modeButton = Ui.action(activity, tr("按键组：") + tr(MODES[mode[0]]), tr("设置脚踏翻页按键"), () -> {});
        modeButton.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle(tr("选择外设发出的按键"))
                .setSingleChoiceItems(localizedModes(), mode[0], (dialog, which) -> {
                    // Only the local choice and label change here; nothing is stored until the
                    // outer Save.
                    mode[0] = which;
                    modeButton.setText(tr("按键组：") + tr(MODES[which]));
                    dialog.dismiss();
                })
                .setNegativeButton(tr("取消"), null)
                .show());
        panel.addView(modeButton);

        TextView tip = Ui.text(activity, tr("先在系统蓝牙设置中连接发出键盘按键的脚踏／遥控器。仅在歌谱、歌词或和弦谱页面翻页；输入文字时不接管按键，手写标注时暂停翻页。播放／暂停等媒体键继续由系统播放器处理。"),
                13f, 0xFFA9B1A9);
        tip.setPadding(0, Ui.dp(activity, 10f), 0, 0);
        panel.addView(tip);

        // Cancel discards switch and mode changes, since the preferences are written only in the
        // positive button.
        new AlertDialog.Builder(activity)
                .setTitle(tr("脚踏与键盘翻谱"))
                .setView(panel)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), (dialog, which) -> preferences.edit()
                        .putBoolean("enabled", enabled.isChecked())
                        .putBoolean("reversed", reversed.isChecked())
                        .putInt("mode", mode[0]).apply())
                .show();
    }


    private static String[] localizedModes() {
        String[] labels = new String[MODES.length];
        // Translated labels keep MODES indexes, so the dialog's which is a valid mode value.
        for (int i = 0; i < labels.length; i++) labels[i] = tr(MODES[i]);
        return labels;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
