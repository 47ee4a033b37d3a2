/*
 * Keeps the host's playlists, worship plans and blessings in step with a sync server, using
 * per-key versioned records stored in private SharedPreferences. syncNow first diffs the current
 * data against the last saved baseline and stamps changed keys with a rising clock. A single
 * worker thread then fetches the server state, merges it and uploads it, retrying on revision
 * conflicts. The merged result is posted back to the main thread, where it is merged once more
 * with any newer local edits, applied, and saved as the new records and baseline. A generation
 * counter makes results from cancelled or superseded runs harmless, and every non-private call
 * must come from the main thread.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncEngine {
    private static String tr(String source) {
        return I18n.t("SyncEngine", source);
    }

    interface Listener { void onSyncChanged(); }
    /**
     * Consulted by canApply as a final check before merged data may be written into the host; a
     * null Ready adds no extra condition.
     */
    interface Ready { boolean canApply(); }
    private final Activity activity;
    private final SharedPreferences preferences;
    private final SyncData data;
    private final Runnable onApplied;
    private final Ready ready;
    /**
     * The worker posts its results through this handler, so the received and failed steps always
     * run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Device id used when stamping local records; it is kept in preferences and replaced on
     * disconnect or when pairing with a different library.
     */
    private String device;
    private SyncTransport.Credentials credentials;
    private boolean auto, busy, foreground, closed;
    private long lastSuccess;
    private String message = tr("尚未连接同步服务器");
    /**
     * Raised by every syncNow and by cancelWork; a posted result is acted on only while its
     * generation still matches, so stale runs are dropped.
     */
    private int generation;
    private Future<?> pending;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in cancelWork to
     * break off blocking network I/O.
     */
    private volatile HttpsURLConnection activeConnection;

    SyncEngine(Activity activity, MyPlaylists playlists, WorshipPlans plans,
               Set<String> blessings, Runnable onApplied, Ready ready) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("private_sync_v1", Context.MODE_PRIVATE);
        this.data = new SyncData(activity, playlists, plans, blessings);
        this.onApplied = onApplied;
        this.ready = ready;
        String saved = "";
        // getString throws ClassCastException if the key holds another type, and the catch keeps
        // the empty default in that case.
        try {
            saved = preferences.getString("device", "");
        } catch (ClassCastException ignored) {
        }
        // An empty or malformed id fails the pattern and is replaced by a new UUID, which is
        // written back at once.
        device = saved.matches("[A-Za-z0-9_-]{1,64}") ? saved : UUID.randomUUID().toString();
        preferences.edit().putString("device", device).apply();
        try {
            String pairing = preferences.getString("pairing", "");
            boolean pairingRequired = preferences.getBoolean("pairing_required", false);
            // This flag is set after a failed reset commit, and it takes precedence over any saved
            // pairing so a half-cleared state is never reused.
            if (pairingRequired) {
                message = tr("上次连接设置未能保存，请检查存储空间后重新配对");
            } else if (!pairing.isEmpty()) {
                credentials = SyncTransport.Credentials.parse(pairing);
                auto = preferences.getBoolean("auto", false);
                lastSuccess = preferences.getLong("last_success", 0);
                message = tr("已保存服务器配置，可立即同步本机与云端资料");
            }
        } catch (IOException | ClassCastException rejected) {
            credentials = null;
            message = tr("已保存的连接设置无法读取，请重新粘贴配对码");
        }
    }

    void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) { listeners.remove(listener); }

    boolean isConnected() { return credentials != null; }

    boolean isBusy() { return busy; }

    boolean isAutoEnabled() { return auto && credentials != null; }

    String status() { return message; }

    String server() { return credentials == null ? "" : credentials.server; }

    long lastSuccessMillis() { return lastSuccess; }

    String pairingCode() { return credentials == null ? "" : credentials.code(); }

    void connect(String pairingCode) throws IOException {
        checkMain();
        if (closed || busy) {
            throw new IOException(tr("请等待当前同步结束后再更改连接"));
        }
        // Parsing comes before any preference write, so a bad code throws and changes nothing.
        SyncTransport.Credentials parsed = SyncTransport.Credentials.parse(pairingCode);
        boolean sameLibrary = parsed.sameLibrary(credentials);
        // Staying in the same library keeps the device id and existing records; a different
        // library drops records, baseline, clock and auto so old entries are not merged into it.
        String nextDevice = sameLibrary ? device : UUID.randomUUID().toString();
        SharedPreferences.Editor editor = preferences.edit()
                .putString("pairing", parsed.code())
                .remove("pairing_required");
        if (!sameLibrary) {
            editor.remove("records").remove("baseline").remove("clock")
                    .remove("last_success").putBoolean("auto", false)
                    .putString("device", nextDevice);
        }
        // commit is synchronous, so a storage failure is caught before the in-memory fields
        // change; on failure syncing is paused and the caller still gets an IOException.
        if (!editor.commit()) {
            disableAfterResetFailure(tr("无法保存服务器连接，已暂停同步；请检查存储空间后重新配对"));
            throw new IOException(message);
        }
        device = nextDevice;
        credentials = parsed;
        if (!sameLibrary) {
            auto = false;
            lastSuccess = 0;
        }
        message = tr("已配置安全连接，点击立即同步以合并两台设备的资料");
        notifyListeners();
    }

    void disconnect() {
        checkMain();
        // Cancelling first ensures an in-flight result cannot be applied after the credentials are
        // cleared.
        cancelWork();
        String nextDevice = UUID.randomUUID().toString();
        if (!preferences.edit().remove("pairing").remove("records").remove("baseline")
                .remove("clock").remove("last_success").putBoolean("auto", false)
                .remove("pairing_required").putString("device", nextDevice).commit()) {
            disableAfterResetFailure(tr("无法保存断开设置，已暂停同步；请检查存储空间后重新配对"));
            return;
        }
        device = nextDevice;
        credentials = null;
        auto = false;
        lastSuccess = 0;
        message = tr("已断开服务器，本机资料已保留");
        notifyListeners();
    }

    /**
     * Leaves the engine unpaired in memory and marks the preferences so the next construction asks
     * for pairing again instead of trusting a partial write.
     */
    private void disableAfterResetFailure(String statusMessage) {
        cancelWork();
        credentials = null;
        auto = false;
        lastSuccess = 0;
        preferences.edit().putBoolean("pairing_required", true).apply();
        message = statusMessage;
        notifyListeners();
    }

    void setAutoEnabled(boolean enabled) {
        checkMain();
        // Turning auto on without credentials stores false; the in-memory flag follows only a
        // successful commit.
        boolean next = enabled && credentials != null;
        if (!preferences.edit().putBoolean("auto", next).commit()) {
            message = tr("无法保存自动同步设置");
        } else {
            auto = next;
        }
        notifyListeners();
    }

    void onHostStart() { checkMain(); foreground = true; }

    void onHostStop() {
        checkMain();
        foreground = false;
        // A running sync is cancelled here, since valid rejects results while not in the
        // foreground anyway.
        if (busy) {
            cancelWork();
            message = tr("同步已暂停，返回后可重新同步");
            notifyListeners();
        }
    }

    void close() {
        checkMain();
        closed = true;
        foreground = false;
        cancelWork();
        listeners.clear();
        // shutdownNow interrupts the worker; the loop in exchange checks the interrupt flag
        // between rounds.
        worker.shutdownNow();
    }

    void syncIfEnabled() {
        checkMain();
        if (isAutoEnabled() && canApply()) syncNow();
    }

    void syncNow() {
        checkMain();
        if (closed || busy || !foreground) return;
        if (credentials == null) {
            message = tr("请先粘贴服务器生成的配对码");
            notifyListeners();
            return;
        }
        try {
            // captureLocal persists freshly stamped records before any network work, so a failure
            // there aborts without marking the engine busy.
            JSONObject local = captureLocal();
            busy = true;
            message = tr("正在读取并合并云端资料…");
            notifyListeners();
            exchange(++generation, credentials, local, 0);
        } catch (IOException | RuntimeException rejected) {
            busy = false;
            message = tr("本机资料无法安全读取，请检查资料大小与手机存储后重试");
            notifyListeners();
        }
    }

    private void exchange(final int currentGeneration,
                          final SyncTransport.Credentials activeCredentials,
                          final JSONObject local, final int attempt) {
        // Runs on the worker, reading only its final parameters; the transport reports each opened
        // connection so cancelWork can disconnect it.
        pending = worker.submit(() -> {
            try {
                SyncTransport transport = new SyncTransport(activeCredentials,
                        connection -> activeConnection = connection);
                SyncTransport.Remote remote = transport.fetch();
                JSONObject merged = null;
                boolean committed = false;
                // Re-merge and retry the upload when the server reports a revision conflict.
                for (int i = 0; i < 5; i++) {
                    if (Thread.currentThread().isInterrupted()) return;
                    merged = SyncRecords.materialize(SyncRecords.merge(local, remote.state));
                    SyncData.validateState(merged);
                    if (SyncRecords.same(merged, remote.state)) { committed = true; break; }
                    remote = transport.put(merged, remote.revision);
                    if (!remote.conflict) { merged = remote.state; committed = true; break; }
                }
                if (!committed) throw new IOException(tr("云端资料正在更新，请稍后重试"));
                final JSONObject received = merged;
                // The main thread decides whether this result is still wanted, based on the
                // generation it carries.
                main.post(() -> received(currentGeneration, activeCredentials, received, attempt));
            } catch (IOException | RuntimeException blocked) {
                main.post(() -> failed(currentGeneration, blocked));
            } finally {
                activeConnection = null;
            }
        });
    }

    /**
     * Re-merges with local data captured now, since the user may have edited while the request was
     * in flight; the attempt count runs 0, 1, 2, so at most three exchanges happen per sync.
     */
    private void received(int expected, SyncTransport.Credentials activeCredentials,
                          JSONObject remote, int attempt) {
        if (!valid(expected)) return;
        // The server already holds the merged state; local records remain saved, so the next sync
        // merges them again.
        if (!canApply()) {
            busy = false;
            message = tr("云端已合并，结束当前编辑后会在下次同步更新本机");
            notifyListeners();
            return;
        }
        try {
            JSONObject current = captureLocal();
            JSONObject materialized = SyncRecords.materialize(SyncRecords.merge(current, remote));
            SyncData.validateState(materialized);
            // A difference means local edits arrived during the round trip, so another exchange
            // uploads them under the same generation.
            if (!SyncRecords.same(materialized, remote)) {
                if (attempt >= 2) {
                    busy = false;
                    message = tr("本机资料正在修改，请稍后再次同步");
                    notifyListeners();
                    return;
                }
                message = tr("正在同步刚刚修改的资料…");
                notifyListeners();
                exchange(expected, activeCredentials, materialized, attempt + 1);
                return;
            }
            data.apply(materialized);
            // The baseline is taken after apply so that the applied values are not seen as new
            // local edits on the next capture.
            JSONObject snapshot = object(data.snapshot());
            long success = System.currentTimeMillis();
            // Records, clock, baseline and last_success are written in one commit so they stay
            // consistent with each other.
            if (!preferences.edit().putString("records", materialized.toString())
                    .putLong("clock", SyncRecords.maxClock(materialized))
                    .putString("baseline", snapshot.toString())
                    .putLong("last_success", success)
                    .commit()) {
                throw new IOException(tr("无法保存同步状态"));
            }
            lastSuccess = success;
            busy = false;
            message = tr("同步完成，收藏、歌单、敬拜计划和手写标注已合并");
            notifyListeners();
            onApplied.run();
        } catch (IOException | JSONException | RuntimeException blocked) {
            failed(expected, blocked);
        }
    }

    /**
     * Keys are compared across the union of the baseline and the current snapshot; a key missing
     * on one side counts as JSON NULL, so removals become records too.
     */
    private JSONObject captureLocal() throws IOException {
        try {
            JSONObject stored = SyncRecords.validate(new JSONObject(preferences.getString(
                    "records", SyncRecords.empty().toString())));
            JSONObject baseline = new JSONObject(preferences.getString("baseline", "{}"));
            Map<String, Object> current = data.snapshot();
            // A deep copy via toString lets items be edited while byId still reads the stored
            // originals.
            JSONObject records = new JSONObject(stored.toString());
            JSONObject items = records.getJSONObject("records");
            Map<String, JSONObject> byId = SyncRecords.recordMap(stored);
            // Takes the larger of the saved clock and the highest record clock, so new stamps
            // always exceed existing ones.
            long clock = Math.max(preferences.getLong("clock", 0), SyncRecords.maxClock(stored));
            // Sorted keys give a fixed stamping order: with clock 7 and changed keys "a" and "b",
            // "a" gets 8, "b" gets 9, and 9 is saved.
            Set<String> keys = new TreeSet<>(current.keySet());
            Iterator<String> baselineKeys = baseline.keys();
            while (baselineKeys.hasNext()) keys.add(baselineKeys.next());
            for (String key : keys) {
                Object before = baseline.has(key) ? baseline.get(key) : JSONObject.NULL;
                Object after = current.containsKey(key) ? current.get(key) : JSONObject.NULL;
                if (!SyncRecords.same(before, after)) {
                    // The check happens before the increment, so no stamp or saved clock ever goes
                    // past this bound.
                    if (clock >= SyncRecords.MAX_CLOCK) {
                        throw new IOException(tr("同步版本号已达上限"));
                    }
                    clock++;
                    items.put(key, SyncRecords.update(byId.get(key), after, device, clock));
                }
            }
            JSONObject next = SyncRecords.validate(records);
            SyncData.validateState(next);
            // Saving the new baseline together with the records means these changes are stamped
            // only once, even if the network step later fails.
            if (!preferences.edit().putString("records", next.toString())
                    .putString("baseline", object(current).toString())
                    .putLong("clock", clock).commit()) {
                throw new IOException(tr("无法保存本机同步记录"));
            }
            return next;
        } catch (JSONException | ClassCastException damaged) {
            throw new IOException(tr("本机同步记录无法读取，请断开后重新配对以合并资料"), damaged);
        }
    }

    /**
     * Copies each entry into a new JSONObject; put can throw JSONException, which callers handle.
     */
    private static JSONObject object(Map<String, Object> values) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) object.put(entry.getKey(), entry.getValue());
        return object;
    }

    private boolean valid(int expected) {
        // A result counts only while open, in the foreground, busy, and from the latest
        // generation.
        return !closed && foreground && busy && expected == generation;
    }

    private boolean canApply() {
        return !closed && foreground && !activity.isFinishing()
                && !activity.isDestroyed() && (ready == null || ready.canApply());
    }

    private void failed(int expected, Throwable rejected) {
        // Stale failures are ignored, so a cancelled run never overwrites the current message.
        if (!valid(expected)) return;
        busy = false;
        if (rejected instanceof SyncTransport.AccessDenied) {
            message = tr("配对码已失效或无权访问，请重新取得配对码");
        } else if (rejected instanceof SSLException) {
            message = tr("无法验证服务器证书，请核对配对码、服务器证书和手机时间");
        } else if (rejected instanceof SocketTimeoutException) {
            message = tr("连接同步服务器超时，请检查网络后重试");
        } else {
            message = tr("暂时无法完成安全同步，本机资料已保留；请检查服务器、网络或资料大小后重试");
        }
        notifyListeners();
    }

    private void cancelWork() {
        // Raising the generation first makes any result already posted to the main thread fail
        // valid.
        generation++;
        busy = false;
        Future<?> task = pending;
        pending = null;
        // cancel(true) interrupts the worker, and disconnecting the captured connection unblocks
        // any read in progress.
        if (task != null) task.cancel(true);
        HttpsURLConnection connection = activeConnection;
        activeConnection = null;
        if (connection != null) connection.disconnect();
    }

    private void notifyListeners() {
        // Iterates over a copy so listeners may add or remove themselves during the callback.
        for (Listener listener : new ArrayList<>(listeners)) listener.onSyncChanged();
    }

    private static void checkMain() {
        // Guards the unsynchronized state fields, which only the main thread may touch.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Sync model access requires the main thread");
        }
    }
}
