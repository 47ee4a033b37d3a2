/*
 * Turns a JPEG or PNG score into a one-page PDF, and detects PDF files by their header bytes.
 * toPdf first reads only the image bounds, then picks a power-of-two sample size that keeps the
 * longest edge at or below MAX_EDGE, and then decodes. JPEG images also get their EXIF orientation
 * applied. The bitmap is drawn on a white page whose size in points equals its pixel size, and the
 * written file is synced and then rejected if it is larger than the caller's byte limit.
 */
package com.prilevik.worship;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bounded conversion of image scores to PDF. */
final class ScoreImages
{
    private static final int MAX_EDGE = 2400;
    private static final byte[] PDF_HEADER = { '%', 'P', 'D', 'F', '-' };

    private ScoreImages()
    {
    }

    /** Looks for the PDF header within roughly the first kilobyte of the file. */
    static boolean isPdf(File file) throws IOException
    {
        try (FileInputStream input = new FileInputStream(file))
        {
            int matched = 0;
            // Reads at most 1028 bytes, so the header counts only if it ends by then; reaching the
            // end of the file first returns false.
            for (int i = 0; i < 1023 + PDF_HEADER.length; i++)
            {
                int value = input.read();
                if (value == -1) return false;
                // After a mismatch the byte may still begin a new match. Restarting at 1 on '%' is
                // enough because '%' appears only at the start of the pattern, so %%PDF- still
                // matches.
                if (value == PDF_HEADER[matched]) matched++;
                else matched = value == PDF_HEADER[0] ? 1 : 0;
                if (matched == PDF_HEADER.length) return true;
            }
            return false;
        }
    }

    static void toPdf(File source, File output, int maxBytes) throws IOException
    {
        String path = source.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        boolean jpeg = "image/jpeg".equals(bounds.outMimeType);
        // Any other format, or bounds that could not be read, leaves the type or size unusable and
        // throws.
        if (!jpeg && !"image/png".equals(bounds.outMimeType)
            || bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Unsupported score image");

        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Example: a 5000 pixel edge tries 1 and 2 and stops at 4, so it decodes to about 1250.
        bounds.inSampleSize = 1;
        while (largest / bounds.inSampleSize > MAX_EDGE) bounds.inSampleSize <<= 1;
        bounds.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, bounds);
        if (decoded == null) throw new IOException("Could not decode score image");
        Bitmap bitmap = decoded;
        try
        {
            // Only JPEG orientation is applied; PNG is drawn as decoded.
            if (jpeg) bitmap = applyOrientation(decoded, path);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            PdfDocument document = new PdfDocument();
            try (FileOutputStream stream = new FileOutputStream(output))
            {
                PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(width, height, 1).create());
                try
                {
                    page.getCanvas().drawColor(Color.WHITE);
                    page.getCanvas().drawBitmap(
                        bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
                }
                finally { document.finishPage(page); }
                document.writeTo(stream);
                // Flushed to disk before the size check.
                stream.getFD().sync();
            }
            finally { document.close(); }
            // The file has already been written when this throws.
            if (output.length() > maxBytes) throw new IOException("Converted score is too large");
        }
        finally
        {
            // Recycles the oriented copy only when applyOrientation made one, then always recycles
            // the decoded bitmap.
            if (bitmap != decoded) bitmap.recycle();
            decoded.recycle();
        }
    }

    /**
     * Returns the input unchanged when EXIF cannot be read or the orientation needs no change;
     * otherwise returns a new filtered bitmap.
     */
    private static Bitmap applyOrientation(Bitmap bitmap, String path)
    {
        int orientation;
        try
        {
            orientation = new ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException | RuntimeException ignored) { return bitmap; }

        Matrix matrix = new Matrix();
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose is a 90 degree turn followed by a horizontal mirror; transverse does the
            // same after a 270 degree turn.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
