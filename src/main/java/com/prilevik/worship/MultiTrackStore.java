/*
 * Keeps multitrack practice projects in app-private storage, one folder per project named by a
 * lowercase UUID under "multitrack-projects". A folder holds project.json (name, creation time and
 * the ordered parts with their mix) and one "<track uuid>.audio" copy per part. The live folders
 * only ever change by rename: project.json is written in the staging folder beside them and renamed
 * over the old one, and an import or part removal builds a whole new project folder in staging
 * (existing audio hard-linked or copied), parks the old folder there and renames the new one in.
 * Every method holds the static LOCK while it touches live folders and first recovers what an
 * interrupted swap left behind. Reads always go to disk, so a restore that writes there is seen at
 * once.
 */
package com.prilevik.worship;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MultiTrackStore {
    private static String tr(String s) { return I18n.t("MultiTrackStore", s); }

    /**
     * Held while live project folders change or are read; FullBackup holds it while it snapshots
     * them.
     */
    static final Object LOCK = new Object();

    /**
     * Asked between copied chunks and once more before an import is moved into place.
     */
    interface StopCheck { boolean stopped(); }

    private static final String DIRECTORY = "multitrack-projects", STAGING = "multitrack-staging",
            PROJECT_FILE = "project.json", AUDIO = ".audio", PREVIOUS = ".previous";
    private static final int MAX_TRACKS = 8, MAX_NAME = 80, MAX_ROLE = 40, MAX_JSON = 256 * 1024;
    private static final long MAX_TRACK_BYTES = 200L * 1024 * 1024,
            MAX_PROJECT_BYTES = 500L * 1024 * 1024, MAX_DURATION = 24L * 60 * 60 * 1000;
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /**
     * Import stages still being filled outside LOCK; recover leaves them alone.
     */
    private static final Set<File> ACTIVE_STAGES = new HashSet<>();

    private final Context context;

    MultiTrackStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Newest project first, ties by id. Folders that fail to read are skipped.
     */
    List<Project> all() {
        synchronized (LOCK) {
            recover(context);
            List<Project> projects = new ArrayList<>();
            File[] folders = root(context).listFiles(file -> file.isDirectory() && ID.matcher(file.getName()).matches());
            if (folders != null) for (File folder : folders) {
                try { projects.add(read(folder)); } catch (IOException ignored) { }
            }
            Collections.sort(projects, (a, b) -> a.createdMs != b.createdMs
                    ? Long.compare(b.createdMs, a.createdMs) : a.id.compareTo(b.id));
            return projects;
        }
    }

    /**
     * Null when the id is not a stored, readable project.
     */
    Project find(String id) {
        if (id == null || !ID.matcher(id).matches()) return null;
        synchronized (LOCK) {
            recover(context);
            File folder = new File(root(context), id);
            if (!folder.isDirectory()) return null;
            try { return read(folder); } catch (IOException ignored) { return null; }
        }
    }

    Project create(String name) throws IOException {
        Project project = new Project(UUID.randomUUID().toString(),
                label(name, MAX_NAME, tr("请输入工程名称"), tr("工程名称最多80个字符")),
                System.currentTimeMillis(), Collections.emptyList());
        synchronized (LOCK) {
            recover(context);
            File live = root(context);
            if (!live.isDirectory() && !live.mkdirs()) throw new IOException(tr("无法创建工程，请检查手机剩余空间"));
            File staged = beginStage(context, "project-");
            try {
                writeJson(new File(staged, PROJECT_FILE), project.json());
                rename(staged, new File(live, project.id));
            } finally { endStage(staged); }
            return project;
        }
    }

    Project rename(String id, String name) throws IOException {
        String clean = label(name, MAX_NAME, tr("请输入工程名称"), tr("工程名称最多80个字符"));
        synchronized (LOCK) {
            Project current = existing(id);
            return save(new Project(current.id, clean, current.createdMs, current.tracks));
        }
    }

    /**
     * The folder is moved out to staging first, so no half-deleted project stays visible; a
     * missing project counts as removed.
     */
    void remove(String id) throws IOException {
        if (id == null || !ID.matcher(id).matches()) return;
        synchronized (LOCK) {
            recover(context);
            File folder = new File(root(context), id);
            if (!folder.exists()) return;
            File trash = beginStage(context, "removed-");
            try { rename(folder, trash); } finally { endStage(trash); }
        }
    }

    /**
     * Copies every part into a stage outside the live folder and checks it, then swaps in a new
     * project folder holding the old parts and the new ones. Any failure or stop leaves the
     * project as it was.
     */
    Project importTracks(String projectId, List<Uri> uris, StopCheck stop) throws IOException {
        if (uris == null || uris.isEmpty()) throw new IOException(tr("没有选择音频文件"));
        Project before;
        File staged;
        long stored = 0;
        synchronized (LOCK) {
            before = existing(projectId);
            if (before.tracks.size() + uris.size() > MAX_TRACKS) throw new IOException(tr("每个工程最多8个声部"));
            for (Track track : before.tracks) stored += new File(new File(root(context), before.id), track.id + AUDIO).length();
            staged = beginStage(context, "import-");
        }
        try {
            List<Track> added = new ArrayList<>();
            long bytes = 0;
            for (Uri uri : uris) {
                if (stop.stopped()) throw new IOException(tr("已取消导入"));
                String trackId = UUID.randomUUID().toString();
                File audio = new File(staged, trackId + AUDIO);
                bytes += copy(uri, audio, stop);
                if (stored + bytes > MAX_PROJECT_BYTES) throw new IOException(tr("工程音频合计不能超过500MiB"));
                long duration = duration(audio);
                if (duration <= 0) throw new IOException(tr("无法播放音频：") + LocalSongs.displayName(context, uri));
                String name = partName(LocalSongs.displayName(context, uri));
                if (name.isEmpty()) name = tr("声部") + " " + (before.tracks.size() + added.size() + 1);
                added.add(new Track(trackId, name, "", duration, 1f, false, false));
            }
            synchronized (LOCK) {
                Project current = existing(projectId);
                File live = new File(root(context), current.id);
                List<Track> tracks = new ArrayList<>(current.tracks);
                tracks.addAll(added);
                if (tracks.size() > MAX_TRACKS) throw new IOException(tr("每个工程最多8个声部"));
                for (Track track : current.tracks) bytes += new File(live, track.id + AUDIO).length();
                if (bytes > MAX_PROJECT_BYTES) throw new IOException(tr("工程音频合计不能超过500MiB"));
                for (Track track : current.tracks) link(new File(live, track.id + AUDIO), new File(staged, track.id + AUDIO));
                Project updated = new Project(current.id, current.name, current.createdMs, tracks);
                writeJson(new File(staged, PROJECT_FILE), updated.json());
                if (stop.stopped()) throw new IOException(tr("已取消导入"));
                swap(live, staged);
                return updated;
            }
        } finally { endStage(staged); }
    }

    Project setMix(String projectId, String trackId, float volume, boolean mute, boolean solo) throws IOException {
        if (!validVolume(volume)) throw new IOException(tr("音量需在0到100%之间"));
        synchronized (LOCK) {
            Project current = existing(projectId);
            Track track = existingTrack(current, trackId);
            return save(current.replace(new Track(track.id, track.name, track.role, track.durationMs, volume, mute, solo)));
        }
    }

    Project renameTrack(String projectId, String trackId, String name, String role) throws IOException {
        String cleanName = label(name, MAX_NAME, tr("请输入声部名称"), tr("声部名称最多80个字符"));
        String cleanRole = label(role, MAX_ROLE, null, tr("声部角色最多40个字符"));
        synchronized (LOCK) {
            Project current = existing(projectId);
            Track track = existingTrack(current, trackId);
            return save(current.replace(new Track(track.id, cleanName, cleanRole, track.durationMs, track.volume, track.mute, track.solo)));
        }
    }

    /**
     * Builds the project folder without the part in staging and swaps it in, so project.json and
     * the audio files always agree.
     */
    Project removeTrack(String projectId, String trackId) throws IOException {
        synchronized (LOCK) {
            Project current = existing(projectId);
            existingTrack(current, trackId);
            List<Track> tracks = new ArrayList<>();
            for (Track track : current.tracks) if (!track.id.equals(trackId)) tracks.add(track);
            Project updated = new Project(current.id, current.name, current.createdMs, tracks);
            File live = new File(root(context), current.id);
            File staged = beginStage(context, "remove-");
            try {
                for (Track track : tracks) link(new File(live, track.id + AUDIO), new File(staged, track.id + AUDIO));
                writeJson(new File(staged, PROJECT_FILE), updated.json());
                swap(live, staged);
                return updated;
            } finally { endStage(staged); }
        }
    }

    File audio(Project project, Track track) throws IOException {
        File file = new File(new File(root(context), project.id), track.id + AUDIO);
        if (!ID.matcher(project.id).matches() || !ID.matcher(track.id).matches() || !file.isFile())
            throw new IOException(tr("找不到声部音频，请重新导入"));
        return file;
    }

    /**
     * The slider's range: finite, 0 to 1.
     */
    static boolean validVolume(float volume) {
        return !Float.isNaN(volume) && !Float.isInfinite(volume) && volume >= 0f && volume <= 1f;
    }

    /**
     * A missing folder passes. Otherwise every child must be a project folder exactly as create
     * and importTracks write it: a valid project.json, its listed audio files and nothing else,
     * each part playable.
     */
    static void validateBackupDirectory(File directory) throws IOException {
        if (!directory.exists()) return;
        File[] folders = directory.listFiles();
        if (folders == null) throw new IOException(tr("多声部工程备份无效"));
        for (File folder : folders) {
            if (!folder.isDirectory() || !ID.matcher(folder.getName()).matches()) throw new IOException(tr("多声部工程备份无效"));
            Project project = read(folder);
            File[] files = folder.listFiles();
            if (files == null || files.length != project.tracks.size() + 1) throw new IOException(tr("多声部工程备份包含多余文件"));
            for (Track track : project.tracks) {
                if (duration(new File(folder, track.id + AUDIO)) <= 0) throw new IOException(tr("多声部工程备份中的音频无法播放"));
            }
        }
    }

    /**
     * Adds each project of a validated backup folder to the store, whole or not at all. A project
     * whose id is taken by different content gets a derived id; one already present unchanged is
     * skipped, so restoring the same backup twice adds nothing.
     */
    static void installBackup(Context context, File directory) throws IOException {
        synchronized (LOCK) {
            recover(context);
            File[] folders = directory.listFiles(File::isDirectory);
            if (folders == null || folders.length == 0) return;
            Arrays.sort(folders);
            File live = root(context);
            if (!live.isDirectory() && !live.mkdirs()) throw new IOException(tr("无法恢复多声部工程"));
            for (File source : folders) {
                Project project = read(source);
                String signature = signature(source);
                for (int suffix = 0; ; suffix++) {
                    String id = suffix == 0 ? project.id : UUID.nameUUIDFromBytes(("praise-project-"
                            + project.id + signature + "#" + suffix).getBytes(StandardCharsets.UTF_8)).toString();
                    File target = new File(live, id);
                    if (target.exists()) {
                        // An unreadable folder under the id counts as different content.
                        try { if (target.isDirectory() && signature.equals(signature(target))) break; }
                        catch (IOException ignored) { }
                        continue;
                    }
                    File staged = beginStage(context, "restore-");
                    try {
                        for (Track track : project.tracks) link(new File(source, track.id + AUDIO), new File(staged, track.id + AUDIO));
                        writeJson(new File(staged, PROJECT_FILE), new Project(id, project.name, project.createdMs, project.tracks).json());
                        rename(staged, target);
                    } finally { endStage(staged); }
                    break;
                }
            }
        }
    }

    private Project existing(String id) throws IOException {
        Project project = find(id);
        if (project == null) throw new IOException(tr("找不到这个工程，请重新选择"));
        return project;
    }

    private static Track existingTrack(Project project, String trackId) throws IOException {
        Track track = project.track(trackId);
        if (track == null) throw new IOException(tr("找不到这个声部"));
        return track;
    }

    /**
     * Replaces project.json by rename; the audio set is unchanged.
     */
    private Project save(Project project) throws IOException {
        File staged = beginStage(context, "json-");
        try {
            File json = new File(staged, PROJECT_FILE);
            writeJson(json, project.json());
            rename(json, new File(new File(root(context), project.id), PROJECT_FILE));
            return project;
        } finally { endStage(staged); }
    }

    private static File root(Context context) { return new File(context.getFilesDir(), DIRECTORY); }
    private static File staging(Context context) { return new File(context.getFilesDir(), STAGING); }

    /**
     * Puts back a parked project whose new folder never arrived, drops parked folders that were
     * replaced and erases stages nobody is filling.
     */
    private static void recover(Context context) {
        File[] children = staging(context).listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (name.endsWith(PREVIOUS) && ID.matcher(name.substring(0, name.length() - PREVIOUS.length())).matches()) {
                File live = new File(root(context), name.substring(0, name.length() - PREVIOUS.length()));
                if (!live.exists()) child.renameTo(live);
                if (live.isDirectory()) erase(child);
            } else if (!ACTIVE_STAGES.contains(child)) {
                erase(child);
            }
        }
    }

    private static File beginStage(Context context, String prefix) throws IOException {
        synchronized (LOCK) {
            File folder = staging(context);
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException(tr("存储空间不可用"));
            File staged = File.createTempFile(prefix, ".stage", folder);
            if (!staged.delete() || !staged.mkdir()) throw new IOException(tr("存储空间不可用"));
            ACTIVE_STAGES.add(staged);
            return staged;
        }
    }

    private static void endStage(File staged) {
        synchronized (LOCK) {
            erase(staged);
            ACTIVE_STAGES.remove(staged);
        }
    }

    /**
     * The old folder is parked in staging until the new one is in place; recover finishes or
     * undoes a swap that was cut short.
     */
    private static void swap(File live, File staged) throws IOException {
        File previous = new File(staged.getParentFile(), live.getName() + PREVIOUS);
        erase(previous);
        rename(live, previous);
        try { rename(staged, live); }
        catch (IOException error) {
            previous.renameTo(live);
            throw error;
        }
        erase(previous);
    }

    private static void rename(File source, File target) throws IOException {
        try { Os.rename(source.getAbsolutePath(), target.getAbsolutePath()); }
        catch (ErrnoException error) { throw new IOException(tr("无法保存多声部工程"), error); }
    }

    /**
     * A hard link shares the audio without copying; a copy is made when linking is not possible.
     */
    private static void link(File source, File target) throws IOException {
        try {
            Os.link(source.getAbsolutePath(), target.getAbsolutePath());
            return;
        } catch (ErrnoException ignored) { }
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            output.getFD().sync();
        }
    }

    /**
     * Only picker content is read; returns the byte count, at most 200 MiB and never zero.
     */
    private long copy(Uri source, File target, StopCheck stop) throws IOException {
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) throw new IOException(tr("请通过文件选择器选择声部音频"));
        try (InputStream input = context.getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new IOException(tr("无法读取声部音频"));
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (stop.stopped()) throw new IOException(tr("已取消导入"));
                total += read;
                if (total > MAX_TRACK_BYTES) throw new IOException(tr("每个声部不能超过200MiB"));
                output.write(buffer, 0, read);
            }
            if (total == 0) throw new IOException(tr("声部音频文件为空"));
            output.getFD().sync();
            return total;
        } catch (SecurityException error) {
            throw new IOException(tr("无法读取声部音频，请重新选择文件"));
        }
    }

    /**
     * The file's duration in ms, or 0 when it has no audio or cannot be read.
     */
    private static long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream in = new FileInputStream(file)) {
            retriever.setDataSource(in.getFD());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)) || duration == null) return 0;
            long value = Long.parseLong(duration);
            return value > MAX_DURATION ? 0 : value;
        } catch (IOException | RuntimeException error) {
            return 0;
        } finally {
            try { retriever.release(); } catch (IOException | RuntimeException ignored) { }
        }
    }

    /**
     * "Alto – take 2.mp3" gives "Alto – take 2": the extension goes, control characters become
     * spaces, and the name is cut to 80 characters.
     */
    private static String partName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String name = (dot > 0 ? fileName.substring(0, dot) : fileName).replaceAll("[\\p{Cntrl}\\u0080-\\u009F]+", " ").trim();
        return name.length() <= MAX_NAME ? name : name.substring(0, MAX_NAME).trim();
    }

    /**
     * Checks a name typed by the user; a null required message allows an empty value.
     */
    private static String label(String value, int max, String required, String tooLong) throws IOException {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() && required != null) throw new IOException(required);
        if (clean.length() > max) throw new IOException(tooLong);
        for (int i = 0; i < clean.length(); i++) {
            if (Character.isISOControl(clean.charAt(i))) throw new IOException(tr("名称不能包含控制字符"));
        }
        return clean;
    }

    private static boolean storedLabel(String value, int max, boolean required) {
        try { return label(value, max, required ? "" : null, "").equals(value); }
        catch (IOException invalid) { return false; }
    }

    /**
     * Reads a project folder strictly: the id must be the folder's name, every field in range and
     * every listed part's audio present within the size limits.
     */
    private static Project read(File folder) throws IOException {
        try {
            JSONObject value = new JSONObject(text(new File(folder, PROJECT_FILE)));
            String id = value.getString("id");
            String name = value.getString("name");
            Object created = value.get("createdMs");
            JSONArray items = value.getJSONArray("tracks");
            if (!id.equals(folder.getName()) || !ID.matcher(id).matches() || !storedLabel(name, MAX_NAME, true)
                    || !(created instanceof Integer || created instanceof Long) || ((Number) created).longValue() < 0
                    || items.length() > MAX_TRACKS) throw new IOException(tr("多声部工程资料无效"));
            List<Track> tracks = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            long total = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String trackId = item.getString("id");
                Object duration = item.get("durationMs"), mute = item.get("mute"), solo = item.get("solo");
                double volume = item.getDouble("volume");
                File audio = new File(folder, trackId + AUDIO);
                if (!ID.matcher(trackId).matches() || !ids.add(trackId)
                        || !storedLabel(item.getString("name"), MAX_NAME, true)
                        || !storedLabel(item.getString("role"), MAX_ROLE, false)
                        || !(duration instanceof Integer || duration instanceof Long)
                        || ((Number) duration).longValue() <= 0 || ((Number) duration).longValue() > MAX_DURATION
                        || !validVolume((float) volume) || !(mute instanceof Boolean) || !(solo instanceof Boolean)
                        || !audio.isFile() || audio.length() == 0 || audio.length() > MAX_TRACK_BYTES)
                    throw new IOException(tr("多声部工程资料无效"));
                total += audio.length();
                tracks.add(new Track(trackId, item.getString("name"), item.getString("role"),
                        ((Number) duration).longValue(), (float) volume, (Boolean) mute, (Boolean) solo));
            }
            if (total > MAX_PROJECT_BYTES) throw new IOException(tr("工程音频合计不能超过500MiB"));
            return new Project(id, name, ((Number) created).longValue(), tracks);
        } catch (JSONException invalid) {
            throw new IOException(tr("多声部工程资料无效"), invalid);
        }
    }

    private static String text(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > MAX_JSON) throw new IOException(tr("多声部工程资料过大"));
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void writeJson(File target, JSONObject value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Hashes project.json without its id, then each part's audio in order, so the same project
     * under another id gives the same value.
     */
    private static String signature(File folder) throws IOException {
        Project project = read(folder);
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
        digest.update(new Project("", project.name, project.createdMs, project.tracks).json().toString()
                .getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[64 * 1024];
        for (Track track : project.tracks) {
            try (InputStream input = new FileInputStream(new File(folder, track.id + AUDIO))) {
                for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    /**
     * Deletes depth-first; failures are ignored.
     */
    private static void erase(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) erase(child);
        file.delete();
    }

    /**
     * Immutable; each change returns a new instance.
     */
    static final class Project {
        final String id;
        final String name;
        final long createdMs;
        final List<Track> tracks;

        Project(String id, String name, long createdMs, List<Track> tracks) {
            this.id = id;
            this.name = name;
            this.createdMs = createdMs;
            this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
        }

        /**
         * The longest part's duration, 0 without parts.
         */
        long durationMs() {
            long duration = 0;
            for (Track track : tracks) duration = Math.max(duration, track.durationMs);
            return duration;
        }

        Track track(String id) {
            for (Track track : tracks) if (track.id.equals(id)) return track;
            return null;
        }

        private Project replace(Track changed) {
            List<Track> list = new ArrayList<>();
            for (Track track : tracks) list.add(track.id.equals(changed.id) ? changed : track);
            return new Project(id, name, createdMs, list);
        }

        private JSONObject json() throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (Track track : tracks) {
                    items.put(new JSONObject().put("id", track.id).put("name", track.name)
                            .put("role", track.role).put("durationMs", track.durationMs)
                            .put("volume", (double) track.volume).put("mute", track.mute).put("solo", track.solo));
                }
                return new JSONObject().put("id", id).put("name", name).put("createdMs", createdMs).put("tracks", items);
            } catch (JSONException invalid) {
                throw new IOException(tr("多声部工程资料无效"), invalid);
            }
        }
    }

    static final class Track {
        final String id;
        final String name;
        final String role;
        final long durationMs;
        final float volume;
        final boolean mute;
        final boolean solo;

        Track(String id, String name, String role, long durationMs, float volume, boolean mute, boolean solo) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.durationMs = durationMs;
            this.volume = volume;
            this.mute = mute;
            this.solo = solo;
        }
    }
}
