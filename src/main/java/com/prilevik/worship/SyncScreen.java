/*
 * Builds the phone and tablet sync screen in code: a header with a close button sits above a
 * scrolling column that refresh() rebuilds from the engine's state. The column shows the server,
 * the last successful sync and the engine's status text, then sync now, the auto-sync switch and
 * the pairing actions. A pairing code is pasted into a secure dialog that stays open and marks the
 * field when the engine rejects the code. The saved code is a secret: it is shown only in a secure
 * dialog after a warning and copied as sensitive, like TeamScreen's member codes. The screen
 * listens to the engine while open; the engine's own lifecycle belongs to MainActivity, and every
 * engine call here runs on the main thread from a click or a listener.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

final class SyncScreen {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Every user-facing string on this screen goes through tr, with its source text used as the
     * key.
     */
    private static String tr(String key) { return I18n.t("SyncScreen", key); }

    private final Activity activity;
    private final SyncEngine engine;
    private final LinearLayout root;
    private final LinearLayout content;
    /**
     * Kept in a field so close() removes the same instance that the constructor added.
     */
    private final SyncEngine.Listener listener = this::refresh;
    /**
     * At most one dialog is open; the dismiss listener clears the field only while it still points
     * at that dialog.
     */
    private AlertDialog dialog;
    private boolean closed;

    SyncScreen(Activity activity, SyncEngine engine, Runnable close) {
        this.activity = activity;
        this.engine = engine;
        root = column();
        root.setBackgroundColor(0xFF0C1213);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(12), dp(4));
        header.addView(Ui.iconButton(activity, "close", 0xFFF4EDDB, 22, tr("关闭手机与平板同步"), close), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(tr("手机与平板同步"), 23, 0xFFF4EDDB);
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
        engine.addListener(listener);
        refresh();
    }

    View view() { return root; }

    /**
     * The engine reports every change through the listener, so a return to the foreground only
     * redraws; a stop leaves an open dialog in place so a code can be copied in another app.
     */
    void onHostStart() { refresh(); }
    void onHostStop() {}

    void refresh() {
        if (closed) return;
        // Clearing first means repeated calls never duplicate rows.
        content.removeAllViews();
        TextView description = text(tr("通过你自己的同步服务器，在手机与平板之间合并收藏、歌单、敬拜计划和手写标注。"), 15, 0xFFA9B1A9);
        description.setLineSpacing(dp(4), 1);
        content.addView(description);

        TextView stateHeading = text(tr("连接状态"), 18, 0xFFF4EDDB);
        Ui.bold(stateHeading);
        add(stateHeading, 24);
        boolean connected = engine.isConnected();
        if (connected) {
            add(text(engine.server(), 13, 0xFFA9B1A9), 8);
            long last = engine.lastSuccessMillis();
            add(text(last == 0 ? tr("尚未成功同步") : tr("上次成功同步：") + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(last)), 14, 0xFFA9B1A9), 6);
        } else {
            add(text(tr("未连接服务器"), 14, 0xFFA9B1A9), 8);
        }
        TextView status = text(engine.status(), 15, engine.isBusy() ? 0xFFDEC18F : 0xFFF4EDDB);
        status.setLineSpacing(dp(3), 1);
        add(status, 10);

        if (!connected) {
            TextView connect = button(tr("粘贴配对码"), tr("粘贴服务器生成的配对码并连接"), this::connectDialog);
            connect.setTextColor(0xFF0C1213);
            Ui.ripple(connect, 0xFFDEC18F, 14);
            add(connect, 20);
            TextView hint = text(tr("配对码由你的同步服务器生成，两台设备粘贴同一个配对码即可互相同步。配对码可读写全部同步资料，请只在自己的设备上使用。"), 13, 0xFFA9B1A9);
            hint.setLineSpacing(dp(4), 1);
            add(hint, 12);
            return;
        }

        TextView sync = button(tr("立即同步"), tr("立即与服务器同步"), engine::syncNow);
        sync.setTextColor(0xFF0C1213);
        Ui.ripple(sync, 0xFFDEC18F, 14);
        // Disabled while a sync runs; the engine also ignores a second start.
        sync.setEnabled(!engine.isBusy());
        sync.setAlpha(engine.isBusy() ? 0.5f : 1);
        add(sync, 20);

        Switch auto = new Switch(activity);
        auto.setText(tr("自动同步"));
        auto.setTextColor(0xFFF4EDDB);
        auto.setTextSize(17);
        auto.setMinHeight(dp(46));
        // Checked before the listener is set, so drawing the saved state writes nothing.
        auto.setChecked(engine.isAutoEnabled());
        auto.setOnCheckedChangeListener((ignored, checked) -> engine.setAutoEnabled(checked));
        add(auto, 14);
        TextView autoHint = text(tr("开启后，App 在前台时每隔半分钟自动同步一次；正在编辑或打开其他页面时会等到下次。"), 13, 0xFFA9B1A9);
        autoHint.setLineSpacing(dp(4), 1);
        add(autoHint, 4);

        TextView pairingHeading = text(tr("配对码"), 18, 0xFFF4EDDB);
        Ui.bold(pairingHeading);
        add(pairingHeading, 26);
        add(button(tr("复制配对码"), tr("显示并复制本机的同步配对码"), this::pairingCode), 10);
        add(button(tr("更换配对码"), tr("粘贴新的配对码替换当前连接"), this::connectDialog), 8);
        add(button(tr("断开服务器"), tr("断开同步服务器"), this::disconnectDialog), 8);
        add(text(tr("断开后本机资料会保留，服务器上的资料不受影响。"), 12, 0xFFA9B1A9), 12);
    }

    /**
     * The field is masked and the dialog secure, since the code is a secret. The connect button is
     * rebound after show() so a rejected code keeps the dialog open with the engine's message on
     * the field.
     */
    private void connectDialog() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(10), dp(20), dp(10));
        EditText input = new EditText(activity);
        input.setTextColor(0xFFF4EDDB);
        input.setHintTextColor(0xFFA9B1A9);
        input.setTextSize(15);
        input.setHint(tr("服务器生成的配对码"));
        input.setContentDescription(tr("同步配对码"));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        form.addView(input, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Copies the first clipboard item's text into the field; a missing clipboard, empty clip
        // or non-text item leaves the field unchanged.
        form.addView(Ui.action(activity, tr("粘贴"), tr("粘贴配对码"), () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence pasted = clip.getItemAt(0).getText();
                if (pasted != null) input.setText(pasted);
            }
        }), new LinearLayout.LayoutParams(MATCH, WRAP));
        AlertDialog created = new AlertDialog.Builder(activity).setTitle(tr("连接同步服务器")).setView(form)
            .setNegativeButton(tr("取消"), null)
            .setPositiveButton(tr("连接"), null)
            .create();
        show(created, true);
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            try {
                engine.connect(input.getText().toString());
                dismiss();
            } catch (IOException rejected) {
                input.setError(rejected.getMessage());
            }
        });
    }

    /**
     * Warns first, then shows the code in a secure, selectable dialog whose copy marks the clip as
     * sensitive.
     */
    private void pairingCode() {
        show(new AlertDialog.Builder(activity).setTitle(tr("复制配对码"))
            .setMessage(tr("配对码可读写你在服务器上的全部同步资料，仅用于自己的另一台设备；不要发给团队成员，邀请成员请使用团队协作中的一次性邀请。"))
            .setNegativeButton(tr("取消"), null)
            .setPositiveButton(tr("显示"), (item, which) -> reveal(engine.pairingCode())).create(), false);
    }

    private void reveal(String secret) {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(10), dp(20), dp(10));
        form.addView(text(tr("配对码仅保存在本机私有存储，请勿截图或发给他人。"), 14, 0xFFA9B1A9));
        TextView value = text(secret, 12, 0xFFF4EDDB);
        value.setTextIsSelectable(true);
        form.addView(value, new LinearLayout.LayoutParams(MATCH, WRAP));
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(form);
        show(new AlertDialog.Builder(activity).setTitle(tr("本机同步配对码")).setView(scroller)
            .setNegativeButton(tr("关闭"), null)
            .setPositiveButton(tr("复制"), (item, which) -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                ClipData clip = ClipData.newPlainText(tr("同步配对码"), secret);
                // setExtras exists from API 24, so older systems copy the secret without the
                // sensitive marker.
                if (Build.VERSION.SDK_INT >= 24) {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    clip.getDescription().setExtras(extras);
                }
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, tr("已复制，请妥善保管。"), Toast.LENGTH_SHORT).show();
            }).create(), true);
    }

    private void disconnectDialog() {
        show(new AlertDialog.Builder(activity).setTitle(tr("断开服务器"))
            .setMessage(tr("将移除本机的配对码并停止同步，本机的收藏、歌单和敬拜计划会保留。"))
            .setNegativeButton(tr("取消"), null)
            .setPositiveButton(tr("断开"), (item, which) -> engine.disconnect()).create(), false);
    }

    /**
     * Keeps at most one dialog. The secure flag is added both before and after show() so the
     * window carries it either way.
     */
    private void show(AlertDialog created, boolean secure) {
        dismiss();
        if (closed) return;
        dialog = created;
        created.setOnDismissListener(dismissed -> {
            if (dialog == created) dialog = null;
        });
        if (secure && created.getWindow() != null)
            created.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        created.show();
        if (secure && created.getWindow() != null)
            created.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Clears the field before dismissing, so the dismiss listener sees a different dialog and does
     * nothing.
     */
    private void dismiss() {
        AlertDialog current = dialog;
        dialog = null;
        if (current != null) current.dismiss();
    }

    /**
     * Returns true only when the back press was used up by closing an open dialog.
     */
    boolean handleBack() { if (dialog != null) { dismiss(); return true; } return false; }

    /**
     * Stops listening and dismisses any dialog; the engine itself stays open for MainActivity.
     */
    void close() {
        if (closed) return;
        closed = true;
        engine.removeListener(listener);
        dismiss();
    }

    /**
     * Buttons share one look: full width, left-aligned label and a dark rounded background.
     */
    private TextView button(String label, String description, Runnable action) {
        TextView result = Ui.action(activity, label, description, action);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(dp(14), 0, dp(12), 0);
        Ui.ripple(result, 0xFF182122, 13);
        return result;
    }
    /**
     * Each child gets full width and a top margin, given in dp, as spacing from the item above.
     */
    private void add(View view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP); params.topMargin = dp(topDp); content.addView(view, params); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int size, int color) { return Ui.text(activity, value, size, color); }
    private int dp(int value) { return Ui.dp(activity, value); }
}
