package com.prilevik.worship;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Android's PDF writer, whose native document Robolectric leaves closed. It writes what
 * it was given: one page object for each startPage…finishPage, at that page's size, which
 * HostPdfRenderer reads back. What is drawn on a page's canvas is not kept (no PDF marks are
 * written). Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {
    @RealObject private PdfDocument real;

    /** Any handle but 0, which the real class takes for a closed document. */
    @Implementation
    protected long nativeCreateDocument() { return 1; }

    /** The real checks, then a page whose canvas draws on nothing. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    /** The finished pages, as a catalogue, a page tree and a page object for each. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        int count = real.getPages().size();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[");
        for (int i = 0; i < count; i++) pdf.append(i == 0 ? "" : " ").append(i + 3).append(" 0 R");
        pdf.append("]/Count ").append(count).append(">>endobj\n");
        for (int i = 0; i < count; i++) {
            PdfDocument.PageInfo page = real.getPages().get(i);
            pdf.append(i + 3).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 ").append(page.getPageWidth())
                    .append(' ').append(page.getPageHeight()).append("]>>endobj\n");
        }
        out.write(pdf.append("trailer<</Root 1 0 R>>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }
}
