/*
 * Builds and keeps current a screen for managing offline song downloads, with two tabs: saved
 * download records, and every eligible track from the TrackSource. Each render() rebuilds the card
 * list from DownloadedSongs and the source, filtered by the search text and capped by a growing
 * page limit. Cards and the footer trigger enqueue, cancel, play or delete calls on
 * DownloadedSongs. A listener registered in the constructor re-renders whenever downloads change,
 * so owners must call close() to detach it. Selection is a set of track ids shared by the cards,
 * the select-all toggle and the footer action.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The owner puts view() into its layout and must call close() when the screen is discarded,
 * because the constructor registers a DownloadedSongs listener.
 */
final class DownloadScreen {
  interface TrackSource { java.util.List<Track> tracks(); }
  interface TrackSelection { void select(Track track); }
  private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
  private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

  private final Activity activity;
  private final DownloadedSongs downloads;
  private final TrackSource source;
  private final PracticeResources practice;
  private final TrackSelection onPlay;
  private final LinearLayout root;
  private final ScrollView scroll;
  private final LinearLayout list;
  private final TextView summary;
  private final TextView records;
  private final TextView available;
  private final TextView selectAll;
  private final TextView selectionAction;
  /**
   * Ids persist across renders and searches, so ids that are no longer visible still count toward
   * the footer total; only a tab change or a finished action clears them.
   */
  private final Set<String> selected = new HashSet<>();
  /**
   * Kept as one field so close() removes the same instance that the constructor added.
   */
  private final Runnable listener = this::render;
  private String query = "";
  /**
   * True means the available-tracks tab; false means the download-records tab.
   */
  private boolean browsing;
  private int limit = 50;

  private static String tr(String text) {
    return I18n.t("DownloadScreen", text);
  }

  DownloadScreen(Activity activity, DownloadedSongs downloads, TrackSource source,
                 PracticeResources practice, TrackSelection onPlay, Runnable back) {
    this.activity = activity;
    this.downloads = downloads;
    this.source = source;
    this.practice = practice;
    this.onPlay = onPlay;
    // With nothing stored yet, the screen opens on the available tab instead of an empty records
    // list.
    browsing = downloads.items().isEmpty();
    root = column();
    root.setBackgroundColor(0xff0c1213);
    root.setPadding(dp(15), dp(8), dp(15), dp(8));

    LinearLayout header = row();
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView backButton = action(tr("‹ 返回"), tr("返回我的音乐"), back);
    header.addView(backButton, new LinearLayout.LayoutParams(dp(75), dp(48)));
    TextView title = text(tr("下载管理"), 25, 0xfff4eddb);
    Ui.bold(title);
    header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
    root.addView(header);

    summary = text("", 13, 0xffa9b1a9);
    summary.setPadding(dp(7), dp(7), dp(7), dp(10));
    root.addView(summary);

    LinearLayout tabs = row();
    records = action(tr("下载记录"), tr("下载记录"), () -> changeTab(false));
    available = action(tr("可下载曲目"), tr("可下载曲目"), () -> changeTab(true));
    tabs.addView(records, weight());
    tabs.addView(available, weight());
    root.addView(tabs);

    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(15);
    search.setHint(tr("查找可下载的歌名或歌手"));
    search.setContentDescription(tr("搜索下载曲目"));
    search.setTextColor(0xfff4eddb);
    search.setHintTextColor(0xffa9b1a9);
    search.setPadding(dp(12), 0, dp(12), 0);
    search.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 12, activity));
    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH, dp(48));
    searchParams.topMargin = dp(9);
    root.addView(search, searchParams);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke resets paging to the first 50 matches and re-renders, but it leaves the
        // selection untouched.
        query = s.toString(); limit = 50; render();
      }
      @Override public void afterTextChanged(Editable s) {}
    });

    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    list = column();
    list.setPadding(0, dp(6), 0, dp(18));
    scroll.addView(list, new FrameLayout.LayoutParams(MATCH, WRAP));
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

    LinearLayout footer = row();
    selectAll = action(tr("全选"), tr("全选下载曲目"), this::toggleAll);
    selectionAction = action("", "", this::actOnSelection);
    footer.addView(selectAll, new LinearLayout.LayoutParams(dp(82), dp(48)));
    footer.addView(selectionAction, new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(footer);
    // Registering before the first render means later download progress redraws the list without
    // further calls.
    downloads.addListener(listener);
    render();
  }

  View view() { return root; }
  boolean handleBack() { return false; }
  void close() { downloads.removeListener(listener); }

  private void changeTab(boolean value) {
    browsing = value;
    // The selection is cleared because the footer action flips between download and delete when
    // the tab changes.
    selected.clear();
    limit = 50;
    scroll.scrollTo(0, 0);
    render();
  }

  private java.util.List<Track> visibleTracks() {
    Set<String> stored = new HashSet<>();
    for (DownloadedSongs.Item item : downloads.items()) stored.add(item.id);
    java.util.List<Track> result = new ArrayList<>();
    for (Track track : source.tracks()) {
      // Eligibility and the query apply on both tabs; the records tab also requires a stored item
      // with the same id. Results keep the source's order.
      if (downloads.eligible(track) && (browsing || stored.contains(track.id)) && track.matches(query)) {
        result.add(track);
      }
    }
    return result;
  }

  private void render() {
    // The list is rebuilt from scratch on every change, so the scroll offset is captured here and
    // restored at the end.
    int position = scroll.getScrollY();
    Map<String, DownloadedSongs.Item> stored = new HashMap<>();
    int ready = 0;
    for (DownloadedSongs.Item item : downloads.items()) {
      stored.put(item.id, item);
      if (item.audioReady) ready++;
    }
    // Only items with audioReady are counted, so queued or failed entries do not raise the saved
    // number.
    summary.setText(tr("已保存 ") + ready + tr(" 条录音 · ") + size(downloads.sizeBytes()));
    styleTab(records, !browsing);
    styleTab(available, browsing);
    list.removeAllViews();
    java.util.List<Track> visible = visibleTracks();
    if (visible.isEmpty()) {
      TextView empty = text(tr(browsing ? "没有找到可下载的曲目" : "还没有下载记录"), 16, 0xffa9b1a9);
      empty.setPadding(dp(8), dp(30), dp(8), dp(30));
      list.addView(empty);
    }
    // With 120 matches and limit 50, 50 cards and a show-more button appear. Taps raise limit to
    // 100, then 150, where all 120 show and the button disappears.
    int shown = Math.min(visible.size(), limit);
    for (Track track : visible.subList(0, shown)) addTrack(track, stored.get(track.id));
    if (visible.size() > limit) {
      list.addView(action(tr("显示更多"), tr("显示更多可下载曲目"), () -> {
        limit += 50; render();
      }));
    }
    if (browsing) {
      TextView note = text(tr("发布方提供的 MP3 下载资源。配有单页谱的曲目会一并保存 PDF。应用内已有歌词可离线查看。"), 12, 0xffa9b1a9);
      note.setPadding(dp(9), dp(16), dp(9), dp(6));
      list.addView(note);
    }
    updateSelection();
    // Posted so the scroll runs after the new children are laid out; scrolling immediately could
    // be clamped to the still-empty content.
    scroll.post(() -> scroll.scrollTo(0, position));
  }

  private void addTrack(Track track, DownloadedSongs.Item item) {
    LinearLayout card = column();
    card.setPadding(dp(7), dp(9), dp(8), dp(8));
    card.setBackground(Ui.outlined(0xff182122, 0xff2b3735, 14, activity));

    LinearLayout top = row();
    top.setGravity(Gravity.CENTER_VERTICAL);
    CheckBox box = new CheckBox(activity);
    box.setContentDescription(tr("选择下载 ") + track.title);
    // The checked state is set before the listener is attached, so restoring it from the selection
    // does not fire the listener.
    box.setChecked(selected.contains(track.id));
    box.setOnCheckedChangeListener((button, checked) -> {
      if (checked) selected.add(track.id); else selected.remove(track.id);
      // Only the footer is refreshed, not the whole list, so the tap does not rebuild the card
      // being touched.
      updateSelection();
    });
    top.addView(box, new LinearLayout.LayoutParams(dp(43), dp(48)));
    LinearLayout text = column();
    TextView title = text(track.title, 16, 0xfff4eddb);
    Ui.bold(title);
    text.addView(title);
    TextView artist = text(track.artist, 12, 0xffa9b1a9);
    Ui.singleLine(artist);
    text.addView(artist);
    top.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
    card.addView(top);

    TextView status = text(item == null ? tr("可下载") : statusText(item), 12,
        item != null && item.audioReady ? 0xffdec18f : 0xffa9b1a9);
    status.setPadding(dp(12), dp(5), dp(4), dp(5));
    card.addView(status);
    if (item != null && item.state == DownloadedSongs.State.DOWNLOADING) {
      ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      // Without a known total the bar is indeterminate. Otherwise progress is scaled to 1000; for
      // example, 3,000,000 of 12,000,000 bytes gives 250, and min stops done from overshooting
      // total.
      bar.setIndeterminate(item.total <= 0);
      bar.setMax(1000);
      if (item.total > 0) bar.setProgress((int) Math.min(1000, item.done * 1000 / item.total));
      card.addView(bar, new LinearLayout.LayoutParams(MATCH, dp(6)));
    }

    LinearLayout actions = row();
    // Cancel is shown for queued or running items. Download or retry is shown when there is no
    // item, the audio is not ready, or a message is set. Play and delete are added independently
    // of these.
    if (item != null && (item.state == DownloadedSongs.State.QUEUED || item.state == DownloadedSongs.State.DOWNLOADING)) {
      actions.addView(action(tr("取消"), tr("取消下载 ") + track.title, () -> downloads.cancel(track.id)), weight());
    } else if (item == null || !item.audioReady || !item.message.isEmpty()) {
      actions.addView(action(tr(item == null ? "下载" : "重试"), tr("下载到手机 ") + track.title, () ->
          downloads.enqueue(track, practice.find(track.id))), weight());
    }
    if (item != null && item.audioReady) {
      actions.addView(action(tr("播放"), tr("播放已下载 ") + track.title, () -> onPlay.select(track)), weight());
    }
    if (item != null) {
      actions.addView(action(tr("删除"), tr("删除下载 ") + track.title, () ->
          confirmDelete(java.util.Collections.singletonList(track.id))), weight());
    }
    card.addView(actions);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
    params.topMargin = dp(7);
    list.addView(card, params);
  }

  private String statusText(DownloadedSongs.Item item) {
    if (item.state == DownloadedSongs.State.QUEUED) return tr("等待下载");
    if (item.state == DownloadedSongs.State.DOWNLOADING) {
      // For example, 45 of 60 bytes gives 75%. When the total is unknown, the bytes received so
      // far are shown instead.
      return tr("正在下载 ") + (item.total > 0 ? Math.min(100, item.done * 100 / item.total) + "%" : size(item.done));
    }
    // A non-empty message takes priority over the saved-size line.
    if (!item.message.isEmpty()) return item.message;
    return size(item.storedBytes) + (item.scoreReady ? tr(" · 音频和歌谱已保存") : tr(" · 音频已保存"));
  }

  private void toggleAll() {
    java.util.List<Track> visible = visibleTracks();
    // An empty visible list leaves all false, and the add loop then does nothing. Matches beyond
    // the page limit are selected or cleared too.
    boolean all = !visible.isEmpty();
    for (Track track : visible) if (!selected.contains(track.id)) all = false;
    for (Track track : visible) {
      if (all) selected.remove(track.id); else selected.add(track.id);
    }
    render();
  }

  private void updateSelection() {
    // The count is the whole selection set, which can include tracks hidden by the current search.
    selectionAction.setText((browsing ? tr("下载所选") : tr("删除所选")) + "（" + selected.size() + "）");
    selectionAction.setContentDescription(tr(browsing ? "下载所选曲目" : "批量删除所选下载"));
    selectionAction.setEnabled(!selected.isEmpty());
    selectionAction.setAlpha(selected.isEmpty() ? 0.45f : 1f);
  }

  private void actOnSelection() {
    if (selected.isEmpty()) return;
    if (!browsing) {
      // The set is copied because confirmDelete's callback later removes these ids from it.
      confirmDelete(new ArrayList<>(selected));
      return;
    }
    java.util.List<Track> tracks = new ArrayList<>();
    // Selected ids are resolved against the full source in source order, so ids that have no track
    // are silently dropped.
    for (Track track : source.tracks()) if (selected.contains(track.id)) tracks.add(track);
    downloads.enqueue(tracks, practice);
    selected.clear();
    // Moving to the records tab lets the newly queued items be watched immediately.
    changeTab(false);
  }

  private void confirmDelete(java.util.List<String> ids) {
    new AlertDialog.Builder(activity)
        .setTitle(tr("删除 ") + ids.size() + tr(" 条下载？"))
        .setMessage(tr("以后仍可在线收听或重新下载。"))
        .setNegativeButton(tr("取消"), null)
        .setPositiveButton(tr("删除"), (dialog, which) -> {
          downloads.delete(ids);
          // Deleted ids are dropped from the selection before re-rendering so the footer count
          // stays accurate.
          selected.removeAll(ids);
          render();
        }).show();
  }

  private void styleTab(TextView view, boolean active) {
    view.setSelected(active);
    view.setTextColor(active ? 0xffdec18f : 0xffa9b1a9);
    // The inactive tab gets the root background colour, so only the active tab shows a distinct
    // fill.
    Ui.ripple(view, active ? 0xff2b3735 : 0xff0c1213, 13);
  }

  private TextView action(String text, String description, Runnable click) {
    TextView view = Ui.action(activity, text, description, click);
    view.setTextSize(14); view.setTextColor(0xffdec18f); return view;
  }
  private TextView text(String value, int sp, int color) {
    return Ui.text(activity, value, sp, color);
  }
  /**
   * A column is a row with vertical orientation; both use the activity as context.
   */
  private LinearLayout column() { LinearLayout view = row(); view.setOrientation(LinearLayout.VERTICAL); return view; }
  private LinearLayout row() { return new LinearLayout(activity); }
  /**
   * Equal-weight cells with zero width share a row's width evenly, at a fixed height.
   */
  private LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, dp(46), 1); }
  private int dp(int value) { return Ui.dp(activity, value); }
  private static String size(long bytes) {
    if (bytes >= 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    // Integer division rounds down, but any non-zero size shows at least 1 KB. For example, 500
    // bytes gives 1 KB, 1536 gives 1 KB, 0 gives 0 KB, and 1,572,864 becomes 1.5 MB above.
    return (bytes == 0 ? 0 : Math.max(1, bytes / 1024)) + " KB";
  }
}
