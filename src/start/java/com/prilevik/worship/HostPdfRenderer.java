package com.prilevik.worship;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Android's PDF renderer, which Robolectric lacks, handed on to PDFBox. Pages, their
 * sizes in points and their marks come from PDFBox; a page is drawn over the caller's bitmap,
 * scaled to fit it. Registered with its Page in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class HostPdfRenderer {
    private ParcelFileDescriptor input;
    private PDDocument document;
    @RealObject private PdfRenderer real;

    /** A file that isn't a PDF throws here, as it does on Android. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /** Like the real renderer, closing it closes the document's descriptor. */
    @Implementation
    protected void close() throws IOException {
        try { document.close(); } finally { input.close(); }
    }

    /** The bitmap's pixels as an image that shares nothing with it. */
    static BufferedImage image(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        bitmap.getPixels(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, width, 0, 0, width, height);
        return image;
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PDDocument document;
        private int index, width, height;

        /** The page's visible box in points, turned as the page is shown. */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((HostPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
            PDPage page = document.getPage(index);
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
            height = (int) (turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getWidth() { return width; }

        @Implementation
        protected int getHeight() { return height; }

        /**
         * The app passes no clip and no matrix: the page fills the bitmap. PDFBox clears what it
         * draws on, so the page is drawn alone and laid over the bitmap, which shows where the
         * page has no marks, as on Android.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
            BufferedImage page = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new Color(0, true));
            try {
                new PDFRenderer(document).renderPageToGraphics(index, graphics,
                        bitmapWidth / (float) width, bitmapHeight / (float) height);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            } finally {
                graphics.dispose();
            }
            BufferedImage image = image(bitmap);
            graphics = image.createGraphics();
            graphics.drawImage(page, 0, 0, null);
            graphics.dispose();
            bitmap.setPixels(((DataBufferInt) image.getRaster().getDataBuffer()).getData(),
                    0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        }

        @Implementation
        protected void close() {}
    }
}
