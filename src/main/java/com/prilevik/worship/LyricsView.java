/*
 * Lays out one centered TextView row per lyric line; follow(now) highlights the timed line that
 * most recently started and scrolls it to the middle, while pageBy scrolls by hand and pauses that
 * auto-scroll for 15 seconds through manualUntil.
 */
package com.prilevik.worship;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Scrolling lyrics view that highlights and follows the current timed line. */
final class LyricsView extends android.widget.ScrollView {
    private final float fontSize;
    private final int linePadding;
    private final android.widget.LinearLayout body;
    private final List<android.widget.TextView> rows = new ArrayList<>();
    private List<PracticeResources.Line> lines;
    /**
     * -1 means no line is highlighted.
     */
    private int currentLine = -1;
    /**
     * Uptime in ms before which follow changes the highlight but does not scroll.
     */
    private long manualUntil;
    /**
     * True when any line has a start time; without one, follow does nothing.
     */
    private boolean timed;

    LyricsView(android.content.Context context, float fontSize, int indentDp, int verticalPaddingDp) {
        super(context);
        this.fontSize = fontSize;
        this.linePadding = Ui.dp(context, verticalPaddingDp);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        body = new android.widget.LinearLayout(context);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = Ui.dp(context, indentDp);
        body.setPadding(padding, Ui.dp(context, 12.0F), padding, Ui.dp(context, 24.0F));
        addView(body, new android.widget.FrameLayout.LayoutParams(-1, -2));
    }

    void setLines(List<PracticeResources.Line> lines) {
        // Compares by identity, so changing the same list in place won't rebuild the rows.
        if (this.lines == lines) return;
        this.lines = lines;
        currentLine = -1;
        manualUntil = 0;
        timed = false;
        rows.clear();
        body.removeAllViews();
        for (PracticeResources.Line line : lines) {
            timed |= line.startMs >= 0;
            android.widget.TextView row = Ui.text(getContext(), line.text, fontSize,
                    line.startMs >= 0 ? 0xFFA9B1A9 : 0xFFF4EDDB);
            Ui.serif(row);
            row.setGravity(android.view.Gravity.CENTER);
            row.setPadding(0, linePadding, 0, linePadding);
            row.setLineSpacing(Ui.dp(getContext(), 3.0F), 1);
            rows.add(row);
            body.addView(row, new android.widget.LinearLayout.LayoutParams(-1, -2));
        }
        scrollTo(0, 0);
    }

    void follow(long now) {
        if (!timed) return;
        int line = -1;
        long best = -1;
        for (int i = 0; i < lines.size(); i++) {
            long start = lines.get(i).startMs;
            // The >= lets later lines win ties: lines at 5000 and 5000 ms with now at 6000 pick
            // the second.
            if (start >= 0 && start >= best && start <= now) {
                line = i;
                best = start;
            }
        }
        if (line == currentLine) return;
        if (currentLine >= 0) setHighlighted(currentLine, false);
        currentLine = line;
        // Before the first timed line, nothing is highlighted and the view returns to the top.
        if (line < 0) {
            smoothScrollTo(0, 0);
            return;
        }
        setHighlighted(line, true);
        if (SystemClock.uptimeMillis() < manualUntil) return;
        android.widget.TextView row = rows.get(line);
        // Posted so row positions come from a finished layout; the check drops the scroll if the
        // highlight moved on or manual paging began.
        post(() -> {
            if (!isShown() || currentLine < 0 || rows.get(currentLine) != row
                    || SystemClock.uptimeMillis() < manualUntil) return;
            // Centers the row: top 800, height 100 and view height 600 give 550.
            int target = Math.max(0, row.getTop() + row.getHeight() / 2 - getHeight() / 2);
            smoothScrollTo(0, target);
        });
    }

    /** Moves the lyrics by one bounded page. Returns false when direction is zero or the view is empty or hidden. */
    boolean pageBy(int direction) {
        if (direction == 0 || rows.isEmpty() || !isShown()) return false;
        manualUntil = SystemClock.uptimeMillis() + 15_000;
        int maxY = Math.max(0, body.getHeight() - getHeight());
        // A page is three quarters of the view height, at least 48 dp.
        int step = Math.max(Ui.dp(getContext(), 48.0F), getHeight() * 3 / 4);
        int target = Math.max(0, Math.min(maxY, getScrollY() + (direction < 0 ? -step : step)));
        smoothScrollTo(0, target);
        return true;
    }

    private void setHighlighted(int line, boolean active) {
        android.widget.TextView row = rows.get(line);
        row.setTextColor(active ? 0xFFDEC18F : 0xFFA9B1A9);
        row.setSelected(active);
    }
}
