/*
 * Packs the library package, local song folders, optional practice recordings and multitrack
 * projects into one zip, together with a manifest that records each entry's size and SHA-256, and
 * later restores such an archive. create first links or copies the live files into a cache staging
 * folder while holding each store's lock, and validates that copy. It then streams the library
 * first, the data files next and the manifest last. read extracts every entry into a fresh staging
 * folder under per-name and total size caps, checks the result against the manifest, validates it
 * and returns a Prepared. Prepared.install moves staged songs and takes into the live stores, and
 * close erases whatever staging remains, so callers must close a Prepared whether or not they
 * install it.
 */
package com.prilevik.worship;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FullBackup {
    private static String tr(String s) { return I18n.t("FullBackup", s); }

    /**
     * Written into the manifest on create and required to match exactly on read, together with
     * VERSION.
     */
    private static final String FORMAT = "PraiseVoiceFullBackup";
    private static final int VERSION = 1;
    private static final String MANIFEST = "manifest.json";
    private static final String LIBRARY = "backup.json";
    private static final String LOCAL = "local-songs";
    private static final String MULTITRACK = "multitrack-projects";
    private static final String TAKES = "practice-recordings";
    /**
     * Chunk size for streaming zip entries and hashing.
     */
    private static final int BUFFER = 64 * 1024;
    /**
     * Caps the manifest both while it is extracted (through limit) and while it is parsed.
     */
    private static final int MAX_MANIFEST = 8 * 1024 * 1024;
    /**
     * Counts every zip entry, the library and manifest included; read rejects any entry that
     * arrives once this many are already stored.
     */
    private static final int MAX_FILES = 20_000;
    /**
     * Combined byte cap across entries; 4 GiB.
     */
    private static final long MAX_TOTAL = 4L * 1024 * 1024 * 1024;
    /**
     * Lowercase hex only and used with matches(), so a folder named with uppercase hex is skipped
     * on create and rejected on read.
     */
    private static final Pattern UUID_NAME = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * The only names copied from a song folder; other files there are left out of the archive, and
     * directoryHash hashes these names in sorted order.
     */
    private static final Set<String> SONG_FILES = new HashSet<>(Arrays.asList(
            "song.json", "vocal.audio", "backing.audio", "lyrics.txt", "score.pdf"));

    interface Progress { void update(String message); }

    /**
     * One extracted file, with its byte count and lowercase hex SHA-256 computed while it was
     * written, later compared with the manifest.
     */
    private static final class Entry {
        final File file;
        final long size;
        final String hash;
        Entry(File file, long size, String hash) { this.file = file; this.size = size; this.hash = hash; }
    }

    /**
     * Owns the staging folder returned by read. Install moves songs and takes out of it by rename,
     * and close removes what is left.
     */
    static final class Prepared implements AutoCloseable {
        final File directory;
        final PortablePackage data;
        final int songCount;
        final int takeCount;
        final int projectCount;

        Prepared(File directory, PortablePackage data, int songCount, int takeCount) {
            this(directory, data, songCount, takeCount, 0);
        }

        Prepared(File directory, PortablePackage data, int songCount, int takeCount, int projectCount) {
            this.directory = directory;
            this.data = data;
            this.songCount = songCount;
            this.takeCount = takeCount;
            this.projectCount = projectCount;
        }

        /**
         * Returns a map from each staged "local-<id>" and "local-<id>-backing" key to the id it
         * got in the store. The work runs inside store.accessBackupFiles and under
         * PracticeRecordings.LOCK so that songs and takes are installed together.
         */
        Map<String, String> install(Context context, LocalSongs store, Progress progress) throws IOException, JSONException {
            return store.accessBackupFiles(storeDirectory -> {
                Map<String, String> result;
                List<File> installed = new ArrayList<>();
                synchronized (PracticeRecordings.LOCK) {
                    result = new LinkedHashMap<>();
                    try {
                        File staged = new File(directory, LOCAL);
                        File[] songs = staged.listFiles();
                        if (songs != null) for (File source : songs) {
                            String oldId = source.getName();
                            String newId = chooseSong(storeDirectory, oldId, source);
                            // Two entries are added per song, so result.size() / 2 is the number
                            // of songs handled so far, e.g. 6 entries after the third song gives
                            // "3 / songCount".
                            result.put("local-" + oldId, "local-" + newId);
                            result.put("local-" + oldId + "-backing", "local-" + newId + "-backing");
                            File target = new File(storeDirectory, newId);
                            // An existing target can only mean chooseSong matched an identical
                            // song, so nothing is moved and the folder stays out of installed,
                            // which keeps rollback from deleting data that was already there.
                            if (!target.exists()) {
                                if (!source.renameTo(target)) throw new IOException("Could not install local song");
                                installed.add(target);
                            }
                            progress.update(tr("正在恢复本地歌曲 ") + result.size() / 2 + " / " + songCount);
                        }
                        // Takes come after songs so that their trackId and backingId can be
                        // rewritten through result.
                        restoreTakes(context, result, installed);
                        // Projects go last. If this throws, the catch below removes the songs and
                        // takes installed here, but it does not undo anything MultiTrackStore did.
                        MultiTrackStore.installBackup(context, new File(directory, MULTITRACK));
                        return result;
                    } catch (IOException | JSONException | RuntimeException failure) {
                        // Rollback touches only files this call created, then rethrows the
                        // original failure.
                        for (File file : installed) erase(file);
                        throw failure;
                    }
                }
            });
        }

        /**
         * For each staged metadata file, rewrites song references, chooses a free or identical id
         * and moves the audio and metadata into the recordings folder.
         */
        private void restoreTakes(Context context, Map<String, String> songIds, List<File> installed) throws IOException, JSONException {
            File staged = new File(directory, TAKES);
            File[] metadata = staged.listFiles(file -> file.getName().endsWith(".json"));
            if (metadata == null) return;
            File target = PracticeRecordings.directory(context);
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Recording storage unavailable");
            for (File metadataFile : metadata) {
                String oldId = stripExtension(metadataFile.getName());
                JSONObject value = json(metadataFile, 32 * 1024);
                remap(value, "trackId", songIds);
                remap(value, "backingId", songIds);
                File audio = new File(staged, oldId + ".m4a");
                // The audio hash feeds both the derived id and the identity check against an
                // existing take.
                String audioHash = hash(audio);
                String newId = oldId;
                // Try the original id first, then derived ids until a free or identical slot is found.
                for (int suffix = 0; ; suffix++) {
                    // Derived ids are name-based UUIDs built from the old id, the audio hash, the
                    // remapped trackId and the suffix, so restoring the same archive again
                    // produces the same sequence of ids.
                    if (suffix != 0) newId = UUID.nameUUIDFromBytes(("praise-take-" + oldId + audioHash + value.optString("trackId") + "#" + suffix).getBytes(StandardCharsets.UTF_8)).toString();
                    // The id field is rewritten on every attempt so the stored metadata and the
                    // comparison below agree with the file name.
                    value.put("id", newId);
                    byte[] metadataBytes = value.toString().getBytes(StandardCharsets.UTF_8);
                    File targetAudio = new File(target, newId + ".m4a");
                    File targetMetadata = new File(target, newId + ".json");
                    // Both paths are recorded before the metadata is written, so a failed write
                    // still rolls back the moved audio.
                    if (!targetAudio.exists() && !targetMetadata.exists()) {
                        if (!audio.renameTo(targetAudio)) throw new IOException("Could not install practice audio");
                        installed.add(targetAudio); installed.add(targetMetadata);
                        try (FileOutputStream out = new FileOutputStream(targetMetadata)) {
                            out.write(metadataBytes); out.getFD().sync();
                        }
                        break;
                    }
                    // A pair already present with the same audio and the same serialized metadata
                    // counts as restored; the staged copy stays behind for close to erase. Any
                    // other occupant moves the loop to the next suffix.
                    if (targetAudio.isFile() && targetMetadata.isFile()
                            && audioHash.equals(hash(targetAudio))
                            && json(targetMetadata, 32 * 1024).toString().equals(value.toString())) break;
                }
            }
        }

        @Override public void close() { erase(directory); }
    }

    /**
     * Returns a temporary zip in the cache folder that the caller owns. On failure the zip is
     * deleted, and the snapshot folder is always erased.
     */
    static File create(Context context, LocalSongs store, PortablePackage library, boolean includeTakes, Progress progress) throws IOException, JSONException {
        File output = File.createTempFile("praise-full-", ".zip", context.getCacheDir());
        File snapshot = stageDirectory(context);
        try {
            Map<String, File> files = new LinkedHashMap<>();
            // Collection happens inside accessBackupFiles so that the song store is held while its
            // files are linked or copied.
            store.accessBackupFiles(directory -> {
                File[] songs = directory.listFiles(File::isDirectory);
                if (songs != null) {
                    // Sorting, plus the insertion-ordered map, fixes the order of song entries in
                    // the zip.
                    Arrays.sort(songs);
                    for (File song : songs) if (UUID_NAME.matcher(song.getName()).matches()) for (String name : SONG_FILES) {
                        File source = new File(song, name);
                        if (source.isFile()) {
                            String bundled = LOCAL + "/" + song.getName() + "/" + name;
                            files.put(bundled, snapshotFile(snapshot, bundled, source));
                        }
                    }
                }
                return null;
            });
            File localRoot = new File(snapshot, LOCAL);
            File[] exportedSongs = localRoot.listFiles();
            // Validation runs on the snapshot, so the archive holds exactly the files that were
            // checked.
            if (exportedSongs != null) for (File song : exportedSongs) LocalSongs.validateBackupSong(song);
            // Recordings are snapshotted only when asked, and under their lock so the set of
            // completed takes stays put while it is listed.
            if (includeTakes) synchronized (PracticeRecordings.LOCK) {
                for (PracticeRecordings.Take take : PracticeRecordings.completed(context)) {
                    String audioName = TAKES + "/" + take.file.getName();
                    String metadataName = TAKES + "/" + take.metadataFile.getName();
                    files.put(audioName, snapshotFile(snapshot, audioName, take.file));
                    files.put(metadataName, snapshotFile(snapshot, metadataName, take.metadataFile));
                }
            }
            synchronized (MultiTrackStore.LOCK) {
                File projects = new File(context.getFilesDir(), MULTITRACK);
                File[] projectDirectories = projects.listFiles(file -> file.isDirectory() && UUID_NAME.matcher(file.getName()).matches());
                if (projectDirectories != null) for (File source : projectDirectories) {
                    // Because && binds tighter than ||, a file qualifies when it is project.json
                    // or a "<uuid>.audio" file, which is the same shape limit() accepts on read.
                    File[] projectFiles = source.listFiles(file -> file.isFile()
                            && ("project.json".equals(file.getName()) || file.getName().endsWith(".audio")
                            && UUID_NAME.matcher(stripExtension(file.getName())).matches()));
                    if (projectFiles == null) continue;
                    for (File file : projectFiles) {
                        String name = MULTITRACK + "/" + source.getName() + "/" + file.getName();
                        files.put(name, snapshotFile(snapshot, name, file));
                    }
                }
            }
            MultiTrackStore.validateBackupDirectory(new File(snapshot, MULTITRACK));
            // Leave room for the library and manifest entries.
            if (files.size() > MAX_FILES - 2) throw new IOException("Backup contains too many files");

            JSONArray descriptions = new JSONArray();
            try (FileOutputStream stream = new FileOutputStream(output);
                 ZipOutputStream zip = new ZipOutputStream(stream)) {
                byte[] libraryBytes = library.write();
                putBytes(zip, LIBRARY, libraryBytes);
                descriptions.put(description(LIBRARY, libraryBytes.length, hash(libraryBytes)));

                long total = 0; int index = 0;
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File source = entry.getValue();
                    long size = source.length();
                    // Empty files are rejected here just as read rejects empty entries. Each size
                    // is also held to its per-name cap and to the space left under MAX_TOTAL;
                    // subtracting avoids overflow, e.g. with 3.9 GiB already written, a 200 MiB
                    // audio file is refused because only about 102 MiB remain.
                    if (size <= 0 || size > limit(entry.getKey()) || size > MAX_TOTAL - total) throw new IOException("Backup file exceeds size limit");
                    total += size;
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    String hash;
                    try (InputStream in = new FileInputStream(source)) {
                        // transfer requires exactly the length measured above, so a file that
                        // grows or shrinks meanwhile fails the backup instead of producing a hash
                        // that disagrees with the manifest.
                        hash = transfer(in, zip, size);
                    }
                    zip.closeEntry();
                    descriptions.put(description(entry.getKey(), size, hash));
                    progress.update(tr("正在备份文件 ") + ++index + " / " + files.size());
                }
                // The manifest comes last and lists the library and every data file but not
                // itself; read removes it before comparing counts.
                putBytes(zip, MANIFEST, new JSONObject().put("format", FORMAT).put("version", VERSION).put("files", descriptions).toString().getBytes(StandardCharsets.UTF_8));
                zip.finish();
                // The zip is synced to disk before its path is handed back.
                stream.getFD().sync();
            }
            return output;
        } catch (IOException | JSONException | RuntimeException thrown) {
            output.delete();
            throw thrown;
        } finally {
            erase(snapshot);
        }
    }

    /**
     * read accepts the size only as an integral JSON number and compares sha256 with its own
     * lowercase hex digest.
     */
    private static JSONObject description(String path, long size, String hash) throws JSONException {
        return new JSONObject().put("path", path).put("size", size).put("sha256", hash);
    }

    /**
     * Gives the staged song either its own id or the first derived id whose slot is free or
     * already holds a folder with identical contents.
     */
    private static String chooseSong(File storeDirectory, String oldId, File source) throws IOException {
        String signature = directoryHash(source);
        // Keep the original id unless another song with different contents already uses it.
        for (int suffix = 0; ; suffix++) {
            String id = suffix == 0 ? oldId :
                    UUID.nameUUIDFromBytes(("praise-song-" + oldId + signature + "#" + suffix)
                            .getBytes(StandardCharsets.UTF_8)).toString();
            File target = new File(storeDirectory, id);
            // A plain file at the target name never matches, so the loop moves on to the next
            // suffix.
            if (!target.exists() || target.isDirectory() && signature.equals(directoryHash(target))) return id;
        }
    }

    /**
     * Feeds each present file's name and hex hash to SHA-256 in sorted order (backing.audio,
     * lyrics.txt, score.pdf, song.json, vocal.audio). Absent files add nothing, and including the
     * names keeps identical bytes stored under different names from hashing alike.
     */
    private static String directoryHash(File directory) throws IOException {
        MessageDigest digest = digest();
        List<String> names = new ArrayList<>(SONG_FILES);
        Collections.sort(names);
        for (String name : names) {
            File file = new File(directory, name);
            if (file.isFile()) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update(hash(file).getBytes(StandardCharsets.US_ASCII));
            }
        }
        return hex(digest.digest());
    }

    /**
     * optString yields an empty string for a missing key, which is left unchanged unless the map
     * holds it; ids that were not restored here keep their value.
     */
    private static void remap(JSONObject value, String key, Map<String, String> songIds) throws JSONException {
        String old = value.optString(key);
        if (songIds.containsKey(old)) value.put(key, songIds.get(old));
    }

    /**
     * The failure flag decides cleanup: staging is erased only when this method throws, and
     * otherwise it passes to the returned Prepared.
     */
    static Prepared read(Context context, InputStream input, Progress progress) throws IOException, JSONException {
        File directory = stageDirectory(context);
        Throwable failure = null;
        try {
            Map<String, Entry> files = new LinkedHashMap<>();
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Directory entries, repeated names and anything beyond MAX_FILES are refused
                    // before any bytes are written.
                    if (entry.isDirectory() || files.containsKey(name) || files.size() >= MAX_FILES) throw new IOException("Unexpected or duplicate backup entry");
                    long maxBytes = limit(name);
                    // limit returns -1 for any name outside the known layout, including names with
                    // extra or empty path segments.
                    if (maxBytes <= 0) throw new IOException("Unexpected backup filename");
                    // The canonical-path check in inside keeps an entry from resolving outside the
                    // staging folder, on top of the name shape already enforced by limit.
                    File staged = inside(directory, name);
                    File parent = staged.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Could not stage backup");
                    MessageDigest digest = digest(); long entryTotal = 0;
                    try (FileOutputStream out = new FileOutputStream(staged)) {
                        byte[] buffer = new byte[BUFFER]; int read;
                        while ((read = zip.read(buffer)) != -1) {
                            entryTotal += read; total += read;
                            // Caps are enforced on the bytes actually read, and the entry's
                            // declared size is never used.
                            if (entryTotal > maxBytes || total > MAX_TOTAL) throw new IOException("Backup is too large");
                            out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        }
                        out.getFD().sync();
                    }
                    if (entryTotal == 0) throw new IOException("Empty backup file");
                    files.put(name, new Entry(staged, entryTotal, hex(digest.digest())));
                    zip.closeEntry(); progress.update(tr("正在检查文件 ") + files.size());
                }
            }
            // The manifest is taken out of the map so the remaining entries, the library included,
            // can be compared one-for-one with the manifest's list.
            Entry manifestEntry = files.remove(MANIFEST), libraryEntry = files.get(LIBRARY);
            if (manifestEntry == null || libraryEntry == null) throw new IOException("Missing backup manifest");
            JSONObject manifest = json(manifestEntry.file, MAX_MANIFEST);
            if (!FORMAT.equals(manifest.optString("format")) || manifest.optInt("version") != VERSION) throw new IOException("Unsupported full backup");
            JSONArray descriptions = manifest.getJSONArray("files");
            if (descriptions.length() != files.size()) throw new IOException("Backup file count differs");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject description = descriptions.getJSONObject(i);
                String name = description.getString("path");
                Entry file = files.get(name);
                Object declaredSize = description.get("size");
                // A size parsed as a non-integral number, such as 12.0, fails here. Together with
                // the equal count checked above, seen guarantees every extracted file is listed
                // exactly once with the same size and hash.
                if (!(declaredSize instanceof Integer || declaredSize instanceof Long)
                        || file == null || !seen.add(name)
                        || file.size != ((Number) declaredSize).longValue()
                        || !file.hash.equals(description.getString("sha256"))) {
                    throw new IOException("Backup contents do not match manifest");
                }
            }
            PortablePackage library;
            try (InputStream in = new FileInputStream(libraryEntry.file)) { library = PortablePackage.read(in); }
            if (!"backup".equals(library.kind)) throw new IOException("Full archive needs a library backup");
            File localRoot = new File(directory, LOCAL);
            File[] songs = localRoot.listFiles();
            // By the rules in limit, every child of local-songs is a UUID-named folder, so this
            // counts songs.
            int songCount = songs == null ? 0 : songs.length;
            if (songs != null) for (File song : songs) LocalSongs.validateBackupSong(song);
            File takes = new File(directory, TAKES);
            validateTakes(takes);
            File projects = new File(directory, MULTITRACK);
            MultiTrackStore.validateBackupDirectory(projects);
            File[] projectDirectories = projects.listFiles();
            return new Prepared(directory, library, songCount, countTakes(takes),
                    projectDirectories == null ? 0 : projectDirectories.length);
        } catch (IOException | JSONException | RuntimeException thrown) {
            failure = thrown; throw thrown;
        } finally {
            if (failure != null) erase(directory);
        }
    }

    /**
     * Every non-JSON file needs a matching metadata file. Each metadata file must name its own id,
     * carry valid references and in-range fields, and point to audio that reports a positive
     * duration.
     */
    private static void validateTakes(File directory) throws IOException, JSONException {
        File[] files = directory.listFiles(); if (files == null) return;
        for (File file : files) {
            // limit only lets ".m4a" and ".json" names into this folder, so anything reaching this
            // branch is an audio file.
            if (!file.getName().endsWith(".json")) {
                if (!new File(directory, stripExtension(file.getName()) + ".json").isFile())
                    throw new IOException("Missing recording metadata");
                continue;
            }
            JSONObject value = json(file, 32 * 1024);
            String id = stripExtension(file.getName());
            if (!id.equals(value.getString("id"))) throw new IOException("Recording ID differs");
            reference(value.getString("trackId"));
            String backing = value.optString("backingId");
            if (!backing.isEmpty()) reference(backing);
            // Ranges: title up to 160 characters, createdMs at least 0, durationMs above 0 and at
            // most 86,400,000 (24 hours), speed finite within 0.5 to 2, semitones within -6 to 6.
            // A missing field throws JSONException from the getter.
            if (value.getString("title").length() > 160 || value.getLong("createdMs") < 0
                    || value.getLong("durationMs") <= 0 || value.getLong("durationMs") > 24L * 60L * 60L * 1000L
                    || Double.isNaN(value.getDouble("speed")) || Double.isInfinite(value.getDouble("speed"))
                    || value.getDouble("speed") < .5 || value.getDouble("speed") > 2
                    || value.getInt("semitones") < -6 || value.getInt("semitones") > 6)
                throw new IOException("Invalid recording information");
            File audio = new File(directory, id + ".m4a");
            if (!audio.isFile()) throw new IOException("Missing practice recording");
            // Runtime failures while probing, including a non-numeric duration string, are
            // rethrown as IOException; a failure in release is ignored.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try (FileInputStream descriptor = new FileInputStream(audio)) {
                retriever.setDataSource(descriptor.getFD());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration == null || Long.parseLong(duration) <= 0) throw new IOException("Invalid recording audio");
            } catch (RuntimeException failure) {
                throw new IOException("Invalid recording audio", failure);
            } finally { try { retriever.release(); } catch (IOException | RuntimeException ignored) {} }
        }
    }

    /**
     * One metadata file exists per take, so counting them gives the number of takes.
     */
    private static int countTakes(File directory) {
        File[] metadata = directory.listFiles(file -> file.getName().endsWith(".json"));
        return metadata == null ? 0 : metadata.length;
    }

    /**
     * A reference must be 1 to 180 characters long with no control characters below 0x20.
     */
    private static void reference(String value) throws IOException {
        if (value.isEmpty() || value.length() > 180) throw new IOException("Invalid recording reference");
        for (int index = 0; index < value.length(); ++index)
            if (value.charAt(index) < 0x20) throw new IOException("Invalid recording reference");
    }

    /**
     * Appending the separator before the prefix test keeps a sibling such as "stage2" from
     * counting as inside "stage".
     */
    private static File inside(File root, String name) throws IOException {
        File file = new File(root, name);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Invalid backup path");
        return file;
    }

    /**
     * createTempFile reserves a unique name, and that file is then replaced by a directory of the
     * same name.
     */
    private static File stageDirectory(Context context) throws IOException {
        File directory = File.createTempFile("praise-restore-", ".stage", context.getCacheDir());
        if (!directory.delete() || !directory.mkdir()) throw new IOException("Restore staging unavailable");
        return directory;
    }

    private static void putBytes(ZipOutputStream output, String name, byte[] bytes) throws IOException {
        output.putNextEntry(new ZipEntry(name)); output.write(bytes); output.closeEntry();
    }

    /**
     * Copies and hashes in one pass, and throws when the stream yields more or fewer bytes than
     * expected. Returns lowercase hex.
     */
    private static String transfer(InputStream input, OutputStream output, long expected) throws IOException {
        MessageDigest digest = digest(); byte[] buffer = new byte[BUFFER]; long total = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            total += read; if (total > expected) throw new IOException("Source file changed during backup");
            output.write(buffer, 0, read); digest.update(buffer, 0, read);
        }
        if (total != expected) throw new IOException("Source file changed during backup");
        return hex(digest.digest());
    }

    /**
     * A hard link takes no extra space. Any ErrnoException, for example when the files sit on
     * different filesystems, falls back to a copy that must match the source length.
     */
    private static File snapshotFile(File snapshotRoot, String name, File source) throws IOException {
        File snapshot = inside(snapshotRoot, name);
        if (!snapshot.getParentFile().isDirectory() && !snapshot.getParentFile().mkdirs())
            throw new IOException("Could not snapshot local file");
        // Prefer a hard link; fall back to copying when linking is not possible.
        try {
            Os.link(source.getAbsolutePath(), snapshot.getAbsolutePath());
            return snapshot;
        } catch (ErrnoException ignored) { }
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(snapshot)) {
            transfer(input, output, source.length());
            output.getFD().sync();
        }
        return snapshot;
    }

    /**
     * Streams the file through transfer into a stream that discards the bytes, which gives the
     * same length check and hashing as a real copy.
     */
    private static String hash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return transfer(in, new OutputStream() {
                @Override public void write(int value) { }
                @Override public void write(byte[] value, int off, int len) { }
            }, file.length());
        }
    }

    private static String hash(byte[] bytes) { return hex(digest().digest(bytes)); }
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }
    /**
     * Character.forDigit yields lowercase, so each byte becomes two lowercase digits, e.g. 0x0A
     * gives "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length << 1);
        for (byte item : bytes) {
            value.append(Character.forDigit((item >> 4) & 0xF, 16));
            value.append(Character.forDigit(item & 0xF, 16));
        }
        return value.toString();
    }
    /**
     * The check runs before each write, e.g. with a 32,768-byte maximum, 30,000 bytes already
     * buffered and 8,192 just read, 8,192 exceeds the 2,768 remaining and the read fails.
     */
    private static String text(File file, int maximum) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > maximum - output.size()) throw new IOException("Backup description too large");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    /**
     * Nesting depth is checked before the text is handed to the JSON parser.
     */
    private static JSONObject json(File file, int maximum) throws IOException, JSONException {
        String value = text(file, maximum);
        PortablePackage.checkDepth(value);
        return new JSONObject(value);
    }
    /**
     * Cuts at the last dot, so "a.b.json" gives "a.b"; a name with no dot comes back unchanged.
     */
    private static String stripExtension(String value) {
        int dot = value.lastIndexOf('.'); return dot < 0 ? value : value.substring(0, dot);
    }
    /**
     * Returns the byte cap for an archive path, or -1 when the path is not allowed. split with -1
     * keeps trailing empty parts, so "local-songs/<uuid>/" has an empty third part and is
     * rejected. For example, "practice-recordings/<uuid>.m4a" allows 200 MiB and
     * "practice-recordings/<uuid>.json" allows 32 KiB.
     */
    private static long limit(String name) {
        if (LIBRARY.equals(name)) return 16L * 1024 * 1024;
        if (MANIFEST.equals(name)) return MAX_MANIFEST;
        String[] parts = name.split("/", -1);
        if (parts.length == 3 && MULTITRACK.equals(parts[0]) && UUID_NAME.matcher(parts[1]).matches()) {
            if ("project.json".equals(parts[2])) return 256 * 1024;
            if (parts[2].endsWith(".audio") && UUID_NAME.matcher(stripExtension(parts[2])).matches()) return 200L * 1024 * 1024;
            return -1;
        }
        if (parts.length == 3 && LOCAL.equals(parts[0]) && UUID_NAME.matcher(parts[1]).matches()
                && SONG_FILES.contains(parts[2])) return switch (parts[2]) {
            case "song.json" -> 8 * 1024;
            case "lyrics.txt" -> 256 * 1024;
            case "score.pdf" -> 32 * 1024 * 1024;
            // The remaining song names, vocal.audio and backing.audio, get the 200 MiB audio cap.
            default -> 200L * 1024 * 1024;
        };
        if (parts.length == 2 && TAKES.equals(parts[0])) {
            String id = stripExtension(parts[1]); if (!UUID_NAME.matcher(id).matches()) return -1;
            return parts[1].equals(id + ".m4a") ? 200L * 1024 * 1024
                    : parts[1].equals(id + ".json") ? 32 * 1024 : -1;
        }
        return -1;
    }
    /**
     * Deletes depth-first so folders are empty before their own delete. listFiles returns null for
     * a plain file, and failed deletes are ignored.
     */
    private static void erase(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) erase(child);
        file.delete();
    }
}
