/*
 * Creates the app's views in code: styled text, rounded or outlined backgrounds, ripple buttons,
 * line icons drawn on a 24-unit grid, and cover art taken from a fixed drawable set. Sizes given
 * in dips are turned into pixels through dp() with the display density at each call. Icons are
 * chosen by string name, and the same constants select the drawing branch in Icon.draw, so a new
 * icon needs both a constant and a case. Cover choice comes from a hash of the track id, so a song
 * always gets the same artwork.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class Ui {
    /**
     * Opaque ARGB colors shared by the builders below.
     */
    static final int BG = 0xFF0C1213, PANEL = 0xFF182122, LINE = 0xFF2B3735;
    static final int INK = 0xFFF4EDDB, MUTED = 0xFFA9B1A9, GOLD = 0xFFDEC18F;
    static final String HOME = "home", SEARCH = "search", LIBRARY = "library",
            HEART = "heart", HEART_FILL = "heart-fill", PLAY = "play", PAUSE = "pause",
            NEXT = "next", QUEUE = "queue", MORE = "more", CHEVRON = "chevron",
            CLOSE = "close", BRAND = "brand", NOTE = "note";

    /**
     * Rounds dips times density to the nearest pixel; for example, 46 dips at density 2.625 gives
     * 120.75, which becomes 121.
     */
    static int dp(Context context, float dips) { return Math.round(dips * context.getResources().getDisplayMetrics().density); }

    /**
     * Turning off font padding makes the view's height follow the text's line height, with no
     * extra space above or below.
     */
    static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setIncludeFontPadding(false); return view;
    }

    static void bold(TextView view) { view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); }
    static void serif(TextView view) { view.setTypeface(Typeface.create("serif", Typeface.NORMAL)); }

    static void singleLine(TextView view) { view.setMaxLines(1); view.setEllipsize(TextUtils.TruncateAt.END); }

    static GradientDrawable rounded(int color, float radiusDips, Context context) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDips)); return shape;
    }

    static GradientDrawable outlined(int color, int stroke, float radius, Context context) {
        GradientDrawable shape = rounded(color, radius, context); shape.setStroke(dp(context, 1), stroke); return shape;
    }

    /**
     * The white rounded mask clips the ripple to the same corners even when color is 0, as action
     * and iconButton pass; the ripple tint is GOLD's RGB at a low alpha.
     */
    static void ripple(View view, int color, float radius) {
        Context context = view.getContext();
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2ADEC18F),
                rounded(color, radius, context), rounded(Color.WHITE, radius, context)));
    }

    static void clickable(View view, Runnable action) {
        // Making the view focusable lets keyboard and D-pad navigation reach it, not only touch.
        view.setOnClickListener(ignored -> action.run()); view.setFocusable(true);
    }

    static TextView action(Context context, String label, String description, Runnable action) {
        TextView button = text(context, label, 16, INK); button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 46)); button.setContentDescription(description);
        ripple(button, 0, 16); clickable(button, action); return button;
    }

    /**
     * Icons are decorative by default and hidden from accessibility; iconButton turns that back on
     * and adds a description.
     */
    static ImageView icon(Context context, String name, int color, int size) {
        ImageView view = new ImageView(context); setIcon(view, name, color, size);
        view.setScaleType(ImageView.ScaleType.CENTER); view.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static ImageView iconButton(Context context, String name, int color, int size, String description, Runnable action) {
        ImageView view = icon(context, name, color, size); view.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(description); ripple(view, 0, 24); clickable(view, action); return view;
    }

    static void setIcon(ImageView view, String name, int color, int size) {
        // The size in dips becomes the drawable's intrinsic pixel size.
        view.setImageDrawable(new Icon(name, color, dp(view.getContext(), size)));
    }

    /**
     * Draws named glyphs in a 24 by 24 space scaled to its bounds, so the 1.7 stroke width scales
     * with the icon.
     */
    private static final class Icon extends Drawable {
        private final String name; private final int size; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Icon(String name, int color, int size) {
            this.name = name; this.size = size; paint.setColor(color); paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); if (bounds.isEmpty()) return;
            // Translating and then scaling lets every shape use 0 to 24 coordinates; for 72-pixel
            // bounds one unit is 3 pixels and the stroke is 5.1 pixels, and save/restore keeps
            // this transform from reaching other drawing.
            canvas.save(); canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            // The style goes back to STROKE on every draw because filled cases change the shared
            // paint.
            paint.setStyle(Paint.Style.STROKE); Path path = new Path();
            switch (name) {
                case HOME -> { path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.lineTo(21, 20); path.lineTo(15, 20); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 20); path.lineTo(3, 20); path.close(); }
                case SEARCH -> { canvas.drawCircle(10.6f, 10.6f, 5.9f, paint); canvas.drawLine(15f, 15f, 20.4f, 20.4f, paint); }
                case LIBRARY -> { canvas.drawLine(5f, 5f, 5f, 19f, paint); canvas.drawLine(10f, 5f, 10f, 19f, paint); canvas.drawLine(15f, 5f, 20f, 19f, paint); }
                // HEART_FILL fills the same outline that HEART strokes.
                case HEART, HEART_FILL -> { if (HEART_FILL.equals(name)) paint.setStyle(Paint.Style.FILL); path.moveTo(12, 20); path.cubicTo(10, 18, 3, 13.5f, 3, 8.7f); path.cubicTo(3, 4, 9, 2.8f, 12, 7.2f); path.cubicTo(15, 2.8f, 21, 4, 21, 8.7f); path.cubicTo(21, 13.5f, 14, 18, 12, 20); path.close(); }
                case PLAY -> { paint.setStyle(Paint.Style.FILL); path.moveTo(7, 4); path.lineTo(21, 12); path.lineTo(7, 20); path.close(); }
                case PAUSE -> { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6, 4, 9.8f, 20, .8f, .8f, paint); canvas.drawRoundRect(14.2f, 4, 18, 20, .8f, .8f, paint); }
                case NEXT -> { paint.setStyle(Paint.Style.FILL); path.moveTo(4, 5); path.lineTo(16, 12); path.lineTo(4, 19); path.close(); canvas.drawRoundRect(17, 5, 19.6f, 19, .6f, .6f, paint); }
                case QUEUE -> { canvas.drawLine(4, 6, 20, 6, paint); canvas.drawLine(4, 12, 20, 12, paint); canvas.drawLine(4, 18, 14, 18, paint); }
                case MORE -> { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(5, 12, 1.45f, paint); canvas.drawCircle(12, 12, 1.45f, paint); canvas.drawCircle(19, 12, 1.45f, paint); }
                case CLOSE -> { canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(6, 18, 18, 6, paint); }
                case BRAND -> { canvas.drawLine(12f, 3f, 12f, 16f, paint); canvas.drawLine(7.6f, 7.5f, 16.4f, 7.5f, paint); path.moveTo(2.5f, 19f); path.quadTo(7f, 15f, 12f, 19f); path.quadTo(17f, 15f, 21.5f, 19f); }
                case NOTE -> { path.moveTo(10, 17); path.lineTo(10, 5); path.lineTo(20, 3); path.lineTo(20, 15); canvas.drawOval(4, 15, 10, 20, paint); canvas.drawOval(14, 13, 20, 18, paint); }
                case CHEVRON -> { path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18); }
                // An unknown name draws nothing, which leaves a blank area of the intrinsic size.
                default -> {}
            }
            // Runs for every case; where shapes were drawn directly, the path is empty.
            canvas.drawPath(path, paint); canvas.restore();
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        /**
         * The glyph covers only part of its bounds, so it reports itself as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final int[] COVERS = {
            R.drawable.cover_dawn,
            R.drawable.cover_valley,
            R.drawable.cover_lamp,
            R.drawable.cover_water,
            R.drawable.cover_chapel,
            R.drawable.cover_trees
    };

    /**
     * Folds the high 16 hash bits into the low ones before taking the remainder by six, and abs
     * after % keeps the result in 0 to 5; for example, hash 65537 mixes to 65536, and 65536 % 6
     * gives cover 4.
     */
    static int artIndex(Track track) {
        if (track == null) return 0;
        int hash = track.id.hashCode();
        int mixed = hash ^ (hash >>> 16);
        return Math.abs(mixed % COVERS.length);
    }

    static Drawable art(Context context, int index) {
        // Wraps any index into range, negatives included: -7 % 6 is -1, and abs gives 1.
        return context.getDrawable(COVERS[Math.abs(index % COVERS.length)]);
    }

    static ImageView cover(Context context, int index, int radius) {
        return picture(context, art(context, index), radius);
    }

    static ImageView heroArtwork(Context context, int radius) {
        return picture(context, context.getDrawable(R.drawable.cover_hero), radius);
    }

    /**
     * The rounded PANEL background together with clipToOutline crops the image to rounded corners,
     * with radius in dips.
     */
    private static ImageView picture(Context context, Drawable drawable, int radius) {
        ImageView image = new ImageView(context);
        image.setImageDrawable(drawable);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(rounded(PANEL, radius, context));
        image.setClipToOutline(true);
        image.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * The class holds only static helpers and cannot be created.
     */
    private Ui() {}
}
