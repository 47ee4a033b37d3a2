/*
 * Builds a recommendation screen that shows one track at a time from a ranked deck, with filter
 * buttons, swipeable artwork and play, favorite and previous/next controls. The deck comes from
 * RecommendationEngine.recommend over the host's tracks, the liked ids and a ListeningHistory
 * snapshot, and `selected` indexes into it. Starting a track hands the whole deck to the playback
 * model and sets `ownsQueue` and `pendingId`. After that, `refresh` keeps the selection following
 * whatever the player moves to next. A main-looper ticker calls `refresh` every 900 ms while the
 * view is attached, and `close` stops it for good.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Recommendation screen. Swipe up/down on the artwork to switch tracks.
final class RecommendationScreen {
    /**
     * Host callback that reports whether a track is liked; it is used both when building the deck
     * and when labelling the favorite button.
     */
    interface FavoriteState { boolean isFavorite(Track track); }
    interface TrackAction { void run(Track track); }
    interface TrackSource { List<Track> tracks(); }

    /**
     * Looks up a translation under the "RecommendationScreen" namespace, passing the
     * source-language string as the key.
     */
    private static String tr(String s) { return I18n.t("RecommendationScreen", s); }

    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private final Activity activity;
    private final PlaybackModel playback;
    private final TrackSource trackSource;
    private final FavoriteState favorites;
    private final TrackAction toggleFavorite;
    private final ListeningHistory history;
    private final LinearLayout root;
    private final LinearLayout filters;
    private final ImageView artwork;
    private final TextView collection;
    private final TextView title;
    private final TextView artist;
    private final TextView status;
    private final TextView favorite;
    private final TextView play;
    private final TextView previous;
    private final TextView next;

    /**
     * Bound to the main looper so that ticker refreshes touch views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, and the `closed` check ends the chain even if one post is
     * still queued.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() { if (closed) return; refresh(); handler.postDelayed(this, 900L); }
    };
    /**
     * Set only by `close` and never cleared; once it is true, `refresh` and the ticker do nothing.
     */
    private boolean closed;
    /**
     * Replaced wholesale by `rebuildDeck`. `selected` stays in range because a rebuild resets it
     * to 0 and `move` wraps around.
     */
    private List<Track> deck = new ArrayList<>();
    private int selected;
    /**
     * Holds one of the ids "all", "zh" or "backing" from `buildFilters`, and is passed unchanged
     * to the engine.
     */
    private String filter = "all";
    /**
     * True once this screen has started playback of its own deck; only then does `refresh` move
     * the selection to follow the player.
     */
    private boolean ownsQueue;
    /**
     * Id of the track whose artwork and text are on screen, so ticks skip reloading them; null
     * forces a redraw.
     */
    private String displayedId;
    /**
     * Id just requested from playback. Until the player reports it, `refresh` does not snap the
     * selection back to the old track.
     */
    private String pendingId;

    RecommendationScreen(Activity activity, PlaybackModel playback, TrackSource trackSource,
            FavoriteState favorites, TrackAction toggleFavorite, Runnable onCollapse,
            Runnable onOpenPlayer) {
        this.activity = activity;
        this.playback = playback;
        this.trackSource = trackSource;
        this.favorites = favorites;
        this.toggleFavorite = toggleFavorite;
        history = new ListeningHistory(activity);
        root = column();
        root.setBackgroundColor(0xFF0C1213);

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(9), dp(3), dp(14), dp(3));
        header.addView(action("‹", tr("收起随听推荐"), onCollapse),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView heading = Ui.text(activity, tr("随听推荐"), 22, 0xFFF4EDDB);
        Ui.bold(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        header.addView(action(tr("播放器"), tr("打开播放器"), onOpenPlayer),
                new LinearLayout.LayoutParams(WRAP, dp(48)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        filters = row();
        filters.setPadding(dp(19), dp(4), dp(19), dp(9));
        root.addView(filters, new LinearLayout.LayoutParams(MATCH, WRAP));
        buildFilters();

        SwipeSurface deckView = new SwipeSurface();
        artwork = Ui.cover(activity, 0, 0);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deckView.addView(artwork, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Gradient over the artwork that ends in the root background colour at the bottom, behind
        // the details text.
        View wash = new View(activity);
        wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x11101B18, 0x41101B18, 0xFF0C1213}));
        deckView.addView(wash, new FrameLayout.LayoutParams(MATCH, MATCH));
        LinearLayout details = column();
        details.setPadding(dp(25), dp(20), dp(25), dp(24));
        collection = Ui.text(activity, "", 13, 0xFFDEC18F);
        details.addView(collection);
        title = Ui.text(activity, "", 35, 0xFFF4EDDB);
        Ui.serif(title);
        title.setMaxLines(3);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        titleLp.topMargin = dp(8);
        details.addView(title, titleLp);
        artist = Ui.text(activity, "", 15, 0xFFF4EDDB);
        artist.setMaxLines(2);
        LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        artistLp.topMargin = dp(12);
        details.addView(artist, artistLp);
        deckView.addView(details, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        deckView.setContentDescription(tr("推荐诗歌，上滑下一首，下滑上一首"));
        // Zero height with weight 1 lets the artwork area take all the vertical space the header
        // and controls leave.
        root.addView(deckView, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout controls = column();
        controls.setPadding(dp(19), 0, dp(19), dp(13));
        status = Ui.text(activity, "", 12, 0xFFA9B1A9);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(dp(30));
        status.setMaxLines(2);
        controls.addView(status, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout buttons = row();
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        favorite = action(tr("收藏"), tr("收藏推荐诗歌"), this::toggleFavorite);
        buttons.addView(favorite, new LinearLayout.LayoutParams(0, dp(52), 1));
        play = action(tr("播放"), tr("播放推荐诗歌"), this::playPause);
        Ui.ripple(play, 0xFFDEC18F, 28);
        play.setTextColor(0xFF0C1213);
        Ui.bold(play);
        buttons.addView(play, new LinearLayout.LayoutParams(0, dp(57), 1));
        // Starts the selected track first when it is not already playing, so the player opens on
        // the track shown here.
        buttons.addView(action(tr("歌词与歌谱"), tr("打开推荐诗歌的播放器"), () -> {
            if (!isCurrent()) startSelected();
            onOpenPlayer.run();
        }), new LinearLayout.LayoutParams(0, dp(52), 1));
        controls.addView(buttons, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout navigation = row();
        previous = action(tr("上一首"), tr("上一首推荐"), () -> move(-1));
        next = action(tr("下一首"), tr("下一首推荐"), () -> move(1));
        navigation.addView(previous, new LinearLayout.LayoutParams(0, dp(46), 1));
        navigation.addView(next, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        navLp.topMargin = dp(6);
        controls.addView(navigation, navLp);
        root.addView(controls, new LinearLayout.LayoutParams(MATCH, WRAP));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removes any pending tick before posting, so attaching twice never runs two
                // ticker chains.
                handler.removeCallbacks(ticker); handler.post(ticker);
            }
            @Override
            public void onViewDetachedFromWindow(View v) { handler.removeCallbacks(ticker); }
        });
        // Passing true starts the selection on the track already playing, when the deck contains
        // it.
        rebuildDeck(true);
    }

    View view() { return root; }
    /**
     * After this, re-attaching still posts the ticker, but it returns at once.
     */
    void close() { closed = true; handler.removeCallbacks(ticker); }
    boolean handleBack() { return false; }

    void refresh() {
        if (closed) return;
        String currentId = playback.currentTrackId();
        // Playback has reached the requested track, so following the player is allowed again.
        if (pendingId != null && pendingId.equals(currentId)) pendingId = null;
        // Follows auto-advance: if the player moves from deck index 2 to 3, selection becomes 3.
        // If the current id is not in the deck, the selection stays unchanged.
        if (ownsQueue && pendingId == null && currentId != null) {
            for (int i = 0; i < deck.size(); i++) if (deck.get(i).id.equals(currentId)) {
                selected = i; break;
            }
        }
        showSelected();
    }

    /**
     * Recreates all three buttons, because the selected styling is fixed when each button is made.
     */
    private void buildFilters() {
        filters.removeAllViews();
        String[] ids = {"all", "zh", "backing"};
        String[] labels = {tr("全部"), tr("只听中文"), tr("只听伴奏")};
        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i]; boolean selectedFilter = filter.equals(id);
            TextView button = action(labels[i], labels[i], () -> chooseFilter(id));
            button.setTextSize(13);
            button.setTextColor(selectedFilter ? 0xFFDEC18F : 0xFFA9B1A9);
            button.setSelected(selectedFilter);
            Ui.ripple(button, selectedFilter ? 0xFF182122 : Color.TRANSPARENT, 20);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(42), 1);
            // Every button except the last gets a right gap.
            lp.rightMargin = i == ids.length - 1 ? 0 : dp(7); filters.addView(button, lp);
        }
    }

    private void chooseFilter(String value) {
        if (filter.equals(value)) return;
        // Counts as playing only when this screen's own queue is playing, so a filter change never
        // interrupts other playback.
        boolean wasPlaying = ownsQueue && playback.playWhenReady();
        // The old queue no longer matches the new deck, so ownership and the pending request are
        // dropped.
        filter = value; ownsQueue = false; pendingId = null; buildFilters();
        rebuildDeck(false);
        // The deck was rebuilt without preserving the current track, so this restarts playback
        // from the new deck's first track.
        if (wasPlaying && !deck.isEmpty()) startSelected();
    }

    /**
     * Resets `selected` to 0. When preserveCurrent is true, it then looks for the player's current
     * track in the new deck.
     */
    private void rebuildDeck(boolean preserveCurrent) {
        List<Track> tracks = trackSource.tracks();
        Set<String> liked = new HashSet<>();
        for (Track track : tracks) if (favorites.isFavorite(track)) liked.add(track.id);
        deck = RecommendationEngine.recommend(tracks, liked, history.snapshot(),
                filter, System.currentTimeMillis(), 400); selected = 0;
        if (preserveCurrent) {
            String current = playback.currentTrackId();
            for (int i = 0; i < deck.size(); i++) if (deck.get(i).id.equals(current)) {
                selected = i; break;
            }
        }
        // Clearing `displayedId` forces a full redraw even when the same id sits at the selected
        // index.
        displayedId = null; showSelected();
    }

    /**
     * Assumes `selected` is in range, which `rebuildDeck` and `move` maintain.
     */
    private Track selectedTrack() { return deck.isEmpty() ? null : deck.get(selected); }
    private boolean isCurrent() {
        Track track = selectedTrack();
        return track != null && track.id.equals(playback.currentTrackId());
    }

    private void showSelected() {
        // With an empty deck, it shows a placeholder message and disables every track control.
        Track current = selectedTrack(); if (current == null) {
            title.setText(tr("没有可推荐的诗歌")); artist.setText(tr("试试其他筛选，或导入歌曲。"));
            collection.setText(""); status.setText(""); play.setEnabled(false);
            favorite.setEnabled(false); previous.setEnabled(false); next.setEnabled(false); return;
        }
        if (!current.id.equals(displayedId)) {
            displayedId = current.id; artwork.setImageDrawable(Ui.art(activity, Ui.artIndex(current)));
            title.setText(current.title); artist.setText(current.artist);
            collection.setText(Track.label(current.collection));
        }
        // Shows "playing" only when the selected track is the player's current track and
        // playWhenReady is set.
        boolean selectedIsCurrent = isCurrent(); boolean playing = selectedIsCurrent && playback.playWhenReady();
        play.setText(tr(playing ? "暂停" : "播放")); play.setContentDescription(tr(playing ? "暂停推荐诗歌" : "播放推荐诗歌"));
        play.setEnabled(true); boolean liked = favorites.isFavorite(current);
        favorite.setText(tr(liked ? "已收藏" : "收藏"));
        favorite.setContentDescription((liked ? tr("取消收藏 ") : tr("收藏 ")) + current.title);
        favorite.setSelected(liked); favorite.setEnabled(true);
        previous.setEnabled(deck.size() > 1); next.setEnabled(deck.size() > 1);
        // Status priority for the current track is its error message, then buffering, then
        // position/duration. Any other track shows the swipe hint.
        String message = selectedIsCurrent ? playback.errorMessage() : null;
        if (message == null || message.isEmpty()) {
            message = selectedIsCurrent ? (playback.isBuffering() ? tr("正在缓冲…")
                    : time(playback.positionMs()) + " / " + time(playback.durationMs()))
                    : tr("上滑下一首，下滑上一首");
        }
        // Skips identical text, since the ticker calls this roughly every second.
        if (!message.contentEquals(status.getText())) status.setText(message);
    }

    private void startSelected() {
        Track current = selectedTrack(); if (current == null) return;
        ownsQueue = true; pendingId = current.id;
        // Hands over the whole deck with a start track so playback continues in deck order.
        // `pendingId` keeps `refresh` from jumping back meanwhile.
        playback.playSequential(deck, current); showSelected();
    }

    private void playPause() {
        if (isCurrent()) playback.togglePlayPause(); else startSelected();
        refresh();
    }

    private void toggleFavorite() {
        Track current = selectedTrack(); if (current != null) toggleFavorite.run(current);
        refresh();
    }

    /**
     * Wraps at both ends: with 5 tracks and selected 0, direction -1 gives (0 - 1 + 5) % 5 = 4.
     * Every move also starts playback.
     */
    private void move(int direction) {
        if (deck.size() < 2) return;
        selected = (selected + direction + deck.size()) % deck.size();
        startSelected();
    }

    /**
     * Turns vertical swipes into `move` calls and anything shorter into a click. The threshold is
     * the larger of 60 dp and four times the touch slop.
     */
    private final class SwipeSurface extends FrameLayout {
        private final int threshold = Math.max(dp(60), ViewConfiguration
                .get(activity).getScaledTouchSlop() * 4);
        private float downX, downY;

        SwipeSurface() { super(activity); setClickable(true); }

        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Consuming DOWN is what lets this view receive the matching UP.
                    downX = event.getX(); downY = event.getY(); return true;
                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    // The vertical distance must pass the threshold and exceed the horizontal one.
                    // Upward movement (dy < 0) goes to the next track.
                    if (Math.abs(dy) >= threshold && Math.abs(dy) > Math.abs(dx))
                        move(dy < 0 ? 1 : -1);
                    else performClick();
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL: return true;
            }
            return super.onTouchEvent(event);
        }

        @Override public boolean performClick() { return super.performClick(); }
    }

    /**
     * For example, 65400 ms becomes 65 s, shown as "1:05"; negative values give a placeholder.
     */
    private String time(long value) {
        if (value < 0) return "–:––"; long seconds = value / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
    private TextView action(String label, String description, Runnable click) {
        return Ui.action(activity, label, description, click);
    }
    private int dp(float value) { return Ui.dp(activity, value); }
    /**
     * Same as `row` but vertical.
     */
    private LinearLayout column() { LinearLayout v = row(); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { return new LinearLayout(activity); }
}
