/*
 * Builds and drives a multitrack rehearsal screen in code: a header, a scrolling list of per-track
 * cards for the selected project, and a transport bar with status, a 0–10000 seek bar and a
 * play/pause button. User actions go through MultiTrackStore, which returns updated Project
 * objects that replace the project field. They then reach MultiTrackEngine through applyMix, load,
 * seekTo or unload, and render() rebuilds the cards while refreshTransport() syncs the controls.
 * Import is a two-step flow: pickAudio launches the system picker, the host forwards the result to
 * onActivityResult, and the copy runs on one background thread whose outcome is posted back to the
 * main thread. The host must also call onHostStart, onHostStop and close so the 250 ms progress
 * loop and the engine follow the activity lifecycle.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * All members are used on the main thread except closed and importGeneration, which are volatile
 * because the import worker reads them.
 */
final class MultiTrackScreen {

    /**
     * Request code for the picker; onActivityResult ignores every other code, so the host can
     * forward all its results here.
     */
    static final int IMPORT_REQUEST = 4820;

    private final Activity activity;
    private final MultiTrackStore store;
    private final MultiTrackEngine engine;
    /**
     * Every UI update from the worker and the progress loop goes through this handler, so close()
     * can drop all of them at once with removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so at most one import copies files at a time; close() shuts it down for
     * good.
     */
    private final ExecutorService importer =
            Executors.newSingleThreadExecutor();
    private final LinearLayout root;
    private final TextView projectName;
    private final LinearLayout projectActions;
    private final LinearLayout tracks;
    private final TextView status;
    private final SeekBar seek;
    private final TextView time;
    private final TextView play;
    /**
     * Self-rescheduling poll that refreshes the transport every 250 ms while the screen is open
     * and the host is started; clearing active or closed ends the chain at its next run.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (!closed && active) {
                refreshTransport();
                main.postDelayed(this, 250);
            }
        }
    };
    /**
     * Host hook for leaving the screen; requestClose runs it but never calls close() itself.
     */
    private final Runnable onClose;
    /**
     * The single dialog currently shown through show(); showing another dismisses this one first.
     */
    private AlertDialog dialog;
    /**
     * Project id captured when the picker launches, so the result goes into the project that was
     * current then; it is cleared on every picker result.
     */
    private String pendingProjectId;
    private MultiTrackStore.Project project;
    /**
     * Position in ms applied when the engine next loads this project, or at once if it is already
     * loaded; reset to 0 whenever the project or its track list changes.
     */
    private long queuedPosition;
    private volatile boolean closed;
    /**
     * dragging keeps refreshTransport from moving the seek bar under the user's finger; importing
     * disables most actions from the start of a copy until its posted result.
     */
    private boolean dragging, importing;
    // Bumped to invalidate any import that is still running.
    private volatile int importGeneration;
    /**
     * Handle to the running copy so close() and the cancel confirmation can interrupt it.
     */
    private Future<?> importTask;
    /**
     * Called just before playback starts; a no-op by default so togglePlayback can call it
     * unconditionally.
     */
    private Runnable onPlaybackStart = () -> {};
    /**
     * Whether the host is started; keep-screen-on and the progress loop both depend on it.
     */
    private boolean active = true;

    /**
     * Builds the whole view tree once; later only the track list is rebuilt by render(). The
     * engine receives refreshTransport as its callback so engine events update the controls. The
     * last selection is then restored from preferences and the progress loop started.
     */
    MultiTrackScreen(Activity activity, Runnable onClose) {
        this.activity = activity;
        this.onClose = onClose;
        store = new MultiTrackStore(activity);
        engine = new MultiTrackEngine(activity, this::refreshTransport);
        root = column();
        root.setBackgroundColor(0xFF0C1213);

        LinearLayout head = row();
        head.setPadding(dp(10), dp(5), dp(14), dp(4));
        head.addView(Ui.action(activity, "‹", tr("关闭多声部练习"),
                this::requestClose),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(tr("多声部练习"), 25, 0xFFF4EDDB);
        Ui.bold(title);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(Ui.action(activity, tr("工程"), tr("选择多声部工程"),
                this::chooseProject),
                new LinearLayout.LayoutParams(dp(64), dp(48)));
        root.addView(head);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll,
                new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout content = column();
        content.setPadding(dp(19), dp(12), dp(19), dp(22));
        scroll.addView(content,
                new FrameLayout.LayoutParams(-1, -2));
        TextView intro = text(tr("导入2–8个声部音频，统一播放和定位，分别调整独听、静音及音量。"),
                14, 0xFFA9B1A9);
        intro.setLineSpacing(dp(4), 1f);
        content.addView(intro);

        projectName = text("", 23, 0xFFF4EDDB);
        Ui.bold(projectName);
        add(content, projectName, 20);
        projectActions = row();
        projectActions.addView(button(tr("新建"),
                tr("新建多声部工程"), this::createProject), weight());
        projectActions.addView(button(tr("添加声部"),
                tr("导入多声部音频"), this::pickAudio), weight());
        projectActions.addView(button(tr("管理"),
                tr("管理当前多声部工程"), this::manageProject), weight());
        add(content, projectActions, 12);
        tracks = column();
        add(content, tracks, 16);
        TextView importNote = text(tr("请导入你有权使用的独立声部文件，本功能不会从视频提取声部。每轨≤200MiB，工程≤500MiB；混音会自动保留音量余量。"),
                12, 0xFFA9B1A9);
        importNote.setLineSpacing(dp(4), 1f);
        add(content, importNote, 18);
        TextView playerNote = text(tr("前台排练播放器：统一缓冲、定位并校正播放漂移，不用于专业采样级混音。离开页面、来电或断开耳机后会暂停全部声部。"),
                12, 0xFFA9B1A9);
        playerNote.setLineSpacing(dp(4), 1f);
        add(content, playerNote, 9);

        LinearLayout transport = column();
        transport.setPadding(dp(18), dp(12), dp(18), dp(14));
        transport.setBackground(Ui.rounded(0xFF182122, 18, activity));
        status = text("", 13, 0xFFA9B1A9);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        transport.addView(status);
        seek = new SeekBar(activity);
        // The seek bar works in ten-thousandths of the duration rather than milliseconds; for a
        // duration of 180000 ms, progress 5000 maps to 90000 ms.
        seek.setMax(10000);
        seek.setContentDescription(tr("多声部统一播放进度"));
        transport.addView(seek, new LinearLayout.LayoutParams(-1, dp(44)));
        time = text("0:00 / 0:00", 12, 0xFFA9B1A9);
        transport.addView(time);
        LinearLayout controls = row();
        controls.addView(button(tr("回到开头"),
                tr("全部声部回到开头"), () -> seek(0)), weight());
        play = button(tr("播放全部"),
                tr("播放全部声部"), this::togglePlayback);
        play.setTextSize(20);
        play.setTextColor(0xFF0C1213);
        play.setBackground(Ui.rounded(0xFFDEC18F, 14, activity));
        controls.addView(play, new LinearLayout.LayoutParams(0, dp(58), 2f));
        add(transport, controls, 8);
        root.addView(transport,
                new LinearLayout.LayoutParams(-1, -2));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags update the label here; programmatic progress comes from
            // refreshTransport, which sets the label itself. Example: duration 240000 ms and
            // progress 2500 shows 1:00 / 4:00.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (user) time.setText(format(duration() * p / 10000L)
                        + " / " + format(duration()));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            // The real seek happens once, on release; dragging is cleared first so the refresh
            // inside seek() may repaint the bar.
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                seek(duration() * s.getProgress() / 10000L);
            }
        });
        // Mode 0 is MODE_PRIVATE. If the stored id gives null, the first stored project is used,
        // or none when the store is empty.
        SharedPreferences prefs = activity.getSharedPreferences("multitrack_ui", 0);
        project = store.find(prefs.getString("selected", ""));
        if (project == null && !store.all().isEmpty()) project = store.all().get(0);
        render();
        main.post(progress);
    }

    View view() { return root; }

    void setOnPlaybackStart(Runnable action) {
        // A null action becomes a no-op, so callers can clear the hook.
        onPlaybackStart = action == null ? () -> {} : action;
    }

    /**
     * Ignored after close(). Removing any pending post before posting again keeps exactly one
     * progress loop running.
     */
    void onHostStart() {
        if (closed) return;
        active = true;
        engine.onHostStart();
        main.removeCallbacks(progress);
        main.post(progress);
    }

    /**
     * Also stops the poll and drops keep-screen-on until onHostStart runs again.
     */
    void onHostStop() {
        active = false;
        engine.onHostStop();
        root.setKeepScreenOn(false);
        main.removeCallbacks(progress);
    }

    /**
     * Intercepts back only during an import, where requestClose asks for confirmation; otherwise
     * returns false so the host handles back normally.
     */
    boolean handleBack() {
        if (!importing) return false;
        requestClose();
        return true;
    }

    /**
     * Idempotent teardown. Bumping importGeneration makes the worker's stop check and its posted
     * result treat a running import as stale, while cancel and shutdownNow interrupt the thread.
     * Clearing the handler drops any queued result and stops the poll before the engine is
     * released.
     */
    void close() {
        if (closed) return;
        closed = true;
        importGeneration++;
        if (importTask != null) importTask.cancel(true);
        importer.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        engine.close();
        root.setKeepScreenOn(false);
    }

    /**
     * Multi-select results arrive as ClipData and single picks through getData(). The pending id
     * is read and cleared before any early return so it cannot leak into a later result.
     */
    void onActivityResult(int request, int result, Intent data) {
        if (request != IMPORT_REQUEST || closed) return;
        String projectId = pendingProjectId;
        pendingProjectId = null;
        if (result != Activity.RESULT_OK || data == null || projectId == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // More than 8 picked files rejects the whole selection instead of importing a prefix.
            if (clip.getItemCount() > 8) {
                toast(tr("一次最多选择8个声部"));
                return;
            }
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                // Duplicate URIs are skipped, so the same file picked twice is imported once and
                // the success toast counts distinct files.
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            toast(tr("没有选择音频文件"));
            return;
        }
        // Playback is paused before copying; the engine is unloaded only if the import succeeds.
        engine.pause();
        importing = true;
        // Each import takes a new generation that the stop check and the posted result compare
        // against. Example: this import gets 3, the user confirms cancel making it 4, and the
        // worker's result is dropped.
        int generation = ++importGeneration;
        setBusy(true);
        status.setText(tr("正在复制并校验声部音频…"));
        importTask = importer.submit(() -> {
            MultiTrackStore.Project outcome;
            String failure = null;
            try {
                // The lambda is handed to the store as a stop check that turns true once the
                // screen closes or a newer generation starts.
                outcome = store.importTracks(projectId, uris,
                        () -> closed || generation != importGeneration);
            } catch (IOException | RuntimeException ex) {
                outcome = null;
                failure = ex.getMessage();
            }
            // Copied into effectively final locals because the posted lambda cannot capture the
            // reassigned outcome and failure variables.
            MultiTrackStore.Project imported = outcome;
            String message = failure;
            main.post(() -> {
                // Checked again on the main thread because the screen may have closed or the
                // import been superseded while the post was queued.
                if (closed || generation != importGeneration) return;
                importing = false;
                setBusy(false);
                if (imported != null) {
                    project = imported;
                    queuedPosition = 0;
                    // Unloading makes the next play reload with the new track list, starting from
                    // position 0.
                    engine.unload();
                    reopenAfterImport(imported);
                    toast(I18n.f("MultiTrackScreen", "已导入 %1$d 个声部", uris.size()));
                } else {
                    // render() rebuilds the cards from the unchanged project, and its refresh
                    // overwrites the status, so the failure message must be set after it.
                    render();
                    status.setText(message == null
                            ? tr("声部导入未完成，请重试")
                            : message);
                }
            });
        });
    }

    /**
     * Selects the imported project, saves it as the remembered selection and rebuilds the view.
     */
    private void reopenAfterImport(MultiTrackStore.Project imported) {
        project = imported;
        remember();
        render();
    }

    /**
     * Outside an import, leaves at once. During one, asks first; confirming bumps the generation
     * and interrupts the worker so its result is discarded, while dismissing keeps the import
     * running.
     */
    private void requestClose() {
        if (!importing) {
            onClose.run();
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle(tr("取消导入并返回？"))
                .setMessage(tr("尚未保存的暂存音频会被清理，原有工程保持可用。"))
                .setNegativeButton(tr("继续导入"), null)
                .setPositiveButton(tr("取消并返回"), (d, w) -> {
                    importGeneration++;
                    if (importTask != null) importTask.cancel(true);
                    onClose.run();
                }).create());
    }

    /**
     * Lists every project with its track count plus a final create entry; the create entry's index
     * equals all.size(), which tells the two apart. With no projects it opens the create dialog
     * directly.
     */
    private void chooseProject() {
        if (importing) return;
        List<MultiTrackStore.Project> all = store.all();
        if (all.isEmpty()) {
            createProject();
            return;
        }
        String[] names = new String[all.size() + 1];
        for (int i = 0; i < all.size(); i++) {
            names[i] = all.get(i).name + "  ·  "
                    + all.get(i).tracks.size() + tr("声部");
        }
        names[all.size()] = tr("+ 新建练习工程");
        show(new AlertDialog.Builder(activity).setTitle(tr("选择练习工程"))
                .setItems(names, (d, i) -> {
                    if (i == all.size()) createProject();
                    else {
                        // The chosen entry is re-read from the store by id, and the engine is
                        // unloaded first so the next play loads the new tracks.
                        engine.unload();
                        project = store.find(all.get(i).id);
                        queuedPosition = 0;
                        remember();
                        render();
                    }
                }).setNegativeButton(tr("取消"), null).create());
    }

    /**
     * The positive listener is attached after show() because the dialog creates its buttons only
     * then; replacing the default listener keeps the dialog open when store.create throws, showing
     * the message on the field.
     */
    private void createProject() {
        if (importing) return;
        EditText input = field(tr("工程名称"), "", 80);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("新建多声部工程")).setView(form(input))
                .setNegativeButton(tr("取消"), null).setPositiveButton(tr("创建"), null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                MultiTrackStore.Project created = store.create(input.getText().toString().trim());
                engine.unload();
                project = created;
                queuedPosition = 0;
                remember();
                render();
                dialog.dismiss();
            } catch (IOException e) { input.setError(e.getMessage()); }
        });
    }

    /**
     * Creates a project first when none is selected. The target id is stored before launch so
     * onActivityResult knows where to import, and it is cleared again if no picker exists.
     */
    private void pickAudio() {
        if (importing) return;
        if (project == null) {
            createProject();
            return;
        }
        if (project.tracks.size() >= 8) {
            toast(tr("每个工程最多8个声部"));
            return;
        }
        pendingProjectId = project.id;
        try {
            // OPEN_DOCUMENT with multiple selection returns content URIs, several of them through
            // ClipData.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("audio/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), IMPORT_REQUEST);
        } catch (ActivityNotFoundException e) {
            pendingProjectId = null;
            toast(tr("此设备没有音频文件选择器"));
        }
    }

    /**
     * Index 0 of the list is rename; any other index is delete.
     */
    private void manageProject() {
        if (importing || project == null) return;
        show(new AlertDialog.Builder(activity).setTitle(project.name)
                .setItems(new String[]{tr("重命名工程"), tr("删除工程")}, (d, i) -> {
                    if (i == 0) renameProject();
                    else removeProject();
                }).setNegativeButton(tr("取消"), null).create());
    }

    /**
     * The id is captured up front so the save targets the project open when the dialog appeared;
     * the renamed project replaces the field and goes to applyMix like other store updates.
     */
    private void renameProject() {
        if (project == null) return;
        String id = project.id;
        EditText input = field(tr("工程名称"), project.name, 80);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(tr("重命名工程"))
                .setView(form(input)).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存"), null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                MultiTrackStore.Project renamed = store.rename(id,
                        input.getText().toString().trim());
                project = renamed;
                engine.applyMix(renamed);
                render();
                dialog.dismiss();
            } catch (IOException e) { input.setError(e.getMessage()); }
        });
    }

    /**
     * The engine is unloaded before the store deletes the files, and remember() clears the saved
     * selection id.
     */
    private void removeProject() {
        if (project == null) return;
        String id = project.id;
        show(new AlertDialog.Builder(activity).setTitle(tr("删除这个练习工程？"))
                .setMessage(tr("仅删除 App 中的工程副本和导入声部，不删除文件选择器中的原文件。"))
                .setNegativeButton(tr("取消"), null).setPositiveButton(tr("删除"), (d, w) -> {
                    engine.unload();
                    try {
                        store.remove(id);
                        project = null;
                        queuedPosition = 0;
                        remember();
                        render();
                    } catch (IOException e) { toast(e.getMessage()); }
                }).create());
    }

    /**
     * Rebuilds only the project name and track cards. setBusy(importing) applies the current
     * enabled state to the new cards, and the transport is refreshed afterwards.
     */
    private void render() {
        if (closed) return;
        tracks.removeAllViews();
        projectName.setText(project == null ? tr("先创建一个练习工程") : project.name);
        if (project == null || project.tracks.isEmpty()) {
            TextView empty = text(tr(project == null
                    ? "点击“新建”，再选择声部音频。"
                    : "工程尚无声部，点击“添加声部”导入。"),
                    15, 0xFFA9B1A9);
            empty.setPadding(dp(14), dp(25), dp(14), dp(25));
            tracks.addView(empty);
        } else {
            for (MultiTrackStore.Track track : project.tracks) {
                tracks.addView(trackCard(track), top(10));
            }
        }
        setBusy(importing);
        refreshTransport();
    }

    /**
     * Listeners capture the track id and saveMix looks up current values at event time, so a card
     * stays usable after the project object is replaced.
     */
    private View trackCard(MultiTrackStore.Track track) {
        LinearLayout card = column();
        card.setPadding(dp(13), dp(13), dp(13), dp(12));
        card.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, activity));
        LinearLayout head = row();
        TextView name = text(track.name, 18, 0xFFF4EDDB);
        Ui.bold(name);
        head.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(button(tr("编辑"), tr("编辑声部 ") + track.name,
                () -> editTrack(track.id)), new LinearLayout.LayoutParams(dp(64), dp(44)));
        card.addView(head);
        add(card, text((track.role.isEmpty() ? tr("未设置声部角色")
                : track.role) + "  ·  "
                + format(track.durationMs), 12, 0xFFA9B1A9), 5);
        LinearLayout mix = row();
        CheckBox mute = new CheckBox(activity);
        mute.setText(tr("静音"));
        mute.setTextColor(0xFFF4EDDB);
        // Checked state is set before the listeners are attached, so building a card never
        // triggers saveMix.
        mute.setChecked(track.mute);
        mute.setContentDescription(tr("静音声部 ") + track.name);
        CheckBox solo = new CheckBox(activity);
        solo.setText(tr("独听"));
        solo.setTextColor(0xFFF4EDDB);
        solo.setChecked(track.solo);
        solo.setContentDescription(tr("独听声部 ") + track.name);
        mix.addView(mute, weight());
        mix.addView(solo, weight());
        TextView volumeValue = text(Math.round(track.volume * 100) + "%", 13, 0xFFDEC18F);
        mix.addView(volumeValue, new LinearLayout.LayoutParams(dp(58), -2));
        add(card, mix, 8);
        // A null argument to saveMix means keep the stored value, so each control changes only its
        // own field.
        mute.setOnCheckedChangeListener((b, c) -> saveMix(track.id, null, c, null));
        solo.setOnCheckedChangeListener((b, c) -> saveMix(track.id, null, null, c));

        SeekBar volume = new SeekBar(activity);
        volume.setMax(100);
        volume.setProgress(Math.round(track.volume * 100));
        volume.setContentDescription(tr("声部音量 ") + track.name);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the label and the engine preview change; nothing is stored
            // until release. Example: progress 75 previews a gain of 0.75.
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                if (!user) return;
                volumeValue.setText(progress + "%");
                engine.previewVolume(track.id, progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                // The value is saved first, pushing the new mix to the engine, and only then is
                // the preview ended.
                saveMix(track.id, s.getProgress() / 100f, null, null);
                engine.finishPreview();
            }
        });
        card.addView(volume, new LinearLayout.LayoutParams(-1, dp(40)));
        return card;
    }

    /**
     * Merges the one changed field with the track's current values and writes all three. On
     * failure render() rebuilds the cards so checkboxes and slider return to the stored state.
     * Example: unchecking mute on a track with volume 0.8 and solo off stores 0.8, false, false.
     */
    private void saveMix(String trackId, Float volume, Boolean mute, Boolean solo) {
        if (importing || project == null) return;
        MultiTrackStore.Track t = project.track(trackId);
        if (t == null) return;
        try {
            MultiTrackStore.Project updated = store.setMix(project.id, trackId,
                    volume == null ? t.volume : volume, mute == null ? t.mute : mute,
                    solo == null ? t.solo : solo);
            project = updated;
            engine.applyMix(updated);
        } catch (IOException e) { toast(e.getMessage()); render(); }
    }

    /**
     * Store errors show on the name field and keep the dialog open; the neutral button hands off
     * to a second confirmation instead of removing at once.
     */
    private void editTrack(String trackId) {
        if (importing || project == null || project.track(trackId) == null) return;
        MultiTrackStore.Track current = project.track(trackId);
        String projectId = project.id;
        EditText name = field(tr("声部名称"), current.name, 80);
        EditText role = field(tr("角色，例如高音／低音／器乐"), current.role, 40);
        LinearLayout fields = form(name);
        fields.addView(role);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(tr("编辑声部"))
                .setView(fields).setNegativeButton(tr("取消"), null)
                .setNeutralButton(tr("移除声部"), (d, w) -> confirmRemoveTrack(projectId, trackId))
                .setPositiveButton(tr("保存"), null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                MultiTrackStore.Project updated = store.renameTrack(projectId, trackId,
                        name.getText().toString().trim(), role.getText().toString().trim());
                project = updated;
                engine.applyMix(updated);
                render();
                dialog.dismiss();
            } catch (IOException e) { name.setError(e.getMessage()); }
        });
    }

    /**
     * The engine is unloaded before the copy is removed; the project id does not change, so the
     * saved selection stays valid.
     */
    private void confirmRemoveTrack(String projectId, String trackId) {
        show(new AlertDialog.Builder(activity).setTitle(tr("移除这个声部？"))
                .setMessage(tr("仅删除工程中导入的副本，原始文件保持不变。"))
                .setNegativeButton(tr("取消"), null).setPositiveButton(tr("移除"), (d, w) -> {
                    engine.unload();
                    try {
                        project = store.removeTrack(projectId, trackId);
                        queuedPosition = 0;
                        render();
                    } catch (IOException e) { toast(e.getMessage()); }
                }).create());
    }

    /**
     * Pauses if the engine wants to play. Otherwise requires two or more tracks, re-reads the
     * project, and loads the engine only when it holds another project or a different track set,
     * seeking to the queued position after loading. The stored mix is applied and the host hook
     * runs before play.
     */
    private void togglePlayback() {
        if (importing || closed) return;
        if (engine.wantsPlay()) {
            engine.pause();
            return;
        }
        if (project == null || project.tracks.size() < 2) {
            toast(tr("请先在工程中导入至少两个声部"));
            return;
        }
        try {
            MultiTrackStore.Project fresh = store.find(project.id);
            if (fresh == null) throw new IOException(tr("工程不可用，请重新选择"));
            project = fresh;
            if (!engine.projectId().equals(project.id)
                    || !loadedTracksMatch(project)) {
                engine.load(store, project);
                engine.seekTo(queuedPosition);
            }
            // Apply the stored mix even when the engine is already loaded.
            engine.applyMix(project);
            onPlaybackStart.run();
            engine.play();
            refreshTransport();
        } catch (IOException e) { toast(e.getMessage()); }
    }

    /**
     * Whether the tracks loaded in the engine still match the given project.
     */
    private boolean loadedTracksMatch(MultiTrackStore.Project candidate) {
        return engine.matches(candidate);
    }

    /**
     * Negative positions clamp to 0. The position is always kept in queuedPosition and sent to the
     * engine only when it has this project loaded; otherwise it applies at the next load.
     */
    private void seek(long position) {
        if (importing) return;
        queuedPosition = Math.max(0, position);
        if (project != null && engine.projectId().equals(project.id)) {
            engine.seekTo(queuedPosition);
        }
        refreshTransport();
    }

    /**
     * Uses the engine's duration when this project is loaded there and the stored project duration
     * otherwise.
     */
    private long duration() {
        if (project == null) return 0;
        return engine.projectId().equals(project.id)
                ? engine.durationMs() : project.durationMs();
    }

    /**
     * Central sync of the transport, called by the poll, the engine callback and most actions. The
     * null checks cover an engine callback that arrives during construction, before these fields
     * are assigned.
     */
    private void refreshTransport() {
        if (closed || status == null || play == null || seek == null
                || time == null) {
            return;
        }
        boolean loaded = project != null && project.id.equals(engine.projectId());
        boolean wantsPlay = loaded && engine.wantsPlay();
        // The screen stays on only while the host is started and playback is wanted.
        root.setKeepScreenOn(active && wantsPlay);
        // During an import the status keeps the copy message set in onActivityResult.
        if (!importing) {
            status.setText(loaded ? engine.status()
                    : tr(project == null ? "请选择或新建工程"
                    : "声部文件保存在本机，点击播放后统一开始"));
        }
        play.setText(tr(wantsPlay ? "暂停全部" : "播放全部"));
        play.setContentDescription(tr(wantsPlay ? "暂停全部声部"
                : "播放全部声部"));
        // Requires two or more tracks, matching the check in togglePlayback.
        play.setEnabled(!importing && project != null && project.tracks.size() >= 2);
        play.setAlpha(play.isEnabled() ? 1f : 0.45f);
        if (!dragging) {
            long duration = duration();
            long position = loaded ? engine.positionMs() : queuedPosition;
            // Position is scaled to 0–10000 and capped at 10000. Example: 45000 ms of 180000 ms
            // gives 2500. A zero duration gives 0 and avoids dividing by zero.
            seek.setProgress(duration > 0
                    ? (int) Math.min(10000, position * 10000 / duration) : 0);
            time.setText(format(position) + " / " + format(duration));
        }
        seek.setEnabled(!importing && duration() > 0);
    }

    /**
     * Writes the same preferences file and key the constructor reads, storing an empty id when no
     * project is selected and also removing the loaded key.
     */
    private void remember() {
        activity.getSharedPreferences("multitrack_ui", 0).edit()
                .putString("selected", project == null ? "" : project.id)
                .remove("loaded").apply();
    }

    /**
     * The transport refresh at the end gates play and seek on importing by itself.
     */
    private void setBusy(boolean busy) {
        enableChildren(projectActions, !busy);
        enableChildren(tracks, !busy);
        refreshTransport();
    }

    /**
     * Recursive so the checkboxes and sliders nested inside track cards are toggled too.
     */
    private static void enableChildren(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enableChildren(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * The dismiss listener clears the field only if it still holds this dialog, because dismissing
     * the old one here may fire after the field already holds the new one.
     */
    private void show(AlertDialog value) {
        if (dialog != null) dialog.dismiss();
        dialog = value;
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
    }

    /**
     * Single-line input capped at max characters by a length filter.
     */
    private EditText field(String hint, String value, int max) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(value);
        input.setTextColor(0xFFF4EDDB);
        input.setHintTextColor(0xFFA9B1A9);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        return input;
    }

    private LinearLayout form(View field) {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(9), dp(20), dp(8));
        box.addView(field);
        return box;
    }

    private TextView button(String label, String accessibility, Runnable action) {
        TextView b = Ui.action(activity, label, accessibility, action);
        b.setMinHeight(dp(48));
        return b;
    }

    private TextView text(String value, int sp, int color) {
        return Ui.text(activity, value, sp, color);
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(activity);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, -2, 1f);
    }

    private LinearLayout.LayoutParams top(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(dp);
        return lp;
    }

    private void add(LinearLayout parent, View view, int top) {
        parent.addView(view, top(top));
    }

    private int dp(float value) { return Ui.dp(activity, value); }

    /**
     * A null message, such as from an exception without one, falls back to a generic text.
     */
    private void toast(String message) {
        Toast.makeText(activity, message == null ? tr("操作未完成") : message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Locale.ROOT keeps the digits ASCII; negatives show 0:00 and minutes never roll into hours,
     * so 3725000 ms gives 62:05.
     */
    private static String format(long ms) {
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Passes the Chinese source text as the key together with this screen's name to I18n, which
     * supplies the displayed string.
     */
    private static String tr(String zh) { return I18n.t("MultiTrackScreen", zh); }
}
