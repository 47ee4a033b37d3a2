/*
 * Stores practice recordings as file pairs in one app-private folder. A caller writes audio into
 * the ".pending" file from pendingFile, then commit renames it to ".m4a" and writes a ".json"
 * metadata file beside it. completed scans the folder and rebuilds Take objects only for pairs
 * whose metadata parses and whose audio is non-empty; delete removes both files. Commits, scans
 * and deletes all hold LOCK, so a listing from this class never sees a commit half done. IDs
 * should come from newId, since every path checks them against the lowercase UUID pattern.
 */
package com.prilevik.worship;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class PracticeRecordings {
    /**
     * Shared monitor for commit, completed and delete; it is package-visible, so other code in the
     * package can also hold it.
     */
    static final Object LOCK = new Object();
    static final String DIRECTORY = "practice-recordings";
    /**
     * Only lowercase hyphenated UUIDs pass, so a file name built from an ID cannot hold separators
     * or "..".
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private PracticeRecordings() { }

    static File directory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /**
     * Validates the ID before any path is built and creates the folder if needed; it does not
     * create the file itself.
     */
    static File pendingFile(Context context, String id) throws IOException {
        if (!ID.matcher(id).matches()) throw new IOException("Invalid recording ID");
        File folder = directory(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Recording folder unavailable");
        return new File(folder, id + ".pending");
    }

    static Take commit(Context context, String id, String trackId, String title,
                       String backingId, long startMs, long offsetMs, long duration,
                       float speed, int semitones) throws IOException {
        synchronized (LOCK) {
            File pending = pendingFile(context, id);
            File audio = new File(pending.getParentFile(), id + ".m4a");
            // The pending file must exist and hold at least one byte; if the rename fails, the
            // commit ends and the pending file stays where it was.
            if (!pending.isFile() || pending.length() == 0L || !pending.renameTo(audio)) {
                throw new IOException("Recording could not be saved");
            }
            File metadata = new File(audio.getParentFile(), id + ".json");
            // AtomicFile writes to a separate file and replaces the metadata only on finishWrite,
            // so an interrupted write leaves no partial JSON.
            AtomicFile atomic = new AtomicFile(metadata);
            FileOutputStream stream = null;
            try {
                // createdMs is the commit time, not the recording start, and completed sorts on
                // it.
                JSONObject json = new JSONObject()
                        .put("id", id)
                        .put("trackId", trackId)
                        .put("title", title)
                        .put("backingId", backingId)
                        .put("createdMs", System.currentTimeMillis())
                        .put("durationMs", duration)
                        .put("startPositionMs", startMs)
                        .put("guideOffsetMs", offsetMs)
                        .put("speed", speed)
                        .put("semitones", semitones);
                stream = atomic.startWrite();
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(stream);
                // The write is finished; a failing read must not abort it again.
                stream = null;
                // Reading back the file just written builds the returned Take with the same checks
                // a later scan applies.
                return read(metadata, audio);
            } catch (IOException | JSONException e) {
                if (stream != null) atomic.failWrite(stream);
                audio.delete();
                metadata.delete();
                throw new IOException("Recording details could not be saved", e);
            }
        }
    }

    /**
     * UUID.toString gives lowercase hex in the 8-4-4-4-12 form, so these IDs match ID.
     */
    static String newId() { return UUID.randomUUID().toString(); }

    static List<Take> completed(Context context) {
        synchronized (LOCK) {
            List<Take> takes = new ArrayList<>();
            File[] files = directory(context).listFiles();
            // listFiles returns null when the folder does not exist yet, such as before the first
            // pendingFile call, and an empty list results.
            if (files == null) return takes;
            for (File metadata : files) {
                String name = metadata.getName();
                if (!name.endsWith(".json")) continue;
                // Strips the 5-character ".json" suffix, so "x.json" gives "x"; pending and audio
                // files were already skipped by the suffix test.
                String id = name.substring(0, name.length() - 5);
                if (!ID.matcher(id).matches()) continue;
                File audio = new File(metadata.getParentFile(), id + ".m4a");
                // A pair that fails to parse or validate is skipped silently instead of failing
                // the whole list.
                try {
                    if (audio.isFile() && audio.length() > 0L) {
                        takes.add(read(metadata, audio));
                    }
                } catch (IOException | JSONException ignored) {
                }
            }
            // Newest first: comparing second to first reverses the order, so a take with createdMs
            // 2000 comes before one with 1000.
            Collections.sort(takes, (first, second) -> Long.compare(second.createdMs, first.createdMs));
            return takes;
        }
    }

    /**
     * Filters the full sorted list, so results stay newest first; LOCK is taken only inside
     * completed.
     */
    static List<Take> forSong(Context context, String trackId) {
        List<Take> filtered = new ArrayList<>();
        for (Take take : completed(context)) {
            if (take.trackId.equals(trackId)) filtered.add(take);
        }
        return filtered;
    }

    /**
     * Metadata goes first, so if the process stops between the two deletes, the leftover audio is
     * ignored by completed, which starts only from ".json" files.
     */
    static void delete(Take take) {
        synchronized (LOCK) {
            take.metadataFile.delete();
            take.file.delete();
        }
    }

    private static Take read(File metadata, File audio) throws IOException, JSONException {
        // Size is checked before allocating: fewer than 2 bytes cannot hold "{}", and more than
        // 16384 is rejected, which also keeps the int cast below exact.
        if (metadata.length() < 2 || metadata.length() > 16_384) throw new IOException("Invalid metadata");
        byte[] bytes = new byte[(int) metadata.length()];
        try (FileInputStream stream = new FileInputStream(metadata)) {
            int offset = 0;
            // One read may return fewer bytes than asked, so the loop runs until the buffer is
            // full; an early end of stream means the file shrank.
            while (offset < bytes.length) {
                int read = stream.read(bytes, offset, bytes.length - offset);
                if (read < 0) throw new IOException("Incomplete metadata");
                offset += read;
            }
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String id = json.getString("id");
        // The stored id must match both file names, so a metadata file copied under another name
        // is rejected.
        if (!ID.matcher(id).matches() || !audio.getName().equals(id + ".m4a")
                || !metadata.getName().equals(id + ".json")) throw new IOException("Invalid recording pair");
        String track = json.getString("trackId");
        if (track.isEmpty() || track.length() > 240) throw new IOException("Invalid track");
        long duration = json.getLong("durationMs");
        if (duration <= 0L) throw new IOException("Invalid duration");
        // Missing optional fields get defaults: title a fixed string, backingId the track, speed
        // 1.0, createdMs and semitones 0, and negative positions are clamped to 0.
        return new Take(
                id,
                track,
                json.optString("title", "\u7ec3\u5531\u5f55\u97f3"),
                json.optString("backingId", track),
                json.optLong("createdMs"),
                duration,
                Math.max(0L, json.optLong("startPositionMs")),
                Math.max(0L, json.optLong("guideOffsetMs")),
                (float) json.optDouble("speed", 1.0),
                json.optInt("semitones"),
                audio,
                metadata);
    }

    /**
     * Immutable snapshot of one take; file is the audio and metadataFile the JSON, both in the
     * recordings folder.
     */
    static final class Take {
        final String id;
        final String trackId;
        final String title;
        final String backingId;
        final long createdMs;
        final long durationMs;
        final long startPositionMs;
        final long guideOffsetMs;
        final float speed;
        final int semitones;
        final File file;
        final File metadataFile;

        Take(String id, String trackId, String title, String backingId, long createdMs,
             long durationMs, long startPositionMs, long guideOffsetMs, float speed,
             int semitones, File file, File metadataFile) {
            this.id = id;
            this.trackId = trackId;
            this.title = title;
            this.backingId = backingId;
            this.createdMs = createdMs;
            this.durationMs = durationMs;
            this.startPositionMs = startPositionMs;
            this.guideOffsetMs = guideOffsetMs;
            this.speed = speed;
            this.semitones = semitones;
            this.file = file;
            this.metadataFile = metadataFile;
        }
    }
}
