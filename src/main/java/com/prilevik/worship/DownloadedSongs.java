/*
 * Keeps an on-device store of songs downloaded for offline use, limited to entries listed in a
 * bundled asset and checked against fixed HTTPS prefixes. A single, lazily created instance holds
 * the allowed entries and one Job per track. It persists the jobs as JSON in shared preferences
 * and, on start, rebuilds them only where the files on disk still match the recorded sizes.
 * Downloads run one at a time on a worker thread, which fetches the audio and then an optional
 * score PDF into a per-track directory through a temporary part file. All shared job state is
 * touched under the instance lock, and listeners are notified on the main thread.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadedSongs {
    /**
     * Byte caps are checked against Content-Length and again while copying: 200 MiB is 209,715,200
     * bytes for audio, and 24 MiB applies to the score.
     */
    private static final long AUDIO_LIMIT = 200L * 1024L * 1024L;
    private static final long SCORE_LIMIT = 24L * 1024L * 1024L;
    /**
     * Created once by get and never replaced, so every caller shares one job map, one worker and
     * one listener list.
     */
    private static DownloadedSongs instance;

    enum State { QUEUED, DOWNLOADING, READY, FAILED, CANCELLED }

    /**
     * Immutable snapshot of a Job for UI code, built under the lock by items so readers never see
     * half-updated job fields.
     */
    static final class Item {
        final String id, title, artist, message;
        final State state;
        final long done, total, storedBytes;
        final boolean audioReady, scoreReady;
        Item(Job job) {
            id = job.allowed.id; title = job.title; artist = job.artist; state = job.state;
            done = job.done; total = job.total; storedBytes = job.audioBytes + job.scoreBytes;
            // The ready flags need both a recorded byte count and the file still on disk, so a
            // file removed elsewhere shows as not ready while storedBytes still counts it.
            audioReady = job.audioBytes > 0 && job.audio().isFile();
            scoreReady = job.scoreBytes > 0 && job.score().isFile();
            // Stored messages stay untranslated and are localised through tr only when a snapshot
            // is made.
            message = tr(job.message);
        }
    }

    private final SharedPreferences preferences;
    private final File storage;
    /**
     * Keyed by track id in asset order, holding only entries that passed Allowed.valid; a track
     * missing here can never be queued.
     */
    private final Map<String, Allowed> allowed = new LinkedHashMap<>();
    /**
     * One job per track id; put on an existing key keeps its original position. The active method
     * compares identity against this map to detect replacement or deletion.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs downloads strictly in submission order, so only one transfer.part is
     * written at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private DownloadedSongs(Context context) {
        storage = new File(context.getFilesDir(), "downloaded-songs");
        preferences = context.getSharedPreferences("downloaded_songs", Context.MODE_PRIVATE);
        // If the asset is missing, malformed or over the readSmall cap, allowed stays empty or
        // partly filled, and the affected tracks become ineligible.
        try (InputStream input = context.getAssets().open("downloads.json")) {
            JSONObject root = new JSONObject(readSmall(input));
            JSONArray tracks = root.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                Allowed candidate = new Allowed(tracks.getJSONObject(i), storage);
                if (candidate.valid()) allowed.put(candidate.id, candidate);
            }
        } catch (IOException | JSONException ignored) {}
        try {
            // A saved byte count is trusted only when the saved URL still matches the current
            // entry and the file has exactly that length; otherwise it resets to 0 and that part
            // is fetched again.
            JSONArray saved = new JSONArray(preferences.getString("jobs", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject item = saved.getJSONObject(i);
                Allowed base = allowed.get(item.optString("id"));
                // Jobs for ids no longer in the asset are skipped, and the save below drops them
                // from preferences.
                if (base == null) continue;
                Job restored = new Job(base, item.optString("title"), item.optString("artist"));
                if (base.audioUrl.equals(item.optString("audioUrl")))
                    restored.audioBytes = verifiedLength(restored.audio(), item.optLong("audioBytes"));
                if (base.scoreUrl.equals(item.optString("scoreUrl")))
                    restored.scoreBytes = verifiedLength(restored.score(), item.optLong("scoreBytes"));
                String state = item.optString("state");
                // Queued or downloading jobs from an earlier process cannot continue on this new
                // worker, so anything that is neither verified READY nor CANCELLED becomes FAILED
                // with a retry message.
                if ("READY".equals(state) && restored.audioBytes > 0) {
                    restored.state = State.READY;
                    restored.message = item.optString("message");
                } else if ("CANCELLED".equals(state)) {
                    restored.state = State.CANCELLED;
                    restored.message = "下载已取消";
                } else {
                    restored.state = State.FAILED;
                    restored.message = "下载已中断，点按重试";
                }
                jobs.put(base.id, restored);
            }
        } catch (JSONException ignored) {}
        // Rewrites preferences at once so that dropped or downgraded entries match the in-memory
        // map.
        save();
    }

    /**
     * Keeps only the application context, so an activity passed in is not held by the singleton.
     */
    static synchronized DownloadedSongs get(Context context) {
        if (instance == null) instance = new DownloadedSongs(context.getApplicationContext());
        return instance;
    }

    /**
     * Requires a non-local track whose audio and source URLs both equal the allowed entry exactly,
     * so a track with changed URLs cannot fetch a listed file under its id.
     */
    synchronized boolean eligible(Track track) {
        Allowed candidate = track == null ? null : allowed.get(track.id);
        return candidate != null && !track.local && candidate.audioUrl.equals(track.audioUrl)
                && candidate.sourceUrl.equals(track.sourceUrl);
    }

    synchronized boolean isDownloaded(String trackId) {
        Job job = jobs.get(trackId);
        return job != null && job.audioBytes > 0 && job.audio().isFile();
    }

    /**
     * Reversed so the most recently inserted job comes first; a re-enqueued track keeps its old
     * map position.
     */
    synchronized List<Item> items() {
        ArrayList<Item> result = new ArrayList<>();
        for (Job job : jobs.values()) result.add(new Item(job));
        Collections.reverse(result);
        return result;
    }

    synchronized long sizeBytes() {
        long total = 0;
        for (Job job : jobs.values()) total += job.audioBytes + job.scoreBytes;
        return total;
    }

    /**
     * Falls back to any other job with the same score URL, so tracks sharing one score reuse a
     * single saved PDF; returns null when none is saved or the entry has no score.
     */
    synchronized File scoreFile(String trackId) {
        Job job = jobs.get(trackId);
        if (job != null && job.scoreBytes > 0 && job.score().isFile()) return job.score();
        Allowed requested = allowed.get(trackId);
        if (requested == null || requested.scoreUrl.isEmpty()) return null;
        for (Job candidate : jobs.values()) if (requested.scoreUrl.equals(candidate.allowed.scoreUrl)
                && candidate.scoreBytes > 0 && candidate.score().isFile()) return candidate.score();
        return null;
    }

    /**
     * Null and non-HTTPS URIs pass through untouched; only HTTPS URIs create the singleton and
     * trigger a lookup.
     */
    static Uri resolve(Context context, Uri network) {
        if (network == null || !"https".equalsIgnoreCase(network.getScheme())) return network;
        return get(context).resolveCached(network);
    }

    private synchronized Uri resolveCached(Uri network) {
        String url = network.toString();
        // The length is compared on every lookup, so a truncated or replaced file falls back to
        // the network URI.
        for (Job job : jobs.values()) if (job.allowed.audioUrl.equals(url) && job.audioBytes > 0
                && job.audio().isFile() && job.audio().length() == job.audioBytes) return Uri.fromFile(job.audio());
        return network;
    }

    synchronized void addListener(Runnable listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    synchronized void removeListener(Runnable listener) { listeners.remove(listener); }

    synchronized void enqueue(Track track, PracticeResources.Entry resources) {
        if (!eligible(track)) return;
        Job old = jobs.get(track.id);
        // Running or waiting jobs are left alone. A job is complete once it has audio and either
        // has its score or has no score URL.
        if (old != null && (old.state == State.QUEUED || old.state == State.DOWNLOADING)) return;
        if (old != null && old.audioBytes > 0 && (old.allowed.scoreUrl.isEmpty() || old.scoreBytes > 0)) return;
        // A fresh Job replaces the old one, so any worker still holding the old job sees active as
        // false. Carrying over the byte counts lets download skip saved parts, for example
        // fetching only a missing score.
        Job next = new Job(allowed.get(track.id), track.title, track.artist);
        if (old != null) {
            next.audioBytes = old.audioBytes;
            next.scoreBytes = old.scoreBytes;
        }
        next.cancelled = false;
        next.state = State.QUEUED;
        next.message = "";
        jobs.put(track.id, next);
        save();
        changed();
        // The job is submitted while the lock is held, so the worker's first synchronized block
        // waits until this method returns.
        worker.execute(() -> download(next));
    }

    /**
     * Each check and each inner enqueue takes the lock separately. The count includes every track
     * that passed both checks.
     */
    int enqueue(List<Track> tracks, PracticeResources resources) {
        int queued = 0;
        for (Track track : tracks) if (eligible(track) && !isDownloaded(track.id)) {
            enqueue(track, resources.find(track.id));
            queued++;
        }
        return queued;
    }

    /**
     * Disconnecting makes a blocked read in transfer fail quickly; the worker then sees active as
     * false and keeps the state set here. A job with saved audio stays READY.
     */
    synchronized void cancel(String trackId) {
        Job job = jobs.get(trackId);
        if (job == null) return;
        job.cancelled = true;
        if (job.connection != null) job.connection.disconnect();
        job.state = job.audioBytes > 0 ? State.READY : State.CANCELLED;
        job.message = job.audioBytes > 0 ? "音频已保存，附加资料已取消" : "下载已取消";
        save();
        changed();
    }

    /**
     * Removing the job first makes active false for a running worker, whose finally block deletes
     * the directory again in case files appeared after this cleanup.
     */
    synchronized void delete(List<String> ids) {
        for (String id : ids) {
            Job removed = jobs.remove(id);
            if (removed == null) continue;
            removed.cancelled = true;
            if (removed.connection != null) removed.connection.disconnect();
            deleteFiles(removed.allowed.directory);
        }
        save();
        changed();
    }

    /**
     * Network and file work run outside the lock so UI calls are not blocked; every state change
     * rechecks active so a stale job cannot overwrite the current one.
     */
    private void download(Job job) {
        try {
            synchronized (this) {
                if (!active(job)) return;
                job.state = State.DOWNLOADING;
                job.done = job.total = 0;
                changed();
            }
            if (!job.allowed.directory.isDirectory() && !job.allowed.directory.mkdirs()) throw new IOException(tr("无法创建下载目录"));
            // Audio is skipped when already saved, so a retry after a score failure fetches only
            // the score.
            if (job.audioBytes == 0) transfer(job, job.allowed.audioUrl, job.audio(), AUDIO_LIMIT, false);
            if (!job.allowed.scoreUrl.isEmpty() && job.scoreBytes == 0) {
                // A score failure is caught here so the job still ends READY; the message set here
                // survives because the READY block below leaves message alone.
                try { transfer(job, job.allowed.scoreUrl, job.score(), SCORE_LIMIT, true); }
                catch (IOException notSaved) { synchronized (this) { if (active(job)) job.message = "音频已保存，歌谱暂未下载。可重试"; } }
            }
            synchronized (this) {
                if (!active(job)) return;
                job.state = State.READY;
                job.done = job.total = job.audioBytes + job.scoreBytes;
                save();
                changed();
            }
        } catch (IOException | RuntimeException ignored) {
            synchronized (this) {
                if (!active(job)) return;
                // Reached on an audio failure or a runtime error; with saved audio the job still
                // counts as READY.
                job.state = job.audioBytes > 0 ? State.READY : State.FAILED;
                job.message = job.audioBytes > 0 ? "音频已保存，附加资料下载失败"
                        : "下载失败，请检查网络或空间后重试";
                save();
                changed();
            }
        } finally {
            synchronized (this) {
                job.connection = null;
                // Always removes any leftover part file; if the job was deleted while running, its
                // whole directory goes too.
                new File(job.allowed.directory, "transfer.part").delete();
                if (!jobs.containsKey(job.allowed.id)) deleteFiles(job.allowed.directory);
            }
        }
    }

    /**
     * Streams url into a part file, checks status, declared size, content type, running size and
     * file signature, then renames the file to target and records its length. Any failure throws
     * IOException, and the finally block disconnects and deletes the part.
     */
    private void transfer(Job job, String url, File target, long limit, boolean pdf) throws IOException {
        File part = new File(job.allowed.directory, "transfer.part");
        HttpsURLConnection connection = open(url);
        // Publishing the connection under the lock lets cancel and delete disconnect it; checking
        // active first avoids publishing one for a job already cancelled.
        synchronized (this) {
            if (!active(job)) {
                connection.disconnect();
                throw new IOException("Cancelled");
            }
            job.connection = connection;
        }
        try {
            // Redirects are disabled in open, so a 3xx response also fails here.
            if (connection.getResponseCode() != 200) throw new IOException("Unexpected status");
            long length = contentLength(connection);
            // A missing header gives -1, which passes here; the running count enforces the limit
            // instead.
            if (length > limit) throw new IOException("Download too large");
            String type = connection.getContentType();
            // Rejects text or HTML bodies, such as an error page served with status 200.
            if (type != null && (type.toLowerCase(Locale.ROOT).contains("text/") || type.toLowerCase(Locale.ROOT).contains("html")))
                throw new IOException("Unexpected content");
            synchronized (this) { job.total = Math.max(0, length); job.done = 0; changed(); }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long copied = 0, lastChanged = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel stops the copy within 16 KiB even
                    // without the disconnect.
                    synchronized (this) { if (!active(job)) throw new IOException("Cancelled"); }
                    copied += read;
                    if (copied > limit) throw new IOException("Download too large");
                    output.write(buffer, 0, read);
                    synchronized (this) { job.done = copied; }
                    long now = SystemClock.elapsedRealtime();
                    // Progress notifications are throttled to one per 250 ms, about four per
                    // second.
                    if (now - lastChanged > 250) { changed(); lastChanged = now; }
                }
                // An empty body always fails. With a declared length the count must match exactly,
                // so 1,000,000 declared and 999,000 copied fails.
                if (copied == 0 || (length > 0 && copied != length)) throw new IOException("Incomplete download");
                // Forces the bytes to storage before the rename, so the target never names a
                // partly written file.
                output.getFD().sync();
            }
            validate(part, pdf);
            synchronized (this) {
                // Checked again after validation because a cancel may have arrived after the last
                // read.
                if (!active(job)) throw new IOException("Cancelled");
                if (!part.renameTo(target)) throw new IOException("Could not save download");
                if (pdf) job.scoreBytes = target.length();
                else job.audioBytes = target.length();
                save();
                changed();
            }
        } finally {
            connection.disconnect();
            // Cleared only if the job still points at this connection.
            synchronized (this) { if (job.connection == connection) job.connection = null; }
            part.delete();
        }
    }

    /**
     * Rejects any value Track.httpsUrl turns into an empty string. Redirects are off so a response
     * cannot move the request elsewhere, and the 15-second timeouts apply to connecting and to
     * each read.
     */
    private static HttpsURLConnection open(String value) throws IOException {
        if (Track.httpsUrl(value).isEmpty()) throw new IOException("Invalid HTTPS URL");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "PraiseVoice/0.6 Android");
        return connection;
    }

    /**
     * Returns -1 when the header is absent or not a number, which transfer treats as an unknown
     * length.
     */
    private static long contentLength(HttpsURLConnection connection) {
        try {
            String value = connection.getHeaderField("Content-Length");
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Inspects at most the first 4096 bytes. A PDF must start with "%PDF-"; audio passes with a
     * leading ID3 tag or an MPEG frame header somewhere in those bytes.
     */
    private static void validate(File file, boolean pdf) throws IOException {
        byte[] head = new byte[4096];
        int read;
        try (FileInputStream input = new FileInputStream(file)) { read = input.read(head); }
        if (pdf) {
            if (read >= 5 && head[0] == '%' && head[1] == 'P' && head[2] == 'D'
                    && head[3] == 'F' && head[4] == '-') return;
        } else {
            if (read >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') return;
            // Look for an MPEG audio frame sync header
            for (int i = 0; i + 3 < read; i++) {
                int first = head[i] & 0xff, second = head[i + 1] & 0xff;
                // Needs 0xFF and then a byte with its top three bits set, a layer field other than
                // 00, and a bitrate index other than 1111. For example, FF FB 90 passes: FB&E0=E0,
                // FB&06=02 and 90&F0=90.
                if (first == 0xff && (second & 0xe0) == 0xe0 && (second & 0x06) != 0
                        && (head[i + 2] & 0xf0) != 0xf0) return;
            }
        }
        throw new IOException("Unexpected file signature");
    }

    /**
     * False once the job is cancelled, or when the map holds a different job or none for its id.
     */
    private synchronized boolean active(Job job) {
        return !job.cancelled && jobs.get(job.allowed.id) == job;
    }

    /**
     * done and total are not persisted; an entry that fails to serialise is skipped, and apply
     * writes asynchronously.
     */
    private synchronized void save() {
        JSONArray saved = new JSONArray();
        for (Job job : jobs.values()) try {
            saved.put(new JSONObject().put("id", job.allowed.id).put("title", job.title)
                    .put("artist", job.artist).put("state", job.state.name())
                    .put("audioBytes", job.audioBytes).put("audioUrl", job.allowed.audioUrl)
                    .put("scoreUrl", job.allowed.scoreUrl).put("scoreBytes", job.scoreBytes)
                    .put("message", job.message));
        } catch (JSONException ignored) {}
        preferences.edit().putString("jobs", saved.toString()).apply();
    }

    /**
     * Removing a pending post first collapses bursts of changes into one notification; callable
     * from any thread.
     */
    private void changed() {
        main.removeCallbacks(notifyListeners);
        main.post(notifyListeners);
    }

    private final Runnable notifyListeners = () -> {
        List<Runnable> snapshot;
        // Copied under the lock so a listener can add or remove listeners while running; listeners
        // run on the main thread outside the lock.
        synchronized (DownloadedSongs.this) { snapshot = new ArrayList<>(listeners); }
        for (Runnable listener : snapshot) listener.run();
    };

    private static String tr(String message) { return I18n.t("DownloadedSongs", message); }
    /**
     * Returns expected only when it is positive and equals the file length; otherwise 0, which
     * marks that part missing.
     */
    private static long verifiedLength(File file, long expected) {
        return expected > 0 && file.isFile() && file.length() == expected ? expected : 0;
    }
    private static String readSmall(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Caps the asset at 384 KiB, which is 393,216 bytes, and throws before writing past
            // it.
            if (output.size() + read > 384 * 1024) throw new IOException("Metadata too large");
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }
    /**
     * Deletes only plain files at the top level, then the directory, which stays if anything else
     * remains in it.
     */
    private static void deleteFiles(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        directory.delete();
    }
    /**
     * Gives 64 lowercase hex characters of SHA-256, usable as a file name.
     */
    private static String key(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Java platforms are required to support SHA-256, so this is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    private static final class Allowed {
        final String id, audioUrl, sourceUrl, scoreUrl;
        final File directory;
        Allowed(JSONObject item, File storage) {
            id = item.optString("id");
            audioUrl = Track.httpsUrl(item.optString("audioUrl"));
            sourceUrl = Track.httpsUrl(item.optString("sourceUrl"));
            scoreUrl = Track.httpsUrl(item.optString("scoreUrl"));
            // The directory depends on both id and audio URL, so a changed URL gets a fresh
            // directory, and the newline keeps distinct pairs from forming the same text.
            directory = new File(storage, key(id + "\n" + audioUrl));
        }
        /**
         * URLs that Track.httpsUrl rejected are empty and fail the prefix checks, except the
         * score, where empty means no score.
         */
        boolean valid() {
            return !id.isEmpty() && sourceUrl.startsWith("https://w247.net/songs/")
                    && audioUrl.startsWith("https://w247.net/files/songs/")
                    && audioUrl.toLowerCase(Locale.ROOT).endsWith(".mp3")
                    && (scoreUrl.isEmpty() || scoreUrl.startsWith("https://w247.net/files/songs/"));
        }
    }
    /**
     * Mutable per-track record whose fields, apart from cancelled, are read and written under the
     * DownloadedSongs lock.
     */
    private static final class Job {
        final Allowed allowed;
        final String title, artist;
        State state = State.QUEUED;
        long done, total, audioBytes, scoreBytes;
        String message = "";
        volatile boolean cancelled;
        /**
         * Set only while transfer runs for this job, so cancel and delete can disconnect it.
         */
        HttpsURLConnection connection;
        Job(Allowed allowed, String title, String artist) {
            this.allowed = allowed;
            this.title = title;
            this.artist = artist;
        }
        /**
         * File names are fixed inside the entry's directory, so jobs sharing one Allowed entry
         * share the same files.
         */
        File audio() { return new File(allowed.directory, "audio.mp3"); }
        File score() { return new File(allowed.directory, "score.pdf"); }
    }
}
