/*
 * Builds a songbook browsing screen entirely in code: a header with a close action, a search
 * field, a row of horizontally scrolling book filter chips, a description area, and a scrolling
 * list of entries and playlists. Screen state lives in fields (current query, selected book, page
 * limit, playlist expansion, native match data), and every change funnels into render, which
 * rebuilds the description and content from library queries. Typing is debounced through a
 * main-looper Handler, while the keyboard search action applies the query at once. Taps on entries
 * or playlists go to the callbacks passed in, and close() must be called when the screen is
 * discarded so that pending work stops touching the views.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class SongbookScreen {

    /**
     * Every visible or spoken string goes through I18n.t under the "SongbookScreen" scope.
     */
    private static String tr(String value) {
        return I18n.t("SongbookScreen", value);
    }

    interface OpenEntry { void open(SongbookLibrary.Entry entry); }
    interface OpenPlaylist { void open(SongbookLibrary.Playlist playlist); }

    /**
     * Entries shown per page; each "load more" tap raises displayLimit by this step, for example
     * from 50 to 100.
     */
    private static final int PAGE_SIZE = 50;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Activity activity;
    private final SongbookLibrary library;
    private final OpenEntry onOpen;
    private final OpenPlaylist onPlaylist;
    /**
     * Bound to the main looper so that debounced searches run on the UI thread, where the views
     * may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so that removeCallbacks can cancel exactly the pending
     * post; a fresh lambda on each keystroke would never match.
     */
    private final Runnable applySearch = this::applyPendingSearch;
    private final TextWatcher watcher;
    private final LinearLayout root;
    private final EditText search;
    private final LinearLayout chips;
    private final LinearLayout description;
    private final ScrollView scroll;
    private final LinearLayout content;

    /**
     * This is the query last rendered, which can lag behind the field's text during the debounce
     * window; an empty selectedBook means the "all" chip.
     */
    private String currentQuery;
    private String selectedBook;
    private int displayLimit = PAGE_SIZE;
    /**
     * Set once by close(); it makes every later callback and render a no-op.
     */
    private boolean closed;
    private boolean allPlaylists;
    /**
     * The heading view of the playlist section, used as a scroll target; it is null whenever no
     * playlist section is shown.
     */
    private View playlistAnchor;
    private SongLinks nativeMatches;
    private SongLibraryScreen.TrackSource nativeSource;

    SongbookScreen(Activity activity, SongbookLibrary library, String initialQuery, String initialBookId,
                   OpenEntry onOpen, OpenPlaylist onPlaylist, Runnable onClose) {
        this.activity = activity;
        this.library = library;
        this.onOpen = onOpen;
        this.onPlaylist = onPlaylist;
        // A null query is normalised to "" so that the later trim() and isEmpty() calls never see
        // null.
        this.currentQuery = initialQuery == null ? "" : initialQuery;
        // An id that library.book cannot resolve falls back to the "all" selection instead of
        // filtering by a missing book.
        this.selectedBook = library.book(initialBookId) == null ? "" : initialBookId;
        root = column();
        root.setBackgroundColor(0xff0c1213);

        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(4), dp(16), dp(4));
        top.addView(Ui.action(activity, "‹", tr("关闭诗歌本与赞美之泉"), onClose),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(tr("诗歌本与赞美之泉"), 22, 0xfff4eddb);
        Ui.bold(title);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1f));
        root.addView(top, new LinearLayout.LayoutParams(MATCH, WRAP));

        TextView caption = text(tr("按编号、歌名或专辑查找，打开原站播放器与官方视频。"),
                13, 0xffa9b1a9);
        caption.setLineSpacing(dp(3), 1f);
        caption.setPadding(dp(20), dp(6), dp(20), dp(10));
        root.addView(caption);

        LinearLayout searchBox = row();
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(dp(12), 0, dp(5), 0);
        searchBox.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 16, activity));
        searchBox.addView(Ui.icon(activity, "search", 0xffdec18f, 20),
                new LinearLayout.LayoutParams(dp(30), dp(48)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15f);
        search.setTextColor(0xfff4eddb);
        search.setHintTextColor(0xffa9b1a9);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setHint(tr("搜索编号、歌名、专辑"));
        search.setContentDescription(tr("搜索诗歌本与赞美之泉"));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps input at 200 characters, which bounds the query passed to library.entries.
        search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        // The initial text is set before the watcher is attached, so restoring the query does not
        // schedule a debounced search.
        search.setText(currentQuery);
        search.setSelection(search.length());
        searchBox.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1f));
        searchBox.addView(Ui.iconButton(activity, "close", 0xffa9b1a9, 17, tr("清空诗歌本搜索"), () -> search.setText("")),
                new LinearLayout.LayoutParams(dp(44), dp(46)));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        searchLp.leftMargin = dp(18);
        searchLp.rightMargin = dp(18);
        root.addView(searchBox, searchLp);

        HorizontalScrollView chipsScroll = new HorizontalScrollView(activity);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chips = row();
        chips.setPadding(dp(18), dp(12), dp(18), dp(10));
        chipsScroll.addView(chips, new FrameLayout.LayoutParams(WRAP, WRAP));
        root.addView(chipsScroll, new LinearLayout.LayoutParams(MATCH, WRAP));

        description = column();
        description.setPadding(dp(20), dp(2), dp(20), dp(10));
        root.addView(description, new LinearLayout.LayoutParams(MATCH, WRAP));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        content = column();
        content.setPadding(dp(18), dp(4), dp(18), dp(26));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        // A height of 0 with weight 1 gives the list all of the height left below the fixed header
        // parts.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            // Each edit cancels and reposts the search, so it runs only after 180 ms with no
            // further typing.
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (closed) return;
                handler.removeCallbacks(applySearch);
                handler.postDelayed(applySearch, 180);
            }
            @Override public void afterTextChanged(Editable sequence) {}
        };
        search.addTextChangedListener(watcher);
        // The keyboard search key cancels the pending debounce and applies the query at once, so
        // the same text is not rendered twice.
        search.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            handler.removeCallbacks(applySearch);
            applySearch.run();
            hideKeyboard();
            return true;
        });

        renderChips();
        render(false);
    }

    /**
     * A new query always restarts paging at PAGE_SIZE and scrolls back to the top.
     */
    private void applyPendingSearch() {
        if (closed) return;
        currentQuery = search.getText().toString();
        displayLimit = PAGE_SIZE;
        render(false);
    }

    View view() { return root; }
    /**
     * Never consumes the back press; the caller handles it.
     */
    boolean handleBack() { return false; }

    /**
     * Returns the live field text, which may differ from currentQuery until the debounce fires.
     */
    String query() { return search.getText().toString(); }
    String bookId() { return selectedBook; }

    /**
     * Both values must be non-null before entry rows show match status or resolve a remote track;
     * the rerender keeps the scroll position.
     */
    void setNativeMatches(SongLinks links, SongLibraryScreen.TrackSource source) {
        nativeMatches = links;
        nativeSource = source;
        render(true);
    }

    void refreshMatches() { render(true); }

    /**
     * removeCallbacksAndMessages(null) drops every pending debounced search on this handler; the
     * scroll.post in render is not on this handler, which is why it checks closed itself.
     */
    void close() {
        closed = true;
        search.removeTextChangedListener(watcher);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * All chips are rebuilt because each chip's active styling is fixed when it is created.
     */
    private void renderChips() {
        chips.removeAllViews();
        chip(tr("全部"), "");
        for (SongbookLibrary.Book book : library.books()) chip(book.title, book.id);
    }

    private void chip(String label, String bookId) {
        boolean active = bookId.equals(selectedBook);
        TextView chip = text(label, 13, active ? 0xff0c1213 : 0xfff4eddb);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(14), dp(11), dp(14), dp(11));
        chip.setMinHeight(dp(44));
        chip.setBackground(Ui.outlined(active ? 0xffdec18f : 0xff182122,
                active ? 0xffdec18f : 0xff2b3735, 22, activity));
        chip.setSelected(active);
        chip.setContentDescription(tr("筛选曲集 ") + label);
        // Tapping the active chip does nothing; otherwise paging and playlist expansion reset, the
        // chips are rebuilt to move the highlight, and the list is redrawn from the top.
        Ui.clickable(chip, () -> {
            if (bookId.equals(selectedBook)) return;
            selectedBook = bookId;
            displayLimit = PAGE_SIZE;
            allPlaylists = false;
            hideKeyboard();
            renderChips();
            render(false);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.rightMargin = dp(8);
        chips.addView(chip, lp);
    }

    /**
     * Rebuilds the description and content areas from scratch; preserveScroll is true for
     * load-more, expand and match updates, and false for new queries or filters.
     */
    private void render(boolean preserveScroll) {
        if (closed) return;
        // The offset is read before the content is cleared, because removing the children
        // collapses the scroll range.
        int savedScroll = preserveScroll ? scroll.getScrollY() : 0;
        description.removeAllViews();
        SongbookLibrary.Book book = library.book(selectedBook);
        // Without a selected book the library summary and a general note are shown; with one, its
        // coverage label (or description label when coverage is empty) and a link to its source
        // page are shown.
        if (book == null) {
            TextView summary = text(library.summary(), 12, 0xffdec18f);
            description.addView(summary);
            TextView note = text(tr("目录条目与可直接播放的音频分别收录，播放方式会显示在歌曲旁。"),
                    11, 0xffa9b1a9);
            add(description, note, 5);
        } else {
            LinearLayout meta = row();
            meta.setGravity(Gravity.CENTER_VERTICAL);
            TextView coverage = text(book.coverage.isEmpty() ? book.descriptionLabel()
                    : book.coverageLabel(), 12, 0xffa9b1a9);
            coverage.setMaxLines(3);
            coverage.setEllipsize(TextUtils.TruncateAt.END);
            coverage.setLineSpacing(dp(2), 1f);
            meta.addView(coverage, new LinearLayout.LayoutParams(0, WRAP, 1f));
            TextView source = Ui.action(activity, tr("官网目录 ↗"), tr("打开 ") + book.title + tr(" 官网最新目录"),
                    () -> openExternal(book.sourceUrl));
            source.setTextSize(12f);
            source.setTextColor(0xffdec18f);
            meta.addView(source, new LinearLayout.LayoutParams(dp(96), dp(44)));
            description.addView(meta);
        }

        List<SongbookLibrary.Playlist> playlists = library.playlists(selectedBook);
        // The shortcut appears under the same blank-query condition that makes render call
        // renderPlaylists, so a playlist anchor will exist when it is tapped.
        if (currentQuery.trim().isEmpty() && !playlists.isEmpty()) {
            TextView shortcut = Ui.action(activity, tr("官方视频歌单 · ") + playlists.size() + tr(" 个  ↓"),
                    tr("查看官方视频歌单"), () -> {
                        hideKeyboard();
                        // The anchor's top is measured within content, the scroll view's only
                        // child, so it can be used directly as the scroll y.
                        if (playlistAnchor != null) scroll.smoothScrollTo(0, playlistAnchor.getTop());
                    });
            shortcut.setGravity(Gravity.CENTER_VERTICAL);
            shortcut.setTextSize(12f);
            shortcut.setTextColor(0xffdec18f);
            description.addView(shortcut, new LinearLayout.LayoutParams(MATCH, dp(38)));
        }

        // Cleared before the rebuild so that a view from the previous render is never used as a
        // target; renderPlaylists sets it again.
        playlistAnchor = null;
        content.removeAllViews();
        List<SongbookLibrary.Entry> results = library.entries(selectedBook, currentQuery);
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text(tr(currentQuery.trim().isEmpty() ? "歌曲目录" : "搜索结果"), 20, 0xfff4eddb);
        Ui.bold(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1f));
        TextView count = text(results.size() + tr(" 条"), 12, 0xffdec18f);
        header.addView(count);
        add(content, header, 4);

        if (results.isEmpty()) {
            // The message tells an empty library (totalCount is 0) apart from a query that matched
            // nothing.
            TextView empty = text(tr(library.totalCount() == 0 ? "目录暂不可用"
                            : "没有找到歌曲\n试试其他编号、歌名或专辑。"),
                    15, 0xffa9b1a9);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing(dp(7), 1f);
            empty.setPadding(dp(16), dp(35), dp(16), dp(35));
            empty.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 17, activity));
            add(content, empty, 14);
        }
        // With 130 results and a limit of 50, 50 rows and a "50 / 130" button are shown; after two
        // taps the limit is 150, all 130 rows show, and the button disappears.
        int visible = Math.min(results.size(), displayLimit);
        for (int index = 0; index < visible; index++)
            add(content, entryRow(results.get(index)), 8);
        if (visible < results.size()) {
            TextView more = Ui.action(activity, I18n.f("SongbookScreen", "加载更多（已显示 %1$d / %2$d）", visible,
                    results.size()), tr("加载更多歌曲目录"), () -> {
                        displayLimit += PAGE_SIZE;
                        render(true);
                    });
            more.setTextColor(0xffdec18f);
            add(content, more, 14);
        }
        if (currentQuery.trim().isEmpty()) renderPlaylists();
        // Restoring the offset is posted so that it runs after the new children are laid out;
        // scrolling at once would be clamped to the collapsed height.
        scroll.post(() -> {
            if (!closed) scroll.scrollTo(0, savedScroll);
        });
    }

    private View entryRow(SongbookLibrary.Entry song) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 16, activity));
        // A missing number shows a note symbol instead, and numbers longer than 4 characters drop
        // to 11sp so that they fit two lines in the 43dp badge.
        TextView number = text(song.number.isEmpty() ? "♫" : song.number,
                song.number.length() > 4 ? 11 : 14, 0xffdec18f);
        number.setGravity(Gravity.CENTER);
        number.setMaxLines(2);
        number.setBackground(Ui.rounded(0xff253130, 12, activity));
        row.addView(number, new LinearLayout.LayoutParams(dp(43), dp(43)));

        LinearLayout textColumn = column();
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        textLp.leftMargin = dp(13);
        textLp.rightMargin = dp(8);
        row.addView(textColumn, textLp);
        TextView title = text(song.title, 16, 0xfff4eddb);
        Ui.bold(title);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(title);
        // The subtitle falls back from album to series to the owning book's title, and it is
        // omitted when all three are empty.
        String subtitle = song.album.isEmpty() ? song.series : song.album;
        if (subtitle.isEmpty()) {
            SongbookLibrary.Book owner = library.book(song.bookId);
            if (owner != null) subtitle = owner.title;
        }
        if (!subtitle.isEmpty()) {
            TextView sub = text(subtitle, 12, 0xffa9b1a9);
            Ui.singleLine(sub);
            add(textColumn, sub, 5);
        }
        // A remote track is resolved only when both match data and a track source have been
        // supplied.
        Track remote = nativeMatches == null || nativeSource == null ? null
                : nativeMatches.resolve(song, nativeSource.tracks());
        // The match status is prefixed only for songs that nativeMatches has a decision for; other
        // songs show the plain mode label.
        String mode = nativeMatches != null && nativeSource != null && nativeMatches.hasDecision(song.id)
                ? nativeMatches.status(song, nativeSource.tracks()) + " · " + song.modeLabel()
                : song.modeLabel();
        TextView modeText = text(mode, 11, 0xffdec18f);
        add(textColumn, modeText, 5);

        // This choice only picks the play or chevron icon; a tap on the row always goes to onOpen
        // regardless.
        boolean playable = remote != null
                || !song.youtubeUrl.isEmpty() || !song.embedUrl.isEmpty();
        row.addView(Ui.icon(activity, playable ? "play" : "chevron", 0xffdec18f, 19),
                new LinearLayout.LayoutParams(dp(24), dp(36)));
        row.setContentDescription(tr("打开歌曲 ") + (song.number.isEmpty() ? "" : song.number + " ") +
                song.title + tr("，") + mode);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The text column is hidden from accessibility so that the row's combined description is
        // read as one item.
        textColumn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        Ui.clickable(row, () -> {
            hideKeyboard();
            onOpen.open(song);
        });
        return row;
    }

    private void renderPlaylists() {
        List<SongbookLibrary.Playlist> playlists = library.playlists(selectedBook);
        if (playlists.isEmpty()) return;
        TextView heading = text(tr("官方视频歌单"), 20, 0xfff4eddb);
        playlistAnchor = heading;
        Ui.bold(heading);
        add(content, heading, 25);
        TextView caption = text(tr("由官方频道提供，可在前台连续观看。"), 12, 0xffa9b1a9);
        add(content, caption, 7);
        // Unless expanded, at most four playlists show; for example, with 9 playlists, 4 buttons
        // appear and then a button to expand all 9.
        int limit = allPlaylists ? playlists.size() : Math.min(4, playlists.size());
        for (int index = 0; index < limit; index++) {
            SongbookLibrary.Playlist playlist = playlists.get(index);
            TextView button = Ui.action(activity, "▶  " + playlist.title,
                    tr("打开官方视频歌单 ") + playlist.title, () -> {
                        hideKeyboard();
                        onPlaylist.open(playlist);
                    });
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setPadding(dp(14), dp(9), dp(14), dp(9));
            button.setMinHeight(dp(52));
            button.setTextSize(14f);
            button.setMaxLines(2);
            Ui.ripple(button, 0xff182122, 14);
            add(content, button, 8);
        }
        if (limit < playlists.size()) {
            TextView more = Ui.action(activity, tr("展开全部 ") + playlists.size()
                            + tr(" 个官方歌单"), tr("展开全部官方视频歌单"),
                    () -> {
                        // Expansion stays set until a different chip is chosen; the redraw keeps
                        // the scroll position.
                        allPlaylists = true;
                        render(true);
                    });
            more.setTextColor(0xffdec18f);
            more.setTextSize(13f);
            add(content, more, 6);
        }
    }

    /**
     * An empty result from safeUrl aborts silently; when no app can handle the link, a short toast
     * is shown instead of a crash.
     */
    private void openExternal(String rawUrl) {
        String url = SongbookLibrary.safeUrl(rawUrl);
        if (url.isEmpty()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, tr("没有找到可打开网页的应用"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Focus is cleared as well, so the field does not reopen the keyboard when the window regains
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }

    private TextView text(String value, int size, int color) { return Ui.text(activity, value, size, color); }
    private LinearLayout row() { return new LinearLayout(activity); }
    /**
     * A vertical LinearLayout; row() returns the default horizontal orientation.
     */
    private LinearLayout column() {
        LinearLayout value = row();
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }
    /**
     * Adds the child at full width and wrapped height, with the given top margin converted from
     * dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = dp(topDp);
        parent.addView(child, lp);
    }
    /**
     * Converts dp to pixels through Ui.dp for this activity.
     */
    private int dp(float value) { return Ui.dp(activity, value); }
}
