/*
 * Keeps imported songs in app-private storage, one folder per song, named by a random UUID. Each
 * folder holds the vocal audio, optional backing audio, lyrics and PDF score, plus a small JSON
 * description, and the songs are exposed as tracks and practice entries. Imports and edits queue
 * on one background thread, build a temporary staging folder, check every file, and then move it
 * into place by rename under a static lock. The result is posted to the main thread, which updates
 * the in-memory song map. An edit parks the old folder under a ".previous-" name until the swap
 * succeeds, and every load or backup access first runs recovery to restore or discard such
 * leftovers and abandoned staging folders.
 */
package com.prilevik.worship;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalSongs {
    /**
     * Bit flags for editSong's removeFlags, and they can be combined: REMOVE_BACKING |
     * REMOVE_SCORE is 5, which drops the backing audio and score but keeps the lyrics. A flag has
     * no effect on a part for which a new file is supplied, because revise checks the new Uri
     * first.
     */
    static final int REMOVE_BACKING = 1, REMOVE_LYRICS = 1 << 1, REMOVE_SCORE = 1 << 2;

    /**
     * Called on the main thread with the saved vocal track and a success message, or with null and
     * an error message.
     */
    interface Completion { void complete(Track imported, String message); }
    /**
     * Runs with the storage root while the storage lock is held, and its result is returned
     * unchanged by accessBackupFiles.
     */
    interface BackupFiles<T> { T run(File storage) throws IOException, JSONException; }
    /**
     * One unit of storage work, run under the lock, that returns the song as re-read from disk.
     */
    private interface Transaction { Song run() throws IOException, JSONException; }

    enum Kind { AUDIO, LYRICS, SCORE }

    private static String tr(String text) {
        return I18n.t("LocalSongs", text);
    }

    /**
     * Fixed file names inside a song folder. PREVIOUS prefixes the name under which revise parks a
     * song's old folder during a swap.
     */
    private static final String DIRECTORY = "local-songs", METADATA_FILE = "song.json",
            VOCAL_FILE = "vocal.audio", BACKING_FILE = "backing.audio",
            LYRICS_FILE = "lyrics.txt", SCORE_FILE = "score.pdf",
            ID_PREFIX = "local-", BACKING_SUFFIX = "-backing", PREVIOUS = ".previous-";
    /**
     * The 200 MiB audio cap is 209,715,200 bytes, which still fits the int byte counter in
     * copyDocument. MAX_LINES limits both the number of lyric lines and the timestamps on a single
     * line.
     */
    private static final int MAX_AUDIO = 200 * 1024 * 1024, MAX_LYRICS = 256 * 1024,
            MAX_SCORE = 32 * 1024 * 1024, MAX_LINES = 600;

    /**
     * Matches the lowercase 8-4-4-4-12 hex form that UUID.toString produces, so folders made by
     * store qualify, while "song-*.import" stages and ".previous-" folders do not.
     */
    private static final Pattern SONG_DIRECTORY = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * Captures minutes (1 to 3 digits), seconds (00 to 59) and an optional 1 to 3 digit fraction
     * after '.' or ':', so both [3:07.25] and [03:07:250] are accepted.
     */
    private static final Pattern TIMESTAMP = Pattern
            .compile("\\[(\\d{1,3}):([0-5]\\d)(?:[.:](\\d{1,3}))?\\]");
    /**
     * Signed offset in milliseconds, up to seven digits, such as [offset:+500].
     */
    private static final Pattern OFFSET = Pattern.compile("\\[offset:([+-]?\\d{1,7})\\]",
            Pattern.CASE_INSENSITIVE);
    /**
     * readLyrics uses matches(), so a line is skipped only when it consists of one of these tags
     * alone.
     */
    private static final Pattern LYRICS_METADATA = Pattern
            .compile("\\[(?:ar|al|ti|au|by|offset|length|re|ve):[^\\]]*\\]", Pattern.CASE_INSENSITIVE);

    /**
     * A single thread, so imports, edits and lyric saves run one at a time in submission order.
     */
    private static final ExecutorService IMPORTER = Executors.newSingleThreadExecutor();
    /**
     * Static, so every instance and static helper such as isStoredAudio shares it while renaming
     * folders, recovering or tracking stages.
     */
    private static final Object STORAGE_LOCK = new Object();
    /**
     * Stages currently being filled. recoverChanges skips them so it never erases an import in
     * progress, even one started by another instance.
     */
    private static final Set<File> ACTIVE_STAGES = new HashSet<>();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File storage;
    /**
     * Keyed by vocal track id, loaded newest first, and afterwards changed only on the main thread
     * by submit.
     */
    private final Map<String, Song> songs = new LinkedHashMap<>();

    LocalSongs(Context context) {
        // Keeps the application context, which outlives any single screen.
        this.context = context.getApplicationContext();
        storage = new File(this.context.getFilesDir(), DIRECTORY);
        SearchText.load(this.context);
        synchronized (STORAGE_LOCK) {
            // Recovery runs before listing, so a song restored from its ".previous-" folder is
            // loaded and leftover folders are not.
            recoverChanges();
            File[] directories = storage.listFiles(file -> file.isDirectory()
                    && SONG_DIRECTORY.matcher(file.getName()).matches());
            if (directories == null) return;
            // Newest modification first. The LinkedHashMap keeps this order, so tracks() lists
            // recent imports first.
            Arrays.sort(directories, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File directory : directories) {
                try {
                    Song song = readSong(directory);
                    // A folder that fails to read is skipped and left on disk.
                    songs.put(song.vocal.id, song);
                } catch (IOException | JSONException ignored) {
                }
            }
        }
    }

    static Intent picker(Kind kind) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        switch (kind) {
            case AUDIO: intent.setType("audio/*"); break;
            case SCORE:
                // Images are offered next to PDFs because storeScore converts non-PDF input with
                // ScoreImages.toPdf.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] {"application/pdf", "image/*"});
                break;
            // Lyrics have no dependable MIME type, so any file is offered and readLyrics judges
            // the content.
            case LYRICS: intent.setType("*/*"); break;
        }
        return intent;
    }

    /**
     * Each vocal track is followed directly by its backing track, when it has one.
     */
    List<Track> tracks() {
        List<Track> tracks = new ArrayList<>();
        for (Song song : songs.values()) {
            tracks.add(song.vocal);
            if (song.backing != null) tracks.add(song.backing);
        }
        return tracks;
    }

    PracticeResources.Entry practice(String id) {
        // Accepts either a vocal or a backing id. It returns null for a backing id whose song has
        // no backing, and otherwise the song's cached entry.
        Song song = songs.get(vocalId(id));
        if (song == null || isBacking(id) && song.backing == null) return null;
        return song.practice();
    }

    boolean isPracticeTrack(String id) {
        // The id is looked up without stripping "-backing", so only vocal ids can match here.
        Song song = songs.get(id);
        return song != null && (song.backing != null || song.lyrics != null || song.score != null);
    }

    Track original(String trackId) {
        Song song = songs.get(vocalId(trackId));
        return song == null ? null : song.vocal;
    }

    static String backingId(String originalId) {
        // "local-<uuid>" and "local-<uuid>-backing" both give "local-<uuid>-backing". Any id that
        // is not a local song id gives "".
        String directory = directoryName(originalId);
        return directory.isEmpty() ? "" : vocalId(originalId) + BACKING_SUFFIX;
    }

    boolean hasLyricsFile(String id) {
        Song song = songs.get(vocalId(id));
        return song != null && song.lyrics != null;
    }

    void importSong(String requestedTitle, String artist, Uri vocal, Uri backing, Uri lyrics,
                    Uri score, Completion completion) {
        // The vocal Uri is required and the others may be null. store runs later on the importer
        // thread.
        submit(() -> store(requestedTitle, artist, vocal, backing, lyrics, score),
                tr("已导入 "), tr("导入失败，请检查文件和手机剩余空间"), completion);
    }

    void editSong(String id, String requestedTitle, String artist, Uri newBacking, Uri newLyrics,
                  Uri newScore, int removeFlags, Completion completion) {
        // A null Uri keeps the existing part unless its remove flag is set.
        submit(() -> revise(id, requestedTitle, artist, newBacking, newLyrics, newScore, removeFlags),
                tr("已保存 "), tr("保存失败，请检查文件和手机剩余空间"), completion);
    }

    void saveLyricTiming(String id, List<PracticeResources.Line> lines, Completion completion) {
        updateLyrics(id, lines, false, completion);
    }

    void restoreLyricsIfMissing(String id, List<PracticeResources.Line> lines,
                                Completion completion) {
        updateLyrics(id, lines, true, completion);
    }

    private void updateLyrics(String id, List<PracticeResources.Line> lines, boolean onlyIfMissing,
                              Completion completion) {
        // Copied now, so later changes the caller makes to the list cannot reach the background
        // write.
        List<PracticeResources.Line> saved = new ArrayList<>(lines);
        submit(() -> {
            File directory = existingSongDirectory(id);
            // Used by restoreLyricsIfMissing to refuse overwriting lyrics that are already stored.
            // The ImportFailure message is shown to the user as it stands.
            if (onlyIfMissing && existing(directory, LYRICS_FILE) != null)
                throw new ImportFailure(tr("这首歌已有歌词"));
            // Created inside the song folder, so the rename stays on one filesystem and replaces
            // the lyrics file in a single step.
            File staged = File.createTempFile("lyrics-", ".staged", directory);
            try {
                writeLyrics(staged, saved);
                renameFile(staged, new File(directory, LYRICS_FILE));
                // Re-reading builds a new Song without a cached practice entry, so the map entry
                // that replaces the old one parses the new lyrics.
                return readSong(directory);
            } finally {
                // Only present if writing or renaming failed, because a successful rename moves it
                // away.
                if (staged.isFile()) staged.delete();
            }
        }, tr("已保存歌词 · "), tr("歌词保存失败，请检查手机剩余空间"), completion);
    }

    <T> T accessBackupFiles(BackupFiles<T> operation) throws IOException, JSONException {
        // The operation sees recovered storage that is known to exist, and no import or edit can
        // rename folders while it runs.
        synchronized (STORAGE_LOCK) {
            recoverChanges();
            if (!storage.isDirectory() && !storage.mkdirs())
                throw new IOException("Local storage unavailable");
            return operation.run(storage);
        }
    }

    void reloadAfterBackup() {
        synchronized (STORAGE_LOCK) {
            recoverChanges();
            // Repeats the constructor's load. The map is cleared only after listing succeeds, so
            // an unreadable storage folder keeps the current songs.
            File[] directories = storage.listFiles(file -> file.isDirectory()
                    && SONG_DIRECTORY.matcher(file.getName()).matches());
            if (directories == null) return;
            Arrays.sort(directories, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            songs.clear();
            for (File directory : directories) {
                try {
                    Song song = readSong(directory);
                    songs.put(song.vocal.id, song);
                } catch (IOException | JSONException ignored) {
                }
            }
        }
    }

    static void validateBackupSong(File directory) throws IOException, JSONException {
        // Applies import rules to a restored folder: a UUID name, labels that are non-empty and
        // already clean (a title with a trailing space fails because cleanLabel would change it),
        // a playable vocal, valid optional parts, and finally a full readSong.
        if (!SONG_DIRECTORY.matcher(directory.getName()).matches())
            throw new IOException("Invalid song ID");
        JSONObject metadata = readMetadata(directory);
        if (!cleanLabel(metadata.getString("title")).equals(metadata.getString("title"))
                || metadata.getString("title").isEmpty()
                || !cleanLabel(metadata.getString("artist")).equals(metadata.getString("artist"))
                || metadata.getString("artist").isEmpty())
            throw new IOException("Invalid song description");
        audioInfo(new File(directory, VOCAL_FILE), tr("原唱"));
        File backing = existing(directory, BACKING_FILE);
        if (backing != null) audioInfo(backing, tr("伴奏"));
        File lyrics = existing(directory, LYRICS_FILE);
        if (lyrics != null && readLyrics(lyrics).isEmpty())
            throw new IOException("Invalid local lyrics");
        File score = existing(directory, SCORE_FILE);
        if (score != null) checkScore(score);
        readSong(directory);
    }

    private void submit(Transaction transaction, String successPrefix, String failureMessage,
                        Completion completion) {
        // The whole transaction, including copying, holds STORAGE_LOCK on the importer thread.
        IMPORTER.execute(() -> {
            try {
                Song song;
                synchronized (STORAGE_LOCK) { song = transaction.run(); }
                main.post(() -> {
                    // The map is only changed here, on the main thread.
                    songs.put(song.vocal.id, song);
                    completion.complete(song.vocal, successPrefix + song.vocal.title);
                });
            } catch (ImportFailure error) {
                main.post(() -> completion.complete(null, error.getMessage()));
            } catch (IOException | JSONException | RuntimeException error) {
                main.post(() -> completion.complete(null, failureMessage));
            }
        });
    }

    static String displayName(Context context, Uri uri) {
        if (uri == null) return "";
        // Asks the provider for the display name. A provider that returns nothing or throws falls
        // through to the Uri path.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (RuntimeException ignored) {
        }
        String path = uri.getLastPathSegment();
        // A decoded last segment can itself contain '/', so only the text after the final slash is
        // kept.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean isStoredAudio(Context context, String requestedId, Uri source) {
        // True only when source is exactly the file Uri this class stores for that id and the file
        // exists.
        if (!hasStoredAudioShape(requestedId, source)) return false;
        File root = new File(context.getFilesDir(), DIRECTORY);
        File directory = new File(root, directoryName(requestedId));
        File audio = new File(directory, audioFileName(requestedId));
        if (!Uri.fromFile(audio).equals(source)) return false;
        synchronized (STORAGE_LOCK) {
            // An interrupted edit may have left the folder under its ".previous-" name, so it is
            // moved back before checking.
            restorePrevious(directory);
            return audio.isFile();
        }
    }

    static boolean hasStoredAudioShape(String requestedId, Uri source) {
        // A syntactic check only: a file Uri with no authority, query or fragment, whose path ends
        // in "/local-songs/<uuid>/vocal.audio", or "backing.audio" for a backing id.
        String directory = directoryName(requestedId);
        if (directory.isEmpty() || source == null || !"file".equals(source.getScheme())
                || source.getAuthority() != null && !source.getAuthority().isEmpty()
                || source.getQuery() != null || source.getFragment() != null) return false;
        String path = source.getPath();
        return path != null && path.endsWith("/" + DIRECTORY + "/" + directory + "/"
                + audioFileName(requestedId));
    }

    private Song store(String requestedTitle, String requestedArtist, Uri vocal, Uri backing,
                       Uri lyrics, Uri score) throws IOException, JSONException {
        if (vocal == null) throw new ImportFailure(tr("请先选择原唱音频"));
        // The vocal is copied and checked first, so a bad vocal fails before any optional file is
        // copied.
        File staged = beginStage();
        try {
            File vocalFile = new File(staged, VOCAL_FILE);
            copyDocument(vocal, vocalFile, MAX_AUDIO, tr("原唱音频"));
            AudioInfo info = audioInfo(vocalFile, tr("原唱"));
            if (backing != null) storeBacking(backing, staged);
            if (lyrics != null) storeLyrics(lyrics, staged);
            if (score != null) storeScore(score, staged);
            String title = cleanLabel(requestedTitle);
            if (title.isEmpty()) title = cleanLabel(info.title);
            // With no requested title and no title tag, "Amazing Grace.mp3" becomes "Amazing
            // Grace".
            if (title.isEmpty()) title = cleanLabel(withoutExtension(displayName(context, vocal)));
            if (title.isEmpty()) title = "本地诗歌";
            String artist = cleanLabel(requestedArtist);
            if (artist.isEmpty()) artist = cleanLabel(info.artist);
            if (artist.isEmpty()) artist = "本地导入";
            writeMetadata(staged, title, artist, cleanLabel(info.album));
            // A random UUID name always matches SONG_DIRECTORY, so the song is picked up on the
            // next load.
            File target = new File(storage, UUID.randomUUID().toString());
            synchronized (STORAGE_LOCK) { renameFile(staged, target); }
            // After the rename the staging path no longer exists, so endStage in the finally block
            // finds nothing to erase.
            return readSong(target);
        } finally { endStage(staged); }
    }

    private Song revise(String requestedId, String requestedTitle, String requestedArtist, Uri newBacking,
                        Uri newLyrics, Uri newScore, int removeFlags) throws IOException, JSONException {
        // Restores a parked folder if needed and fails with a user message when the song is gone.
        File directory = existingSongDirectory(requestedId);
        String title = cleanLabel(requestedTitle);
        if (title.isEmpty()) throw new ImportFailure(tr("请输入歌名"));
        String artist = cleanLabel(requestedArtist);
        if (artist.isEmpty()) artist = "本地导入";
        // The album is carried over from the old description because edits cannot change it.
        String album = readMetadata(directory).optString("album");
        File staged = beginStage();
        try {
            // The vocal is always kept, and optional parts are linked or copied into the new stage
            // unless they are replaced or removed.
            retainFile(directory, staged, VOCAL_FILE);
            if (newBacking != null) storeBacking(newBacking, staged);
            else if ((removeFlags & REMOVE_BACKING) == 0) retainFile(directory, staged, BACKING_FILE);
            if (newLyrics != null) storeLyrics(newLyrics, staged);
            else if ((removeFlags & REMOVE_LYRICS) == 0) retainFile(directory, staged, LYRICS_FILE);
            if (newScore != null) storeScore(newScore, staged);
            else if ((removeFlags & REMOVE_SCORE) == 0) retainFile(directory, staged, SCORE_FILE);
            writeMetadata(staged, title, artist, album);
            // Keep the old version aside until the new one is in place, so a failed swap can be undone.
            synchronized (STORAGE_LOCK) {
                File previous = previousVersion(directory);
                // Clears any stale parked folder, because renaming a folder onto a non-empty
                // directory would fail.
                eraseStage(previous);
                renameFile(directory, previous);
                try { renameFile(staged, directory); }
                catch (IOException error) {
                    // The song folder no longer exists at this point, so restorePrevious moves the
                    // parked version back.
                    restorePrevious(directory);
                    throw error;
                }
                // The old version is discarded only once the new folder is in place.
                eraseStage(previous);
            }
            return readSong(directory);
        } finally { endStage(staged); }
    }

    private File existingSongDirectory(String requestedId) throws IOException {
        String directoryName = directoryName(requestedId);
        if (directoryName.isEmpty()) throw new ImportFailure(tr("只能编辑已导入的歌曲"));
        File directory = new File(storage, directoryName);
        synchronized (STORAGE_LOCK) {
            restorePrevious(directory);
            if (!directory.isDirectory()) throw new ImportFailure(tr("找不到这首本地歌曲"));
        }
        return directory;
    }

    private File beginStage() throws IOException {
        synchronized (STORAGE_LOCK) {
            // createTempFile reserves a unique name, and delete plus mkdir turns it into a folder.
            // The "song-*.import" name is what recoverChanges looks for.
            if (!storage.isDirectory() && !storage.mkdirs()) throw new IOException("Storage unavailable");
            File staged = File.createTempFile("song-", ".import", storage);
            if (!staged.delete() || !staged.mkdir()) throw new IOException("Could not create staging folder");
            ACTIVE_STAGES.add(staged);
            return staged;
        }
    }

    private static void endStage(File staged) {
        synchronized (STORAGE_LOCK) {
            // Erasing a path that was already renamed into place does nothing, so this is safe to
            // call after success.
            eraseStage(staged);
            ACTIVE_STAGES.remove(staged);
        }
    }

    // Finishes or rolls back interrupted edits and removes abandoned import folders.
    private void recoverChanges() {
        // A parked folder whose song folder exists means the swap finished, so it is erased.
        // Without a song folder, the parked folder is renamed back.
        File[] children = storage.listFiles(File::isDirectory);
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(PREVIOUS) && SONG_DIRECTORY.matcher(name.substring(PREVIOUS.length())).matches()) {
                File directory = new File(storage, name.substring(PREVIOUS.length()));
                restorePrevious(directory);
                if (directory.isDirectory()) eraseStage(child);
            } else if (name.startsWith("song-") && name.endsWith(".import")
                    && !ACTIVE_STAGES.contains(child)) {
                eraseStage(child);
            }
        }
    }

    private static File previousVersion(File directory) {
        return new File(directory.getParentFile(), PREVIOUS + directory.getName());
    }

    private static void restorePrevious(File directory) {
        // The song folder takes priority. The rename result is not checked, so the caller re-tests
        // the folder.
        if (directory.exists()) return;
        File previous = previousVersion(directory);
        if (previous.isDirectory()) previous.renameTo(directory);
    }

    private static void eraseStage(File staged) {
        // Only direct children are deleted, which is enough because song and stage folders hold
        // plain files.
        File[] children = staged.listFiles();
        if (children != null) for (File child : children) child.delete();
        if (staged.exists()) staged.delete();
    }

    private static void renameFile(File source, File destination) throws IOException {
        // rename(2) replaces an existing file destination in one step. For a folder, the
        // destination must be absent or empty.
        try { Os.rename(source.getAbsolutePath(), destination.getAbsolutePath()); }
        catch (ErrnoException error) { throw new IOException(error); }
    }

    // Hard-links the file into the new folder, copying it when linking is not possible.
    private static void retainFile(File source, File destination, String name) throws IOException {
        // A missing optional file is simply not carried over. A hard link shares the data without
        // copying it.
        File existing = existing(source, name);
        if (existing == null) return;
        File target = new File(destination, name);
        try {
            Os.link(existing.getAbsolutePath(), target.getAbsolutePath());
            return;
        } catch (ErrnoException ignored) {
        }
        try (InputStream input = new FileInputStream(existing);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            // Flushes the copy to disk before the stage can be renamed into place.
            output.getFD().sync();
        }
    }

    private static void writeMetadata(File directory, String title, String artist, String album)
            throws JSONException, IOException {
        // Stores the already-cleaned labels. readMetadata later reads this file with an 8 KiB cap.
        JSONObject metadata = new JSONObject()
                .put("title", title).put("artist", artist).put("album", album);
        writeText(new File(directory, METADATA_FILE), metadata.toString());
    }

    private static void writeText(File target, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    private void storeBacking(Uri source, File staged) throws IOException {
        File target = new File(staged, BACKING_FILE);
        copyDocument(source, target, MAX_AUDIO, tr("伴奏"));
        // Rejects backing audio that MediaMetadataRetriever cannot read as playable sound.
        audioInfo(target, tr("伴奏"));
    }

    private void storeLyrics(Uri source, File staged) throws IOException {
        File target = new File(staged, LYRICS_FILE);
        copyDocument(source, target, MAX_LYRICS, tr("歌词"));
        // A file that parses to no lyric lines is rejected here, rather than when practice is
        // opened.
        if (readLyrics(target).isEmpty())
            throw new ImportFailure(tr("歌词文件没有可读的歌词"));
    }

    private void storeScore(Uri source, File staged) throws IOException {
        // The upload lands under a temporary name, because only a PDF can become score.pdf
        // directly.
        File originalScore = new File(staged, "incoming.score");
        File target = new File(staged, SCORE_FILE);
        copyDocument(source, originalScore, MAX_SCORE, tr("歌谱"));
        try {
            if (ScoreImages.isPdf(originalScore)) renameFile(originalScore, target);
            else ScoreImages.toPdf(originalScore, target, MAX_SCORE);
            checkScore(target);
        } catch (IOException | RuntimeException error) {
            throw new ImportFailure(tr("无法打开歌谱，请选择可阅读的 PDF、JPG 或 PNG"));
        } finally {
            if (originalScore.isFile()) originalScore.delete();
        }
    }

    private void copyDocument(Uri source, File target, int maximumBytes, String label)
            throws IOException {
        // Only content Uris from the picker are accepted, so a file Uri cannot be imported by
        // path.
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme()))
            throw new ImportFailure(tr("请通过文件选择器选择") + label);
        try (InputStream input = context.getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            if (input == null) throw new ImportFailure(tr("无法读取") + label);
            byte[] buffer = new byte[32 * 1024];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The check happens before writing, so at most maximumBytes reach the file. A
                // 262,145-byte lyrics file fails on the chunk that crosses the 262,144-byte cap.
                if (total > maximumBytes) throw new ImportFailure(label + tr("文件太大"));
                out.write(buffer, 0, read);
            }
            if (total == 0) throw new ImportFailure(label + tr("文件为空"));
            out.getFD().sync();
        } catch (SecurityException error) {
            // A revoked or missing read grant surfaces as a SecurityException, and the user is
            // asked to pick the file again.
            throw new ImportFailure(tr("无法读取") + label + tr("，请重新选择文件"));
        }
    }

    private static AudioInfo audioInfo(File file, String label) throws ImportFailure {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try (FileInputStream in = new FileInputStream(file)) {
            metadata.setDataSource(in.getFD());
            String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Needs both an audio stream and a positive duration. A duration that is not a number
            // throws and gets the same message.
            boolean playable = "yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            if (!playable || duration == null || Long.parseLong(duration) <= 0)
                throw new ImportFailure(label + tr("音频无法播放，请选择 MP3 或其他音频文件"));
            // Tag values may be null, which cleanLabel turns into "".
            return new AudioInfo(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (IOException | RuntimeException error) {
            throw new ImportFailure(label + tr("音频无法播放，请选择 MP3 或其他音频文件"));
        } finally {
            // A failure while releasing does not change the outcome.
            try { metadata.release(); } catch (IOException | RuntimeException ignored) {}
        }
    }

    private static void checkScore(File file) throws ImportFailure {
        // The PDF must open in PdfRenderer and have at least one page.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() == 0) throw new ImportFailure(tr("PDF 歌谱没有可显示的页面"));
        } catch (ImportFailure error) {
            // ImportFailure is an IOException, so without this clause the next one would replace
            // its page-count message.
            throw error;
        } catch (IOException | RuntimeException error) {
            throw new ImportFailure(tr("无法打开 PDF 歌谱，请选择可直接阅读的 PDF"));
        }
    }

    private static Song readSong(File directory) throws IOException, JSONException {
        // The vocal file is required. Backing, lyrics and score are optional and become null when
        // absent.
        JSONObject metadata = readMetadata(directory);
        Track vocal = recording(directory, metadata, false);
        Track backing = recording(directory, metadata, true);
        if (vocal == null) throw new IOException("Missing original recording");
        return new Song(vocal, backing, existing(directory, LYRICS_FILE),
                existing(directory, SCORE_FILE));
    }

    private static JSONObject readMetadata(File directory) throws IOException, JSONException {
        // The description is capped at 8 KiB, and a larger file throws ImportFailure.
        byte[] data = read(new File(directory, METADATA_FILE), 8 * 1024);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private static Track recording(File directory, JSONObject metadata, boolean backing)
            throws JSONException {
        File audio = existing(directory, backing ? BACKING_FILE : VOCAL_FILE);
        if (audio == null) return null;
        String title = metadata.getString("title");
        // 156 characters plus the 4-character backing suffix gives 160, the same limit cleanLabel
        // applies.
        if (backing && title.length() > 156) title = title.substring(0, 156);
        JSONObject track = new JSONObject()
                .put("id", ID_PREFIX + directory.getName() + (backing ? BACKING_SUFFIX : ""))
                .put("title", backing ? title + "（伴奏）" : title)
                .put("artist", metadata.getString("artist"))
                .put("album", metadata.optString("album"))
                .put("language", backing ? "instrumental" : language(title))
                .put("version", backing ? "伴奏" : "原唱");
        Track value = new Track(track, "", Uri.fromFile(audio));
        // An invalid track is treated like a missing file, which makes readSong reject the folder
        // when it is the vocal.
        return value.isValid() ? value : null;
    }

    private static File existing(File directory, String name) {
        File file = new File(directory, name);
        return file.isFile() ? file : null;
    }

    private static byte[] read(File file, int maximumBytes) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The check runs before appending, so output never grows past maximumBytes.
                if (output.size() + read > maximumBytes) throw new ImportFailure(tr("文件内容过长"));
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void writeLyrics(File target, List<PracticeResources.Line> lines)
            throws IOException {
        if (lines.isEmpty()) throw new ImportFailure(tr("歌词没有可保存的内容"));
        if (lines.size() > MAX_LINES) throw new ImportFailure(tr("歌词行数过多"));
        // The first line decides the mode. Timed lines must have strictly increasing starts below
        // 60,000,000 ms (1,000 minutes), and untimed lines must all be -1, so mixing modes always
        // fails.
        boolean timed = lines.get(0).startMs >= 0;
        long previous = -1;
        StringBuilder text = new StringBuilder();
        for (PracticeResources.Line line : lines) {
            String prefix = "";
            if (timed) {
                if (line.startMs <= previous || line.startMs >= 60_000_000)
                    throw new ImportFailure(tr("歌词时间需要逐行递增"));
                previous = line.startMs;
                long total = line.startMs;
                // 62,000 ms becomes 62000/60000 = 1, 62000/1000%60 = 2 and 62000%1000 = 0, giving
                // "[01:02.000]". Minutes of 100 or more print three digits, which TIMESTAMP still
                // accepts.
                prefix = String.format(Locale.ROOT, "[%02d:%02d.%03d]",
                        total / 60_000, total / 1_000 % 60, total % 1_000);
            } else if (line.startMs >= 0) {
                throw new ImportFailure(tr("请为所有歌词行设置时间后保存"));
            }
            // A multi-line entry is written as several lines with the same timestamp, and
            // readLyrics joins them again with '\n'.
            for (String part : line.text.split("\\r\\n|\\n|\\r")) {
                if (part.trim().isEmpty()) continue;
                text.append(prefix).append(part).append('\n');
            }
        }
        writeText(target, text.toString());
        // Re-reads the written file, so saved text passes exactly the same checks as an imported
        // file.
        if (readLyrics(target).isEmpty())
            throw new ImportFailure(tr("歌词没有可保存的内容"));
    }

    private static List<PracticeResources.Line> readLyrics(File file) throws IOException {
        // Rejects PDFs, text that is not decodable, and control characters other than tab, CR and
        // LF.
        byte[] data = read(file, MAX_LYRICS);
        String text;
        try { text = decodeLyrics(data); }
        catch (CharacterCodingException malformed) {
            throw new ImportFailure(tr("歌词需为 LRC 或纯文字文件"));
        }
        if (text.startsWith("%PDF-"))
            throw new ImportFailure(tr("歌词需为 LRC 或纯文字文件"));
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (Character.isISOControl(value) && value != '\t' && value != '\n' && value != '\r')
                throw new ImportFailure(tr("歌词需为 LRC 或纯文字文件"));
        }
        long globalOffset = 0;
        Matcher offset = OFFSET.matcher(text);
        if (offset.find()) globalOffset = Long.parseLong(offset.group(1));
        Map<Long, String> timed = new TreeMap<>();
        List<PracticeResources.Line> plain = new ArrayList<>();
        for (String raw : text.split("\\r\\n|\\n|\\r")) {
            String value = raw.trim();
            if (value.isEmpty() || LYRICS_METADATA.matcher(value).matches()) continue;
            Matcher matcher = TIMESTAMP.matcher(value);
            List<Long> starts = new ArrayList<>();
            int cursor = 0;
            // Only timestamps at the very start of the line count, one after another.
            while (matcher.find() && matcher.start() == cursor) {
                long minutes = Long.parseLong(matcher.group(1));
                long seconds = Long.parseLong(matcher.group(2));
                String fraction = matcher.group(3);
                long millis = 0;
                // The fraction is read as thousandths: ".5" gives "500", ".05" gives "050" (50 ms)
                // and ".123" gives 123.
                if (fraction != null) millis = Long.parseLong((fraction + "000").substring(0, 3));
                // [01:02.5] with offset 500 gives 62,500 − 500 = 62,000 ms. A result below zero is
                // clamped to 0.
                starts.add(Math.max(0, minutes * 60_000 + seconds * 1_000 + millis - globalOffset));
                cursor = matcher.end();
                if (starts.size() > MAX_LINES)
                    throw new ImportFailure(tr("歌词时间点过多"));
            }
            String lyric = value.substring(cursor).trim();
            if (lyric.isEmpty()) continue;
            if (lyric.length() > 1_000) throw new ImportFailure(tr("歌词单行过长"));
            // A line is kept as plain text only when it has no leading timestamp.
            if (starts.isEmpty()) plain.add(new PracticeResources.Line(lyric, -1));
            for (long start : starts) {
                String existing = timed.get(start);
                // Lines that share a start time are merged with '\n', and an identical repeat is
                // kept once.
                timed.put(start, existing == null || existing.equals(lyric)
                        ? lyric : existing + "\n" + lyric);
            }
            if (plain.size() + timed.size() > MAX_LINES)
                throw new ImportFailure(tr("歌词行数过多"));
        }
        // If any timed line exists, the plain lines are dropped and the result is sorted by the
        // TreeMap keys.
        if (timed.isEmpty()) return Collections.unmodifiableList(plain);
        List<PracticeResources.Line> lines = new ArrayList<>(timed.size());
        for (Map.Entry<Long, String> entry : timed.entrySet())
            lines.add(new PracticeResources.Line(entry.getValue(), entry.getKey()));
        return Collections.unmodifiableList(lines);
    }

    private static String decodeLyrics(byte[] data) throws CharacterCodingException {
        String result;
        // A UTF-16 byte-order mark selects UTF-16, whose decoder reads the byte order from that
        // mark. Other data is decoded as strict UTF-8, then as strict GB18030 if that fails.
        if (data.length >= 2 && (data[0] == (byte) 0xff && data[1] == (byte) 0xfe
                || data[0] == (byte) 0xfe && data[1] == (byte) 0xff))
            result = decode(data, StandardCharsets.UTF_16);
        else {
            try { result = decode(data, StandardCharsets.UTF_8); }
            catch (CharacterCodingException ignored) { result = decode(data, Charset.forName("GB18030")); }
        }
        // A UTF-8 byte-order mark decodes to U+FEFF and is removed.
        return result.startsWith("\uFEFF") ? result.substring(1) : result;
    }

    private static String decode(byte[] data, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
    }

    private static String language(String title) {
        // CJK ideographs give "zh", otherwise any Latin letter gives "en", and anything else gives
        // "".
        if (title.matches("(?s).*[\\u3400-\\u9fff].*")) return "zh";
        if (title.matches("(?s).*[A-Za-z].*")) return "en";
        return "";
    }

    private static String cleanLabel(String value) {
        if (value == null) return "";
        // Tabs and line breaks become single spaces. The result is capped at 160 characters and
        // trimmed again, and null gives "".
        String clean = value.replaceAll("[\\t\\r\\n]+", " ").trim();
        return clean.length() <= 160 ? clean : clean.substring(0, 160).trim();
    }

    private static String withoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name like ".lrc", which starts with its only dot, unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static boolean isBacking(String trackId) {
        return trackId != null && trackId.endsWith(BACKING_SUFFIX);
    }

    private static String vocalId(String trackId) {
        // A null id passes through as null.
        return isBacking(trackId) ? trackId.substring(0, trackId.length() - BACKING_SUFFIX.length()) : trackId;
    }

    private static String directoryName(String originalId) {
        String id = vocalId(originalId);
        // Returns the UUID part of "local-<uuid>" or "local-<uuid>-backing", and "" for anything
        // else.
        if (id == null || !id.startsWith(ID_PREFIX)) return "";
        String name = id.substring(ID_PREFIX.length());
        return SONG_DIRECTORY.matcher(name).matches() ? name : "";
    }

    private static String audioFileName(String trackId) {
        return isBacking(trackId) ? BACKING_FILE : VOCAL_FILE;
    }

    /**
     * One stored song. The file fields are null when the part is absent.
     */
    private static final class Song {
        final Track vocal;
        final Track backing;
        final File lyrics;
        final File score;
        private PracticeResources.Entry practice;

        Song(Track vocal, Track backing, File lyrics, File score) {
            this.vocal = vocal;
            this.backing = backing;
            this.lyrics = lyrics;
            this.score = score;
        }

        PracticeResources.Entry practice() {
            // The entry is built once and cached. Lyrics that fail to read give an empty list,
            // with no lyrics label.
            if (practice != null) return practice;
            List<PracticeResources.Line> loaded = Collections.emptyList();
            if (lyrics != null) {
                try { loaded = readLyrics(lyrics); }
                catch (IOException ignored) {}
            }
            // The vocal and backing ids are passed only when a backing track exists. Otherwise
            // both are "".
            return practice = new PracticeResources.Entry(backing == null ? "" : vocal.id,
                    backing == null ? "" : backing.id, "", "", loaded,
                    loaded.isEmpty() ? "" : "本地歌词", score);
        }
    }

    /**
     * Tag values from the vocal file, used only as fallbacks for the title, artist and album.
     */
    private static final class AudioInfo {
        final String title;
        final String artist;
        final String album;

        AudioInfo(String title, String artist, String album) {
            this.title = title;
            this.artist = artist;
            this.album = album;
        }
    }

    /**
     * An IOException carrying a user-facing message, which submit shows unchanged instead of the
     * generic failure text.
     */
    private static final class ImportFailure extends IOException {
        ImportFailure(String message) { super(message); }
    }
}
