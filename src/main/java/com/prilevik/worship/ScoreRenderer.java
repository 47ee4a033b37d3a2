/*
 * Renders one page of a PDF score into a white-backed bitmap that fits within 1440×1920, taking
 * the PDF either from a local file or from an HTTPS URL downloaded into a temporary file in the
 * cache directory. The instance remembers the last download and its URL, so repeated calls for the
 * same URL reuse that file while it still exists. A local render, a different URL or any failure
 * deletes the download through clearDownload. Each render first hashes the file with SHA-256, and
 * that hash is returned in a Page along with the bitmap, the page index used and the page count.
 */
package com.prilevik.worship;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class ScoreRenderer {
    private static final int MAX_WIDTH = 1440;
    private static final int MAX_HEIGHT = 1920;
    /**
     * 24 MiB cap, checked against both the declared content length and the bytes actually read.
     */
    private static final int REMOTE_LIMIT = 24 * 1024 * 1024;

    private final File cacheDirectory;
    private File downloaded;
    private String downloadedUrl;

    ScoreRenderer(File cacheDirectory) { this.cacheDirectory = cacheDirectory; }

    /**
     * remoteUrl is read only when local is null; a local render also discards any earlier
     * download.
     */
    Page render(File local, String remoteUrl, int requestedPage) throws IOException {
        if (local != null) {
            clearDownload();
            return renderFile(local, requestedPage);
        }
        if (downloaded == null || !remoteUrl.equals(downloadedUrl) || !downloaded.isFile()) {
            clearDownload();
            File temporary = File.createTempFile("praise-score-", ".pdf", cacheDirectory);
            // Assigned before the transfer so that the catch below deletes a partially written
            // temporary file.
            downloaded = temporary;
            // The URL is recorded only after a complete download, so a cached file is never tied
            // to a URL whose transfer failed.
            try { download(remoteUrl, temporary); downloadedUrl = remoteUrl; }
            catch (IOException | RuntimeException error) { clearDownload(); throw error; }
        }
        // A render failure also discards the download, so the next call fetches the file again.
        try { return renderFile(downloaded, requestedPage); }
        catch (IOException | RuntimeException error) { clearDownload(); throw error; }
    }

    void clearDownload() {
        if (downloaded != null) downloaded.delete();
        downloaded = null;
        downloadedUrl = null;
    }

    private static void download(String remoteUrl, File output) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(remoteUrl).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // getContentLength returns -1 when the length is unknown, so in that case only the
            // byte count in the loop enforces the limit.
            if (connection.getContentLength() > REMOTE_LIMIT) throw new IOException("Score exceeds the download limit");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[16384];
                int transferred = 0;
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    transferred += count;
                    // Checking the interrupt flag on every buffer lets a cancelled thread stop the
                    // copy; the caller then deletes the partial file.
                    if (transferred > REMOTE_LIMIT || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Score download stopped");
                    }
                    stream.write(buffer, 0, count);
                }
            }
        } finally { connection.disconnect(); }
    }

    private static Page renderFile(File file, int requestedPage) throws IOException {
        String hash = fingerprint(file);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // If the renderer cannot be built, the descriptor is closed here; once built, closing the
        // renderer closes the descriptor as well.
        try { renderer = new PdfRenderer(descriptor); } catch (IOException | RuntimeException error) { descriptor.close(); throw error; }
        try (PdfRenderer closeRenderer = renderer) {
            int count = renderer.getPageCount();
            if (count <= 0) throw new IOException("Score has no pages");
            // Clamps out-of-range requests, e.g. page 7 of a 5-page score renders index 4, and -1
            // renders index 0.
            int pageIndex = Math.min(Math.max(0, requestedPage), count - 1);
            try (PdfRenderer.Page source = renderer.openPage(pageIndex)) {
                // Uses the smaller ratio so both limits hold, and small pages are enlarged too; a
                // 612×792 page gives min(2.353, 2.424), so the bitmap is 1440×1864.
                double scale = Math.min(MAX_WIDTH / (double) source.getWidth(), MAX_HEIGHT / (double) source.getHeight());
                int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Transparent areas of the page would otherwise stay transparent in the bitmap.
                bitmap.eraseColor(Color.WHITE);
                try {
                    source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return new Page(bitmap, pageIndex, count, hash);
                } catch (RuntimeException error) { bitmap.recycle(); throw error; }
            }
        }
    }

    private static String fingerprint(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Score loading stopped");
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder result = new StringBuilder(64);
            // Masking to 0–255 makes each byte print as exactly two hex digits, e.g. -1 becomes
            // ff, for a 64-character lowercase result.
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException error) { throw new IOException("SHA-256 unavailable", error); }
    }

    /**
     * pageNumber is the zero-based, clamped index that was actually rendered.
     */
    static final class Page {
        final Bitmap bitmap; final int pageNumber; final int pageCount; final String documentHash;
        Page(Bitmap bitmap, int pageNumber, int pageCount, String documentHash) {
            this.bitmap = bitmap; this.pageNumber = pageNumber; this.pageCount = pageCount; this.documentHash = documentHash;
        }
    }
}
