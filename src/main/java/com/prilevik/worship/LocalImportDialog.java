/*
 * Builds and drives an AlertDialog that either imports a new local song from up to four picked
 * files (recording, backing, lyrics, score) or edits an existing song's title, artist and
 * attachments. show builds the form from a Bundle. select launches a picker for one slot, and the
 * result comes back through onActivityResult, which uses the request code to find the slot.
 * discard toggles pending removals in a bitmask, and importSong hands everything to LocalSongs,
 * which reports back through a completion callback. draft writes the same keys show reads, so
 * show(draft()) rebuilds the same form. The dialog and importing fields block re-entry: only one
 * form is open at a time, and nothing changes while a save is running.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class LocalImportDialog {
    /**
     * Callback that receives the resulting Track once an import or edit succeeds.
     */
    static interface Installed {
        void songImported(Track track);
    }

    /**
     * Base request code: slot i is requested as FIRST_REQUEST + i, and onActivityResult subtracts
     * it to get the slot back.
     */
    private static final int FIRST_REQUEST = 430;
    /**
     * Bit for each slot in removeMask. Slot 0 maps to 0, so the recording can never be flagged,
     * while backing, lyrics and score use bits 1, 2 and 4. For example, removing both lyrics and
     * score gives a mask of 6.
     */
    private static final int[] REMOVE_FLAGS = {0, 1, 2, 4};
    private final Activity activity;
    private final LocalSongs songs;
    private final Installed onImported;
    private final Installed onEdited;
    /**
     * These four arrays are parallel and indexed by slot (0 recording, 1 backing, 2 lyrics, 3
     * score), matching FILE_LABELS and FILE_TYPES. files holds newly picked URIs, while
     * existingFiles records attachments the edited song already has.
     */
    private final Uri[] files = new Uri[4];
    private final TextView[] pickers = new TextView[4];
    private final TextView[] attachmentActions = new TextView[4];
    private final boolean[] existingFiles = new boolean[4];
    /**
     * An empty id means import mode, and a non-empty id means editing that song; most branches
     * below test this.
     */
    private String editId = "";
    private int removeMask;
    private EditText title;
    private EditText artist;
    private AlertDialog dialog;
    private boolean importing;

    LocalImportDialog(Activity activity, LocalSongs songs, Installed onImported) {
        // With a single callback, the same listener receives both imported and edited songs.
        this(activity, songs, onImported, onImported);
    }

    LocalImportDialog(Activity activity, LocalSongs songs, Installed onImported, Installed onEdited) {
        this.activity = activity;
        this.songs = songs;
        this.onImported = onImported;
        this.onEdited = onEdited;
    }

    /**
     * Uses the stored original rather than the passed track, then opens the form through the same
     * Bundle path as a restore, with no files and an empty remove mask.
     */
    void showEdit(Track track) {
        Track original = songs.original(track.id);
        if (original == null) {
            Toast.makeText(activity, tr("找不到这首本地歌曲"), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle state = new Bundle();
        state.putString("editId", original.id);
        state.putString("title", original.title);
        state.putString("artist", original.artist);
        show(state);
    }

    /**
     * Does nothing while the form is open or a save is running. Lyric timing needs at least one
     * lyric line in the practice entry.
     */
    void showLyricTiming(Track track, PlaybackModel playback, Runnable open) {
        if (dialog != null || importing) return;
        PracticeResources.Entry entry = songs.practice(track.id);
        if (entry == null || entry.lines.isEmpty()) {
            Toast.makeText(activity, tr("请先在歌曲资料中添加歌词"), Toast.LENGTH_SHORT).show();
            return;
        }
        new LyricTimingDialog(activity, songs, track, entry.lines, playback, open, onEdited).show();
    }

    void show(Bundle saved) {
        if (dialog != null || importing) return;
        // A null bundle opens a blank import form.
        editId = saved == null ? "" : saved.getString("editId", "");
        boolean editing = !editId.isEmpty();
        // An edit id whose song no longer exists is rejected before any view is built.
        if (editing && songs.original(editId) == null) {
            Toast.makeText(activity, tr("找不到这首本地歌曲"), Toast.LENGTH_SHORT).show();
            return;
        }
        removeMask = saved == null ? 0 : saved.getInt("removeMask", 0);
        PracticeResources.Entry practice = editing ? songs.practice(editId) : null;
        // Slot 0 is not set because the recording is not offered in edit mode.
        existingFiles[1] = practice != null && !TextUtils.isEmpty(practice.backingId);
        existingFiles[2] = editing && songs.hasLyricsFile(editId);
        existingFiles[3] = practice != null && practice.scoreFile != null;

        ScrollView scroll = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(activity, 19);
        box.setPadding(side, Ui.dp(activity, 8), side, side);
        scroll.addView(box);

        title = field(box, tr(editing ? "歌名" : "歌名（选填）"), saved == null ? "" : saved.getString("title", ""));
        artist = field(box, tr("歌手或团队（选填）"), saved == null ? "" : saved.getString("artist", ""));

        // In edit mode the loop starts at 1, so pickers[0] and attachmentActions[0] stay null.
        // draft and onActivityResult use the same lower bound so they never touch slot 0 while
        // editing.
        for (int i = editing ? 1 : 0; i < files.length; i++) {
            String uri = saved == null ? null : saved.getString("file" + i);
            files[i] = uri == null ? null : Uri.parse(uri);
            final int index = i;
            TextView picker = Ui.action(activity, "", tr(FILE_LABELS[i]), () -> select(index));
            picker.setGravity(Gravity.CENTER_VERTICAL);
            picker.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 10), 0);
            picker.setTextColor(0xffdec18f);
            picker.setMinHeight(Ui.dp(activity, 49));
            // A long press acts as the remove/undo action. discard returns true only when it
            // changed something, which consumes the event.
            picker.setOnLongClickListener(view -> discard(index));
            Ui.ripple(picker, 0xff182122, 12);
            LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pickerLp.topMargin = Ui.dp(activity, 8);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(picker, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView removeAction = Ui.action(activity, tr("移除"),
                    tr("移除") + " " + tr(FILE_LABELS[i]), () -> discard(index));
            removeAction.setTextSize(13);
            removeAction.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
            line.addView(removeAction, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 48)));
            box.addView(line, pickerLp);
            pickers[i] = picker;
            attachmentActions[i] = removeAction;
            // Called only after both views exist, because it sets the picker text as well as the
            // action's label and visibility.
            updateLabel(i);
        }
        TextView note = Ui.text(activity, editing ? tr("点击已附加的文件可替换。") :
                tr("选一份原唱录音，可以同时附加伴奏、歌词和歌谱。"), 12, 0xffa9b1a9);
        note.setPadding(0, Ui.dp(activity, 10), 0, 0);
        box.addView(note);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(editing ? tr("编辑歌曲资料") : tr("导入本地歌曲"))
                .setView(scroll)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(editing ? tr("保存") : tr("导入"), null)
                .create();
        // Clearing dialog on dismiss is what lets show and showLyricTiming run again, and it makes
        // draft and onActivityResult ignore later calls.
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
        // Keep initial focus on the container rather than on a text field.
        box.setFocusableInTouchMode(true);
        box.requestFocus();
        // The positive listener is attached after show, when getButton returns a button. Replacing
        // it bypasses AlertDialog's automatic dismiss, so failed validation leaves the form open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> importSong());
    }

    /**
     * Returns null when no form is open; whenever dialog is non-null, title and artist exist. URIs
     * are stored as strings and parsed again by show.
     */
    Bundle draft() {
        if (dialog == null) return null;
        Bundle state = new Bundle();
        state.putString("title", title.getText().toString());
        state.putString("artist", artist.getText().toString());
        state.putString("editId", editId);
        state.putInt("removeMask", removeMask);
        for (int i = editId.isEmpty() ? 0 : 1; i < files.length; i++) {
            if (files[i] != null) state.putString("file" + i, files[i].toString());
        }
        return state;
    }

    void onActivityResult(int request, int result, Intent data) {
        // Cancelled picks are ignored, and so are request codes outside this dialog's range,
        // because they give an index out of bounds; slot 0 is also rejected while editing.
        // Example: request 432 gives index 2, the lyrics slot.
        int index = request - FIRST_REQUEST;
        if (dialog == null || index < (editId.isEmpty() ? 0 : 1) || index >= files.length
                || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        files[index] = data.getData();
        updateLabel(index);
    }

    private EditText field(LinearLayout box, String label, String value) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Caps both text fields at 140 characters.
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
        field.setTextSize(15);
        field.setHint(label);
        field.setText(value);
        box.addView(field);
        return field;
    }

    private void select(int index) {
        if (importing) return;
        try {
            // Encoding the slot in the request code tells onActivityResult which slot the chosen
            // file belongs to.
            activity.startActivityForResult(LocalSongs.picker(FILE_TYPES[index]),
                    FIRST_REQUEST + index);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, tr("找不到可选择文件的应用"), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateLabel(int index) {
        // The label chooses in order: a newly picked file shows its display name; otherwise an
        // existing attachment shows either pending-removal or replace text; otherwise it prompts
        // the user to choose a file.
        boolean pendingRemoval = (removeMask & REMOVE_FLAGS[index]) != 0;
        String name = files[index] == null ? tr(existingFiles[index]
                ? pendingRemoval ? "将移除" : "已附加，点击替换" : "选择文件") :
                LocalSongs.displayName(activity, files[index]);
        // Fallback when the resolver yields no display name.
        if (name.isEmpty()) name = tr("已选文件");
        pickers[index].setText(tr(FILE_LABELS[index]) + " · " + name);
        pickers[index].setContentDescription(tr(FILE_LABELS[index]) + "，" + name);
        // The side action is hidden for slot 0 and for slots with neither a new pick nor an
        // existing attachment.
        attachmentActions[index].setVisibility(index != 0 && (existingFiles[index]
                || files[index] != null) ? View.VISIBLE : View.GONE);
        // The action label means undo for a new pick, restore for a pending removal, or remove for
        // an existing attachment.
        String action = tr(files[index] != null ? "撤销" : (pendingRemoval ? "恢复" : "移除"));
        attachmentActions[index].setText(action);
        attachmentActions[index].setContentDescription(action + " " + tr(FILE_LABELS[index]));
    }

    /**
     * Works in two steps: a newly picked file is dropped first, which reveals any existing
     * attachment again. After that, each press flips the slot's removal bit with XOR. Example:
     * with existing lyrics, the mask goes 0, then 2, then back to 0.
     */
    private boolean discard(int index) {
        if (importing || index == 0 || (files[index] == null && !existingFiles[index])) {
            return false;
        }
        if (files[index] != null) files[index] = null;
        else removeMask ^= REMOVE_FLAGS[index];
        updateLabel(index);
        return true;
    }

    private void importSong() {
        if (importing) return;
        boolean editing = !editId.isEmpty();
        // Import requires a recording. Edit requires a non-blank title, because the title is
        // optional only on import.
        if (!editing && files[0] == null) {
            Toast.makeText(activity, tr("请先选择原唱或录音"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (editing && title.getText().toString().trim().isEmpty()) {
            title.setError(tr("请输入歌名"));
            return;
        }
        // The flag, the disabled buttons and setCancelable(false) keep the form frozen until the
        // completion callback runs.
        importing = true;
        AlertDialog current = dialog;
        current.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        current.getButton(AlertDialog.BUTTON_POSITIVE).setText(editing ? tr("正在保存…") : tr("正在导入…"));
        current.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        current.setCancelable(false);
        // Clears the flag first, so the controller stays usable even if the activity has gone. On
        // success it dismisses the form and notifies the matching callback; on failure it
        // re-enables the buttons and keeps the inputs so the user can retry.
        LocalSongs.Completion done = (imported, message) -> {
            importing = false;
            // A null dialog means the form was dismissed while the save was running.
            if (activity.isFinishing() || activity.isDestroyed() || dialog == null) return;
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            AlertDialog finished = dialog;
            if (imported != null) {
                finished.dismiss();
                (editing ? onEdited : onImported).songImported(imported);
                return;
            }
            finished.setCancelable(true);
            finished.getButton(AlertDialog.BUTTON_POSITIVE).setText(editing ? tr("保存") : tr("导入"));
            finished.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            finished.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        };
        // Edit passes no recording but does pass removeMask; import passes all four slots and no
        // mask.
        if (editing) {
            songs.editSong(editId, title.getText().toString(), artist.getText().toString(),
                    files[1], files[2], files[3], removeMask, done);
        } else {
            songs.importSong(title.getText().toString(), artist.getText().toString(),
                    files[0], files[1], files[2], files[3], done);
        }
    }

    /**
     * Every user-visible string is looked up through I18n under this class's key.
     */
    private static String tr(String text) {
        return I18n.t("LocalImportDialog", text);
    }

    /**
     * Labels and picker kinds indexed by slot, in the same order as files.
     */
    private static final String[] FILE_LABELS = {"原唱或录音", "伴奏", "歌词（LRC 或 TXT）",
            "歌谱（PDF、JPG 或 PNG）"};
    private static final LocalSongs.Kind[] FILE_TYPES = {LocalSongs.Kind.AUDIO,
            LocalSongs.Kind.AUDIO, LocalSongs.Kind.LYRICS, LocalSongs.Kind.SCORE};
}
