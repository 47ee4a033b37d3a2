/*
 * Backs up, restores and shares the user's music library: favorites, playlists, worship plans,
 * score annotations, song links, chords and, in full backups, local song files and practice takes.
 * Dialogs collect choices, the system document picker supplies a destination or source, and
 * onActivityResult routes the result to an export or import running on the single FILES thread.
 * Worker results return to the UI thread through completed, which clears the shared busy flag that
 * blocks overlapping operations. Track references remembered from earlier imports are persisted
 * and later reconnected to matching local tracks whenever the catalog changes or an import is
 * applied.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortableLibrary {
    /**
     * Looks up the display string for the given source text under this class's translation scope.
     */
    private static String tr(String source) { return I18n.t("PortableLibrary", source); }

    interface TrackSource { List<Track> tracks(); }
    interface TrackLookup { Track find(String id); }

    /**
     * Preference key for the JSON array of remembered track references, loaded in the constructor
     * and written by savePortableState.
     */
    private static final String REFERENCES = "portable_track_references_v1";
    private static final String FAVORITES = "favorites";
    /**
     * Holds the lyric checkbox choice between launching the save picker and receiving its result,
     * because the dialog's checkbox is gone by the time onActivityResult runs.
     */
    private static final String PENDING_LYRICS = "portable_pending_backup_lyrics";
    private static final String PENDING_TAKES = "portable_pending_backup_takes";
    /**
     * Request codes for the three document-picker launches; onActivityResult ignores any other
     * code, so the host can forward every result here.
     */
    private static final int EXPORT_REQUEST = 610;
    private static final int RESTORE_REQUEST = 611;
    private static final int FULL_EXPORT_REQUEST = 612;
    /**
     * A single worker thread runs every file job in submission order, so a queued close of a
     * prepared backup always runs after work submitted before it.
     */
    private static final Executor FILES = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final SharedPreferences preferences;
    private final MyPlaylists playlists;
    private final WorshipPlans plans;
    private final LocalSongs localSongs;
    private final PracticeResources practice;
    private final TrackSource source;
    private final TrackLookup lookup;
    private final Set<String> favorites;
    private final Runnable onImported;
    /**
     * References keyed by track id for tracks seen in imported or shared packages, kept in
     * insertion order; they give titles for tracks missing from the catalog and carry local lyric
     * lines to restore.
     */
    private final Map<String, PortablePackage.Reference> rememberedTracks = new LinkedHashMap<>();
    /**
     * Ids whose lyric restore is in flight, so repeated restoreLyrics calls don't start a second
     * restore for the same id.
     */
    private final Set<String> restoringLyrics = new HashSet<>();
    /**
     * True while a share, export or import is running or awaiting confirmation; it is read and
     * written on the UI thread.
     */
    private boolean busy;
    private AlertDialog progressDialog;
    private TextView progressLabel;
    /**
     * Elapsed-realtime time of the last progress label update, used to throttle updates from the
     * worker thread.
     */
    private long lastProgress;

    PortableLibrary(Activity activity, SharedPreferences preferences,
                    MyPlaylists playlists, WorshipPlans plans, LocalSongs localSongs,
                    PracticeResources practice, TrackSource source, TrackLookup lookup,
                    Set<String> favorites, Runnable onImported) {
        this.activity = activity;
        this.preferences = preferences;
        this.playlists = playlists;
        this.plans = plans;
        this.localSongs = localSongs;
        this.practice = practice;
        this.source = source;
        this.lookup = lookup;
        this.favorites = favorites;
        this.onImported = onImported;
        // A missing preference parses as an empty array, so a first run starts with no remembered
        // tracks.
        try {
            rememberedTracks.putAll(PortablePackage.readReferences(
                    new JSONArray(preferences.getString(REFERENCES, "[]"))));
        } catch (JSONException ignored) {
            // A corrupt reference cache is ignored.
        }
    }

    /**
     * Refuses to open while another operation is busy or the activity is finishing; choice 0 is a
     * plain backup, 1 a full backup, anything else picks a file to restore.
     */
    void showOptions() {
        if (!canStart()) return;
        new AlertDialog.Builder(activity)
                .setTitle(tr("备份与恢复"))
                .setItems(new String[]{
                    tr("导出备份"),
                    tr("导出完整备份（含本地文件）"),
                    tr("恢复备份或导入分享")
                }, (dialog, which) -> {
                    if (which == 0) showBackupOptions();
                    else if (which == 1) showFullBackupOptions();
                    else pickPackage();
                })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    boolean isBusy() { return busy; }

    /**
     * Shares a single playlist with no plans; favorites are never included in a share.
     */
    void sharePlaylist(MyPlaylists.Playlist playlist) {
        showShareOptions("playlist", playlist.name(), playlists.exportJson(playlist),
                new JSONArray());
    }

    void sharePlan(String planId) {
        // If the export doesn't yield exactly one plan, nothing is shared and no message is shown.
        JSONArray exported = plans.exportJson(planId);
        if (exported.length() != 1) return;
        showShareOptions("plan", exported.optJSONObject(0).optString("name"),
                new JSONArray(), exported);
    }

    /**
     * Returns the remembered title for a track, or an empty string when no reference has been seen
     * for that id.
     */
    String trackTitle(String trackId) {
        PortablePackage.Reference remembered = rememberedTracks.get(trackId);
        return remembered == null ? "" : remembered.title;
    }

    void onActivityResult(int request, int resultCode, Intent data) {
        if (request != EXPORT_REQUEST && request != FULL_EXPORT_REQUEST
                && request != RESTORE_REQUEST) return;
        // The pending lyric flag is read and cleared before the result code is checked, so a
        // cancelled save picker never leaves a stale choice for the next export.
        boolean exportLyrics = request == EXPORT_REQUEST
                && preferences.getBoolean(PENDING_LYRICS, false);
        if (request == EXPORT_REQUEST) preferences.edit().remove(PENDING_LYRICS).apply();
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (request == EXPORT_REQUEST) {
            exportBackup(data.getData(), exportLyrics);
        } else if (request == FULL_EXPORT_REQUEST) {
            // The takes choice defaults to included when no pending value was stored.
            boolean includeTakes = preferences.getBoolean(PENDING_TAKES, true);
            preferences.edit().remove(PENDING_TAKES).apply();
            exportFullBackup(data.getData(), includeTakes);
        } else {
            importFile(data.getData());
        }
    }

    /**
     * Called when the track catalog changes; only an actual reconnection triggers a save and
     * refresh, while lyric restore is tried every time because newly added local tracks may now be
     * able to receive lines.
     */
    void onCatalogChanged() {
        Map<String, String> replacements = replacements();
        if (!replacements.isEmpty()) {
            reconnectTracks(replacements);
            savePortableState();
            onImported.run();
        }
        restoreLyrics();
    }

    /**
     * Both buttons compose a new package from the same exported JSON, differing only in whether
     * the result is sent as text or as a cached JSON file.
     */
    private void showShareOptions(String kind, String label,
                                  JSONArray exportedPlaylists, JSONArray exportedPlans) {
        if (!canStart()) return;
        CheckBox includeLyrics = lyricOption();
        String title = "playlist".equals(kind) ? tr("分享歌单") : tr("分享敬拜单");
        LinearLayout content = options(tr("分享诗歌顺序、敬拜提示和原站歌词链接。接收者可查看文字，也可导入赞美之声。"), includeLyrics);
        new AlertDialog.Builder(activity)
                .setTitle(title).setView(content)
                .setNegativeButton(tr("取消"), null)
                .setNeutralButton(tr("分享文字"), (dialog, which) -> share(compose(kind, label,
                        exportedPlaylists, exportedPlans, new JSONArray(), includeLyrics.isChecked()), false))
                .setPositiveButton(tr("分享文件"), (dialog, which) -> share(compose(kind, label,
                        exportedPlaylists, exportedPlans, new JSONArray(), includeLyrics.isChecked()), true))
                .show();
    }

    private void showBackupOptions() {
        CheckBox includeLyrics = lyricOption();
        LinearLayout content = options(tr("备份收藏、歌单、敬拜单和歌谱标注。本地录音和原始歌谱请另外保留。"), includeLyrics);
        new AlertDialog.Builder(activity)
                .setTitle(tr("导出备份")).setView(content)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("选择保存位置"), (dialog, which) -> {
                    // The choice goes into preferences instead of a field so it survives until the
                    // picker returns.
                    preferences.edit().putBoolean(PENDING_LYRICS, includeLyrics.isChecked()).apply();
                    // Locale.ROOT keeps the date digits and format independent of the device
                    // locale in the suggested file name.
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                    startDocument(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                            .putExtra(Intent.EXTRA_TITLE, "PraiseVoice-Backup-" + date + ".json"), EXPORT_REQUEST);
                })
                .show();
    }

    private void showFullBackupOptions() {
        // Practice takes are included by default; a full backup always includes local lyrics, so
        // only the takes choice is offered.
        CheckBox includeTakes = new CheckBox(activity);
        includeTakes.setText(tr("包含练唱录音"));
        includeTakes.setChecked(true);
        LinearLayout content = options(tr("保存已导入的原唱、伴奏、歌词、歌谱、手写标注、歌单和敬拜资料。"), includeTakes);
        new AlertDialog.Builder(activity)
                .setTitle(tr("导出完整备份")).setView(content)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("选择保存位置"), (dialog, which) -> {
                    preferences.edit().putBoolean(PENDING_TAKES, includeTakes.isChecked()).apply();
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                    startDocument(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, "PraiseVoice-Full-Backup-" + date + ".zip"), FULL_EXPORT_REQUEST);
                })
                .show();
    }

    /**
     * The lyric box starts unchecked, so lyrics of local songs are left out unless the user opts
     * in.
     */
    private CheckBox lyricOption() {
        CheckBox option = new CheckBox(activity);
        option.setText(tr("包含我添加的本地歌词"));
        return option;
    }

    private LinearLayout options(String help, CheckBox option) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 9),
                Ui.dp(activity, 18), 0);
        content.addView(Ui.text(activity, help, 14, Color.rgb(169, 177, 169)));
        content.addView(option);
        return content;
    }

    private void pickPackage() {
        startDocument(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), RESTORE_REQUEST);
    }

    /**
     * A device with no document picker gets a toast instead of a crash.
     */
    private void startDocument(Intent intent, int request) {
        try { activity.startActivityForResult(intent, request); }
        catch (ActivityNotFoundException error) { toast(tr("找不到系统文件选择器")); }
    }

    /**
     * Builds a package and fills its reference map after construction, because the track ids come
     * from the package's own playlists, plans and favorites.
     */
    private PortablePackage compose(String kind, String label,
                                    JSONArray exportedPlaylists, JSONArray exportedPlans,
                                    JSONArray exportedFavorites, boolean includeLocalLyrics) {
        Map<String, PortablePackage.Reference> references = new LinkedHashMap<>();
        PortablePackage portable = new PortablePackage(kind, label, exportedPlaylists,
                exportedPlans, exportedFavorites, references);
        // A track absent from the catalog keeps its remembered reference, stripped of lyric lines
        // unless local lyrics were requested; an id with neither a track nor a remembered
        // reference gets no reference.
        for (String id : portable.trackIds()) {
            Track track = lookup.find(id);
            if (track == null) {
                PortablePackage.Reference remembered = rememberedTracks.get(id);
                if (remembered != null) {
                    references.put(id, includeLocalLyrics
                            ? remembered : remembered.withoutLyrics());
                }
                continue;
            }
            // A local track's practice entry is consulted only when local lyrics are included. For
            // example, a local track exported without lyrics gets an empty lyrics URL and no
            // lines, while a non-local track always carries its lyrics URL but never lines.
            PracticeResources.Entry resource = (!track.local || includeLocalLyrics)
                    ? practice.find(track.id) : null;
            String lyricsUrl = resource == null ? "" : resource.lyricsUrl;
            List exportedLines = Collections.emptyList();
            if (track.local && includeLocalLyrics && resource != null
                    && !resource.lines.isEmpty()) {
                exportedLines = new ArrayList<>(resource.lines);
            }
            references.put(id, new PortablePackage.Reference(id, track.title,
                    track.artist, track.local, lyricsUrl, exportedLines));
        }
        return portable;
    }

    private void share(PortablePackage portable, boolean asFile) {
        // Building the text and writing the file run on the worker thread; busy stays set until
        // completed posts the outcome back to the UI thread.
        if (!canStart()) return;
        busy = true;
        FILES.execute(() -> {
            try {
                String text = portable.shareText();
                String fileName = "playlist".equals(portable.kind)
                        ? "PraiseVoice-Setlist.json" : "PraiseVoice-ServicePlan.json";
                // A file URI is produced only for file shares; a null URI makes startShare send
                // plain text.
                Uri uri = asFile ? PortableShareProvider.cache(activity, fileName,
                        portable.write()) : null;
                completed(() -> startShare(portable.label, text, uri));
            } catch (IOException | JSONException | RuntimeException error) {
                completed(() -> toast(tr("无法准备分享文件，请缩小分享内容后重试")));
            }
        });
    }

    private void startShare(String label, String text, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(uri == null ? "text/plain" : "application/json")
                .putExtra(Intent.EXTRA_SUBJECT, label)
                .putExtra(Intent.EXTRA_TEXT, text);
        // The clip data together with the read-grant flag lets the receiving app open the cached
        // content URI.
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClipData(ClipData.newRawUri("PraiseVoice", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(Intent.createChooser(intent,
                    I18n.f("PortableLibrary", "分享「%1$s」", label)));
        } catch (ActivityNotFoundException error) {
            toast(tr("找不到可分享的应用"));
        }
    }

    /**
     * The package is composed on the UI thread from the in-memory collections; the favorites set
     * is copied into a list so later changes to it don't reach the export.
     */
    private void exportBackup(Uri destination, boolean includeLocalLyrics) {
        if (!canStart()) return;
        PortablePackage backup = compose("backup", tr("赞美之声备份"),
                playlists.exportJson(), plans.exportJson(), new JSONArray(new ArrayList<>(favorites)),
                includeLocalLyrics);
        busy = true;
        FILES.execute(() -> {
            try {
                // Annotations, song links and chords are read synchronously on the worker thread
                // and attached before the package is serialized.
                byte[] bytes = backup.withAnnotations(ScoreAnnotations.exportSync(activity))
                        .withTools(SongLinks.exportSync(activity), ChordStore.exportSync(activity)).write();
                // Mode "w" opens the chosen document for writing; a null stream is turned into an
                // IOException so it reaches the same failure toast.
                try (OutputStream output = activity.getContentResolver()
                        .openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException("Backup destination is unavailable");
                    output.write(bytes);
                }
                completed(() -> toast(tr("备份已保存")));
            } catch (IOException | JSONException | RuntimeException error) {
                completed(() -> toast(tr("无法保存备份，请检查存储空间或选择其他位置")));
            }
        });
    }

    private void importFile(Uri source) {
        if (!canStart()) return;
        busy = true;
        showProgress(tr("正在检查备份…"));
        FILES.execute(() -> {
            // The same file picker accepts both kinds of file, so the type is detected from the
            // content instead of the name or MIME type.
            try (InputStream raw = activity.getContentResolver().openInputStream(source)) {
                if (raw == null) throw new IOException("Portable file is unavailable");
                PushbackInputStream input = new PushbackInputStream(raw, 4);
                byte[] signature = new byte[4];
                int read = 0;
                // A single read may return fewer bytes than requested, so reading repeats until
                // four bytes arrive or the stream ends.
                while (read < signature.length) {
                    int next = input.read(signature, read, signature.length - read);
                    if (next < 0) break;
                    read += next;
                }
                // Pushing back the peeked bytes lets either reader see the stream from its first
                // byte.
                if (read > 0) input.unread(signature, 0, read);
                // A ZIP header marks a full backup; anything else is a portable package.
                if (read == 4 && signature[0] == 'P' && signature[1] == 'K'
                        && signature[2] == 3 && signature[3] == 4) {
                    // The full-backup path doesn't use completed: busy stays set through the
                    // confirmation dialog and is cleared only when the user cancels or the install
                    // finishes.
                    FullBackup.Prepared prepared = FullBackup.read(activity, input, this::progress);
                    activity.runOnUiThread(() -> {
                        hideProgress();
                        if (alive()) confirmFullImport(prepared);
                        else {
                            busy = false;
                            FILES.execute(prepared::close);
                        }
                    });
                    return;
                }
                PortablePackage portable = PortablePackage.read(input);
                completed(() -> confirmImport(portable));
            } catch (IOException | JSONException | RuntimeException error) {
                completed(() -> toast(tr("无法打开此文件，请选择赞美之声备份或分享文件")));
            }
        });
    }

    /**
     * A full backup is first built in a temporary file and then copied to the chosen destination;
     * the finally block deletes the temporary file on success or failure.
     */
    private void exportFullBackup(Uri destination, boolean includeTakes) {
        if (!canStart()) return;
        PortablePackage backup = compose("backup", tr("赞美之声完整备份"),
                playlists.exportJson(), plans.exportJson(), new JSONArray(new ArrayList<>(favorites)),
                true);
        busy = true;
        showProgress(tr("正在准备完整备份…"));
        FILES.execute(() -> {
            File temporary = null;
            try {
                temporary = FullBackup.create(activity, localSongs,
                        backup.withAnnotations(ScoreAnnotations.exportSync(activity))
                                .withTools(SongLinks.exportSync(activity), ChordStore.exportSync(activity)),
                        includeTakes, this::progress);
                // Progress updates from the worker are throttled by progress, so this label can be
                // skipped if it arrives within 180 ms of the previous one.
                progress(tr("正在保存完整备份…"));
                try (FileInputStream input = new FileInputStream(temporary);
                     OutputStream output = activity.getContentResolver()
                             .openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException("Backup destination unavailable");
                    // The temporary file is copied in 64 KiB chunks instead of being loaded into
                    // memory.
                    byte[] buffer = new byte[65_536];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, read);
                    }
                }
                completed(() -> toast(tr("完整备份已保存")));
            } catch (IOException | JSONException | RuntimeException error) {
                completed(() -> toast(tr("无法保存完整备份，请检查存储空间或更换保存位置")));
            } finally {
                if (temporary != null) temporary.delete();
            }
        });
    }

    /**
     * The summary counts come from the prepared backup before anything is installed.
     */
    private void confirmFullImport(FullBackup.Prepared prepared) {
        String message = prepared.songCount + tr(" 首本地歌曲、") + prepared.takeCount
                + tr(" 段练唱录音、") + prepared.projectCount
                + tr(" 个多声部工程、") + prepared.data.playlists.length()
                + tr(" 个歌单和 ") + prepared.data.plans.length() + tr(" 份敬拜单。");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("恢复完整备份")).setMessage(message)
                .setNegativeButton(tr("取消"), (ignored, which) -> {
                    busy = false;
                    FILES.execute(prepared::close);
                })
                .setPositiveButton(tr("合并到我的音乐"), (ignored, which) -> installFullImport(prepared))
                .create();
        // Dismissing with back or a tap outside ends up here, so busy is cleared and the prepared
        // backup is closed the same way as with the negative button.
        dialog.setOnCancelListener(ignored -> {
            busy = false;
            FILES.execute(prepared::close);
        });
        dialog.show();
    }

    /**
     * Runs after the user confirms; busy is still set from importFile and is cleared by completed.
     */
    private void installFullImport(FullBackup.Prepared prepared) {
        showProgress(tr("正在恢复本地文件…"));
        FILES.execute(() -> {
            try {
                // Computes the annotation merge without storing it, so a conflicting annotation
                // set fails with IOException before any files are installed; applyImport writes
                // the merge later.
                if (prepared.data.annotations.length() != 0) {
                    mergedAnnotations(prepared.data.annotations);
                }
                PracticeBackup.merged(activity, prepared.data);
                // The install returns a map from old track ids in the backup to the ids the
                // installed files received, which is applied to the package data and to every
                // reference.
                Map<String, String> replacements = prepared.install(activity, localSongs, this::progress);
                remapPackage(prepared.data, replacements);
                Map<String, PortablePackage.Reference> references = new LinkedHashMap<>();
                for (PortablePackage.Reference reference : prepared.data.references.values()) {
                    String id = mapped(replacements, reference.id);
                    references.put(id, reference.withId(id));
                }
                // The package is rebuilt with the remapped reference map; the remaining JSON
                // objects were already remapped in place.
                PortablePackage portable = new PortablePackage(prepared.data.kind, prepared.data.label,
                        prepared.data.playlists, prepared.data.plans, prepared.data.favorites,
                        references, prepared.data.annotations, prepared.data.songLinks,
                        prepared.data.chordDocuments);
                // The catalog reloads first so that applyImport finds the newly installed tracks
                // when counting missing ones and reconnecting references.
                completed(() -> {
                    localSongs.reloadAfterBackup();
                    onImported.run();
                    applyImport(portable);
                });
            } catch (IOException | JSONException | RuntimeException error) {
                completed(() -> toast(tr("完整备份恢复失败，请检查手机空间后重试")));
            } finally {
                // The prepared backup is closed on the worker thread once the package has been
                // built, whether or not the install succeeded.
                prepared.close();
            }
        });
    }

    /**
     * Importing a plain package copies no media; tracks that are missing locally keep their
     * references and can be reconnected later.
     */
    private void confirmImport(PortablePackage portable) {
        String message = portable.playlists.length() + tr(" 个歌单、") + portable.plans.length()
                + tr(" 份敬拜单、") + portable.favorites.length() + tr(" 首收藏、")
                + portable.annotations.length() + tr(" 笔歌谱标注、") + portable.songLinks.length()
                + tr(" 条音源匹配和 ") + portable.chordDocuments.optJSONArray("documents").length()
                + tr(" 份和弦。缺少的本地录音可稍后重新导入。");
        new AlertDialog.Builder(activity)
                .setTitle(I18n.f("PortableLibrary", "导入「%1$s」", portable.label)).setMessage(message)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("合并到我的音乐"), (dialog, which) -> applyImport(portable))
                .show();
    }

    private void applyImport(PortablePackage portable) {
        try {
            // Annotation merging comes first, and a failure aborts the whole import before any
            // other state changes.
            if (portable.annotations.length() != 0) mergeAnnotations(portable.annotations);
        } catch (IOException | JSONException mergeError) {
            toast(tr("无法合并歌谱标注，请检查备份或标注数量"));
            return;
        }
        for (PortablePackage.Reference reference : portable.references.values()) {
            PortablePackage.Reference current = rememberedTracks.get(reference.id);
            // An incoming reference replaces the remembered one unless the remembered one has
            // lyric lines and the incoming one has none. For example, a remembered reference with
            // 12 lines is kept when a share without lyrics arrives.
            if (current == null || current.lines.isEmpty() || !reference.lines.isEmpty()) {
                rememberedTracks.put(reference.id, reference);
            }
        }
        // Replacements are computed after the references are merged, so newly remembered local
        // references can match existing local tracks by title and artist.
        Map<String, String> replacements = replacements();
        // Newly added favorites are counted from the set's growth, so favorites that are already
        // present count as zero.
        int previousFavorites = favorites.size();
        int importedPlaylists;
        int importedPlans;
        try {
            remapPackage(portable, replacements);
            PracticeBackup.apply(activity, portable);
            importedPlaylists = playlists.mergeJson(portable.playlists);
            importedPlans = plans.mergeJson(portable.plans);
            for (int index = 0; index < portable.favorites.length(); index++) {
                favorites.add(portable.favorites.getString(index));
            }
        } catch (JSONException | IOException error) {
            toast(tr("无法导入此文件"));
            return;
        }
        // Reconnecting, saving, restoring lyrics and refreshing run only after every merge
        // succeeded.
        reconnectTracks(replacements);
        savePortableState();
        restoreLyrics();
        onImported.run();
        int missing = 0;
        // A track still absent after reconnection is counted as missing in the summary.
        for (String id : portable.trackIds()) if (lookup.find(id) == null) missing++;
        String summary = tr("已添加 ") + importedPlaylists + tr(" 个歌单、") + importedPlans
                + tr(" 份敬拜单、") + Math.max(0, favorites.size() - previousFavorites) + tr(" 首收藏");
        toast(missing > 0 ? summary + tr("。保留了 ") + missing + tr(" 首待补音源的诗歌") : summary);
    }

    private void mergeAnnotations(JSONArray imported) throws IOException, JSONException {
        ScoreAnnotations.replaceSync(activity, mergedAnnotations(imported));
    }

    /**
     * Merges imported annotations into the stored ones by id: new ids are appended, identical
     * duplicates are skipped, and a differing item with an existing id becomes a copy.
     */
    private JSONArray mergedAnnotations(JSONArray imported) throws IOException, JSONException {
        JSONArray current = ScoreAnnotations.exportSync(activity);
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < current.length(); index++) {
            JSONObject item = current.getJSONObject(index);
            byId.put(item.getString("id"), item);
        }
        JSONArray normalized = ScoreAnnotations.normalizeSync(imported);
        for (int index = 0; index < normalized.length(); index++) {
            JSONObject item = normalized.getJSONObject(index);
            JSONObject existing = byId.get(item.getString("id"));
            if (existing == null) {
                current.put(item);
                byId.put(item.getString("id"), item);
                continue;
            }
            if (existing.toString().equals(item.toString())) continue;
            // A differing annotation with the same id is kept as a copy under a content-derived id.
            String replacementId = UUID.nameUUIDFromBytes(("PraiseVoice-Backup:" + item)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            JSONObject copy = new JSONObject(item.toString()).put("id", replacementId);
            JSONObject existingCopy = byId.get(replacementId);
            if (existingCopy == null) {
                current.put(copy);
                byId.put(replacementId, copy);
            } else if (!existingCopy.toString().equals(copy.toString())) {
                throw new IOException("Conflicting annotation copy");
            }
        }
        return ScoreAnnotations.normalizeSync(current);
    }

    /**
     * Maps the ids of remembered local references that are missing from the catalog to catalog
     * local tracks with the same title and artist.
     */
    private Map<String, String> replacements() {
        Map<String, String> result = new HashMap<>();
        Map<String, List<Track>> localTracks = new HashMap<>();
        for (Track track : source.tracks()) {
            if (!track.local) continue;
            String identity = identity(track.title, track.artist);
            List<Track> matches = localTracks.get(identity);
            if (matches == null) localTracks.put(identity, matches = new ArrayList<>());
            matches.add(track);
        }
        Map<String, List<String>> missing = new HashMap<>();
        for (PortablePackage.Reference reference : rememberedTracks.values()) {
            if (!reference.local || lookup.find(reference.id) != null) continue;
            String identity = identity(reference.title, reference.artist);
            List<String> ids = missing.get(identity);
            if (ids == null) missing.put(identity, ids = new ArrayList<>());
            ids.add(reference.id);
        }
        // Only unambiguous one-to-one matches are reconnected.
        for (Map.Entry<String, List<String>> entry : missing.entrySet()) {
            List<Track> matches = localTracks.get(entry.getKey());
            // For example, if two missing references share a title and artist, or two local tracks
            // do, neither is reconnected.
            if (entry.getValue().size() == 1 && matches != null && matches.size() == 1) {
                result.put(entry.getValue().get(0), matches.get(0).id);
            }
        }
        return result;
    }

    /**
     * The length prefix keeps the title and artist boundary unambiguous: title "ab" with artist
     * "c" gives "2 abc", while title "a" with artist "bc" gives "1 abc".
     */
    private static String identity(String title, String artist) {
        return title.length() + " " + title + artist;
    }

    /**
     * Ids without a replacement pass through unchanged.
     */
    private static String mapped(Map<String, String> replacements, String old) {
        String replacement = replacements.get(old);
        return replacement == null ? old : replacement;
    }

    /**
     * Applies replacements to stored playlists, plans, favorites and remembered references; an old
     * reference moves to the new id unless the reference already there has lyric lines.
     */
    private void reconnectTracks(Map<String, String> replacements) {
        if (replacements.isEmpty()) return;
        playlists.remapTracks(replacements);
        plans.remapTracks(replacements);
        for (Map.Entry<String, String> change : replacements.entrySet()) {
            String old = change.getKey();
            String replacement = change.getValue();
            if (favorites.remove(old)) favorites.add(replacement);
            PortablePackage.Reference oldReference = rememberedTracks.remove(old);
            PortablePackage.Reference current = rememberedTracks.get(replacement);
            if (oldReference != null && (current == null || current.lines.isEmpty())) {
                rememberedTracks.put(replacement, oldReference.withId(replacement));
            }
        }
    }

    /**
     * Rewrites track ids inside the package's JSON in place, before it is merged into the stored
     * collections.
     */
    private static void remapPackage(PortablePackage portable, Map<String, String> replacements)
            throws JSONException {
        for (int index = 0; index < portable.playlists.length(); index++) {
            JSONObject playlist = portable.playlists.getJSONObject(index);
            JSONArray ids = playlist.getJSONArray("trackIds");
            JSONObject pitches = playlist.getJSONObject("pitches");
            // Pitches are rebuilt keyed by the new ids. When two old ids map to one new id, the
            // first pitch in track order wins, and pitches for ids not listed in trackIds are
            // dropped.
            JSONObject remappedPitches = new JSONObject();
            for (int track = 0; track < ids.length(); track++) {
                String old = ids.getString(track), replacement = mapped(replacements, old);
                ids.put(track, replacement);
                if (pitches.has(old) && !remappedPitches.has(replacement)) {
                    remappedPitches.put(replacement, pitches.get(old));
                }
            }
            playlist.put("pitches", remappedPitches);
        }
        for (int index = 0; index < portable.plans.length(); index++) {
            JSONArray items = portable.plans.getJSONObject(index).getJSONArray("items");
            for (int item = 0; item < items.length(); item++) {
                JSONObject value = items.getJSONObject(item);
                // Only song items in a plan carry a track id; other item types are left untouched.
                if ("song".equals(value.getString("type"))) {
                    value.put("trackId", mapped(replacements, value.getString("trackId")));
                }
            }
        }
        for (int index = 0; index < portable.favorites.length(); index++) {
            String old = portable.favorites.getString(index);
            portable.favorites.put(index, mapped(replacements, old));
        }
        for (int index = 0; index < portable.songLinks.length(); index++) {
            JSONObject link = portable.songLinks.getJSONObject(index);
            // Links and chord documents without a track id are skipped.
            String old = link.optString("trackId");
            if (!old.isEmpty()) link.put("trackId", mapped(replacements, old));
        }
        JSONArray documents = portable.chordDocuments.optJSONArray("documents");
        for (int index = 0; documents != null && index < documents.length(); index++) {
            JSONObject document = documents.getJSONObject(index);
            String old = document.optString("trackId");
            if (!old.isEmpty()) document.put("trackId", mapped(replacements, old));
        }
    }

    /**
     * Pushes lyric lines from remembered local references into local tracks present in the catalog
     * that have none yet.
     */
    private void restoreLyrics() {
        for (PortablePackage.Reference reference : rememberedTracks.values()) {
            if (!reference.local || reference.lines.isEmpty()) continue;
            String id = reference.id;
            Track track = lookup.find(id);
            PracticeResources.Entry resource = (track == null || !track.local) ? null : practice.find(id);
            if (track == null || !track.local) continue;
            if (resource != null) {
                // Existing lyric lines are kept; a portable package never overwrites them.
                if (!resource.lines.isEmpty()) continue;
                // When the practice entry names a vocal id, lyrics are restored under that id
                // instead of the track id.
                if (!resource.vocalId.isEmpty()) id = resource.vocalId;
            }
            if (!restoringLyrics.add(id)) continue;
            String restoredId = id;
            localSongs.restoreLyricsIfMissing(id, reference.lines,
                    (restored, ignored) -> {
                restoringLyrics.remove(restoredId);
                if (restored != null && alive()) onImported.run();
            });
        }
    }

    /**
     * Persists the remembered references and a copy of the favorites set; the write is
     * asynchronous.
     */
    private void savePortableState() {
        try {
            preferences.edit()
                    .putString(REFERENCES, PortablePackage.writeReferences(rememberedTracks).toString())
                    .putStringSet(FAVORITES, new HashSet<>(favorites))
                    .apply();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Toasts only when busy; a finishing activity is refused silently.
     */
    private boolean canStart() {
        if (busy) toast(tr("正在处理分享或备份文件"));
        return !busy && alive();
    }

    private boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * Runs on the UI thread so busy and the progress dialog change on the same thread that reads
     * them; the action is skipped when the activity is no longer alive.
     */
    private void completed(Runnable action) {
        activity.runOnUiThread(() -> {
            busy = false;
            hideProgress();
            if (alive()) action.run();
        });
    }

    /**
     * The dialog can't be cancelled, so it stays until hideProgress; resetting lastProgress lets
     * the first worker update through immediately.
     */
    private void showProgress(String message) {
        hideProgress();
        progressLabel = new TextView(activity);
        progressLabel.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 20),
                Ui.dp(activity, 24), Ui.dp(activity, 20));
        progressLabel.setText(message);
        progressDialog = new AlertDialog.Builder(activity).setTitle(tr("备份与恢复"))
                .setView(progressLabel).setCancelable(false).create();
        progressDialog.show();
        lastProgress = 0;
    }

    /**
     * Called from the worker thread; updates closer than 180 ms to the previous one are dropped.
     * For example, a message 100 ms after the last shown one is lost, and one at 200 ms is shown.
     */
    private void progress(String message) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastProgress < 180) return;
        lastProgress = now;
        activity.runOnUiThread(() -> {
            if (alive() && progressLabel != null) progressLabel.setText(message);
        });
    }

    /**
     * Clearing progressLabel makes any progress update still queued on the UI thread do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
        progressLabel = null;
    }

    private void toast(String message) {
        if (alive()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
