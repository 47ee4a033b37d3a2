/*
 * Builds, entirely in code, an Android screen with three jobs: listing saved worship plans,
 * editing one plan's ordered items and its team, and stepping through the items in a live mode.
 * Every change goes to the WorshipPlans store and is followed by a full re-render. renderFrame
 * clears root and rebuilds the header, a divider and a scroll container, and the render methods
 * then fill its content column. The fields selected, inTeamMode and inLiveMode hold which view is
 * showing, and handleBack reads them in that order. AlertDialog forms collect input and hand
 * results back through small callback interfaces.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主日敬拜单页面：创建、编排、现场使用和分享一份完整敬拜流程。
 */
final class WorshipPlanScreen {
    /**
     * WRAP and MATCH hold the values of ViewGroup.LayoutParams.WRAP_CONTENT and MATCH_PARENT. They
     * are used as shorthand in every layout parameter built here.
     */
    private static final int GOLD = 0xFFDEC18F, SOFT_GOLD = 0xFF372E21, DEEP_GOLD = 0xFF30261B, WRAP = -2, MATCH = -1;
    private final Activity activity;
    private final WorshipPlans plans;
    private final MyPlaylists playlists;
    private final TrackSource trackSource;
    private final TrackLookup trackLookup;
    private final LivePlayback playback;
    private final Runnable onClose;
    private final LinearLayout root;
    /**
     * content is the column inside scroll. renderFrame replaces both on every render, so a
     * reference kept from an earlier render points at a detached view.
     */
    private LinearLayout content;
    private ScrollView scroll;
    /**
     * When this is null the list view is showing. Otherwise it is the plan shown in the detail,
     * team or live view. Many methods dereference it with no null check, so they must only run
     * while a plan is open.
     */
    private WorshipPlans.Plan selected;
    /**
     * Set only by renderTeam. handleBack checks it first, so back from the team page always
     * returns to the plan detail.
     */
    private boolean inTeamMode;
    /**
     * Set by startLive and cleared only by leaveLive, which also turns off keep-screen-on.
     */
    private boolean inLiveMode;
    /**
     * Becomes true once play is pressed for the current live item. It decides whether moving to
     * another item or leaving live mode calls pause, and whether the replay, player and projection
     * buttons are shown.
     */
    private boolean playedCurrent;
    /**
     * Zero-based position of the live item within selected.items(). startLive resets it to 0 and
     * advance changes it.
     */
    private int index;

    /**
     * The caller supplies the tracks that the song picker offers.
     */
    interface TrackSource { List<Track> tracks(); }
    /**
     * Resolves a stored track id to a Track. It can return null, and every caller here handles
     * that case.
     */
    interface TrackLookup { Track find(String id); }
    interface LivePlayback {
        void play(Track track, int semitones);
        void pause();
        void openPlayer();
        /**
         * By default projection opens the ordinary player.
         */
        default void openProjection() { openPlayer(); }
        void share(WorshipPlans.Plan plan);
    }

    /**
     * Every visible string is passed through I18n under this screen's key before it is shown.
     */
    private static String tr(String s) { return I18n.t("WorshipPlanScreen", s); }

    WorshipPlanScreen(Activity activity, WorshipPlans plans, MyPlaylists playlists, TrackSource trackSource,
                      TrackLookup trackLookup, LivePlayback playback, Runnable onClose) {
        this.activity = activity;
        this.plans = plans;
        this.playlists = playlists;
        this.trackSource = trackSource;
        this.trackLookup = trackLookup;
        this.playback = playback;
        this.onClose = onClose;
        root = column();
        root.setBackgroundColor(0xFF0C1213);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));
        // Renders the plan list straight away, so view() returns a populated layout as soon as
        // construction finishes.
        renderList();
    }

    View view() { return root; }

    /**
     * Returns false and changes nothing when the id is unknown. Otherwise it leaves live mode
     * first, pausing playback if something was played, clears team mode, and shows the plan's
     * detail scrolled to the top.
     */
    boolean showPlan(String id) {
        WorshipPlans.Plan plan = plans.find(id);
        if (plan == null) return false;
        leaveLive();
        inTeamMode = false;
        selected = plan;
        renderDetail(false);
        return true;
    }

    /**
     * Goes back one level per call: team to detail, live to detail, detail to list, and list to
     * onClose. It always returns true, so the back press is treated as handled here even when
     * onClose is run.
     */
    boolean handleBack() {
        if (inTeamMode) { inTeamMode = false; renderDetail(false); }
        else if (inLiveMode) { leaveLive(); renderDetail(false); }
        else if (selected != null) renderList();
        else onClose.run();
        return true;
    }

    /**
     * Clearing selected here is what makes handleBack treat the list as the top level.
     */
    private void renderList() {
        inTeamMode = false;
        selected = null;
        renderFrame(tr("主日敬拜单"), tr("返回我的音乐"), null);
        LinearLayout actions = row();
        addAction(actions, tr("新建敬拜单"), true, () -> createPlan("", Collections.emptyList()));
        addAction(actions, tr("从歌单建立"), false, this::choosePlaylist);
        append(content, actions, 4);
        List<WorshipPlans.Plan> saved = plans.all();
        // With no saved plans an explanatory card replaces the rows, while the two create actions
        // above stay available.
        if (saved.isEmpty()) append(content, messageCard(tr("安排主日敬拜流程"), tr("把诗歌、读经和祷告放在同一份敬拜单里。")), 16);
        else for (WorshipPlans.Plan plan : saved) {
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(13), dp(14), dp(12), dp(14));
            item.addView(Ui.icon(activity, "queue", GOLD, 20), new LinearLayout.LayoutParams(dp(33), dp(38)));
            LinearLayout text = column();
            text.setPadding(dp(9), 0, dp(10), 0);
            TextView name = label(plan.name(), 18, 0xFFF4EDDB, true);
            Ui.singleLine(name);
            text.addView(name);
            // The subtitle shows the item count, plus the team count only when the team is not
            // empty, for example "5 个环节 · 3 位同工".
            append(text, label(plan.items().size() + tr(" 个环节") + (plan.team().isEmpty() ? "" : " · " + plan.team().size() + tr(" 位同工")), 13, 0xFFA9B1A9, false), 5);
            item.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
            item.addView(Ui.icon(activity, "chevron", 0xFFA9B1A9, 18), new LinearLayout.LayoutParams(dp(28), dp(32)));
            item.setContentDescription(tr("打开敬拜单 ") + plan.name());
            Ui.ripple(item, 0xFF182122, 17);
            // The click re-looks the plan up by id through showPlan, so a row whose plan no longer
            // exists does nothing.
            Ui.clickable(item, () -> showPlan(plan.id));
            append(content, item, 8);
        }
    }

    /**
     * With keepPosition the old scroll offset is read before renderFrame replaces scroll. It is
     * restored with post, because scrolling only works once the new content has been laid out. A
     * null selected falls back to the list.
     */
    private void renderDetail(boolean keepPosition) {
        if (selected == null) { renderList(); return; }
        int y = keepPosition && scroll != null ? scroll.getScrollY() : 0;
        renderFrame(selected.name(), tr("返回敬拜单列表"), this::planOptions);
        LinearLayout actions = row();
        actions.setPadding(dp(16), dp(8), dp(16), dp(4));
        addAction(actions, tr("添加环节"), true, this::chooseType);
        addAction(actions, tr("分享"), false, () -> playback.share(selected));
        // Index 2 places the action row after the header (0) and the divider (1) but before the
        // scroll view. The row therefore stays fixed while the items scroll.
        root.addView(actions, 2, new LinearLayout.LayoutParams(MATCH, WRAP));
        View team = messageCard(tr("团队排练分工"), teamSummary());
        team.setContentDescription(tr("团队排练分工"));
        Ui.ripple(team, 0xFF182122, 15);
        Ui.clickable(team, this::renderTeam);
        append(content, team, 8);
        List<WorshipPlans.Item> items = selected.items();
        if (items.isEmpty()) {
            append(content, messageCard(tr("敬拜单是空的"), tr("添加诗歌、读经、祷告或其他环节。")), 15);
            // This returns before the scroll restore below, so an empty plan always shows from the
            // top. The live-mode button is also withheld, which keeps renderLive from running with
            // no items.
            return;
        }
        append(content, button(tr("开始现场模式"), true, this::startLive), 10);
        for (int i = 0; i < items.size(); i++) append(content, editorItem(items.get(i), i), 9);
        if (keepPosition) scroll.post(() -> scroll.scrollTo(0, y));
    }

    /**
     * The position is zero-based and is shown one-based in the number badge.
     */
    private View editorItem(WorshipPlans.Item item, int position) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(7), dp(12));
        row.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, activity));
        TextView number = label(String.valueOf(position + 1), 14, GOLD, true);
        number.setGravity(Gravity.CENTER);
        number.setBackground(Ui.rounded(SOFT_GOLD, 10, activity));
        row.addView(number, new LinearLayout.LayoutParams(dp(36), dp(34)));
        LinearLayout text = column();
        text.setPadding(dp(11), dp(3), dp(6), dp(3));
        TextView title = label(itemTitle(item), 17, 0xFFF4EDDB, true);
        Ui.singleLine(title);
        text.addView(title);
        TextView summary = label(itemSummary(item), 13, 0xFFA9B1A9, false);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        append(text, summary, 5);
        text.setContentDescription(tr("编辑 ") + itemTitle(item));
        Ui.ripple(text, Color.TRANSPARENT, 8);
        // An edit saves through plans.replace, keyed by the old item, and then re-renders at the
        // same scroll position.
        Ui.clickable(text, () -> editItem(item, replacement -> {
            plans.replace(selected, item, replacement);
            renderDetail(true);
        }));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
        // The icon button is built with a no-op action, and the real handler is attached
        // afterwards. The handler refers to more itself as the popup anchor, and a lambda cannot
        // use that variable before it is assigned.
        View more = Ui.iconButton(activity, "more", GOLD, 20, itemTitle(item) + tr("的环节选项"), () -> {});
        Ui.clickable(more, () -> itemOptions(item, position, more));
        row.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return row;
    }

    /**
     * Which entries appear depends on position. Up is offered only if the item is not first, down
     * only if it is not last, "move to" only when there are more than two items, and change
     * recording only for songs. Remove is always offered. For example, with three items and
     * position 0 the menu offers down, move to and remove.
     */
    private void itemOptions(WorshipPlans.Item item, int position, View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        if (position > 0) menu.getMenu().add(tr("上移")).setOnMenuItemClickListener(done -> moveItem(item, position - 1));
        if (position + 1 < selected.items().size())
            menu.getMenu().add(tr("下移")).setOnMenuItemClickListener(done -> moveItem(item, position + 1));
        // The target list is built from the current items when the entry is tapped. The item's own
        // slot is preselected, and the tapped index is passed to moveItem as a zero-based target
        // position.
        if (selected.items().size() > 2) menu.getMenu().add(tr("移动到…")).setOnMenuItemClickListener(done -> {
            int count = selected.items().size();
            String[] names = new String[count];
            for (int i = 0; i < count; i++)
                names[i] = (i + 1) + "　" + itemTitle(selected.items().get(i));
            new AlertDialog.Builder(activity).setTitle(tr("移动到指定位置"))
                    .setSingleChoiceItems(names, position, (dialog, chosen) -> {
                        dialog.dismiss();
                        moveItem(item, chosen);
                    })
                    .setNegativeButton(tr("取消"), null).show();
            return true;
        });
        // Only song items carry a track. Replacing it keeps the item's other details through
        // withTrack.
        if (item.type == WorshipPlans.Type.SONG)
            menu.getMenu().add(tr("更换录音")).setOnMenuItemClickListener(done -> {
                chooseTrack(track -> {
                    plans.replace(selected, item, item.withTrack(track));
                    renderDetail(true);
                });
                return true;
            });
        menu.getMenu().add(tr("移除此环节")).setOnMenuItemClickListener(done -> {
            // Removal needs a second confirmation in a dialog titled with the item's display
            // title.
            new AlertDialog.Builder(activity).setTitle(I18n.f("WorshipPlanScreen", "移除「%1$s」？", itemTitle(item)))
                    .setNegativeButton(tr("取消"), null).setPositiveButton(tr("移除"), (dialog, which) -> {
                plans.remove(selected, item);
                renderDetail(true);
            }).show();
            return true;
        });
        menu.show();
    }

    /**
     * Returns true so that menu click listeners can return its result directly as "handled".
     */
    private boolean moveItem(WorshipPlans.Item item, int position) {
        plans.move(selected, item, position);
        renderDetail(true);
        return true;
    }

    private void planOptions(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // The plan is captured when the menu opens, so rename and delete act on that plan even if
        // selected changes before the dialogs close.
        WorshipPlans.Plan current = selected;
        menu.getMenu().add(tr("团队排练分工")).setOnMenuItemClickListener(done -> { renderTeam(); return true; });
        menu.getMenu().add(tr("重命名")).setOnMenuItemClickListener(done -> {
            nameDialog(tr("重命名敬拜单"), current.name(), name -> {
                plans.rename(current, name);
                renderDetail(true);
            });
            return true;
        });
        menu.getMenu().add(tr("删除敬拜单")).setOnMenuItemClickListener(done -> {
            new AlertDialog.Builder(activity).setTitle(I18n.f("WorshipPlanScreen", "删除「%1$s」？", current.name()))
                    .setNegativeButton(tr("取消"), null).setPositiveButton(tr("删除"), (dialog, which) -> {
                plans.delete(current);
                // renderList also clears selected, so nothing keeps pointing at the deleted plan.
                renderList();
            }).show();
            return true;
        });
        menu.show();
    }

    /**
     * The name is asked for first. Only after it is confirmed is the plan created with the given
     * items and opened as the selection.
     */
    private void createPlan(String suggestedName, List<WorshipPlans.Item> items) {
        nameDialog(tr("新建敬拜单"), suggestedName, name -> {
            selected = plans.create(name, items);
            renderDetail(false);
        });
    }

    /**
     * With no playlists it offers a blank plan instead. Otherwise each entry shows the playlist
     * name and its track count.
     */
    private void choosePlaylist() {
        List<MyPlaylists.Playlist> lists = playlists.all();
        if (lists.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle(tr("还没有自建歌单"))
                    .setMessage(tr("可以先创建空白敬拜单，再添加诗歌。"))
                    .setNegativeButton(tr("取消"), null)
                    .setPositiveButton(tr("新建敬拜单"), (dialog, which) -> createPlan("", Collections.emptyList())).show();
            return;
        }
        String[] names = new String[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            MyPlaylists.Playlist list = lists.get(i);
            names[i] = list.name() + " · " + list.trackIds().size() + tr(" 首");
        }
        new AlertDialog.Builder(activity).setTitle(tr("从歌单建立")).setItems(names, (dialog, which) -> {
            MyPlaylists.Playlist chosen = lists.get(which);
            List<WorshipPlans.Item> items = new ArrayList<>();
            // Every id becomes one item, so order and count match the playlist. An id that
            // resolves to no track becomes a song reference with placeholder title text. For
            // example, a playlist of three ids with one unknown gives three items, one of them a
            // reference.
            for (String id : chosen.trackIds()) {
                Track track = trackLookup.find(id);
                items.add(track == null ? WorshipPlans.Item.songReference(id, "未找到的诗歌") : WorshipPlans.Item.song(track));
            }
            createPlan(chosen.name(), items);
        }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Songs go through the track picker. Every other type opens the item editor on a fresh step of
     * that type, and saving it adds the item.
     */
    private void chooseType() {
        WorshipPlans.Type[] types = WorshipPlans.Type.values();
        String[] labels = new String[types.length];
        for (int i = 0; i < types.length; i++) labels[i] = types[i].displayLabel();
        new AlertDialog.Builder(activity).setTitle(tr("添加环节")).setItems(labels, (dialog, which) -> {
            WorshipPlans.Type type = types[which];
            if (type == WorshipPlans.Type.SONG) chooseTrack(track -> addItem(WorshipPlans.Item.song(track)));
            else editItem(WorshipPlans.Item.step(type), this::addItem);
        }).setNegativeButton(tr("取消"), null).show();
    }

    private void addItem(WorshipPlans.Item item) {
        plans.add(selected, item);
        renderDetail(true);
        // This post is queued after the scroll restore that renderDetail(true) posts, so it runs
        // last and leaves the view at the bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * The picker dialog stacks a search field, a list limited to 300dp and an empty-state label.
     * Each text change refilters the adapter, and tapping a row reads the track from the filtered
     * list, dismisses the picker, then calls the callback.
     */
    private void chooseTrack(ReadTrack callback) {
        LinearLayout body = dialogForm();
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(0xFFF4EDDB);
        search.setHintTextColor(0xFFA9B1A9);
        search.setHint(tr("搜索诗歌、歌手或版本"));
        search.setContentDescription(tr("搜索要加入的诗歌"));
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        body.addView(search, new LinearLayout.LayoutParams(MATCH, dp(52)));
        ListView list = new ListView(activity);
        list.setDividerHeight(dp(1));
        body.addView(list, new LinearLayout.LayoutParams(MATCH, dp(300)));
        TextView empty = label(tr("找不到符合的诗歌"), 14, 0xFFA9B1A9, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, dp(14), 0, dp(14));
        body.addView(empty, new LinearLayout.LayoutParams(MATCH, WRAP));
        // The empty label is the list's empty view, so it shows only while the filter matches no
        // track.
        list.setEmptyView(empty);
        TrackChoices adapter = new TrackChoices(activity, trackSource.tracks());
        list.setAdapter(adapter);
        AlertDialog picker = new AlertDialog.Builder(activity).setTitle(tr("选择诗歌")).setView(body)
                .setNegativeButton(tr("取消"), null).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            Track chosen = adapter.getItem(position);
            picker.dismiss();
            callback.accept(chosen);
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int count, int after) {
                adapter.filter(value.toString());
            }
            public void afterTextChanged(Editable value) {}
        });
        // The form body takes focus so the search field does not get it first. Together with
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN, this keeps the keyboard closed until the user taps the
        // search field.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        picker.show();
        // The dialog's window is only guaranteed to exist after show, and it is still null-checked
        // before its soft-input mode is set.
        if (picker.getWindow() != null)
            picker.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The save listener is attached after show, replacing the builder's default, which would close
     * the dialog on any click. An empty name therefore shows an error and keeps the dialog open.
     * Input is trimmed, so a name of only spaces counts as empty.
     */
    private void nameDialog(String title, String current, ReadName callback) {
        LinearLayout body = dialogForm();
        EditText name = field(body, tr("敬拜单名称"), current, 80, false);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(body)
                .setNegativeButton(tr("取消"), null).setPositiveButton(tr("保存"), null).create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = text(name);
            if (value.isEmpty()) { name.setError(tr("请输入敬拜单名称")); return; }
            dialog.dismiss();
            callback.accept(value);
        });
        // Puts the cursor at the end of the prefilled name.
        name.setSelection(name.length());
    }

    /**
     * Song items get fields for key, intro, section order and cue, plus a pitch button. Other
     * types get a title field and a cue field. Fields that are not built stay null, and text()
     * turns them into "" when saving. A song keeps its original title.
     */
    private void editItem(WorshipPlans.Item item, ReadItem callback) {
        boolean song = item.type == WorshipPlans.Type.SONG;
        LinearLayout body = dialogForm();
        EditText titleField = song ? null : field(body, tr("标题"), item.title, 180, false);
        if (titleField != null) titleField.setSelectAllOnFocus(true);
        EditText key = song ? field(body, tr("调号"), item.key, 30, false) : null;
        EditText intro = song ? field(body, tr("前奏提示"), item.intro, 400, true) : null;
        EditText arrangement = song ? field(body, tr("段落顺序"), item.sectionOrder, 400, true) : null;
        EditText cue = field(body, song ? tr("领唱提示") : tr("经文、祷告或提示"), item.cue, 4000, true);
        // A one-element array lets the pitch dialog change the value from inside a lambda. It is
        // read only when save is pressed, so cancelling throws the change away.
        int[] semitones = {item.semitones};
        if (song) {
            // The same pattern as the more button: a no-op action first, then a handler that needs
            // the pitch view as its target.
            TextView pitch = button(tr("移调 ") + pitchText(semitones[0]), false, () -> {});
            Ui.clickable(pitch, () -> choosePitch(semitones, pitch));
            append(body, pitch, 10);
        }
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(body);
        new AlertDialog.Builder(activity).setTitle(song ? itemTitle(item) : item.type.displayLabel())
                .setView(scroller).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), (dialog, which) -> callback.accept(item.withDetails(song ? item.title : text(titleField),
                        text(key), text(intro), text(arrangement), text(cue), semitones[0]))).show();
    }

    /**
     * There are 13 choices covering -6 to +6 semitones, and list index equals semitones plus 6.
     * For example, a value of -2 preselects index 4, and picking index 9 stores +3.
     */
    private void choosePitch(int[] value, TextView target) {
        String[] labels = new String[13];
        for (int i = 0; i < labels.length; i++) labels[i] = pitchText(i - 6);
        new AlertDialog.Builder(activity).setTitle(tr("选择移调"))
                .setSingleChoiceItems(labels, value[0] + 6, (dialog, which) -> {
                    value[0] = which - 6;
                    target.setText(tr("移调 ") + labels[which]);
                    target.setContentDescription(target.getText());
                    dialog.dismiss();
                }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Keeps the screen on during live mode and starts at the first item with nothing played. It is
     * reached only from the detail button, which exists only when there are items.
     */
    private void startLive() {
        inLiveMode = true;
        root.setKeepScreenOn(true);
        index = 0;
        playedCurrent = false;
        renderLive();
    }

    /**
     * The pending count is derived as total minus confirmed minus adjust. For example, 5 members
     * with 2 confirmed and 1 to adjust give "5 位同工 · 2 已确认 · 2 待确认 · 1 需调整". The adjust part is
     * left out when it is zero.
     */
    private String teamSummary() {
        if (selected.team().isEmpty()) return tr("安排领唱、声部、乐器与音控，记录排练备注和确认状态。");
        int confirmed = 0, adjust = 0;
        for (WorshipPlans.Member member : selected.team()) {
            if (member.confirmation == WorshipPlans.Confirmation.CONFIRMED) confirmed++;
            if (member.confirmation == WorshipPlans.Confirmation.ADJUST) adjust++;
        }
        return selected.team().size() + tr(" 位同工 · ") + confirmed + tr(" 已确认 · ") +
                (selected.team().size() - confirmed - adjust) + tr(" 待确认") + (adjust == 0 ? "" : " · " + adjust + tr(" 需调整"));
    }

    /**
     * Re-renders the whole team page, and every team edit calls it again after saving.
     */
    private void renderTeam() {
        inTeamMode = true;
        renderFrame(tr("团队排练分工"), tr("返回敬拜单"), null);
        append(content, label(selected.name(), 18, 0xFFF4EDDB, true), 0);
        append(content, label(teamSummary(), 14, 0xFFA9B1A9, false), 7);
        LinearLayout actions = row();
        addAction(actions, tr("添加同工"), true, () -> editMember(null));
        addAction(actions, tr("排练备注"), false, this::editRehearsalNote);
        append(content, actions, 14);
        append(content, label(tr("确认状态由本机手动记录。分享敬拜单可传递当前分工与备注。"),
                13, 0xFFA9B1A9, false), 11);
        if (!selected.rehearsalNote().isEmpty()) {
            append(content, messageCard(tr("排练备注"), selected.rehearsalNote()), 12);
        }
        if (selected.team().isEmpty()) {
            append(content, messageCard(tr("安排一起服事的同工"), tr("先添加姓名与角色，再选择负责的环节。")), 16);
        }
        for (WorshipPlans.Member member : selected.team()) {
            LinearLayout card = column();
            card.setPadding(dp(15), dp(13), dp(15), dp(13));
            card.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 15, activity));
            card.addView(label(member.name + (member.role.isEmpty() ? "" : " · " + member.role), 18,
                    0xFFF4EDDB, true));
            // Confirmed and adjust states each get their own colour. Every other state uses gold.
            int confirmColor = member.confirmation == WorshipPlans.Confirmation.CONFIRMED ? 0xFF86CAA4
                    : member.confirmation == WorshipPlans.Confirmation.ADJUST ? 0xFFEFAA86 : GOLD;
            append(card, label(member.confirmation.displayLabel() + " · " + assignmentSummary(member.itemIds, member.general),
                    14, confirmColor, true), 7);
            if (!member.note.isEmpty()) append(card, label(member.note, 15, 0xFFA9B1A9, false), 6);
            LinearLayout memberActions = row();
            addAction(memberActions, tr("编辑分工"), false, () -> editMember(member));
            addAction(memberActions, tr("确认状态"), false, () -> changeConfirmation(member));
            append(card, memberActions, 11);
            card.setContentDescription(tr("同工 ") + member.name + tr("，") + member.role + tr("，") + member.confirmation.displayLabel());
            append(content, card, 10);
        }
    }

    /**
     * An empty id list shows one of two texts, depending on whether the member is marked general.
     * Otherwise items whose ids are listed are named in plan order with one-based numbers, and ids
     * absent from the plan are skipped. For example, ids of items 1 and 3 give "1. A、3. C". If
     * every id is stale the result is an empty string.
     */
    private String assignmentSummary(List<String> itemIds, boolean general) {
        if (itemIds.isEmpty()) return general ? tr("通用分工（未指定环节）") : tr("待重新分配（原环节已移除）");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < selected.items().size(); i++) {
            WorshipPlans.Item item = selected.items().get(i);
            if (itemIds.contains(item.id)) labels.add((i + 1) + ". " + itemTitle(item));
        }
        return TextUtils.join(tr("、"), labels);
    }

    /**
     * The saved note is trimmed by text(). The team page shows it as a card only when it is not
     * empty.
     */
    private void editRehearsalNote() {
        LinearLayout body = dialogForm();
        EditText note = field(body, tr("排练时间、地点与整体备注"), selected.rehearsalNote(), 4000, true);
        new AlertDialog.Builder(activity).setTitle(tr("排练备注")).setView(body)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), (dialog, which) -> {
                    plans.setRehearsalNote(selected, text(note));
                    renderTeam();
                }).show();
    }

    /**
     * The current state is preselected by ordinal. Picking a state saves at once through
     * withDetails, keeping name, role, note and assigned items, then redraws the team page.
     */
    private void changeConfirmation(WorshipPlans.Member member) {
        WorshipPlans.Confirmation[] values = WorshipPlans.Confirmation.values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = values[i].displayLabel();
        new AlertDialog.Builder(activity).setTitle(member.name + tr(" · 确认状态"))
                .setSingleChoiceItems(labels, member.confirmation.ordinal(), (dialog, which) -> {
                    plans.saveMember(selected, member, member.withDetails(member.name, member.role,
                            member.note, values[which], member.itemIds));
                    dialog.dismiss();
                    renderTeam();
                }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * A null existing means a new member. The cap of 60 blocks only additions, so existing members
     * can always be edited.
     */
    private void editMember(WorshipPlans.Member existing) {
        if (existing == null && selected.team().size() >= 60) {
            Toast.makeText(activity, tr("每份敬拜单最多安排 ") + "60" + tr(" 位同工"), Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout form = dialogForm();
        EditText nameField = field(form, tr("同工姓名"), existing == null ? "" : existing.name, 60, false);
        EditText roleField = field(form, tr("角色／声部／乐器"), existing == null ? "" : existing.role, 80, false);
        append(form, button(tr("选择常用角色"), false, () -> {
            String[] roles = {"领唱", "和声 · 高声部", "和声 · 中声部", "和声 · 低声部", "钢琴／键盘", "吉他", "贝斯", "鼓手", "音控", "投影", "读经", "祷告"};
            String[] localizedRoles = new String[roles.length];
            for (int i = 0; i < roles.length; i++) localizedRoles[i] = tr(roles[i]);
            new AlertDialog.Builder(activity).setTitle(tr("选择常用角色"))
                    .setItems(localizedRoles, (dialog, which) -> roleField.setText(localizedRoles[which]))
                    .setNegativeButton(tr("取消"), null).show();
        }), 5);
        EditText memberNote = field(form, tr("分工与排练备注"), existing == null ? "" : existing.note, 800, true);
        // A copy, so changes made in chooseAssignments reach the member only when save succeeds.
        List<String> selectedItemIds = new ArrayList<>(existing == null ? Collections.<String>emptyList() : existing.itemIds);
        // New members start as general, meaning a member with no assigned items.
        boolean[] general = {existing == null || existing.general};
        TextView assignment = button(tr("负责环节：") + assignmentSummary(selectedItemIds, general[0]), false, () -> {});
        Ui.clickable(assignment, () -> chooseAssignments(selectedItemIds, general, assignment));
        append(form, assignment, 10);
        // Held in an array so the nested dialog lambda can change it. New members start as
        // pending.
        WorshipPlans.Confirmation[] confirmations = {existing == null ? WorshipPlans.Confirmation.PENDING : existing.confirmation};
        TextView confirm = button(tr("确认状态：") + confirmations[0].displayLabel(), false, () -> {});
        Ui.clickable(confirm, () -> {
            WorshipPlans.Confirmation[] values = WorshipPlans.Confirmation.values();
            String[] labels = new String[values.length];
            for (int i = 0; i < values.length; i++) labels[i] = values[i].displayLabel();
            new AlertDialog.Builder(activity).setTitle(tr("确认状态"))
                    .setSingleChoiceItems(labels, confirmations[0].ordinal(), (dialog, which) -> {
                        confirmations[0] = values[which];
                        confirm.setText(tr("确认状态：") + confirmations[0].displayLabel());
                        confirm.setContentDescription(confirm.getText());
                        dialog.dismiss();
                    }).setNegativeButton(tr("取消"), null).show();
        });
        append(form, confirm, 8);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(form);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(tr(existing == null ? "添加同工" : "编辑同工分工"))
                .setView(scroller)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), null);
        // Only existing members get a remove button, and it asks for a second confirmation before
        // removing.
        if (existing != null) builder.setNeutralButton(tr("移除同工"), (dialog, which) ->
                new AlertDialog.Builder(activity).setTitle(I18n.f("WorshipPlanScreen", "移除「%1$s」的分工？", existing.name))
                        .setNegativeButton(tr("取消"), null)
                        .setPositiveButton(tr("移除"), (confirmedDialog, choice) -> {
                            plans.removeMember(selected, existing);
                            renderTeam();
                        }).show());
        AlertDialog dialog = builder.create();
        dialog.show();
        // Attached after show so a missing name or a failed save keeps the form open with the
        // user's input intact. If saveMember returns false, a toast appears and nothing is
        // dismissed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (text(nameField).isEmpty()) { nameField.setError(tr("请输入同工姓名")); return; }
            // New members are built with Member.create, which takes no general flag. Existing
            // members are updated through withDetails with the current general flag.
            WorshipPlans.Member draft = existing == null
                    ? WorshipPlans.Member.create(text(nameField), text(roleField), text(memberNote), confirmations[0], selectedItemIds)
                    : existing.withDetails(text(nameField), text(roleField), text(memberNote), confirmations[0],
                    selectedItemIds, general[0]);
            if (!plans.saveMember(selected, existing, draft)) {
                Toast.makeText(activity, tr("无法保存此分工，请返回后重试"), Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            renderTeam();
        });
    }

    /**
     * Edits the caller's list and general flag in place, and updates the summary button's text.
     * Boxes start checked for items already listed. On confirm, ids are rebuilt in plan order, and
     * checking nothing makes the member general. Cancel leaves all three unchanged.
     */
    private void chooseAssignments(List<String> itemIds, boolean[] general, TextView summary) {
        List<WorshipPlans.Item> items = selected.items();
        if (items.isEmpty()) {
            Toast.makeText(activity, tr("请先在敬拜单中添加环节"), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = (i + 1) + ". " + itemTitle(items.get(i));
            checked[i] = itemIds.contains(items.get(i).id);
        }
        new AlertDialog.Builder(activity).setTitle(tr("负责环节（不选为通用分工）"))
                .setMultiChoiceItems(labels, checked, (dialog, which, value) -> checked[which] = value)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("确定"), (dialog, which) -> {
                    itemIds.clear();
                    for (int i = 0; i < items.size(); i++)
                        if (checked[i]) itemIds.add(items.get(i).id);
                    general[0] = itemIds.isEmpty();
                    summary.setText(tr("负责环节：") + assignmentSummary(itemIds, general[0]));
                    summary.setContentDescription(summary.getText());
                }).show();
    }

    /**
     * Draws the item at index. The navigation bar is added to root after the scroll view, so it
     * stays fixed at the bottom while the details scroll.
     */
    private void renderLive() {
        List<WorshipPlans.Item> items = selected.items();
        // index must be within items. startLive and advance only ever set it to a position that
        // the shown buttons prove exists.
        WorshipPlans.Item item = items.get(index);
        renderFrame(selected.name() + tr(" · 现场"), tr("返回编排"), null);
        content.setPadding(dp(18), dp(11), dp(18), dp(16));
        append(content, label((index + 1) + " / " + items.size() + "　" + item.type.displayLabel(), 14,
                GOLD, true), 0);
        TextView title = label(itemTitle(item), 34, 0xFFF4EDDB, true);
        title.setLineSpacing(dp(3), 1.04f);
        append(content, title, 8);
        if (item.type == WorshipPlans.Type.SONG) {
            // A missing track still shows the item's details and navigation, with a notice in
            // place of the playback buttons.
            Track track = trackLookup.find(item.trackId);
            if (track != null) {
                if (!track.artist.isEmpty()) append(content, label(track.artist, 15, 0xFFA9B1A9, false), 7);
                LinearLayout actions = row();
                // After playing, the page redraws so the button reads replay and the player and
                // projection actions appear.
                addAction(actions, tr(playedCurrent ? "重新播放" : "播放本环节"), true, () -> {
                    playback.play(track, item.semitones);
                    playedCurrent = true;
                    renderLive();
                });
                if (playedCurrent) {
                    addAction(actions, tr("播放器"), false, playback::openPlayer);
                    addAction(actions, tr("歌词投影"), false, playback::openProjection);
                }
                append(content, actions, 13);
            } else {
                append(content, messageCard(tr("找不到这条录音"), tr("可以继续其他环节，或返回编排更换录音。")), 13);
            }
            addLiveDetail(tr("调号"), item.key);
            if (item.semitones != 0) addLiveDetail(tr("移调"), pitchText(item.semitones));
            addLiveDetail(tr("前奏"), item.intro);
            addLiveDetail(tr("段落顺序"), item.sectionOrder);
            addLiveDetail(tr("领唱提示"), item.cue);
        } else {
            addLiveDetail(tr(item.type == WorshipPlans.Type.READING ? "经文与提示" : "内容与提示"), item.cue);
        }
        List<String> assignedTeam = new ArrayList<>();
        // Lists the members assigned to this item, each with role, confirmation state and note, so
        // the team on duty can be seen during the service.
        for (WorshipPlans.Member member : selected.team())
            if (member.assignedTo(item.id))
                assignedTeam.add(member.name + (member.role.isEmpty() ? "" : " · " + member.role)
                        + tr("（") + member.confirmation.displayLabel() + tr("）")
                        + (member.note.isEmpty() ? "" : "\n" + member.note));
        if (!assignedTeam.isEmpty())
            addLiveDetail(tr("本环节同工"), TextUtils.join("\n\n", assignedTeam));
        // A preview card for the following item, shown on every item except the last.
        if (index + 1 < items.size()) {
            WorshipPlans.Item next = items.get(index + 1);
            append(content, messageCard(tr("下一环节 · ") + next.type.displayLabel(), itemTitle(next)), 17);
        }
        LinearLayout nav = row();
        nav.setPadding(dp(16), dp(9), dp(16), dp(11));
        nav.setBackgroundColor(0xFF182122);
        if (index > 0) addAction(nav, tr("上一环节"), false, () -> advance(index - 1));
        if (index + 1 < items.size()) addAction(nav, tr("下一环节"), true, () -> advance(index + 1));
        else addAction(nav, tr("结束现场模式"), true, () -> {
            leaveLive();
            renderDetail(false);
        });
        root.addView(nav, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * Empty values are skipped, so only filled-in details take space on the live page.
     */
    private void addLiveDetail(String caption, String value) {
        if (value.isEmpty()) return;
        append(content, messageCard(caption, value), 10);
    }

    /**
     * Does nothing outside live mode. It pauses only if something was played, and it turns off
     * keep-screen-on.
     */
    private void leaveLive() {
        if (!inLiveMode) return;
        if (playedCurrent) playback.pause();
        playedCurrent = false;
        inLiveMode = false;
        root.setKeepScreenOn(false);
    }

    /**
     * Stops the previous item's playback before moving, so the next item starts silent and
     * unplayed.
     */
    private void advance(int position) {
        if (playedCurrent) playback.pause();
        playedCurrent = false;
        index = position;
        renderLive();
    }

    /**
     * Songs show the resolved track's title. When the track cannot be found, the title stored on
     * the item is used.
     */
    private String itemTitle(WorshipPlans.Item item) {
        if (item.type == WorshipPlans.Type.SONG) {
            Track track = trackLookup.find(item.trackId);
            if (track != null) return track.title;
        }
        return item.title;
    }

    /**
     * Non-song items show their type label, followed by the cue when one is set. For songs the
     * parts are the artist (or a pending-match text), then key, pitch and section order, joined
     * with " · " and omitting empty parts.
     */
    private String itemSummary(WorshipPlans.Item item) {
        if (item.type != WorshipPlans.Type.SONG)
            return item.cue.isEmpty() ? item.type.displayLabel() : item.type.displayLabel() + " · " + item.cue;
        List<String> parts = new ArrayList<>();
        Track track = trackLookup.find(item.trackId);
        parts.add(track == null ? tr("录音待匹配") : track.artist);
        if (!item.key.isEmpty()) parts.add(tr("调号 ") + item.key);
        if (item.semitones != 0) parts.add(pitchText(item.semitones));
        if (!item.sectionOrder.isEmpty()) parts.add(item.sectionOrder);
        return TextUtils.join(" · ", parts);
    }

    /**
     * Zero shows the original-key text. For example, -3 gives "降 3 个半音" and 2 gives "升 2 个半音".
     */
    private String pitchText(int semitones) {
        if (semitones == 0) return tr("原调");
        return tr(semitones > 0 ? "升 " : "降 ") + Math.abs(semitones) + tr(" 个半音");
    }

    /**
     * Clears root and builds header, divider, scroll and content in that order. renderDetail and
     * renderLive add extra rows at positions that depend on this child order. The more button
     * appears only when a menu callback is given.
     */
    private void renderFrame(String title, String back, OpenMenu moreMenu) {
        root.removeAllViews();
        LinearLayout header = row();
        header.setPadding(dp(8), dp(6), dp(10), dp(6));
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The header's back button runs handleBack, so it behaves exactly like the system back
        // press.
        TextView backButton = Ui.action(activity, tr("‹ 返回"), back, this::handleBack);
        backButton.setTextColor(GOLD);
        header.addView(backButton, new LinearLayout.LayoutParams(dp(72), dp(48)));
        TextView titleView = label(title, 22, 0xFFF4EDDB, true);
        titleView.setPadding(dp(6), 0, dp(6), 0);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (moreMenu != null) {
            View more = Ui.iconButton(activity, "more", GOLD, 22, tr("管理敬拜单"), () -> {});
            Ui.clickable(more, () -> moreMenu.open(more));
            header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));
        View divider = new View(activity);
        divider.setBackgroundColor(0xFF2B3735);
        root.addView(divider, new LinearLayout.LayoutParams(MATCH, dp(1)));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // A height of 0 with weight 1 makes the scroll view take whatever height the header, any
        // action row and the navigation bar leave.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        content = column();
        content.setPadding(dp(16), dp(12), dp(16), dp(20));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
    }

    private View messageCard(String title, String body) {
        LinearLayout box = column();
        box.setPadding(dp(15), dp(13), dp(15), dp(13));
        box.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 15, activity));
        box.addView(label(title, 14, GOLD, true));
        TextView bodyText = label(body, 16, 0xFFF4EDDB, false);
        bodyText.setLineSpacing(dp(3), 1.05f);
        append(box, bodyText, 6);
        return box;
    }

    private LinearLayout dialogForm() {
        LinearLayout body = column();
        body.setPadding(dp(20), dp(9), dp(20), dp(11));
        return body;
    }

    /**
     * Adds a caption label and an edit field to parent, and returns the field. Multiline fields
     * grow to at most four lines.
     */
    private EditText field(LinearLayout parent, String caption, String value, int maxLength, boolean multiline) {
        append(parent, label(caption, 14, GOLD, true), 9);
        EditText edit = new EditText(activity);
        edit.setTextColor(0xFFF4EDDB);
        edit.setHintTextColor(0xFFA9B1A9);
        edit.setTextSize(16);
        edit.setSingleLine(!multiline);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiline) edit.setMaxLines(4);
        // The filter is set before setText, so the initial value is also cut to maxLength.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        edit.setText(value);
        edit.setContentDescription(caption);
        parent.addView(edit, new LinearLayout.LayoutParams(MATCH, WRAP));
        return edit;
    }

    /**
     * A null field, meaning a field that was never built, reads as "". All other input is trimmed.
     */
    private String text(EditText edit) {
        return edit == null ? "" : edit.getText().toString().trim();
    }

    /**
     * Buttons in a row share the width equally, with an 8dp gap before every button except the
     * first.
     */
    private void addAction(LinearLayout parent, String text, boolean primary, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(8);
        parent.addView(button(text, primary, action), params);
    }

    /**
     * Primary buttons have a gold fill with dark text. Secondary buttons have a dark fill with
     * gold text.
     */
    private TextView button(String text, boolean primary, Runnable action) {
        TextView view = Ui.action(activity, text, text, action);
        view.setTextSize(15);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        view.setTextColor(primary ? DEEP_GOLD : GOLD);
        Ui.bold(view);
        Ui.ripple(view, primary ? GOLD : 0xFF182122, 12);
        return view;
    }

    /**
     * Adds child at full width with a top margin given in dp.
     */
    private void append(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private TextView label(String value, int size, int color, boolean bold) {
        TextView view = Ui.text(activity, value, size, color);
        if (bold) Ui.bold(view);
        return view;
    }

    private LinearLayout row() { return new LinearLayout(activity); }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private int dp(int value) { return Ui.dp(activity, value); }

    private interface ReadTrack { void accept(Track value); }
    private interface ReadName { void accept(String value); }
    private interface ReadItem { void accept(WorshipPlans.Item value); }
    private interface OpenMenu { void open(View anchor); }

    /**
     * Keeps the full track list and a filtered list. Every position the ListView reports refers to
     * the filtered list.
     */
    private static final class TrackChoices extends BaseAdapter {
        private final Context context;
        private final List<Track> all;
        private final List<Track> shown = new ArrayList<>();

        TrackChoices(Context context, List<Track> tracks) {
            this.context = context;
            this.all = tracks;
            shown.addAll(tracks);
        }

        /**
         * Rebuilds the filtered list from the full list using Track.matches, then tells the list
         * to redraw.
         */
        void filter(String raw) {
            shown.clear();
            for (Track track : all) if (track.matches(raw)) shown.add(track);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return shown.size(); }
        @Override public Track getItem(int position) { return shown.get(position); }
        /**
         * The id is only the position within the filtered list, so it changes whenever the filter
         * changes.
         */
        @Override public long getItemId(int position) { return position; }

        /**
         * Reuses a recycled row when one is given and builds the two text views only for new rows.
         * Child 0 is always the title and child 1 the subtitle, which the code below depends on.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = convertView instanceof LinearLayout
                    ? (LinearLayout) convertView : new LinearLayout(context);
            if (!(convertView instanceof LinearLayout)) {
                view.setOrientation(LinearLayout.VERTICAL);
                view.setPadding(Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10));
                TextView title = Ui.text(context, "", 16, 0xFFF4EDDB);
                Ui.bold(title);
                Ui.singleLine(title);
                view.addView(title);
                TextView subtitle = Ui.text(context, "", 12, 0xFFA9B1A9);
                Ui.singleLine(subtitle);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
                params.topMargin = Ui.dp(context, 5);
                view.addView(subtitle, params);
            }
            // The subtitle shows the artist, plus the version when it is not empty.
            Track track = getItem(position);
            ((TextView) view.getChildAt(0)).setText(track.title);
            ((TextView) view.getChildAt(1)).setText(track.version.isEmpty()
                    ? track.artist : track.artist + " · " + track.version);
            return view;
        }
    }
}
