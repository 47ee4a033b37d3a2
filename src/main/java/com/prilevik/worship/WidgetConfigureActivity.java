/*
 * Configuration screen for a newly placed widget, which stores the quick queue chosen for that
 * widget's id. The result starts as cancelled, so backing out or an unowned id leaves the widget
 * unconfigured; only tapping a choice returns RESULT_OK with the id.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

public final class WidgetConfigureActivity extends Activity {
    private static String tr(String key) {
        return I18n.t("WidgetConfigureActivity", key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any check so that every early exit reports cancellation.
        setResult(RESULT_CANCELED);
        int id = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // INVALID_APPWIDGET_ID fails this check too, closing the screen before any UI is built.
        if (!WorshipWidgetProvider.owns(this, id)) {
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-15986157);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, pad + Ui.dp(this, 24), pad, pad);

        TextView title = Ui.text(this, tr("选择桌面快捷队列"), 24, -725541);
        Ui.bold(title);
        root.addView(title);
        TextView intro = Ui.text(this, tr(
                "播放键可接着听；下方快捷队列按钮可直接播放你常用的歌单。"),
                14, -5656151);
        LinearLayout.LayoutParams introParams =
                new LinearLayout.LayoutParams(-1, -2);
        introParams.topMargin = Ui.dp(this, 14);
        introParams.bottomMargin = Ui.dp(this, 18);
        root.addView(intro, introParams);

        // One button per choice: the key is what gets stored, and the value is the label and part
        // of the second text passed to Ui.action.
        for (Map.Entry<String, String> choice :
                WorshipWidgetProvider.queueChoices(this).entrySet()) {
            TextView button = Ui.action(this, choice.getValue(),
                    tr("使用快捷队列 ") + choice.getValue(), () -> {
                        // Ownership is checked again on tap, since the widget can change while the
                        // screen is open.
                        if (!WorshipWidgetProvider.owns(this, id)) {
                            finish();
                            return;
                        }
                        // The queue is saved before RESULT_OK is set and the screen closes.
                        WorshipWidgetProvider.setQueue(this, id, choice.getKey());
                        setResult(RESULT_OK,
                                new Intent().putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID, id));
                        finish();
                    });
            Ui.ripple(button, -15195870, 14);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = Ui.dp(this, 9);
            root.addView(button, params);
        }
        scroll.addView(root);
        setContentView(scroll);
    }
}
