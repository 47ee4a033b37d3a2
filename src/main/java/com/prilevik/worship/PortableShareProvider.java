/*
 * Serves cached share JSON to other apps through content URIs whose path is a UUID token then a
 * fixed file name. cache writes the bytes as "<token>-<name>" under a private cache directory,
 * prunes files older than three days, and returns the URI. resolve maps a URI back to that file
 * only when the authority, token pattern and name pattern all match and the file exists. query,
 * getType and openFile all go through resolve, and every write method throws.
 */
package com.prilevik.worship;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 为系统分享缓存便携包 JSON 的只读文件 Provider，只接受固定的文件名。
 */
public final class PortableShareProvider extends ContentProvider {
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; the 3L literal keeps the arithmetic in long.
     */
    private static final long RETENTION_MS = 3L * 24 * 60 * 60 * 1000;
    private static final String AUTHORITY_SUFFIX = ".portable-share";
    static final String MIME_TYPE = "application/json";
    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    /**
     * Matches the lowercase hex form that UUID.toString produces.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}");
    /**
     * Only these two names pass; the bracketed dot matches a literal dot.
     */
    private static final Pattern NAME = Pattern.compile(
            "PraiseVoice-(?:Setlist|ServicePlan)[.]json");

    /** 把固定名称的 JSON 字节缓存到 cacheDir 下的私有目录，并清理过期文件。 */
    static Uri cache(Context context, String fileName, byte[] bytes) throws IOException {
        // The same pattern gates resolve, so any name cached here can later be resolved.
        if (!NAME.matcher(fileName).matches()) throw new IOException("Invalid share filename");
        File dir = directory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Share directory unavailable");
        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        File[] old = dir.listFiles();
        // Pruning happens only when something new is cached; delete results are ignored.
        if (old != null) for (File file : old) if (file.isFile() && file.lastModified() < cutoff) file.delete();
        // A random token gives repeated shares of the same name distinct files and URIs.
        String token = UUID.randomUUID().toString();
        File file = new File(dir, token + "-" + fileName);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        // Token then name as two segments, so resolve can rebuild "<token>-<name>".
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(token).appendPath(fileName).build();
    }

    @Override public boolean onCreate() { return true; }
    /**
     * An unresolvable URI reports no type.
     */
    @Override public String getType(Uri uri) { return resolve(uri) == null ? null : MIME_TYPE; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        if (file == null) return null;
        // A null projection means the two openable columns, name and size.
        if (projection == null) projection = DEFAULT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The display name is the bare file name without the token; other requested columns
            // stay null.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = uri.getLastPathSegment();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        // Only mode "r" opens; "w" or "rw" fail even for a valid file.
        if (file == null || !"r".equals(mode)) throw new FileNotFoundException("Share file unavailable");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Share files are read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Share files are read-only");
    }

    @Override public int update(
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Share files are read-only");
    }

    private File resolve(Uri uri) {
        Context context = getContext();
        if (context == null
                || !(context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())) return null;
        List<String> segments = uri.getPathSegments();
        // Both segments must match patterns that admit no separators, so the rebuilt path always
        // names a direct child of the share directory.
        if (segments.size() != 2 || !TOKEN.matcher(segments.get(0)).matches()
                || !NAME.matcher(segments.get(1)).matches()) return null;
        File file = new File(directory(context), segments.get(0) + "-" + segments.get(1));
        // A missing file, such as one already pruned, resolves to null.
        return file.isFile() ? file : null;
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "portable-share");
    }
}
