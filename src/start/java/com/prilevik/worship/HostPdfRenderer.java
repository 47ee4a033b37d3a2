package com.prilevik.worship;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Android's PDF renderer, which Robolectric lacks. Pages and their sizes come from the
 * PDF's page objects (their MediaBox); a page draws no marks, so the caller's white bitmap stands
 * as rendered. Registered with its Page in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class HostPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type/Page/[^>]*/MediaBox\\[0 0 (\\d+) (\\d+)\\]");
    private final List<int[]> sizes = new ArrayList<>();
    private ParcelFileDescriptor input;
    @RealObject private PdfRenderer real;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        byte[] data = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        Matcher page = PAGE.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (page.find()) sizes.add(new int[] {Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
        if (sizes.isEmpty()) throw new IOException("not a PDF");
    }

    @Implementation
    protected int getPageCount() { return sizes.size(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /** Like the real renderer, closing it closes the document's descriptor. */
    @Implementation
    protected void close() throws IOException { input.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((HostPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getWidth() { return size[0]; }

        @Implementation
        protected int getHeight() { return size[1]; }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}

        @Implementation
        protected void close() {}
    }
}
