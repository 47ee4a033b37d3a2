/*
 * Shows one rendered score page bitmap with the stroke annotations stored for that page, and lets
 * the user pan and zoom it or draw and erase whole strokes on it. Stroke points are kept as
 * fractions of the page from 0 to 1, so they map onto the bitmap by multiplying with its width and
 * height. pageRect holds the page's current screen rectangle and is rebuilt from the fit scale,
 * zoom and pan before any screen-to-page conversion. A pen gesture collects points in
 * pendingPoints and an eraser gesture collects strokes in erased; finishPending turns either into
 * an Edit, which apply commits through ScoreAnnotations before reloading ink from storage. Undo
 * and redo replay those Edits backward or forward, and a preference listener reloads when storage
 * changes while no gesture is open.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

final class ScoreInkView extends View {
  /**
   * Receives onChanged after mode, history or content changes, and onError with an already
   * translated message when a load or save fails; both calls are dropped while no listener is set.
   */
  interface Listener {
    void onChanged();
    void onError(String message);
  }

  /**
   * Undo keeps at most this many edits, and edit drops the oldest from the front once the limit is
   * passed; redo is not capped here but is cleared by every new edit.
   */
  private static final int HISTORY_LIMIT = 30;
  /**
   * Cap on points per pen stroke; pendingPoints stores x and y as separate entries, so the list
   * stops growing at 8192 floats.
   */
  private static final int MAX_GESTURE_POINTS = 4096;

  private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG
      | Paint.FILTER_BITMAP_FLAG);
  private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF pageRect = new RectF();
  /**
   * Displayed strokes for the current page, rebuilt from storage by reload; the eraser removes
   * items here at once for feedback, before the deletion is committed.
   */
  private final List<Ink> ink = new ArrayList<>();
  /**
   * Normalized x,y pairs of the stroke being drawn and not yet saved; a non-empty list means a pen
   * gesture is open.
   */
  private final List<Float> pendingPoints = new ArrayList<>();
  /**
   * Strokes hidden by the current eraser gesture, committed as one Edit by finishPending or
   * brought back by cancelPreview through reload.
   */
  private final List<ScoreAnnotations.Stroke> erased = new ArrayList<>();
  /**
   * Path in bitmap pixels that mirrors pendingPoints and is drawn until the stroke is saved.
   */
  private final Path preview = new Path();
  private final Deque<Edit> undo = new ArrayDeque<>();
  private final Deque<Edit> redo = new ArrayDeque<>();
  private final SharedPreferences preferences;
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanged =
      (shared, key) -> {
        // A null key means all preferences were cleared. The reload is skipped during this view's
        // own commit, because apply reloads anyway, and while a gesture is open, because reload
        // would rebuild ink and show erased strokes again.
        if ((key == null || "strokes_v1".equals(key))
            && !this.ownCommit && hasPage() && pendingPoints.isEmpty() && erased.isEmpty()) {
          reload();
        }
      };
  private final ScaleGestureDetector scaleDetector;
  private Bitmap bitmap;
  private String documentHash = "";
  private int page;
  private int pageCount;
  private boolean editing;
  private boolean eraser;
  private boolean multiGesture;
  private boolean limitReported;
  /**
   * True only while apply runs ScoreAnnotations.commit, so changes reported during that call are
   * not reloaded twice.
   */
  private boolean ownCommit;
  private int color = 0xffd53b3b;
  /**
   * Pen width as a fraction of the bitmap width; onDraw multiplies it by that width, so .0025 on a
   * 2000-pixel page draws a 5-pixel line.
   */
  private float width = .0025f;
  /**
   * Multiplier on top of fittedScale, kept between 1 and 8 everywhere it is set.
   */
  private float zoom = 1f;
  /**
   * Offset of the page center from the view center in screen pixels, bounded by clampPan.
   */
  private float panX;
  private float panY;
  /**
   * Touch-down position, used to tell a tap of under 5 dp from a drag.
   */
  private float startX;
  private float startY;
  /**
   * Previous single-pointer position, used for pan deltas and as the start of the eraser's next
   * segment.
   */
  private float lastX;
  private float lastY;
  /**
   * Previous average position of all pointers, used for two-finger pan and for pinch anchoring.
   */
  private float lastFocusX;
  private float lastFocusY;
  private Listener listener;

  ScoreInkView(Context context) {
    super(context);
    setBackgroundColor(0xff0c1213);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    inkPaint.setStyle(Paint.Style.STROKE);
    inkPaint.setStrokeCap(Paint.Cap.ROUND);
    inkPaint.setStrokeJoin(Paint.Join.ROUND);
    borderPaint.setColor(0xff62706b);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(Ui.dp(context, 1));
    preferences = context.getSharedPreferences("score_annotations",
        Context.MODE_PRIVATE);
    scaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch discards any unsaved stroke or erase and marks the gesture as multi-pointer,
            // so single-finger moves neither draw nor pan until the next down.
            cancelPreview();
            multiGesture = true;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            // Returning false when no page is shown makes the detector ignore the pinch.
            return hasPage();
          }

          @Override public boolean onScale(ScaleGestureDetector detector) {
            if (!hasPage()) return false;
            updateTransform();
            // Keep the page point under the previous focus anchored to the new focus.
            float anchorX = (lastFocusX - pageRect.left) / pageRect.width();
            float anchorY = (lastFocusY - pageRect.top) / pageRect.height();
            zoom = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor()));
            float drawWidth = bitmap.getWidth() * fittedScale() * zoom;
            float drawHeight = bitmap.getHeight() * fittedScale() * zoom;
            // Solves updateTransform's left = (getWidth() - drawWidth) / 2 + panX for the pan that
            // puts anchorX * drawWidth under the new focus; a pinch centered in the view with
            // anchor 0.5 gives panX 0 at any zoom. clampPan may still shift it near the page
            // edges.
            panX = detector.getFocusX() - anchorX * drawWidth
                - (getWidth() - drawWidth) / 2f;
            panY = detector.getFocusY() - anchorY * drawHeight
                - (getHeight() - drawHeight) / 2f;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            clampPan();
            invalidate();
            return true;
          }
        });
  }

  void setListener(Listener value) { listener = value; }
  boolean hasPage() { return bitmap != null && !bitmap.isRecycled(); }
  boolean isEditing() { return editing; }
  boolean isEraser() { return eraser; }
  boolean canUndo() { return !undo.isEmpty(); }
  boolean canRedo() { return !redo.isEmpty(); }
  int strokeCount() { return ink.size(); }
  int pageNumber() { return page; }
  int penColor() { return color; }
  float penWidth() { return width; }

  /**
   * Takes ownership of the new bitmap: clearPage recycles the previous one first, and a later
   * setPage or clearPage recycles this one. Zoom and pan return to the fitted view, and the page's
   * strokes are loaded.
   */
  void setPage(ScoreRenderer.Page value) {
    clearPage();
    bitmap = value.bitmap;
    documentHash = value.documentHash;
    page = value.pageNumber;
    pageCount = value.pageCount;
    zoom = 1f;
    panX = panY = 0f;
    reload();
    invalidate();
  }

  void clearPage() {
    // Runs before the bitmap is dropped because finishPending needs hasPage to save an open stroke
    // or erase; undo and redo belong to this page and are emptied.
    finishPending();
    Bitmap old = bitmap;
    bitmap = null;
    if (old != null && !old.isRecycled()) old.recycle();
    documentHash = "";
    ink.clear();
    undo.clear();
    redo.clear();
    cancelPreview();
    invalidate();
    changed();
  }

  void setEditing(boolean value) {
    finishPending();
    editing = value;
    updateDescription();
    changed();
  }

  void setEraser(boolean value) {
    // Entering or leaving eraser mode also turns editing on.
    finishPending();
    eraser = value;
    editing = true;
    updateDescription();
    changed();
  }

  void setPen(int color, float width) {
    // The open stroke is saved with the old color and width, because finishPending reads these
    // fields. Choosing a pen always leaves eraser mode.
    finishPending();
    this.color = color;
    this.width = width;
    eraser = false;
    editing = true;
    updateDescription();
    changed();
  }

  void zoomBy(float delta) {
    finishPending();
    zoom = Math.max(1f, Math.min(8f, zoom * delta));
    clampPan();
    invalidate();
  }

  void fitPage() {
    finishPending();
    zoom = 1f;
    panX = panY = 0f;
    invalidate();
  }

  /**
   * Replaces ink with the stored strokes for documentHash and page, rebuilding each Ink's pixel
   * path for the current bitmap size. On a read failure ink stays as it was and only the error is
   * reported.
   */
  void reload() {
    if (!hasPage()) return;
    try {
      List<ScoreAnnotations.Stroke> stored =
          ScoreAnnotations.page(getContext(), documentHash, page);
      ink.clear();
      for (ScoreAnnotations.Stroke stroke : stored) {
        ink.add(new Ink(stroke, bitmap.getWidth(), bitmap.getHeight()));
      }
      updateDescription();
      invalidate();
      changed();
    } catch (IOException error) {
      error(tr("无法读取歌谱标注，请先保留现有资料后重试"));
    }
  }

  /**
   * Reverses the latest edit by re-adding what it removed and deleting what it added. The edit
   * moves to redo only if the commit succeeded, so a failed save leaves both stacks unchanged.
   */
  void undo() {
    finishPending();
    Edit edit = undo.peekLast();
    if (edit != null && apply(edit.removed, edit.added)) {
      undo.removeLast();
      redo.addLast(edit);
      changed();
    }
  }

  void redo() {
    finishPending();
    Edit edit = redo.peekLast();
    // The mirror of undo: the edit's additions and removals are applied again in their original
    // direction.
    if (edit != null && apply(edit.added, edit.removed)) {
      redo.removeLast();
      undo.addLast(edit);
      changed();
    }
  }

  void clearAnnotations() {
    finishPending();
    if (!hasPage()) return;
    try {
      // Reads the stored strokes rather than ink, so the Edit holds the full saved strokes that
      // undo needs to restore them; nothing is recorded when the page is already empty.
      List<ScoreAnnotations.Stroke> current =
          ScoreAnnotations.page(getContext(), documentHash, page);
      if (!current.isEmpty()) edit(new Edit(Collections.<ScoreAnnotations.Stroke>emptyList(),
          current));
    } catch (IOException error) {
      error(tr("无法清空标注，请稍后重试"));
    }
  }

  /**
   * Turns whatever the current gesture collected into one undoable Edit. A pen stroke is first
   * built through ScoreAnnotations.create and then committed as an addition; if create fails the
   * points are discarded and the page reloads. An eraser gesture becomes one removal of every
   * stroke it touched.
   */
  void finishPending() {
    if (!hasPage()) return;
    if (!pendingPoints.isEmpty()) {
      float[] points = new float[pendingPoints.size()];
      for (int i = 0; i < points.length; i++) points[i] = pendingPoints.get(i);
      pendingPoints.clear();
      preview.reset();
      try {
        ScoreAnnotations.Stroke stroke = ScoreAnnotations.create(getContext(),
            documentHash, page, color, width, points);
        edit(new Edit(Collections.singletonList(stroke),
            Collections.<ScoreAnnotations.Stroke>emptyList()));
      } catch (IOException error) {
        error(tr("标注尚未保存，请减少本页笔迹后重试"));
        reload();
      }
    } else if (!erased.isEmpty()) {
      List<ScoreAnnotations.Stroke> removed = new ArrayList<>(erased);
      erased.clear();
      edit(new Edit(Collections.<ScoreAnnotations.Stroke>emptyList(), removed));
    }
    // Clears the multi-pointer flag so later single-finger moves work again; ACTION_DOWN also
    // clears it.
    multiGesture = false;
    invalidate();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener is registered only while the view is attached, so this reload picks up changes
    // made while it was detached.
    preferences.registerOnSharedPreferenceChangeListener(preferenceChanged);
    reload();
  }

  @Override protected void onDetachedFromWindow() {
    // Saves any open gesture before the view leaves the window.
    finishPending();
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceChanged);
    super.onDetachedFromWindow();
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A size change alters fittedScale, so the pan range is clamped again.
    clampPan();
  }

  /**
   * Draws in bitmap pixel space: the canvas is moved to pageRect and scaled by its width over the
   * bitmap width, so normalized points times bitmap size land on the page. Clipping keeps ink
   * inside the page, and the border is drawn after restore so its width stays in screen pixels.
   */
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!hasPage()) return;
    updateTransform();
    int saved = canvas.save();
    canvas.translate(pageRect.left, pageRect.top);
    float scale = pageRect.width() / bitmap.getWidth();
    canvas.scale(scale, scale);
    canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    for (Ink item : ink) {
      inkPaint.setColor(item.stroke.color);
      inkPaint.setStrokeWidth(item.stroke.width * bitmap.getWidth());
      // A one-point stroke has no segment to draw, so it is shown as a filled circle whose
      // diameter is the stroke width.
      if (item.stroke.points.length == 2) {
        drawDot(canvas, item.stroke.points[0], item.stroke.points[1], inkPaint);
      } else {
        canvas.drawPath(item.path, inkPaint);
      }
    }
    // The open stroke uses the current pen settings and preview, which already holds pixel
    // coordinates.
    if (!pendingPoints.isEmpty()) {
      inkPaint.setColor(color);
      inkPaint.setStrokeWidth(width * bitmap.getWidth());
      if (pendingPoints.size() == 2) {
        drawDot(canvas, pendingPoints.get(0), pendingPoints.get(1), inkPaint);
      } else {
        canvas.drawPath(preview, inkPaint);
      }
    }
    canvas.restoreToCount(saved);
    canvas.drawRect(pageRect, borderPaint);
  }

  /**
   * Routes one pointer to drawing, erasing or panning by mode, and two or more pointers to pan and
   * pinch zoom. Once a second pointer appears, multiGesture stays set until the next down or
   * finishPending, so lifting back to one finger does not resume drawing.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!hasPage()) return false;
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Keeps parent scroll containers from taking the gesture until up or cancel.
      getParent().requestDisallowInterceptTouchEvent(true);
      multiGesture = false;
      limitReported = false;
      startX = lastX = event.getX();
      startY = lastY = event.getY();
      if (editing) {
        if (eraser) eraseAt(lastX, lastY);
        else if (inside(lastX, lastY)) addPoint(lastX, lastY);
      }
    }
    if (action == MotionEvent.ACTION_POINTER_DOWN) {
      // A second finger discards the unsaved stroke or erase instead of saving it.
      cancelPreview();
      multiGesture = true;
      lastFocusX = focusX(event);
      lastFocusY = focusY(event);
    }
    // The detector sees every event, including downs and ups, so it can track pinches.
    scaleDetector.onTouchEvent(event);
    if (action == MotionEvent.ACTION_MOVE) {
      if (event.getPointerCount() > 1) {
        float focusX = focusX(event);
        float focusY = focusY(event);
        // During a scale onScale sets the pan itself, so the centroid delta is applied only to
        // plain two-finger drags.
        if (!scaleDetector.isInProgress()) {
          panX += focusX - lastFocusX;
          panY += focusY - lastFocusY;
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        clampPan();
      } else if (!multiGesture) {
        if (editing) {
          if (eraser) {
            float previousX = lastX;
            float previousY = lastY;
            // Historical samples are walked in order so a fast swipe erases along its whole path,
            // not just at the batched end point.
            for (int i = 0; i < event.getHistorySize(); i++) {
              float currentX = event.getHistoricalX(i);
              float currentY = event.getHistoricalY(i);
              eraseSegment(previousX, previousY, currentX, currentY);
              previousX = currentX;
              previousY = currentY;
            }
            eraseSegment(previousX, previousY, event.getX(), event.getY());
          }
          else if (!pendingPoints.isEmpty()) {
            for (int i = 0; i < event.getHistorySize(); i++) {
              addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addPoint(event.getX(), event.getY());
          }
        } else {
          panX += event.getX() - lastX;
          panY += event.getY() - lastY;
          clampPan();
        }
      }
      lastX = event.getX();
      lastY = event.getY();
      invalidate();
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      // On up the lift point is added so the stroke ends where the finger left; cancel skips it
      // but finishPending still saves what was drawn.
      if (action == MotionEvent.ACTION_UP && editing && !eraser && !multiGesture
          && !pendingPoints.isEmpty()) {
        addPoint(event.getX(), event.getY());
      }
      finishPending();
      getParent().requestDisallowInterceptTouchEvent(false);
      // Less than 5 dp of travel between down and up counts as a tap and is passed to
      // performClick.
      if (action == MotionEvent.ACTION_UP && Math.hypot(
          event.getX() - startX, event.getY() - startY) < Ui.dp(getContext(), 5)) {
        performClick();
      }
    }
    return true;
  }

  @Override public boolean performClick() {
    super.performClick();
    return true;
  }

  /**
   * Records an edit only after its commit succeeds, and any new edit discards the redo history.
   */
  private void edit(Edit edit) {
    if (!apply(edit.added, edit.removed)) return;
    undo.addLast(edit);
    while (undo.size() > HISTORY_LIMIT) undo.removeFirst();
    redo.clear();
    changed();
  }

  /**
   * Commits the additions and the deletions by id in one call, then reloads ink from storage. On
   * failure the reload still runs to drop unsaved visual changes such as eraser removals, and
   * false tells callers to leave the history alone.
   */
  private boolean apply(List<ScoreAnnotations.Stroke> additions,
      List<ScoreAnnotations.Stroke> deletions) {
    List<String> deletedIds = new ArrayList<>();
    for (ScoreAnnotations.Stroke stroke : deletions) deletedIds.add(stroke.id);
    ownCommit = true;
    try {
      ScoreAnnotations.commit(getContext(), additions, deletedIds);
      reload();
      return true;
    } catch (IOException error) {
      error(tr("标注尚未保存，请检查可用空间或减少标注数量后重试"));
      reload();
      return false;
    } finally {
      ownCommit = false;
    }
  }

  /**
   * Drops the open gesture without saving; strokes the eraser hid come back by reloading from
   * storage.
   */
  private void cancelPreview() {
    pendingPoints.clear();
    preview.reset();
    if (!erased.isEmpty()) {
      erased.clear();
      reload();
    }
    invalidate();
  }

  private void addPoint(float x, float y) {
    updateTransform();
    // Screen points become page fractions clamped to 0..1, so a stroke running off the page sticks
    // to its edge.
    float pageX = Math.max(0f, Math.min(1f, (x - pageRect.left)
        / pageRect.width()));
    float pageY = Math.max(0f, Math.min(1f, (y - pageRect.top)
        / pageRect.height()));
    int size = pendingPoints.size();
    // Points closer than 1.25 screen pixels to the previous one are dropped; since distance is
    // measured on screen, zooming in keeps finer detail.
    if (size >= 2 && Math.hypot((pageX - pendingPoints.get(size - 2))
        * pageRect.width(), (pageY - pendingPoints.get(size - 1))
        * pageRect.height()) < 1.25) return;
    // Each point takes two entries (x and y).
    if (size >= MAX_GESTURE_POINTS * 2) {
      // The message is reported once per gesture, because limitReported is reset only on down.
      if (!limitReported) error(tr("单笔较长，请抬起手指后继续书写"));
      limitReported = true;
      return;
    }
    pendingPoints.add(pageX);
    pendingPoints.add(pageY);
    if (size == 0) preview.moveTo(pageX * bitmap.getWidth(), pageY * bitmap.getHeight());
    else preview.lineTo(pageX * bitmap.getWidth(), pageY * bitmap.getHeight());
    invalidate();
  }

  /**
   * Works in bitmap pixels: the touch is mapped through pageRect, and the hit radius is 11 dp
   * turned into bitmap pixels plus half the stroke's width, so at scale 0.5 with 11 dp at 33 px it
   * is 66 px plus half the line. The loop runs backwards so removals keep the remaining indices
   * valid.
   */
  private void eraseAt(float x, float y) {
    updateTransform();
    float pageX = (x - pageRect.left) * bitmap.getWidth() / pageRect.width();
    float pageY = (y - pageRect.top) * bitmap.getHeight() / pageRect.height();
    float scale = pageRect.width() / bitmap.getWidth();
    for (int i = ink.size() - 1; i >= 0; i--) {
      Ink item = ink.get(i);
      float radius = Ui.dp(getContext(), 11) / scale + item.stroke.width
          * bitmap.getWidth() / 2f;
      if (!item.hit(pageX, pageY, radius, bitmap.getWidth(), bitmap.getHeight())) continue;
      erased.add(item.stroke);
      ink.remove(i);
    }
    invalidate();
  }

  /**
   * Samples the segment every 6 dp, up to 256 samples, so no gap between touch samples escapes the
   * eraser; a 60 dp move gives 10 samples. The start point is skipped because the previous sample
   * or the down event already erased there.
   */
  private void eraseSegment(float startX, float startY, float endX, float endY) {
    double distance = Math.hypot(endX - startX, endY - startY);
    int steps = Math.max(1, Math.min(256, (int) Math.ceil(
        distance / Math.max(1, Ui.dp(getContext(), 6)))));
    for (int i = 1; i <= steps; i++) {
      float fraction = i / (float) steps;
      eraseAt(startX + (endX - startX) * fraction,
          startY + (endY - startY) * fraction);
    }
  }

  private boolean inside(float x, float y) {
    updateTransform();
    return pageRect.contains(x, y);
  }

  /**
   * Scale that fits the whole bitmap inside the view minus an 8 dp margin per side, taking the
   * tighter axis; a 1000x1400 bitmap in a 540x800 view with a 48-pixel inset gets min(0.492,
   * 0.537) = 0.492. It returns 1 before layout, and the .0001 floor keeps it positive.
   */
  private float fittedScale() {
    if (!hasPage() || getWidth() <= 0 || getHeight() <= 0) return 1f;
    float inset = Ui.dp(getContext(), 8) * 2f;
    return Math.max(.0001f, Math.min(Math.max(1f, getWidth() - inset)
        / bitmap.getWidth(), Math.max(1f, getHeight() - inset) / bitmap.getHeight()));
  }

  /**
   * Centers the scaled page in the view and shifts it by the pan. pageRect is the only
   * screen-to-page mapping, so it is refreshed before each use because size, zoom or pan may have
   * changed.
   */
  private void updateTransform() {
    if (!hasPage()) return;
    float scale = fittedScale() * zoom;
    float drawWidth = bitmap.getWidth() * scale;
    float drawHeight = bitmap.getHeight() * scale;
    float left = (getWidth() - drawWidth) / 2f + panX;
    float top = (getHeight() - drawHeight) / 2f + panY;
    pageRect.set(left, top, left + drawWidth, top + drawHeight);
  }

  /**
   * The pan can move the page only until its edge meets the view edge; on an axis where the page
   * is smaller than the view the limit is 0, so the page stays centered.
   */
  private void clampPan() {
    if (!hasPage()) return;
    float scale = fittedScale() * zoom;
    float maxX = Math.max(0f, (bitmap.getWidth() * scale - getWidth()) / 2f);
    float maxY = Math.max(0f, (bitmap.getHeight() * scale - getHeight()) / 2f);
    panX = Math.max(-maxX, Math.min(maxX, panX));
    panY = Math.max(-maxY, Math.min(maxY, panY));
    updateTransform();
  }

  private void drawDot(Canvas canvas, float x, float y, Paint paint) {
    Paint.Style oldStyle = paint.getStyle();
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(x * bitmap.getWidth(), y * bitmap.getHeight(),
        paint.getStrokeWidth() / 2f, paint);
    paint.setStyle(oldStyle);
  }

  /**
   * page is zero-based, so one is added for the spoken page number.
   */
  private void updateDescription() {
    if (!hasPage()) return;
    setContentDescription(I18n.f("ScoreInkView",
        "歌谱第 %1$d 页，共 %2$d 页；已保存 %3$d 笔标注；%4$s",
        page + 1, pageCount, ink.size(),
        tr(editing ? eraser ? "整笔橡皮模式" : "画笔模式" : "浏览模式")));
  }

  private void changed() { if (listener != null) listener.onChanged(); }
  private void error(String message) { if (listener != null) listener.onError(message); }
  private static String tr(String source) { return I18n.t("ScoreInkView", source); }
  /**
   * Average of all pointer positions in the event, used as the focus for two-finger pan.
   */
  private static float focusX(MotionEvent event) {
    float total = 0f;
    for (int i = 0; i < event.getPointerCount(); i++) total += event.getX(i);
    return total / event.getPointerCount();
  }
  private static float focusY(MotionEvent event) {
    float total = 0f;
    for (int i = 0; i < event.getPointerCount(); i++) total += event.getY(i);
    return total / event.getPointerCount();
  }

  /**
   * Copies both lists so later changes to the caller's lists cannot alter history; undo applies
   * removed as additions and added as deletions.
   */
  private static final class Edit {
    final List<ScoreAnnotations.Stroke> added;
    final List<ScoreAnnotations.Stroke> removed;
    Edit(List<ScoreAnnotations.Stroke> addedStrokes,
        List<ScoreAnnotations.Stroke> removedStrokes) {
      added = new ArrayList<>(addedStrokes);
      removed = new ArrayList<>(removedStrokes);
    }
  }

  /**
   * Pairs a stored stroke with its path and bounding box in bitmap pixels, built once per reload
   * for drawing and hit tests.
   */
  private static final class Ink {
    final ScoreAnnotations.Stroke stroke;
    final Path path = new Path();
    final RectF bounds = new RectF();
    Ink(ScoreAnnotations.Stroke source, int bitmapWidth, int bitmapHeight) {
      stroke = source;
      for (int i = 0; i < source.points.length; i += 2) {
        float x = source.points[i] * bitmapWidth;
        float y = source.points[i + 1] * bitmapHeight;
        if (i == 0) {
          path.moveTo(x, y);
          bounds.set(x, y, x, y);
        } else {
          path.lineTo(x, y);
          bounds.left = Math.min(bounds.left, x);
          bounds.right = Math.max(bounds.right, x);
          bounds.top = Math.min(bounds.top, y);
          bounds.bottom = Math.max(bounds.bottom, y);
        }
      }
    }

    /**
     * Rejects quickly using the bounds grown by radius, then compares the squared distance to each
     * segment with radius squared; a one-point stroke is tested as a single point.
     */
    boolean hit(float x, float y, float radius, int bitmapWidth,
        int bitmapHeight) {
      if (x < bounds.left - radius || x > bounds.right + radius
          || y < bounds.top - radius || y > bounds.bottom + radius) return false;
      float limit = radius * radius;
      if (stroke.points.length == 2) {
        return squared(x - stroke.points[0] * bitmapWidth)
            + squared(y - stroke.points[1] * bitmapHeight) <= limit;
      }
      for (int i = 2; i < stroke.points.length; i += 2) {
        float x1 = stroke.points[i - 2] * bitmapWidth;
        float y1 = stroke.points[i - 1] * bitmapHeight;
        float x2 = stroke.points[i] * bitmapWidth;
        float y2 = stroke.points[i + 1] * bitmapHeight;
        float dx = x2 - x1;
        float dy = y2 - y1;
        float fraction = 0f;
        float length = dx * dx + dy * dy;
        // A zero-length segment from a repeated point keeps fraction 0, which avoids a division by
        // zero.
        if (length != 0f) {
          // Projects the point onto the segment and clamps the result to its ends; for the segment
          // (0,0)-(10,0) and the point (15,3) the fraction is 1.5, clamped to 1, so the nearest
          // point is (10,0) at a squared distance of 34.
          fraction = Math.max(0f, Math.min(1f,
              ((x - x1) * dx + (y - y1) * dy) / length));
        }
        float nearestX = x1 + dx * fraction;
        float nearestY = y1 + dy * fraction;
        if (squared(x - nearestX) + squared(y - nearestY) <= limit) return true;
      }
      return false;
    }

    private static float squared(float value) { return value * value; }
  }
}
