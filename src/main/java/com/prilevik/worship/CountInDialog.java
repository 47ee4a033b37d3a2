/*
 * Runs a modal count-in before some follow-up action, with one MetronomeEngine reused across
 * sessions. start() first cancels any earlier session, then builds the beat, position and hint
 * views, shows the dialog and starts the engine. Each Listener callback checks that running is
 * still set and that dialog still holds its own dialog, so callbacks from an older session do
 * nothing. cancel() is the single teardown path used by the Cancel button, dismissal and restarts.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Owns one modal count-in session without starting concurrent metronome engines. */
final class CountInDialog {
    private static String tr(String key) {
        return I18n.t("CountInDialog", key);
    }

    private final Activity activity;
    private final MetronomeEngine engine;
    private AlertDialog dialog;
    private boolean running;

    CountInDialog(Activity activity) {
        this.activity = activity;
        engine = new MetronomeEngine(activity);
    }

    boolean isRunning() {
        return running;
    }

    void start(final String followUp, final Runnable onComplete) {
        cancel();
        // When the activity is finishing or destroyed, onComplete is never called. With zero
        // count-in bars it runs immediately and no dialog appears.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final RhythmSettings settings = RhythmSettings.load(activity);
        if (settings.countInBars == 0) {
            onComplete.run();
            return;
        }

        running = true;
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        final int pad = Ui.dp(activity, 24);
        body.setPadding(pad, pad, pad, pad);
        body.setKeepScreenOn(true);

        final TextView beat = Ui.text(activity, tr("准备"), 64, 0xffdec18f);
        beat.setGravity(Gravity.CENTER);
        beat.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(beat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView position = Ui.text(activity,
                I18n.f("CountInDialog", "%1$s · %2$d 小节", settings.summary(), settings.countInBars),
                15, 0xfff4eddb);
        position.setGravity(Gravity.CENTER);
        body.addView(position, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, 48)));

        final TextView hint = Ui.text(activity, tr("预备拍结束后") + followUp + tr("；取消后保持暂停。"), 14, 0xffa9b1a9);
        hint.setGravity(Gravity.CENTER);
        body.addView(hint);

        final AlertDialog active = new AlertDialog.Builder(activity).setTitle(tr("预备拍")).setView(body)
                .setNegativeButton(tr("取消"), (ignored, which) -> cancel()).create();
        dialog = active;
        // The dismiss listener cancels only if this dialog is still current. Both cancel() and
        // onComplete clear the field before dismissing, so it does not run cancel() again.
        active.setOnDismissListener(ignored -> {
            if (dialog == active) cancel();
        });
        active.show();

        engine.start(settings, settings.countInBars, new MetronomeEngine.Listener() {
            @Override
            public void onBeat(long tick) {
                if (!running || dialog != active) return;
                // The long multiply keeps a large bar-times-beat count from overflowing int. Ticks
                // at or past the count-in length are ignored.
                final long preCount = (long) settings.countInBars * settings.beatsPerBar;
                if (tick >= preCount) return;
                // Example: with 4 beats per bar, tick 5 is beat 5 % 4 + 1 = 2 of bar 5 / 4 + 1 =
                // 2.
                final int beatInBar = (int) (tick % settings.beatsPerBar) + 1;
                beat.setText(String.valueOf(beatInBar));
                beat.setContentDescription(I18n.f("CountInDialog", "预备拍，第 %1$d 小节，第 %2$d 拍",
                        tick / settings.beatsPerBar + 1, beatInBar));
                position.setText(I18n.f("CountInDialog", "第 %1$d / %2$d 小节 · %3$s",
                        tick / settings.beatsPerBar + 1, settings.countInBars, settings.summary()));
            }

            @Override
            public void onComplete() {
                if (!running || dialog != active) return;
                running = false;
                dialog = null;
                active.dismiss();
                // The follow-up is skipped if the activity went away during the count-in.
                if (!activity.isFinishing() && !activity.isDestroyed()) onComplete.run();
            }

            @Override
            public void onError(String error) {
                // The dialog stays open showing the error. Closing it still reaches cancel()
                // through the dismiss listener, because dialog still refers to it.
                if (!running || dialog != active) return;
                running = false;
                beat.setText(tr("已停止")); beat.setTextSize(36f);
                hint.setText(error + tr("。关闭后可重试。"));
                body.setKeepScreenOn(false);
            }
        });
    }

    /**
     * Safe to call repeatedly. The field is cleared before dismiss so the dismiss listener's check
     * fails.
     */
    void cancel() {
        running = false;
        engine.stop();
        final AlertDialog active = dialog;
        dialog = null;
        if (active != null && active.isShowing()) active.dismiss();
    }
}
