/*
 * Builds a screen for a saved collection of YouTube links on top of a YouTubeLibrary, and hands an
 * entry to the OpenItem callback whenever the user wants to play it. The constructor builds the
 * fixed layout and then calls render(), which rebuilds only the list of saved entries from
 * library.entries() after every save, rename or removal. Dialogs for adding, searching, editing
 * and removing all go through show(), so at most one of them is tracked in currentDialog. Links
 * are checked by YouTubeLibrary.parse before saving, and searches and legal pages open in an
 * outside app through an ACTION_VIEW intent.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** In-app YouTube collection manager. */
final class YouTubeScreen {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Called both when a row is tapped and after "save and play", always with the entry that
     * library.save or library.entries returned.
     */
    interface OpenItem { void open(YouTubeLibrary.Entry entry); }

    private final Activity activity;
    private final YouTubeLibrary library;
    private final OpenItem onOpen;
    private final LinearLayout root;
    private final LinearLayout saved;
    private final TextView count;
    private final ScrollView scroll;
    /**
     * Holds the dialog currently shown through show(), or null; close() and show() use it so that
     * two dialogs never stay open together.
     */
    private AlertDialog currentDialog;

    private static String tr(String value) { return I18n.t("YouTubeScreen", value); }
    YouTubeScreen(Activity activity, YouTubeLibrary library, OpenItem onOpen, Runnable onBack) {
        this.activity = activity;
        this.library = library;
        this.onOpen = onOpen;

        root = column();
        root.setBackgroundColor(0xFF0C1213);
        root.setPadding(dp(17), dp(8), dp(17), dp(8));

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = action(tr("‹ 返回"), tr("返回我的音乐"), onBack);
        header.addView(back, new LinearLayout.LayoutParams(dp(66), dp(48)));
        TextView title = text(tr("YouTube 赞美诗"), 24, 0xFFF4EDDB);
        Ui.bold(title);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(header);

        TextView guide = text(tr("粘贴 YouTube 视频或歌单链接，在官方播放器中观看。歌单可前台连续播放。"), 13, 0xFFA9B1A9);
        guide.setLineSpacing(dp(3), 1);
        add(root, guide, 12);

        LinearLayout actions = row();
        TextView add = action(tr("添加链接"), tr("添加 YouTube 链接"), this::addLink);
        Ui.ripple(add, 0xFF182122, 13);
        actions.addView(add, weight());
        actions.addView(action(tr("在 YouTube 搜索"), tr("在 YouTube 搜索赞美诗"), this::search), weight());
        add(root, actions, 15);

        LinearLayout active = row();
        active.setGravity(Gravity.CENTER_VERTICAL);
        TextView savedLabel = text(tr("我的收藏"), 20, 0xFFF4EDDB);
        Ui.bold(savedLabel);
        active.addView(savedLabel, new LinearLayout.LayoutParams(0, WRAP, 1));
        count = text("", 13, 0xFFA9B1A9);
        active.addView(count);
        add(root, active, 21);

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        saved = column();
        saved.setPadding(0, dp(8), 0, dp(18));
        scroll.addView(saved, new ScrollView.LayoutParams(MATCH, WRAP));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout legal = row();
        legal.addView(smallAction(tr("YouTube 服务条款"), () -> openExternal(
                "https://www.youtube.com/t/terms")), weight());
        legal.addView(smallAction(tr("Google 隐私政策"), () -> openExternal(
                "https://policies.google.com/privacy")), weight());
        root.addView(legal);
        // Must run last, because render() reads count, saved and scroll, which are assigned above.
        render();
    }

    View view() { return root; }

    /**
     * Dismissing also fires the dismiss listener from show(), which would clear the field anyway;
     * it is set to null here as well so no stale reference remains.
     */
    void close() {
        if (currentDialog != null) { currentDialog.dismiss(); currentDialog = null; }
    }

    /**
     * Always reports the back press as not handled, so the caller's own back behaviour applies.
     */
    boolean handleBack() { return false; }
    void refresh() { render(); }
    void addLink() {
        LinearLayout form = form();
        // Input longer than 2048 characters is cut off by the LengthFilter set in field().
        EditText url = field(form, tr("YouTube 视频或歌单链接"), "", 2048);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(action(tr("粘贴链接"), tr("粘贴 YouTube 链接"), () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service and an empty clip both end in the same "no link" toast,
            // not a null dereference.
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() != 0) {
                ClipData.Item item = clip.getItemAt(0);
                CharSequence text = item.getText();
                // Falls back to the item's URI when it carries no text, so a copied link stored
                // only as a URI can still be pasted.
                if (text == null && item.getUri() != null) text = item.getUri().toString();
                if (text != null) { url.setText(text); url.setSelection(url.length()); }
                else toast(tr("剪贴板里没有文字链接"));
            } else toast(tr("剪贴板里没有链接"));
        }));
        EditText remark = field(form, tr("收藏备注（选填）"), "", 100);
        add(form, text(tr("备注仅用于自己的收藏列表。视频标题和播放信息由 YouTube 显示。"), 12, 0xFFA9B1A9), 7);
        // The neutral and positive buttons get null listeners here and real ones after show();
        // this stops the dialog from closing by itself, so an invalid link keeps the form open
        // with its error shown.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(tr("添加 YouTube 链接"))
                .setView(form).setNegativeButton(tr("取消"), null)
                .setNeutralButton(tr("仅保存"), null).setPositiveButton(tr("保存并播放"), null).create();
        show(dialog);
        // getButton only returns the buttons once the dialog has been shown, so these lines must
        // follow show(dialog).
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> saveLink(dialog, url, remark, false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> saveLink(dialog, url, remark, true));
    }

    private void saveLink(
            AlertDialog dialog, EditText url, EditText remark, boolean openAfterSave) {
        // parse returns null for anything that is not a recognised video or playlist link; the
        // error appears on the field and the dialog stays open.
        YouTubeLibrary.Entry parsed = YouTubeLibrary.parse(url.getText().toString());
        if (parsed == null) {
            url.setError(tr("请输入有效的 YouTube 视频或歌单链接")); return;
        }
        // The entry returned by save, not the parsed one, is handed to onOpen, so playback uses
        // whatever the library actually stored.
        YouTubeLibrary.Entry entry = library.save(parsed, remark.getText().toString());
        dialog.dismiss();
        render();
        if (openAfterSave) onOpen.open(entry);
    }

    private void search() {
        LinearLayout form = form();
        // Pre-filled with a default query so that Search works without typing; a query left blank
        // after trimming is rejected below.
        EditText query = field(form, tr("歌名、团队或经文"), "基督教 赞美诗 敬拜", 200);
        add(form, text(tr("在 YouTube 找到歌曲后，可复制分享链接回到这里保存。"), 13, 0xFFA9B1A9), 8);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(tr("在 YouTube 搜索"))
                .setView(form).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("搜索"), null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = query.getText().toString().trim();
            if (value.isEmpty()) { query.setError(tr("请输入搜索内容")); return; }
            dialog.dismiss();
            // Uri.encode percent-encodes the query, so spaces and non-ASCII text are safe in the
            // URL; for example "a b" becomes "a%20b".
            openExternal("https://www.youtube.com/results?search_query=" + Uri.encode(value));
        });
    }

    private void render() {
        // The scroll position is saved because removeAllViews and the rebuild would otherwise send
        // the list back to the top after every edit.
        int scrollBeforeRender = scroll.getScrollY();
        saved.removeAllViews();
        List<YouTubeLibrary.Entry> entries = library.entries();
        // The number is the size of the list just read; for example three entries show "3"
        // followed by the translated unit suffix.
        count.setText(entries.size() + tr(" 项"));
        // On an empty library only the placeholder is added, and the loop below adds nothing.
        if (entries.isEmpty()) {
            TextView empty = text(tr("还没有收藏的 YouTube 链接\n点击「添加链接」保存视频或歌单。"), 15, 0xFFA9B1A9);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(14), dp(45), dp(14), dp(45));
            empty.setLineSpacing(dp(8), 1);
            empty.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 17, activity));
            saved.addView(empty, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        for (YouTubeLibrary.Entry entry : entries) add(saved, entryRow(entry), 7);
        // Posted so that scrollTo runs after the new children have been laid out; if it ran at
        // once, the content could still be too short to reach the old offset.
        scroll.post(() -> scroll.scrollTo(0, scrollBeforeRender));
    }

    private View entryRow(YouTubeLibrary.Entry entry) {
        LinearLayout item = row();
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(10), dp(9), dp(5), dp(9));
        item.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 15, activity));

        LinearLayout link = row();
        link.setGravity(Gravity.CENTER_VERTICAL);
        View playIcon = Ui.icon(activity, "play", 0xFFDEC18F, 21);
        link.addView(playIcon, new LinearLayout.LayoutParams(dp(36), dp(42)));

        LinearLayout labels = column();
        labels.setPadding(dp(5), dp(3), dp(7), dp(3));
        TextView title = text(entry.displayName(), 16, 0xFFF4EDDB);
        Ui.bold(title);
        Ui.singleLine(title);
        labels.addView(title);
        // The type line is added to the labels only when the entry has a non-empty remark;
        // otherwise it is hidden and never attached.
        TextView type = text(tr(entry.isPlaylist() ? "YouTube 歌单" : "YouTube 视频"), 12, 0xFFDEC18F);
        if (entry.remark.isEmpty()) type.setVisibility(View.GONE);
        else add(labels, type, 4);
        TextView url = text(entry.url, 11, 0xFFA9B1A9);
        Ui.singleLine(url);
        add(labels, url, 5);
        // The labels are hidden from accessibility, so screen readers announce only the single
        // combined description set on the link just below.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        link.addView(labels, new LinearLayout.LayoutParams(0, WRAP, 1));
        link.setContentDescription(tr("播放 ") + entry.displayName() + tr("，") + entry.url);
        Ui.ripple(link, 0, 12);
        Ui.clickable(link, () -> onOpen.open(entry));
        item.addView(link, new LinearLayout.LayoutParams(0, WRAP, 1));

        // The no-op action passed here is replaced on the next line by a listener that needs the
        // button itself as the popup anchor.
        ImageView options = Ui.iconButton(activity, "more", 0xFFA9B1A9, 20,
                tr("YouTube 收藏选项 ") + entry.displayName(), () -> {});
        options.setOnClickListener(v -> showOptions(entry, options));
        item.addView(options, new LinearLayout.LayoutParams(dp(40), dp(48)));
        return item;
    }

    private void showOptions(YouTubeLibrary.Entry entry, View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Each menu listener returns true to mark the click as handled.
        menu.getMenu().add(tr("编辑备注")).setOnMenuItemClickListener(item -> {
            LinearLayout form = form();
            EditText name = field(form, tr("收藏备注（选填）"), entry.remark, 100);
            show(new AlertDialog.Builder(activity).setTitle(tr("编辑收藏备注")).setView(form)
                    .setNegativeButton(tr("取消"), null).setPositiveButton(tr("保存"), (d, w) -> {
                library.rename(entry, name.getText().toString());
                render();
            }).create());
            return true;
        });
        menu.getMenu().add(tr("在 YouTube 打开")).setOnMenuItemClickListener(item -> {
            openExternal(entry.url); return true;
        });
        menu.getMenu().add(tr("移除收藏")).setOnMenuItemClickListener(item -> {
            show(new AlertDialog.Builder(activity).setTitle(tr("移除这项 YouTube 收藏？"))
                    .setNegativeButton(tr("取消"), null).setPositiveButton(tr("移除"), (d, w) -> {
                // The list is rebuilt only after the library has changed, so the removed row
                // disappears.
                library.remove(entry); render();
            }).create());
            return true;
        });
        menu.show();
    }

    private void show(AlertDialog dialog) {
        // Dismissing the old dialog keeps only one dialog on screen.
        if (currentDialog != null) currentDialog.dismiss();
        currentDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The identity check matters because the old dialog's dismiss callback can arrive
            // after currentDialog already points to the new one; without it the new dialog would
            // be forgotten and close() could not dismiss it.
            if (currentDialog == dialog) currentDialog = null;
        });
        dialog.show();
    }

    private void openExternal(String value) {
        // When no installed app can handle the URI, a toast is shown and the screen keeps running.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (ActivityNotFoundException ignored) { toast(tr("找不到可打开链接的应用")); }
    }

    private EditText field(LinearLayout parent, String hint, String value, int maxLength) {
        EditText field = new EditText(activity);
        field.setSingleLine(true); field.setTextSize(15); field.setTextColor(0xFFF4EDDB);
        field.setHintTextColor(0xFFA9B1A9); field.setHint(hint); field.setContentDescription(hint);
        // The text is set before the length filter is installed; the filter then limits what the
        // user types afterwards.
        field.setText(value); field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
        parent.addView(field, new LinearLayout.LayoutParams(MATCH, dp(50)));
        return field;
    }

    private LinearLayout form() {
        // Dialog content is a padded vertical column, and field() and add() append to it in order.
        LinearLayout layout = column(); layout.setPadding(dp(20), dp(6), dp(20), dp(12)); return layout;
    }

    private TextView text(String value, int size, int color) { return Ui.text(activity, value, size, color); }
    private TextView action(String label, String description, Runnable onClick) {
        TextView button = Ui.action(activity, label, description, onClick);
        button.setTextColor(0xFFDEC18F); button.setTextSize(14); return button;
    }
    private TextView smallAction(String label, Runnable onClick) {
        // The label is passed twice, so the visible text also serves as the accessibility
        // description.
        TextView button = action(label, label, onClick);
        button.setTextColor(0xFFA9B1A9); button.setTextSize(11); return button;
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { return new LinearLayout(activity); }
    /**
     * Gives zero width and weight 1, so sibling buttons share the row equally at a fixed 48 dp
     * height.
     */
    private LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, dp(48), 1); }
    private void add(LinearLayout parent, View child, int topDp) {
        // Each child fills the parent's width, and the spacing comes only from the top margin, so
        // the first child also gets a gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp); parent.addView(child, params);
    }
    private int dp(float value) { return Ui.dp(activity, value); }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
}
