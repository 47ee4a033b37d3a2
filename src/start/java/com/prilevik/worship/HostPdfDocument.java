package com.prilevik.worship;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Android's PDF writer, whose native document Robolectric leaves closed, handed on to
 * PDFBox. Each started page's canvas draws on a bitmap of the page's size; writeTo puts each
 * finished page's bitmap on a PDF page of that size. Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {
    /** Each started page's bitmap, in the order the pages were started. */
    private final List<Bitmap> started = new ArrayList<>();
    @RealObject private PdfDocument real;

    /** Any handle but 0, which the real class takes for a closed document. */
    @Implementation
    protected long nativeCreateDocument() { return 1; }

    /** The real checks, then a page whose canvas draws on a bitmap of the page's size. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        started.add(bitmap);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    /** The finished pages, each its drawing as an image filling a page of its size. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            // writeTo refuses an unfinished page, so every started page is a finished one.
            for (Bitmap drawn : started) {
                PDPage page = new PDPage(new PDRectangle(drawn.getWidth(), drawn.getHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, HostPdfRenderer.image(drawn)),
                            0, 0, drawn.getWidth(), drawn.getHeight());
                }
            }
            // PDFBox closes the stream it saves to; the caller's stays open, as on Android.
            pdf.save(written);
        }
        out.write(written.toByteArray());
    }
}
