/*
 * Builds the chord-sheet page in code over ChordStore: a header with a close button sits above a
 * scrolling body that render() rebuilds from the store. The body lists the sheets, the one linked
 * to the given track first, and for the chosen sheet offers rename, text editing, delete and share,
 * then transpose, capo, the original sheet's capo and sharps or flats, with the sounding key, the
 * shape key and the rendered text that Document computes through ChordTransposer. Every change is
 * saved through the store and its IOException message is shown as it stands. Import reads a picked
 * document and hands the text to ChordStore.create, which normalises and checks it. handlePedal
 * pages the body like LyricsView.pageBy. The open dialog is kept in one field, so handleBack and
 * close can dismiss it.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class ChordScreen {
    /**
     * Request code for the text picker. The host hands every result to each open screen, so
     * onActivityResult ignores all other codes.
     */
    static final int IMPORT_REQUEST = 3930;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static String tr(String text) { return I18n.t("ChordScreen", text); }
    private static String f(String pattern, Object... arguments) { return I18n.f("ChordScreen", pattern, arguments); }

    private final Activity activity;
    private final String trackId;
    private final String trackTitle;
    private final ChordStore store;
    private final LinearLayout root;
    private final ScrollView scroller;
    private final LinearLayout body;
    /**
     * Id of the sheet shown below the list; null shows the list alone.
     */
    private String currentId;
    /**
     * Non-null only while a dialog made by show() is live; its dismiss listener clears it.
     */
    private AlertDialog dialog;
    private boolean closed;

    ChordScreen(Activity activity, String trackId, String title, Runnable close) {
        this.activity = activity;
        // The tools hub passes "" for both, which links new sheets to no track.
        this.trackId = trackId == null ? "" : trackId;
        this.trackTitle = title == null ? "" : title;
        store = new ChordStore(activity);
        ChordStore.Document linked = store.forTrack(this.trackId);
        if (linked != null) currentId = linked.id;

        root = column();
        root.setBackgroundColor(0xff0c1213);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(16), dp(4));
        header.addView(Ui.iconButton(activity, "close", 0xfff4eddb, 22, tr("关闭和弦谱与变调夹"), close), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView heading = text(tr("和弦谱与变调夹"), 24, 0xfff4eddb);
        Ui.bold(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        scroller = new ScrollView(activity);
        body = column();
        body.setPadding(dp(20), dp(10), dp(20), dp(28));
        scroller.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Zero height with weight 1 lets the scroll area take all the space under the header.
        root.addView(scroller, new LinearLayout.LayoutParams(MATCH, 0, 1));
        render();
    }

    View view() { return root; }

    /**
     * Returns true only when the back press was used up by closing an open dialog.
     */
    boolean handleBack() { if (dialog != null && dialog.isShowing()) { dialog.dismiss(); return true; } return false; }

    void close() { closed = true; if (dialog != null) dialog.dismiss(); dialog = null; }

    /**
     * PedalSettings decides which keys count, as in PlayerScreen: the up and repeat events of a
     * turn key are consumed without turning, and a turn pages the body by three quarters of its
     * height, at least 48 dp. Returns false when no sheet is shown or a dialog is open, so the key
     * goes on to the host.
     */
    boolean handlePedal(KeyEvent event) {
        if (closed || dialog != null || currentId == null || !root.isShown()) return false;
        if (!PedalSettings.isTurnKey(activity, event)) return false;
        if (PedalSettings.consumeIgnored(activity, event)) return true;
        int direction = PedalSettings.direction(activity, event);
        if (direction == 0) return false;
        int maxY = Math.max(0, body.getHeight() - scroller.getHeight());
        int step = Math.max(dp(48), scroller.getHeight() * 3 / 4);
        scroller.smoothScrollTo(0, Math.max(0, Math.min(maxY, scroller.getScrollY() + (direction < 0 ? -step : step))));
        return true;
    }

    /**
     * Reading stops once past the store's byte limit; an over-long file still reaches
     * ChordStore.normalizeText and fails there with the store's own message.
     */
    void onActivityResult(int request, int result, Intent data) {
        if (request != IMPORT_REQUEST || closed) return;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException(tr("无法读取所选文件"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; bytes.size() <= ChordStore.MAX_TEXT_BYTES && (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            ChordStore.Document created = store.create(trackTitle.isEmpty() ? displayName(uri) : trackTitle,
                    trackId, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            currentId = created.id;
            render();
            toast(f("已导入 %1$d 个和弦", ChordTransposer.chordCount(created.text)));
        } catch (IOException error) {
            toast(error.getMessage());
        } catch (SecurityException error) {
            // A revoked or missing read grant; the user is asked to pick the file again.
            toast(tr("无法读取所选文件，请重新选择"));
        }
    }

    private void render() {
        body.removeAllViews();
        List<ChordStore.Document> sheets = new ArrayList<>();
        ChordStore.Document current = null;
        // The sheet linked to the given track comes first, then the rest in stored order.
        for (ChordStore.Document sheet : store.all()) {
            if (!trackId.isEmpty() && sheet.trackId.equals(trackId)) sheets.add(0, sheet); else sheets.add(sheet);
            if (sheet.id.equals(currentId)) current = sheet;
        }
        if (current == null) currentId = null;
        if (!trackTitle.isEmpty()) add(text(tr("当前歌曲：") + trackTitle, 15, 0xffa9b1a9), 0);

        LinearLayout actions = new LinearLayout(activity);
        actions.addView(button(tr("新建"), tr("新建和弦谱"), this::create), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button(tr("导入文本"), tr("从文件导入和弦文本"), this::pickText), new LinearLayout.LayoutParams(0, dp(48), 1));
        add(actions, 12);

        TextView listHeading = text(f("我的和弦谱 · %1$d 份", sheets.size()), 18, 0xfff4eddb);
        Ui.bold(listHeading);
        add(listHeading, 20);
        if (sheets.isEmpty()) add(note(tr("还没有和弦谱。可以新建，或导入 ChordPro／方括号和弦／和弦行在歌词上方的文本。")), 8);
        for (ChordStore.Document sheet : sheets) {
            boolean linked = !trackId.isEmpty() && sheet.trackId.equals(trackId);
            String label = sheet.title + (linked ? tr(" · 本曲") : "");
            TextView item = Ui.action(activity, label, tr("打开和弦谱 ") + label, () -> { currentId = sheet.id; render(); });
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(14), 0, dp(12), 0);
            item.setSelected(sheet == current);
            Ui.ripple(item, sheet == current ? 0xff2b3735 : 0xff182122, 13);
            add(item, 8);
        }
        if (current == null) {
            if (!sheets.isEmpty()) add(note(tr("选择一份和弦谱，按目标调性和变调夹计算指型。")), 12);
            return;
        }

        ChordStore.Document sheet = current;
        TextView title = text(sheet.title, 21, 0xfff4eddb);
        Ui.bold(title);
        add(title, 26);
        LinearLayout manage = new LinearLayout(activity);
        manage.addView(button(tr("重命名"), tr("重命名和弦谱"), () -> rename(sheet)), new LinearLayout.LayoutParams(0, dp(48), 1));
        manage.addView(button(tr("编辑"), tr("编辑和弦文本"), () -> edit(sheet)), new LinearLayout.LayoutParams(0, dp(48), 1));
        manage.addView(button(tr("删除"), tr("删除和弦谱"), () -> remove(sheet)), new LinearLayout.LayoutParams(0, dp(48), 1));
        manage.addView(button(tr("分享"), tr("分享变调后的和弦谱"), () -> share(sheet)), new LinearLayout.LayoutParams(0, dp(48), 1));
        add(manage, 8);

        // Values outside the store's ranges are not held back here; the store rejects them and its
        // message is shown.
        add(stepper(f("移调 %1$+d", sheet.transpose), tr("移调"),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo, sheet.transpose - 1, sheet.capo, sheet.flats)),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo, sheet.transpose + 1, sheet.capo, sheet.flats))), 16);
        add(stepper(f("变调夹 %1$d 品", sheet.capo), tr("变调夹"),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo, sheet.transpose, sheet.capo - 1, sheet.flats)),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo, sheet.transpose, sheet.capo + 1, sheet.flats))), 8);
        add(stepper(f("原谱变调夹 %1$d 品", sheet.sourceCapo), tr("原谱变调夹"),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo - 1, sheet.transpose, sheet.capo, sheet.flats)),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo + 1, sheet.transpose, sheet.capo, sheet.flats))), 8);
        TextView spelling = button(sheet.flats ? tr("记谱：降号 ♭") : tr("记谱：升号 ♯"), tr("切换升号或降号记谱"),
                () -> save(sheet.change(sheet.title, sheet.text, sheet.baseKey, sheet.sourceCapo, sheet.transpose, sheet.capo, !sheet.flats)));
        Ui.ripple(spelling, 0xff182122, 13);
        add(spelling, 8);

        TextView sounding = text(tr("实际音调：") + sheet.soundingKey(), 18, 0xffdec18f);
        Ui.bold(sounding);
        add(sounding, 18);
        add(text(tr("指法调：") + sheet.shapeKey() + f(" · 原调 %1$s · 共 %2$d 个和弦", sheet.baseKey, ChordTransposer.chordCount(sheet.text)), 15, 0xfff4eddb), 6);
        TextView rendered = text(sheet.rendered(), 16, 0xfff4eddb);
        rendered.setTypeface(Typeface.MONOSPACE);
        rendered.setLineSpacing(dp(4), 1);
        rendered.setPadding(dp(14), dp(14), dp(14), dp(14));
        rendered.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 16, activity));
        add(rendered, 14);
    }

    private void save(ChordStore.Document changed) {
        try {
            store.save(changed);
        } catch (IOException error) {
            toast(error.getMessage());
        }
        render();
    }

    /**
     * The positive listeners below are attached after show() because the dialog makes its buttons
     * only then; replacing the default listener keeps the dialog open when the store throws, with
     * the store's message on the field.
     */
    private void create() {
        EditText title = field(tr("标题"), trackTitle, false);
        EditText text = field(tr("粘贴和弦文本，例如 [G]奇异[C]恩典"), "", true);
        AlertDialog created = new AlertDialog.Builder(activity).setTitle(tr("新建和弦谱"))
                .setView(form(title, text)).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("创建"), null).create();
        show(created);
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                currentId = store.create(title.getText().toString(), trackId, text.getText().toString()).id;
                created.dismiss();
                render();
            } catch (IOException error) { text.setError(error.getMessage()); }
        });
    }

    private void rename(ChordStore.Document sheet) {
        EditText title = field(tr("标题"), sheet.title, false);
        AlertDialog renamed = new AlertDialog.Builder(activity).setTitle(tr("重命名和弦谱"))
                .setView(form(title)).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), null).create();
        show(renamed);
        renamed.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                store.save(sheet.change(title.getText().toString().trim(), sheet.text, sheet.baseKey,
                        sheet.sourceCapo, sheet.transpose, sheet.capo, sheet.flats));
                renamed.dismiss();
                render();
            } catch (IOException error) { title.setError(error.getMessage()); }
        });
    }

    /**
     * The key is detected again from the edited text; the capo settings stay as they were.
     */
    private void edit(ChordStore.Document sheet) {
        EditText text = field(tr("和弦文本"), sheet.text, true);
        AlertDialog edited = new AlertDialog.Builder(activity).setTitle(tr("编辑和弦文本"))
                .setView(form(text)).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), null).create();
        show(edited);
        edited.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = text.getText().toString();
            try {
                store.save(sheet.change(sheet.title, value, ChordTransposer.detectedKey(value),
                        sheet.sourceCapo, sheet.transpose, sheet.capo, sheet.flats));
                edited.dismiss();
                render();
            } catch (IOException error) { text.setError(error.getMessage()); }
        });
    }

    private void remove(ChordStore.Document sheet) {
        show(new AlertDialog.Builder(activity).setTitle(tr("删除这份和弦谱？"))
                .setMessage(sheet.title).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("删除"), (d, w) -> {
                    try {
                        store.remove(sheet.id);
                        currentId = null;
                    } catch (IOException error) { toast(error.getMessage()); }
                    render();
                }).create());
    }

    private void share(ChordStore.Document sheet) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, sheet.title)
                .putExtra(Intent.EXTRA_TEXT, sheet.rendered());
        try {
            activity.startActivity(Intent.createChooser(intent, f("分享「%1$s」", sheet.title)));
        } catch (ActivityNotFoundException error) {
            toast(tr("找不到可分享的应用"));
        }
    }

    /**
     * Chord files have no dependable MIME type, so any file is offered and the store judges the
     * text.
     */
    private void pickText() {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), IMPORT_REQUEST);
        } catch (ActivityNotFoundException error) {
            toast(tr("此设备没有文件选择器"));
        }
    }

    /**
     * The picked file's name without its extension, or "" so the store gives its default title.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) return "";
            String name = cursor.getString(0);
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        } catch (RuntimeException error) {
            return "";
        }
    }

    private LinearLayout stepper(String label, String name, Runnable down, Runnable up) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(button("−", name + tr(" 减一"), down), new LinearLayout.LayoutParams(dp(56), dp(48)));
        TextView value = text(label, 17, 0xfff4eddb);
        value.setGravity(Gravity.CENTER);
        row.addView(value, new LinearLayout.LayoutParams(0, WRAP, 1));
        row.addView(button("+", name + tr(" 加一"), up), new LinearLayout.LayoutParams(dp(56), dp(48)));
        return row;
    }

    private void show(AlertDialog value) {
        dialog = value;
        value.setOnDismissListener(ignored -> { if (dialog == value) dialog = null; });
        value.show();
    }

    private EditText field(String hint, String value, boolean multiline) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(value);
        if (multiline) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(6);
            input.setMaxLines(14);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setTypeface(Typeface.MONOSPACE);
        } else input.setSingleLine(true);
        return input;
    }

    private LinearLayout form(View... fields) {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(9), dp(20), dp(8));
        for (View field : fields) box.addView(field, new LinearLayout.LayoutParams(MATCH, WRAP));
        return box;
    }

    private TextView button(String label, String description, Runnable action) { return Ui.action(activity, label, description, action); }

    private TextView note(String value) {
        TextView label = text(value, 13, 0xffa9b1a9);
        label.setLineSpacing(dp(4), 1);
        return label;
    }

    private void toast(String message) { Toast.makeText(activity, message == null ? tr("操作未完成") : message, Toast.LENGTH_LONG).show(); }
    private void add(View view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP); params.topMargin = dp(topDp); body.addView(view, params); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int size, int color) { return Ui.text(activity, value, size, color); }
    private int dp(int value) { return Ui.dp(activity, value); }
}
