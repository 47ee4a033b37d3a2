/*
 * Builds the home-screen playback widget's settings screen entirely in code: a header with a close
 * button and title sits above a scrolling column that refresh() rebuilds from scratch. Each
 * rebuild reads the saved default queue key and the ids of the widgets placed now. It then shows a
 * pin request, a default-queue row and one row per placed widget. Tapping a row opens a
 * single-choice dialog through choose(); picking an item saves the queue through
 * WorshipWidgetProvider and calls refresh() again. The open dialog is kept in one field, so
 * handleBack() and close() can dismiss it.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class WidgetSettingsScreen {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Every user-facing string on this screen goes through tr, with its source text used as the
     * key.
     */
    private static String tr(String key) { return I18n.t("WidgetSettingsScreen", key); }

    private final Activity activity;
    private final LinearLayout root;
    private final LinearLayout content;
    /**
     * Non-null only while a chooser made by choose() is live; both the item callback and the
     * dismiss listener clear it.
     */
    private AlertDialog dialog;

    WidgetSettingsScreen(Activity activity, Runnable close) {
        this.activity = activity;
        this.root = column();
        root.setBackgroundColor(0xFF0C1213);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(12), dp(4));
        header.addView(Ui.iconButton(activity, "close", 0xFFF4EDDB, 22, tr("关闭桌面小组件设置"), close), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(tr("桌面播放小组件"), 23, 0xFFF4EDDB);
        Ui.bold(title);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView scrollView = new ScrollView(activity);
        content = column();
        content.setPadding(dp(20), dp(15), dp(20), dp(26));
        scrollView.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        // A zero height with weight 1 makes the scroll view fill whatever height remains below the
        // header.
        root.addView(scrollView, new LinearLayout.LayoutParams(MATCH, 0, 1));
        // Filled once here so the view already has content when view() first returns it.
        refresh();
    }

    View view() { return root; }

    void refresh() {
        // Clearing first means repeated calls never duplicate rows.
        content.removeAllViews();
        TextView description = text(tr("在手机桌面查看歌名，直接播放、暂停和切歌。点封面或歌名可回到播放器。"), 15, 0xFFA9B1A9);
        description.setLineSpacing(dp(4), 1);
        content.addView(description);
        TextView pin = Ui.action(activity, tr("添加到桌面"), tr("请求在桌面添加赞美之声播放小组件"), this::pin);
        pin.setTextColor(0xFF0C1213);
        Ui.ripple(pin, 0xFFDEC18F, 14);
        add(pin, 20);

        TextView defaultHeading = text(tr("默认快捷队列"), 18, 0xFFF4EDDB);
        Ui.bold(defaultHeading);
        add(defaultHeading, 26);
        // "resume" is the fallback when no default has been saved, the same fallback that choose()
        // uses to pre-check an item.
        String defaultQueue = WorshipWidgetProvider.preferences(activity).getString("default_queue", "resume");
        // Passing 0 makes choose edit the default queue rather than a placed widget.
        TextView defaultButton = Ui.action(activity, WorshipWidgetProvider.queueLabel(activity, defaultQueue) + "  ›", tr("选择新小组件的默认快捷队列"), () -> choose(0));
        Ui.ripple(defaultButton, 0xFF182122, 13);
        add(defaultButton, 10);
        TextView defaultHint = text(tr("“接着听”恢复已有队列；其他选项从所选队列第一首开始。快捷队列只包含曲库中的音频，网页播放器和 YouTube 不在其中。"), 13, 0xFFA9B1A9);
        defaultHint.setLineSpacing(dp(4), 1);
        add(defaultHint, 10);

        // With no placed widgets the heading counts zero, and a manual-add hint replaces the rows.
        int[] ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(WorshipWidgetProvider.component(activity));
        TextView placedHeading = text(tr("已添加到桌面 · ") + ids.length + tr(" 个"), 18, 0xFFF4EDDB);
        Ui.bold(placedHeading);
        add(placedHeading, 26);
        if (ids.length == 0) add(text(tr("也可以长按桌面空白处 → 小组件 → 赞美之声。添加后可分别选择常用歌单。"), 14, 0xFFA9B1A9), 12);
        for (int i = 0; i < ids.length; i++) {
            // Copied into a local so that each row's lambda captures its own id, since the loop
            // counter is not effectively final.
            int id = ids[i];
            // Rows are numbered from 1 by array position, so a row's number changes when an
            // earlier widget is removed.
            String label = tr("桌面组件 ") + (i + 1) + " · " + WorshipWidgetProvider.queueLabel(activity, WorshipWidgetProvider.queueKey(activity, id));
            TextView item = Ui.action(activity, label, tr("设置 ") + label + tr(" 的快捷队列"), () -> choose(id));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(14), 0, dp(12), 0);
            Ui.ripple(item, 0xFF182122, 13);
            add(item, 9);
        }

        TextView hint = text(tr("小组件的播放键控制同一个后台播放器。播放器断开时需重新连接；没有可播放音频时会提示打开 App。"), 12, 0xFFA9B1A9);
        add(hint, 22);
        // Each rebuild ends by asking the provider to redraw every placed widget, so they show the
        // queue that was just saved.
        WorshipWidgetProvider.refreshAll(activity);
    }

    private void pin() {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // requestPinAppWidget exists from API 26. Older systems, or launchers that report no
        // support, get the instructions dialog below instead.
        if (Build.VERSION.SDK_INT >= 26 && manager.isRequestPinAppWidgetSupported()) {
            try {
                // A false return and a runtime exception both fall back to a toast with manual
                // steps. The method then returns, so the dialog is never shown as well.
                if (!manager.requestPinAppWidget(WorshipWidgetProvider.component(activity), null, null)) Toast.makeText(activity, tr("当前桌面不支持直接添加，请长按桌面选择小组件"), Toast.LENGTH_LONG).show();
            } catch (RuntimeException e) {
                Toast.makeText(activity, tr("请长按桌面空白处，从小组件列表添加赞美之声"), Toast.LENGTH_LONG).show();
            }
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle(tr("添加桌面小组件"))
            .setMessage(tr("请长按桌面空白处，选择“小组件”，找到“赞美之声”，再拖到桌面。"))
            .setPositiveButton(tr("知道了"), null)
            .show();
    }

    // A widgetId of 0 edits the default queue for newly added widgets.
    private void choose(int widgetId) {
        LinkedHashMap<String, String> choices = WorshipWidgetProvider.queueChoices(activity);
        List<String> keys = new ArrayList<>(choices.keySet());
        // indexOf yields -1 when the stored key is not among the current choices, which leaves no
        // item pre-checked.
        int current = widgetId == 0
                ? keys.indexOf(WorshipWidgetProvider.preferences(activity).getString("default_queue", "resume"))
                : keys.indexOf(WorshipWidgetProvider.queueKey(activity, widgetId));
        dialog = new AlertDialog.Builder(activity)
            .setTitle(tr("选择快捷队列"))
            .setSingleChoiceItems(choices.values().toArray(new String[0]), current, (chooser, which) -> {
                // Ownership is checked again at pick time because the widget may have been removed
                // while the dialog was open; in that case nothing is saved.
                if (widgetId != 0 && !WorshipWidgetProvider.owns(activity, widgetId)) Toast.makeText(activity, tr("这个桌面组件已移除"), Toast.LENGTH_SHORT).show();
                else WorshipWidgetProvider.setQueue(activity, widgetId, keys.get(which));
                // Rebuilding the list makes the row label show the queue just chosen.
                chooser.dismiss(); dialog = null; refresh();
            })
            .setNegativeButton(tr("取消"), null)
            .create();
        // Also clears the field on cancel, outside taps and back presses, so it never holds a
        // dismissed dialog.
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
    }

    /**
     * Returns true only when the back press was used up by closing an open chooser.
     */
    boolean handleBack() { if (dialog != null && dialog.isShowing()) { dialog.dismiss(); return true; } return false; }
    /**
     * Dismisses any open chooser so it does not outlive the screen.
     */
    void close() { if (dialog != null) dialog.dismiss(); dialog = null; }
    /**
     * Each child gets full width and a top margin, given in dp, as spacing from the item above.
     */
    private void add(View view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP); params.topMargin = dp(topDp); content.addView(view, params); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int size, int color) { return Ui.text(activity, value, size, color); }
    private int dp(int value) { return Ui.dp(activity, value); }
}
