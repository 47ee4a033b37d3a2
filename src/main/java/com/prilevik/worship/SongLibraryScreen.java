/*
 * Builds a two-tab screen for linking audio tracks to songbook entries and for browsing groups of
 * versions that share a name or alias. Each refresh copies the track list and builds a
 * SongIdentity.Index on a single background thread. It then posts the suggestions and groups back
 * to the main thread, tagged with a generation number. render() filters those cached lists by the
 * search text and the active tab, and pages them into the content column. Dialogs let the user
 * bind, ignore or reconsider entries through SongLinks, and every successful change triggers a new
 * scan. close() must be called to stop pending work.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Screen for matching audio tracks to songbook entries and browsing song versions. */
final class SongLibraryScreen {
    /**
     * Callbacks supplied by the host: the current track list, and handlers that open a track or a
     * songbook entry elsewhere.
     */
    interface TrackSource { List<Track> tracks(); }
    interface OpenNative { void open(Track track); }
    interface OpenBook { void open(SongbookLibrary.Entry entry); }

    /**
     * Every visible label and accessibility description passes through I18n.t under this screen's
     * namespace.
     */
    private static String tr(String key) { return I18n.t("SongLibraryScreen", key); }

    /**
     * Rows shown per page; limit starts here, grows by this amount per "load more", and resets to
     * it whenever the tab or query changes.
     */
    private static final int PAGE = 40;

    private final Activity activity;
    private final SongbookLibrary library;
    private final SongLinks links;
    private final TrackSource source;
    private final OpenNative onNative;
    private final OpenBook onBook;

    /**
     * Background results are posted through this handler so every field and view is touched only
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs scans one at a time in submission order, so an older scan never
     * overlaps a newer one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinearLayout root, tabs, content;
    private final TextView status, automatic;
    private final EditText search;
    private final CheckBox includeOnline, allVersions;
    private final TextWatcher watcher;
    /**
     * Debounced search action; resetting limit makes a new query start again from its first page.
     */
    private final Runnable filter = () -> { limit = PAGE; render(); };
    /**
     * dialog holds the main chooser or list; confirmation is a second dialog stacked above it, so
     * back and close dismiss confirmation first.
     */
    private AlertDialog dialog, confirmation;

    /**
     * index stays null until the first scan succeeds, and render() shows nothing until then.
     */
    private SongIdentity.Index index;
    private List<SongIdentity.Suggestion> suggestions = Collections.emptyList();
    private List<SongIdentity.Group> groups = Collections.emptyList();
    /**
     * tab is 0 for matching and 1 for versions; generation grows on every refresh and on close, so
     * stale posted results can be recognised and dropped.
     */
    private int tab, generation, limit = PAGE;
    private boolean busy, closed;
    private Future<?> pending;

    /**
     * Builds the whole view tree, then starts the first scan; close is wired only to the header's
     * back button, and the host still has to call close() itself.
     */
    SongLibraryScreen(Activity activity, SongbookLibrary library, SongLinks links,
                      TrackSource source, OpenNative onNative, OpenBook onBook, Runnable close) {
        this.activity = activity; this.library = library; this.links = links;
        this.source = source; this.onNative = onNative; this.onBook = onBook;

        root = column(); root.setBackgroundColor(0xFF0C1213);
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(12), dp(4));
        header.addView(Ui.action(activity, "‹", tr("关闭曲目整理"), close), params(dp(48), dp(48)));
        TextView title = text(tr("曲目整理"), 23, 0xFFF4EDDB); Ui.bold(title);
        header.addView(title, params(0, WRAP, 1));
        header.addView(action(tr("扫描刷新"), tr("重新扫描曲目匹配"), this::refresh), params(dp(94), dp(48)));
        root.addView(header, params(MATCH, WRAP));

        TextView intro = text(tr("把已有音频与诗歌目录对应，并按同名、别名整理录音版本。歧义匹配由你确认。"),
                12, 0xFFA9B1A9);
        intro.setPadding(dp(18), dp(6), dp(18), dp(9)); root.addView(intro);

        search = new EditText(activity); search.setSingleLine(true); search.setTextSize(15);
        search.setTextColor(0xFFF4EDDB); search.setHintTextColor(0xFFA9B1A9);
        search.setHint(tr("搜索歌名、编号、专辑")); search.setContentDescription(tr("搜索曲目整理"));
        // The 200-character cap matches the truncation in setQuery, so text set from code and
        // typed text share one bound.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        search.setPadding(dp(14), 0, dp(14), 0);
        search.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 15, activity));
        LinearLayout.LayoutParams searchParams = params(MATCH, dp(49));
        searchParams.leftMargin = dp(17); searchParams.rightMargin = dp(17);
        root.addView(search, searchParams);

        tabs = row(); tabs.setPadding(dp(17), dp(12), dp(17), dp(5)); root.addView(tabs);
        LinearLayout options = row(); options.setPadding(dp(15), 0, dp(15), 0);
        includeOnline = new CheckBox(activity); includeOnline.setText(tr("包含在线音频"));
        includeOnline.setTextColor(0xFFA9B1A9);
        includeOnline.setContentDescription(tr("匹配列表包含在线音频"));
        // Toggling online audio needs a new scan because the local flag is passed to suggestions()
        // in the background.
        includeOnline.setOnCheckedChangeListener((view, checked) -> refresh());
        options.addView(includeOnline, params(0, WRAP, 1));
        allVersions = new CheckBox(activity); allVersions.setText(tr("显示单版本歌曲"));
        allVersions.setTextColor(0xFFA9B1A9); allVersions.setContentDescription(tr("版本列表显示只有一个版本的歌曲"));
        // The single-version toggle only re-renders, because groups are filtered in render()
        // rather than in the scan.
        allVersions.setOnCheckedChangeListener((view, checked) -> render());
        options.addView(allVersions, params(0, WRAP, 1)); root.addView(options);

        automatic = action(tr("预览自动匹配"), tr("预览高置信自动匹配"), this::previewAutomatic);
        automatic.setTextColor(0xFFDEC18F); root.addView(automatic, params(MATCH, dp(46)));
        status = text(tr("正在扫描…"), 12, 0xFFA9B1A9);
        status.setPadding(dp(19), dp(5), dp(19), dp(8)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
        content = column(); content.setPadding(dp(17), dp(3), dp(17), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        root.addView(scroll, params(MATCH, 0, 1));

        watcher = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke cancels the pending filter and re-posts it, so render runs once,
                // 180 ms after the last change.
                main.removeCallbacks(filter); main.postDelayed(filter, 180);
            }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { }
        };
        // refresh() sets busy, so the render triggered by this scan waits until its results
        // arrive.
        search.addTextChangedListener(watcher); renderTabs(); refresh();
    }

    View view() { return root; }
    String query() { return search.getText().toString(); }

    boolean versionsMode() { return tab == 1; }

    void showVersions() {
        tab = 1; limit = PAGE; renderTabs(); render();
    }

    void showMatching() {
        tab = 0; limit = PAGE; renderTabs(); render();
    }

    /**
     * A null value becomes empty and longer text is cut to 200 characters; setText fires the
     * watcher, so the list updates through the same debounce.
     */
    void setQuery(String value) {
        String bounded = value == null ? "" : value;
        search.setText(bounded.length() > 200 ? bounded.substring(0, 200) : bounded);
        search.setSelection(search.length());
    }

    /**
     * Returns true only when it closed a dialog, letting the host handle back otherwise.
     */
    boolean handleBack() {
        if (confirmation != null && confirmation.isShowing()) { confirmation.dismiss(); return true; }
        if (dialog != null && dialog.isShowing()) { dialog.dismiss(); return true; }
        return false;
    }

    void close() {
        // Bumping generation makes any result already queued by the worker fail its id check, even
        // if it slipped past the callback removal below.
        closed = true; generation++; search.removeTextChangedListener(watcher);
        // Passing null removes every pending callback, including the debounced filter and posted
        // scan results.
        main.removeCallbacksAndMessages(null);
        if (pending != null) pending.cancel(true); worker.shutdownNow();
        if (confirmation != null) confirmation.dismiss();
        if (dialog != null) dialog.dismiss();
        hideKeyboard();
    }

    /**
     * After close() this returns at once, so late checkbox or button events cannot restart work.
     */
    void refresh() {
        if (closed) return;
        int id = ++generation;
        if (pending != null) pending.cancel(true);
        // The track list is copied on the main thread so the background scan never reads a list
        // the host may change.
        List<Track> tracks = new ArrayList<>(source.tracks());
        // The checkbox is read here rather than inside the task so the worker touches no views.
        boolean local = !includeOnline.isChecked();
        busy = true; automatic.setEnabled(false);
        status.setText(tr("正在扫描目录与已有音频…"));
        // Example: refresh A takes id 5 and refresh B takes id 6; if A's results arrive after B
        // started, 5 != 6 and they are dropped, leaving busy set until B finishes.
        pending = worker.submit(() -> {
            try {
                SongIdentity.Index built = new SongIdentity.Index(library, tracks);
                List<SongIdentity.Suggestion> next = built.suggestions(local);
                // Groups are always built unfiltered here; the query and the single-version rule
                // are applied later in render().
                List<SongIdentity.Group> nextGroups = built.groups(links, "", false);
                main.post(() -> {
                    if (closed || id != generation) return;
                    index = built; suggestions = next; groups = nextGroups; busy = false;
                    automatic.setEnabled(true); render();
                });
            } catch (RuntimeException error) {
                // Only RuntimeException is caught; the failure message is shown only if this scan
                // is still the latest and the screen is open.
                main.post(() -> { if (!closed && id == generation) { busy = false; automatic.setEnabled(index != null); status.setText(tr("暂时无法完成扫描，请重试。")); } });
            }
        });
    }

    /**
     * Both tab buttons are rebuilt on every switch so colour, selected state and background follow
     * the active tab.
     */
    private void renderTabs() {
        tabs.removeAllViews();
        for (int i = 0; i < 2; i++) {
            boolean active = tab == i;
            // Copied into a local so the click lambda captures a fixed tab index instead of the
            // changing loop variable.
            int selectedTab = i;
            TextView item = action(i == 0 ? tr("音频匹配") : tr("同名与版本"),
                    i == 0 ? tr("切换音频匹配") : tr("切换同名与版本"), () -> {
                tab = selectedTab; limit = PAGE; renderTabs(); render();
            });
            item.setTextColor(active ? 0xFF0C1213 : 0xFFF4EDDB); item.setSelected(active);
            Ui.ripple(item, active ? 0xFFDEC18F : 0xFF182122, 18);
            LinearLayout.LayoutParams parameters = params(0, dp(43), 1);
            if (i > 0) parameters.leftMargin = dp(8);
            tabs.addView(item, parameters);
        }
    }

    private void render() {
        // Returns silently during a scan; the scan's completion calls render again, which reads
        // the search text as it is by then.
        if (closed || busy || index == null) return;
        content.removeAllViews();
        includeOnline.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        allVersions.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        automatic.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        String query = search.getText().toString();
        if (tab == 0) {
            List<SongIdentity.Suggestion> shown = new ArrayList<>();
            for (SongIdentity.Suggestion value : suggestions) {
                // A suggestion is kept when its track matches the query or any of its candidate
                // entries does.
                boolean match = value.track.matches(query);
                if (!match) {
                    for (SongIdentity.Candidate candidate : value.candidates)
                        if (candidate.entry.matches(query)) { match = true; break; }
                }
                if (match) shown.add(value);
            }
            // The automatic count comes from automaticCandidates() and ignores the search query,
            // unlike the audio count before it.
            status.setText(shown.size() + tr(" 条音频 · ") + automaticCandidates().size()
                    + tr(" 条可安全预览的自动匹配"));
            if (shown.isEmpty()) empty(tr(includeOnline.isChecked() ? "没有符合条件的音频" : "没有符合条件的本地音频"),
                    tr("可从“我的音乐”导入已有音频，或勾选“包含在线音频”。"));
            // Example: with 95 matches and limit 40, rows 0 to 39 are drawn and more(95) adds a
            // button labelled 40 / 95.
            for (int i = 0; i < Math.min(limit, shown.size()); i++) trackRow(shown.get(i));
            more(shown.size()); return;
        }
        List<SongIdentity.Group> shown = new ArrayList<>();
        for (SongIdentity.Group value : groups)
            if ((allVersions.isChecked() || value.size() > 1) && value.matches(query)) shown.add(value);
        status.setText(shown.size() + tr(" 组 · 同名与别名仅供整理，录音、专辑和演唱版本仍分别保留"));
        if (shown.isEmpty()) empty(tr("没有找到版本组"), tr("可切换“显示单版本歌曲”或搜索其他歌名。"));
        for (int i = 0; i < Math.min(limit, shown.size()); i++) groupRow(shown.get(i));
        more(shown.size());
    }

    private void trackRow(SongIdentity.Suggestion suggestion) {
        Track track = suggestion.track; LinearLayout item = card();
        TextView name = text(track.title, 16, 0xFFF4EDDB); Ui.bold(name); item.addView(name);
        add(item, text(nativeDetail(track), 12, 0xFFA9B1A9), 5);
        List<SongLinks.Record> bound = links.forTrack(track.id);
        // The state line takes the first case that applies: existing links, then a high-confidence
        // automatic match, then the number of candidates, and otherwise a prompt to search by
        // hand.
        String state = !bound.isEmpty() ? tr("已关联 ") + bound.size() + tr(" 条目录")
                : suggestion.automatic != null ? tr("高置信候选：") + suggestion.automatic.entry.title
                : !suggestion.candidates.isEmpty() ? tr("有 ") + suggestion.candidates.size()
                + tr(" 个候选，需确认版本") : tr("未找到自动候选，可手动搜索目录");
        add(item, text(state, 12, 0xFFDEC18F), 5);
        LinearLayout actions = row();
        actions.addView(action(tr("选择对应曲目"),
                tr("为音频选择对应曲目 ") + track.title, () -> chooseEntry(suggestion)),
                params(0, dp(44), 1));
        actions.addView(action(tr("试听音频"), tr("试听音频 ") + track.title,
                () -> openNative(track)), params(0, dp(44), 1));
        // The manage button appears only when the track already has links.
        if (!bound.isEmpty()) actions.addView(action(tr("管理关联"),
                tr("管理音频关联 ") + track.title, () -> manageTrack(track)), params(0, dp(44), 1));
        add(item, actions, 5); add(content, item, 8);
    }

    private void groupRow(SongIdentity.Group group) {
        LinearLayout item = card();
        TextView name = text(group.title, 16, 0xFFF4EDDB); Ui.bold(name); item.addView(name);
        add(item, text(group.tracks.size() + tr(" 条音频 · ") + group.entries.size()
                + tr(" 条来源目录"), 12, 0xFFDEC18F), 5);
        List<String> parts = new ArrayList<>();
        // Version labels from tracks come first, then album names from entries, with duplicates
        // skipped. Example: versions A, A, B and albums X, Y give [A, B, X, Y], and only the first
        // three are joined.
        for (Track track : group.tracks) if (!track.version.isEmpty() && !parts.contains(Track.label(track.version)))
            parts.add(Track.label(track.version));
        for (SongbookLibrary.Entry entry : group.entries) if (!entry.album.isEmpty() && !parts.contains(entry.album))
            parts.add(entry.album);
        add(item, text(parts.isEmpty() ? tr("查看录音、官方视频及原站版本")
                : TextUtils.join(" · ", parts.subList(0, Math.min(3, parts.size()))),
                12, 0xFFA9B1A9), 5);
        item.setContentDescription(tr("查看歌曲版本 ") + group.title + tr("，共 ") + group.size() + tr(" 条"));
        // Tapping a group card opens the version list dialog for that group.
        Ui.clickable(item, () -> showVersions(group)); add(content, item, 8);
    }

    private void chooseEntry(SongIdentity.Suggestion suggestion) {
        // Any earlier main dialog is closed first, because the field holds only one.
        dismissDialog(); LinearLayout layout = column();
        layout.setPadding(dp(16), dp(4), dp(16), dp(12));
        layout.addView(text(tr("音频：") + suggestion.track.title
                + tr("\n选择目录仅建立关联，不修改音频或合并不同录音。"), 12, 0xFFA9B1A9));
        EditText input = field(tr("输入编号、歌名或专辑；留空显示候选"));
        layout.addView(input, params(MATCH, dp(50)));
        ScrollView scroll = new ScrollView(activity); LinearLayout results = column();
        scroll.addView(results); layout.addView(scroll, params(MATCH, dp(310)));
        // Rebuilt on every keystroke in the dialog's field without a debounce, and capped at 60
        // rows.
        Runnable renderResults = () -> {
            results.removeAllViews(); String query = input.getText().toString().trim();
            List<SongbookLibrary.Entry> shown = new ArrayList<>();
            // Maps candidates by entry id so a library search hit that is also a candidate still
            // shows its confidence, score and reason.
            Map<String, SongIdentity.Candidate> candidateById = new LinkedHashMap<>();
            for (SongIdentity.Candidate candidate : suggestion.candidates) candidateById.put(candidate.entry.id, candidate);
            if (query.isEmpty()) {
                for (SongIdentity.Candidate candidate : suggestion.candidates) shown.add(candidate.entry);
            } else shown.addAll(library.entries("", query));
            if (shown.isEmpty()) add(results, text(tr(query.isEmpty() ? "没有自动候选，请输入歌名或编号搜索。" : "未找到目录条目。"),
                    13, 0xFFA9B1A9), 10);
            for (int i = 0; i < Math.min(60, shown.size()); i++) {
                SongbookLibrary.Entry entry = shown.get(i);
                SongIdentity.Candidate candidate = candidateById.get(entry.id);
                String label = entryLabel(entry) + "\n" + entry.album;
                if (candidate != null) label += "\n" + candidate.confidence() + " "
                        + candidate.score + "/100 · " + candidate.reason;
                String state = links.status(entry, source.tracks());
                // The link status is added only for entries that already have a recorded decision.
                if (links.hasDecision(entry.id)) label += "\n" + state;
                TextView option = action(label, tr("选择匹配 ") + entryLabel(entry),
                        () -> confirmBinding(entry, suggestion.track));
                option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                option.setPadding(dp(10), dp(10), dp(10), dp(10)); option.setMinHeight(dp(63));
                add(results, option, 4);
            }
            if (shown.size() > 60) add(results, text(tr("显示前60项，请增加关键词缩小范围。"), 12, 0xFFA9B1A9), 10);
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { renderResults.run(); }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        dialog = new AlertDialog.Builder(activity).setTitle(tr("选择目录曲目")).setView(layout)
                .setNegativeButton(tr("关闭"), null).create();
        // The list is filled only after show(), and again each time the text changes.
        dialog.show(); renderResults.run();
    }

    private void confirmBinding(SongbookLibrary.Entry entry, Track track) {
        confirmation = new AlertDialog.Builder(activity).setTitle(tr("确认音频关联"))
                .setMessage(tr("目录：") + entryLabel(entry) + tr("\n专辑：") + entry.album
                        + tr("\n\n音频：") + track.title + "\n" + nativeDetail(track)
                        + tr("\n\n请核对歌名、版本与演唱／伴奏。已有此目录的关联将被替换。"))
                .setNegativeButton(tr("取消"), null)
                .setNeutralButton(tr("暂不匹配此目录"), (dialogInterface, which) ->
                        update(() -> links.ignore(entry)))
                .setPositiveButton(tr("确认关联"), (dialogInterface, which) -> update(() -> {
                    // The track is looked up again by id at confirm time, because it may have been
                    // removed while the dialogs were open.
                    Track current = currentTrack(track.id);
                    // Thrown as IOException so update() turns it into a toast and leaves the
                    // chooser open instead of refreshing.
                    if (current == null) throw new IOException(tr("此音频已移除，请刷新后重试"));
                    links.bind(entry, current, false); })).show();
    }

    private void manageTrack(Track track) {
        // Labels and bound records share indexes, so the tapped position picks the matching
        // record.
        List<SongLinks.Record> bound = links.forTrack(track.id); String[] labels = new String[bound.size()];
        for (int i = 0; i < labels.length; i++) {
            SongbookLibrary.Entry entry = library.find(bound.get(i).entryId);
            // Records whose entry is missing from the library get a label built from the raw entry
            // id.
            labels[i] = entry == null ? tr("移除不可用目录 ") + bound.get(i).entryId
                    : entryLabel(entry) + " · " + links.status(entry, source.tracks());
        }
        dismissDialog();
        dialog = new AlertDialog.Builder(activity).setTitle(tr("已关联目录")).setItems(labels, (dialogInterface, which) -> {
            SongLinks.Record record = bound.get(which); SongbookLibrary.Entry entry = library.find(record.entryId);
            // A missing entry cannot be ignored as an entry object, so its decision is cleared by
            // id.
            if (entry == null) { update(() -> links.reconsider(record.entryId)); return; }
            confirmation = new AlertDialog.Builder(activity).setTitle(entryLabel(entry)).setItems(new String[]{
                    tr("取消关联并暂不自动匹配"), tr("清除决定，重新显示匹配建议")
            }, (nested, choice) -> update(() -> {
                // Choice 0 unlinks and blocks automatic matching for the entry; choice 1 clears
                // the decision so suggestions return.
                if (choice == 0) links.ignore(entry); else links.reconsider(entry.id); })).setNegativeButton(tr("关闭"), null).show();
        }).setNegativeButton(tr("关闭"), null).show();
    }

    /** Automatic matches without a decision whose entry is claimed by exactly one track. */
    private List<SongIdentity.Suggestion> automaticCandidates() {
        // Suggestions are grouped by the entry id of their automatic match, in first-seen order,
        // skipping entries that already have a decision.
        Map<String, List<SongIdentity.Suggestion>> byEntry = new LinkedHashMap<>();
        for (SongIdentity.Suggestion suggestion : suggestions) if (suggestion.automatic != null
                && !links.hasDecision(suggestion.automatic.entry.id)) {
            String id = suggestion.automatic.entry.id; List<SongIdentity.Suggestion> group = byEntry.get(id);
            if (group == null) { group = new ArrayList<>(); byEntry.put(id, group); } group.add(suggestion);
        }
        List<SongIdentity.Suggestion> shown = new ArrayList<>();
        // Example: T1 and T2 both pick E1 and T3 picks E2; E1 has two claimants and is dropped, so
        // only T3 is returned.
        for (List<SongIdentity.Suggestion> group : byEntry.values()) if (group.size() == 1) shown.add(group.get(0));
        return shown;
    }

    private void previewAutomatic() {
        // Ignored during a scan or before the first index, because the suggestions would be
        // missing or stale.
        if (busy || index == null) return;
        List<SongIdentity.Suggestion> values = automaticCandidates();
        if (values.isEmpty()) { toast(tr("没有高置信且唯一的匹配；相近歌名和多个版本需要手动确认。")); return; }
        // At most 200 matches are offered, and all start selected.
        List<SongIdentity.Suggestion> shown = new ArrayList<>(values.subList(0, Math.min(200, values.size())));
        String[] labels = new String[shown.size()]; boolean[] selected = new boolean[shown.size()];
        for (int i = 0; i < labels.length; i++) {
            SongIdentity.Suggestion suggestion = shown.get(i); selected[i] = true;
            labels[i] = suggestion.track.title + " → " + entryLabel(suggestion.automatic.entry) + "\n"
                    + suggestion.automatic.reason;
        }
        dismissDialog();
        // The multi-choice listener writes into the same selected array that the confirm button
        // reads.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("自动匹配预览 · ") + shown.size() + tr(" 条"))
                .setMultiChoiceItems(labels, selected, (dialogInterface, which, checked) -> selected[which] = checked)
                .setNegativeButton(tr("取消"), null).setPositiveButton(tr("确认所选关联"), (dialogInterface, which) -> {
                    List<SongIdentity.Suggestion> chosen = new ArrayList<>();
                    for (int item = 0; item < shown.size(); item++) if (selected[item]) chosen.add(shown.get(item));
                    try {
                        // The current track list is passed in so SongLinks can skip matches whose
                        // track has changed since the scan; the returned count may be lower than
                        // the number chosen.
                        int changed = links.confirmAutomatic(chosen, source.tracks());
                        toast(tr("已关联 ") + changed + tr(" 条；已变化或存在歧义的条目已跳过"));
                        refresh();
                    } catch (IOException error) { toast(error.getMessage()); }
                }).show();
    }

    private void showVersions(SongIdentity.Group group) {
        dismissDialog(); LinearLayout list = column();
        list.setPadding(dp(15), dp(4), dp(15), dp(12));
        add(list, text(tr("同名和别名可能代表不同编曲或演唱，请按来源与专辑选择。"), 12, 0xFFA9B1A9), 5);
        // Single-element arrays let the lambdas keep a running position and call themselves
        // recursively.
        int[] rendered = {0}; Runnable[] appendRange = new Runnable[1];
        appendRange[0] = () -> {
            // Each call appends up to 50 more rows. Positions below tracks.size() are tracks and
            // the rest index into entries; e.g. with 30 tracks, position 35 shows entries.get(5).
            int target = Math.min(group.size(), rendered[0] + 50);
            for (; rendered[0] < target; rendered[0]++) {
                if (rendered[0] < group.tracks.size()) {
                    Track track = group.tracks.get(rendered[0]);
                    TextView option = action("▶ " + track.title + tr("\n音频 · ")
                            + nativeDetail(track), tr("播放音频版本 ") + track.title + " "
                            + Track.label(track.version), () -> openNative(track));
                    option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    option.setPadding(dp(10), dp(10), dp(10), dp(10)); add(list, option, 5);
                } else {
                    SongbookLibrary.Entry entry = group.entries.get(rendered[0] - group.tracks.size());
                    SongbookLibrary.Book book = library.book(entry.bookId);
                    TextView option = action(entryLabel(entry) + "\n"
                                    + (book == null ? tr("来源目录") : book.title) + " · " + entry.album + "\n"
                                    + entry.modeLabel(), tr("打开目录版本 ") + entryLabel(entry) + " " + entry.album,
                            () -> { dismissDialog(); hideKeyboard(); onBook.open(entry); });
                    option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    option.setPadding(dp(10), dp(10), dp(10), dp(10)); add(list, option, 5);
                }
            }
            if (rendered[0] < group.size()) add(list, action(tr("继续显示版本"), tr("继续显示更多歌曲版本"), () -> {
                // The continue button is always the last child, so it is removed before the next
                // batch is appended, and a new one is added only if rows remain.
                list.removeViewAt(list.getChildCount() - 1); appendRange[0].run(); }), 9);
        };
        appendRange[0].run();
        ScrollView scroll = new ScrollView(activity); scroll.addView(list);
        dialog = new AlertDialog.Builder(activity).setTitle(group.title + " · " + group.size() + tr(" 条"))
                .setView(scroll).setNegativeButton(tr("关闭"), null).show();
    }

    private Track currentTrack(String id) {
        // Searches the host's live list on each call and skips null items; returns null when the
        // id is gone.
        for (Track value : source.tracks()) if (value != null && value.id.equals(id)) return value; return null;
    }

    private void openNative(Track track) {
        Track current = currentTrack(track.id);
        // A stale track triggers a toast and a fresh scan instead of opening anything.
        if (current == null) { toast(tr("此音频已移除，请刷新")); refresh(); return; }
        dismissDialog(); hideKeyboard(); onNative.open(current);
    }

    /**
     * Lets a change throw IOException, which update() reports as a toast.
     */
    private interface Change { void apply() throws IOException; }
    private void update(Change change) {
        // The main dialog is closed and a rescan started only if the change succeeds; on failure
        // the dialog stays open.
        try { change.apply(); dismissDialog(); refresh(); }
        catch (IOException error) { toast(error.getMessage()); }
    }

    /**
     * Closes only the main dialog; confirmation is left alone.
     */
    private void dismissDialog() { if (dialog != null) dialog.dismiss(); dialog = null; }
    private void more(int total) {
        // Example: limit 40 and total 95 label the button 40 / 95; each tap adds PAGE and
        // re-renders, and the button disappears once limit reaches the total.
        if (limit < total) add(content, action(tr("加载更多 · ") + Math.min(limit, total) + " / "
                + total, tr("加载更多曲目整理结果"), () -> { limit += PAGE; render(); }), 12);
    }
    private void empty(String title, String detail) {
        LinearLayout item = card(); add(item, text(title, 16, 0xFFF4EDDB), 4);
        add(item, text(detail, 13, 0xFFA9B1A9), 8); add(content, item, 16);
    }
    /**
     * Joins the origin label with artist, version label and album, skipping empty fields.
     */
    private String nativeDetail(Track track) {
        List<String> values = new ArrayList<>();
        values.add(tr(track.local ? "本地音频" : "在线音频"));
        if (!track.artist.isEmpty()) values.add(track.artist);
        if (!track.version.isEmpty()) values.add(Track.label(track.version));
        if (!track.album.isEmpty()) values.add(track.album);
        return TextUtils.join(" · ", values);
    }
    private static String entryLabel(SongbookLibrary.Entry entry) {
        // An empty number gives the title alone; otherwise the number and title are joined with "
        // · ".
        return entry.number.isEmpty() ? entry.title : entry.number + " · " + entry.title;
    }

    private EditText field(String hint) {
        EditText value = new EditText(activity); value.setSingleLine(true); value.setTextColor(0xFFF4EDDB);
        value.setHintTextColor(0xFFA9B1A9); value.setTextSize(14); value.setHint(hint);
        value.setContentDescription(hint); value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        return value;
    }
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, which belongs to the screen's window; the field is
        // then unfocused.
        if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }
    private void toast(String value) {
        // A null message, such as an IOException without one, falls back to a generic localised
        // text.
        Toast.makeText(activity, value == null ? tr("操作未完成") : value, Toast.LENGTH_LONG).show();
    }

    private TextView text(String value, int sp, int color) { return Ui.text(activity, value, sp, color); }
    private TextView action(String label, String description, Runnable action) {
        TextView view = Ui.action(activity, label, description, action);
        // Every action on this screen is forced to 13sp, overriding whatever size Ui.action sets.
        view.setTextSize(13); return view;
    }
    private LinearLayout row() { return new LinearLayout(activity); }
    private LinearLayout column() { LinearLayout layout = row(); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout card() {
        LinearLayout item = column(); item.setPadding(dp(13), dp(12), dp(13), dp(8));
        item.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, activity)); return item;
    }
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private LinearLayout.LayoutParams params(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    private LinearLayout.LayoutParams params(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }
    private void add(LinearLayout parent, View view, int top) {
        // Always full width with wrapped height; the top margin is given in dp and converted.
        LinearLayout.LayoutParams parameters = params(MATCH, WRAP); parameters.topMargin = dp(top);
        parent.addView(view, parameters);
    }
    /**
     * Converts dp to pixels through Ui using the activity's display metrics.
     */
    private int dp(float value) { return Ui.dp(activity, value); }
}
