/*
 * Hosts the app's whole interface in one activity built entirely in code: a root frame holds a
 * main column (header, a scrolling page for the home, search or library tab, a mini player and the
 * bottom navigation) plus full-screen overlay screens that are added on top and removed when
 * closed. Long-lived data objects are created once in onCreate and handed to screens as method
 * references, and the screens call back through those references. A non-null screen field means
 * that overlay is open, and onSaveInstanceState and onCreate round-trip those fields as booleans
 * in a fixed order. Every playback event goes through playbackChanged, which refreshes the mini
 * player, the track rows, the recent panel and any open player screens. Two main-thread tasks poll
 * playback progress and sync while the activity is in the foreground.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
    /**
     * Tab values double as positions in the bottom bar: navigation() compares tab with the loop
     * index over home, search and library, so the three numbers must stay 0, 1, 2 in that order.
     */
    private static final int HOME = 0, SEARCH = 1, LIBRARY = 2;
    /**
     * PAGE_SIZE is the number of rows shown at first and the step added by each "show more";
     * MAX_QUEUE caps how many tracks one play call hands to playback (see limitedQueue) and picks
     * the "play all" or the plain "play" label when a list is longer.
     */
    private static final int PAGE_SIZE = 60, MAX_QUEUE = 400;
    /**
     * A pseudo-collection: tracks are counted and filtered for it through
     * practiceResources.isPracticeTrack, never through track.collection, and tracks whose
     * collection carries this name are left out of the ordinary collection counts.
     */
    private static final String PRACTICE_COLLECTION = "敬拜练唱";
    /**
     * Caps the size of the card map in collectionCards, the seven fixed cards included, so at most
     * five newly discovered collections are added.
     */
    private static final int MAX_DISCOVER_COLLECTIONS = 12;
    /**
     * Indexed the same way as the facets array and facetValues: 0 is team, 1 is themes, 2 is
     * version.
     */
    private static final String[] FACET_LABELS = {"团队", "主题", "版本"};
    private static final int WARM_MUTED = 0xFFD1C8B4,
            ACTIVE_SURFACE = 0xFF27332E,
            ART_SHADOW = 0xFF101B18, MATCH = ViewGroup.LayoutParams.MATCH_PARENT,
            WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Bound to the main looper, so the progress and sync ticks and the posted rebuilds all run on
     * the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rows built for the current page or result list; updateRows walks them to restyle the playing
     * row and the heart buttons without rebuilding views. Every builder clears the list before
     * adding rows, otherwise rows of detached views would linger here.
     */
    private final List<TrackRow> trackRows = new ArrayList<>();
    private SharedPreferences preferences;
    private Catalog catalog;
    private DownloadedSongs downloads;
    private YouTubeLibrary youtubeLibrary;
    private SongbookLibrary songbooks;
    private SongLinks songLinks;
    private ScriptureIndex scripture;
    private PracticeResources practiceResources;
    private LocalImportDialog localImport;
    private PortableLibrary portable;
    /**
     * In-memory favorites, saved as a copy under the "favorites" preference key by toggleFavorite.
     * The same set object is passed to PortableLibrary and SyncEngine, so changes they make to it
     * are seen here.
     */
    private Set<String> favorites;
    private MyPlaylists playlists;
    private WorshipPlans worshipPlans;
    private PlaybackModel playback;
    private SyncEngine syncEngine;

    private WorshipPlanScreen worshipPlanScreen;
    private PlayerScreen playerScreen;
    private RecommendationScreen recommendationScreen;
    private DownloadScreen downloadScreen;
    private YouTubeScreen youtubeScreen;
    private SongbookScreen songbookScreen;
    private SongbookPlayerScreen songbookPlayer;
    private YouTubePlayerScreen youtubePlayer;
    /**
     * Player UI bundle taken from saved state, kept until a player screen exists and a current
     * track is known; restorePlayerUiState applies it once and clears it, and onSaveInstanceState
     * saves it again if it was never applied.
     */
    private Bundle pendingPlayerUiState;
    /**
     * Id of the track shown in the resume card at the last rebuild of the recent panel; null when
     * nothing was current.
     */
    private String shownResumeId;
    private SyncScreen syncScreen;
    private MetronomeScreen metronomeScreen;
    private BigPlayerScreen bigPlayerScreen;
    private MultiTrackScreen multiTrackScreen;
    private TeamScreen teamScreen;
    private ChordScreen chordScreen;
    private AudioSettingsScreen audioSettingsScreen;
    private WidgetSettingsScreen widgetSettingsScreen;
    private FeatureToolsScreen featureTools;
    private SongLibraryScreen libraryTools;
    private FrameLayout root;
    private LinearLayout main;
    private ScrollView scroll;
    private LinearLayout page;
    private LinearLayout results;
    private LinearLayout recentPanel;
    private EditText searchBox;
    private ImageView miniArt;
    private TextView miniTitle, miniArtist;
    private ImageView miniControl, miniNext;
    private View miniProgress;
    private FrameLayout miniProgressTrack;
    /**
     * Id of the track whose art the mini player shows, so the art drawable is replaced only when
     * the shown track changes; reset to null whenever the mini player is rebuilt.
     */
    private String miniTrackId;
    /**
     * Request to open the full player as soon as playback reports a current track; playbackChanged
     * consumes it once, and it is saved so a rotation before the track arrives still opens the
     * player.
     */
    private boolean openWhenSelected;
    /**
     * True between onStart and onStop; gates both ticks and decides whether screens created while
     * visible get onHostStart at once.
     */
    private boolean foreground;
    /**
     * Key of the open feature tool ("matching", "versions", "audio", "chords", "multitrack",
     * "team", "widget"), saved so onCreate can reopen it through openFeature; empty when none is
     * open.
     */
    private String activeFeature = "";
    /**
     * Both return fields hold a name from visibleToolParent ("player", "library", "hub", "book" or
     * "main") that closing a feature tool or the feature hub uses to reveal the screen that was
     * under it; empty once used.
     */
    private String featureReturnTo = "";
    private String hubReturnTo = "";
    private String openSongbookId = "";
    /**
     * Runs every 30 seconds while in the foreground. It stops itself once foreground is false and
     * syncs only when canApplySync allows, but it reschedules itself either way, so a blocked sync
     * is retried on the next tick.
     */
    private final Runnable syncTick = new Runnable() {
        @Override
        public void run() {
            if (!foreground || syncEngine == null) return;
            if (canApplySync()) syncEngine.syncIfEnabled();
            handler.postDelayed(this, 30000L);
        }
    };

    /**
     * Tab, paging and search filters below survive recreation through the saved bundle; an empty
     * string always means that filter is off.
     */
    private int tab = HOME;
    private int displayLimit = PAGE_SIZE;
    private String query = "";
    private String language = "";
    private String collection = "";
    private String playlistId = "";
    /**
     * One value per facet in FACET_LABELS order; a track must match every non-empty value (see
     * matchesFacets).
     */
    private final String[] facets = {"", "", ""};
    /**
     * Ids shown in the recent panel at its last build, current track first; updateRecentPanel
     * compares a fresh list against it to skip needless rebuilds.
     */
    private final List<String> shownRecentIds = new ArrayList<>();

    /**
     * Every translatable string in this activity is looked up under the "MainActivity" scope, so
     * the Chinese source text serves as the lookup key.
     */
    private static String tr(String source) { return I18n.t("MainActivity", source); }
    private static String collectionLabel(String collection) { return Track.label(collection); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Preferences, favorites, playlists and plans are created first because PortableLibrary
        // and SyncEngine below take them as constructor arguments.
        preferences = getSharedPreferences("worship", MODE_PRIVATE);
        favorites = new HashSet<>(preferences.getStringSet("favorites", java.util.Collections.emptySet()));
        playlists = new MyPlaylists(preferences);
        worshipPlans = new WorshipPlans(preferences);
        LocalSongs localSongs = new LocalSongs(this);
        catalog = new Catalog(this, localSongs);
        downloads = DownloadedSongs.get(this);
        youtubeLibrary = new YouTubeLibrary(this);
        songbooks = new SongbookLibrary(this);
        songLinks = new SongLinks(this);
        scripture = new ScriptureIndex(this);
        practiceResources = new PracticeResources(this, localSongs);
        localImport = new LocalImportDialog(this, localSongs, this::localSongImported, this::localSongEdited);
        // The last callback runs after PortableLibrary changes stored data: it reloads local songs
        // into the catalog and redraws the current tab.
        portable = new PortableLibrary(this, preferences, playlists, worshipPlans,
                localSongs, practiceResources, catalog::tracks, catalog::find, favorites, () -> {
                    catalog.refreshLocal(); rebuildCurrentPage(); });
        // The launch intent's openPlayer flag counts only on a fresh start; on recreation the
        // saved "player" flag decides instead, so a stale intent does not reopen the player.
        openWhenSelected = saved == null && getIntent().getBooleanExtra("openPlayer", false);

        if (saved != null) {
            tab = saved.getInt("tab", HOME);
            // Never lower than PAGE_SIZE, even if the saved value is smaller or missing.
            displayLimit = Math.max(PAGE_SIZE, saved.getInt("displayLimit", PAGE_SIZE));
            pendingPlayerUiState = saved.getBundle("playerUi");
            query = saved.getString("query", "");
            language = saved.getString("language", "");
            collection = saved.getString("collection", "");
            playlistId = saved.getString("playlistId", "");
            for (int i = 0; i < facets.length; i++)
                facets[i] = saved.getString("facet" + i, "");
            // Also set when the player was the visible top screen; openPlayer below then resets it
            // once the player is reopened directly.
            openWhenSelected = openWhenSelected || saved.getBoolean("player");
        }

        // Playback is created here but started only after the interface exists (playback.start
        // below); playbackChanged also returns early while root is null.
        playback = new PlaybackModel(this, this::playbackChanged);
        syncEngine = new SyncEngine(this, playlists, worshipPlans, favorites,
                this::syncApplied, this::canApplySync);
        // The main column is built from the restored tab, query and filters, so the overlays
        // reopened below sit on top of the right page.
        createRoot();
        showMain();
        // Restore order matters because each later screen hides the earlier ones: base screens
        // first, then a hidden player, then the feature hub and tool, then a player that was on
        // top, then the metronome, big player or sync screen, and finally the saved return
        // targets.
        if (saved != null) {
            if (saved.getBoolean("songbooks")) {
                showSongbooks(saved.getString("songbookQuery", ""),
                        saved.getString("songbookBook", ""));
                SongbookLibrary.Entry savedEntry = songbooks.find(
                        saved.getString("songbookEntry", ""));
                // Only entries with an embed address reopen their in-app player; entries opened
                // through YouTube or the browser are not restored.
                if (savedEntry != null && !savedEntry.embedUrl.isEmpty()) openSongbookSource(savedEntry);
            } else if (saved.getBoolean("worshipPlans")) {
                showWorshipPlans();
            } else if (saved.getBoolean("recommendations")) {
                showRecommendations();
            } else if (saved.getBoolean("downloads")) {
                showDownloads();
            } else if (saved.getBoolean("youtube")) {
                showYouTube();
            }
            // Bundles without "playerExists" fall back to the "player" flag, so both mean the same
            // there.
            boolean playerSnapshot = saved.getBoolean("playerExists", saved.getBoolean("player"));
            boolean playerOnTop = saved.getBoolean("player");
            // The player existed but was covered by another screen: it is opened before the
            // feature screens so they hide it and record "player" as their return target.
            if (playerSnapshot && !playerOnTop) {
                openWhenSelected = false;
                openPlayer();
            }
            // Reopening a tool here recomputes its return target from what is visible; the saved
            // targets overwrite those values further down.
            if (saved.getBoolean("featureTools")) showFeatureTools();
            String feature = saved.getString("activeFeature", "");
            if (!feature.isEmpty()) openFeature(feature);
            if (libraryTools != null) libraryTools.setQuery(saved.getString("libraryToolQuery", ""));
            // The player was the visible top screen, so it is opened after the feature tools;
            // openPlayer closes most of them and hides the hub and library tools behind it.
            if (playerSnapshot && playerOnTop) {
                openWhenSelected = false;
                openPlayer();
            }
            if (saved.getBoolean("metronome")) {
                showMetronome();
            } else if (saved.getBoolean("bigPlayer")) {
                showBigPlayer();
            } else if (saved.getBoolean("sync")) {
                showSync();
            }
            // Replace the return targets computed while screens were reopened with the saved ones,
            // because reopening in this order can see a different top screen.
            featureReturnTo = saved.getString("featureReturnTo", featureReturnTo);
            hubReturnTo = saved.getString("hubReturnTo", hubReturnTo);
            final int savedScrollY = saved.getInt("mainScroll", 0);
            // Posted so the scroll runs after the rebuilt page has been laid out; scrolling
            // earlier would be clamped to an empty page.
            scroll.post(() -> scroll.scrollTo(0, savedScrollY));
            if (tab == SEARCH && searchBox != null) {
                if (saved.getBoolean("searchFocused") && main.getVisibility() == View.VISIBLE)
                    searchBox.requestFocus();
                // The saved selection is clamped to the current text length, and end is kept at or
                // after start; for example, with 5 characters and a saved range of 9 to 12, both
                // become 5.
                int start = Math.max(0, Math.min(searchBox.length(),
                        saved.getInt("searchSelectionStart", searchBox.length())));
                int end = Math.max(start, Math.min(searchBox.length(),
                        saved.getInt("searchSelectionEnd", start)));
                searchBox.setSelection(start, end);
            }
        }
        // Started only after the interface exists, so the first playback callback finds the mini
        // player and the rows.
        playback.start();
        // Reopens the local-import dialog with the draft saved by onSaveInstanceState.
        if (saved != null && saved.getBundle("localImport") != null)
            localImport.show(saved.getBundle("localImport"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        // Screens created while the activity was stopped did not start themselves, so each open
        // screen is restarted here.
        syncEngine.onHostStart();
        if (syncScreen != null) syncScreen.onHostStart();
        if (teamScreen != null) teamScreen.onHostStart();
        if (multiTrackScreen != null) multiTrackScreen.onHostStart();
        // The player screen is not started while the metronome or big player covers it; closing
        // those restarts it through restoreToolParent.
        if (playerScreen != null && metronomeScreen == null && bigPlayerScreen == null)
            playerScreen.onHostStart();
        if (bigPlayerScreen != null) bigPlayerScreen.onHostStart();
        // A web video or songbook player being visible pauses the service cue so the two sources
        // do not play together.
        if (youtubePlayer != null) {
            playback.pauseServiceCue();
            youtubePlayer.onHostStart();
        }
        if (songbookPlayer != null) {
            playback.pauseServiceCue();
            songbookPlayer.onHostStart();
        }
        // Progress polling starts at once; onStop removes it, so each start gets a single chain.
        handler.post(progressTick);
        // Removing first keeps a single syncTick chain even if onStart runs again before an
        // earlier post fired; the first sync attempt follows 1.2 seconds after becoming visible.
        handler.removeCallbacks(syncTick);
        handler.postDelayed(syncTick, 1200L);
    }

    @Override
    protected void onStop() {
        // Cleared before anything else so ticks that are already queued see it and stop
        // rescheduling.
        foreground = false;
        syncEngine.onHostStop();
        if (syncScreen != null) syncScreen.onHostStop();
        if (teamScreen != null) teamScreen.onHostStop();
        if (multiTrackScreen != null) multiTrackScreen.onHostStop();
        handler.removeCallbacks(syncTick);
        if (metronomeScreen != null) metronomeScreen.onHostStop();
        if (bigPlayerScreen != null) bigPlayerScreen.onHostStop();
        if (youtubePlayer != null) youtubePlayer.onHostStop();
        if (songbookPlayer != null) songbookPlayer.onHostStop();
        if (playerScreen != null) playerScreen.onHostStop();
        // Stops progress polling; onStart posts it again.
        handler.removeCallbacks(progressTick);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        // Only screen existence and key texts are saved here; onCreate rebuilds every screen from
        // these keys rather than from saved views.
        saved.putInt("tab", tab);
        saved.putInt("displayLimit", displayLimit);
        saved.putInt("mainScroll", scroll == null ? 0 : scroll.getScrollY());
        // Focus and selection of the search box are saved only on the search tab, where the box
        // exists.
        saved.putBoolean("searchFocused", tab == SEARCH && searchBox != null && searchBox.hasFocus());
        if (tab == SEARCH && searchBox != null) {
            saved.putInt("searchSelectionStart", searchBox.getSelectionStart());
            saved.putInt("searchSelectionEnd", searchBox.getSelectionEnd());
        }
        // True for any player, visible or hidden, or for a pending request to open one.
        saved.putBoolean("playerExists", playerScreen != null || openWhenSelected);
        // An unapplied restored bundle takes precedence, because the player screen, if any, has
        // not shown that state yet.
        if (pendingPlayerUiState != null) {
            saved.putBundle("playerUi", pendingPlayerUiState);
        } else if (playerScreen != null) {
            saved.putBundle("playerUi", playerScreen.saveUiState());
        }
        saved.putString("featureReturnTo", featureReturnTo);
        saved.putString("hubReturnTo", hubReturnTo);
        saved.putString("query", query);
        saved.putString("language", language);
        saved.putString("collection", collection);
        saved.putString("playlistId", playlistId);
        for (int i = 0; i < facets.length; i++)
            saved.putString("facet" + i, facets[i]);
        saved.putBundle("localImport", localImport.draft());
        saved.putBoolean("worshipPlans", worshipPlanScreen != null);
        saved.putBoolean("recommendations", recommendationScreen != null);
        saved.putBoolean("downloads", downloadScreen != null);
        saved.putBoolean("youtube", youtubeScreen != null);
        saved.putBoolean("metronome", metronomeScreen != null);
        saved.putBoolean("bigPlayer", bigPlayerScreen != null);
        saved.putBoolean("sync", syncScreen != null);
        saved.putBoolean("featureTools", featureTools != null);
        // With library tools open, their current mode is saved rather than activeFeature, since
        // the mode can be switched inside the screen.
        saved.putString("activeFeature", libraryTools != null
                ? (libraryTools.versionsMode() ? "versions" : "matching") : activeFeature);
        if (libraryTools != null) saved.putString("libraryToolQuery", libraryTools.query());
        saved.putBoolean("songbooks", songbookScreen != null);
        if (songbookScreen != null) {
            saved.putString("songbookQuery", songbookScreen.query());
            saved.putString("songbookBook", songbookScreen.bookId());
            saved.putString("songbookEntry", openSongbookId);
        }
        // "player" means the player should come back as the top screen: it is visible or about to
        // open, and none of the metronome, big player or sync screens cover it.
        saved.putBoolean("player", (playerScreen != null
                && playerScreen.view().getVisibility() == View.VISIBLE || openWhenSelected)
                && metronomeScreen == null && bigPlayerScreen == null && syncScreen == null);
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the import dialog and the portable library, and to the chord and
        // multitrack screens when open, whatever the request code, so each must pick out its own
        // requests.
        localImport.onActivityResult(requestCode, resultCode, data);
        portable.onActivityResult(requestCode, resultCode, data);
        if (chordScreen != null) chordScreen.onActivityResult(requestCode, resultCode, data);
        if (multiTrackScreen != null) multiTrackScreen.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Closes each screen that is still open so its own resources end with the activity, then
        // playback and the catalog last.
        if (syncScreen != null) syncScreen.close();
        if (syncEngine != null) syncEngine.close();
        if (metronomeScreen != null) metronomeScreen.close();
        if (bigPlayerScreen != null) bigPlayerScreen.close();
        if (recommendationScreen != null) recommendationScreen.close();
        if (downloadScreen != null) downloadScreen.close();
        if (youtubePlayer != null) youtubePlayer.close();
        if (youtubeScreen != null) youtubeScreen.close();
        if (songbookPlayer != null) songbookPlayer.close();
        if (songbookScreen != null) songbookScreen.close();
        if (libraryTools != null) libraryTools.close();
        if (audioSettingsScreen != null) audioSettingsScreen.close();
        if (chordScreen != null) chordScreen.close();
        if (multiTrackScreen != null) multiTrackScreen.close();
        if (teamScreen != null) teamScreen.close();
        if (widgetSettingsScreen != null) widgetSettingsScreen.close();
        if (featureTools != null) featureTools.close();
        playback.close();
        catalog.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (playerScreen != null)
            playerScreen.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Opening from a notification or widget with the flag: playbackChanged opens the player at
        // once if a track is current, otherwise when one arrives.
        if (intent.getBooleanExtra("openPlayer", false)) {
            openWhenSelected = true;
            playbackChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is offered to the topmost open screen first, in the same priority the screens
        // stack; each gets handleBack and is closed only when it does not consume the press.
        if (teamScreen != null) {
            if (!teamScreen.handleBack()) closeTeam();
            return;
        }
        if (multiTrackScreen != null) {
            if (!multiTrackScreen.handleBack()) closeMultiTrack();
            return;
        }
        if (chordScreen != null) {
            if (!chordScreen.handleBack()) closeChords();
            return;
        }
        if (audioSettingsScreen != null) {
            if (!audioSettingsScreen.handleBack()) closeAudioSettings();
            return;
        }
        if (widgetSettingsScreen != null) {
            if (!widgetSettingsScreen.handleBack()) closeWidgetSettings();
            return;
        }
        if (syncScreen != null) {
            if (!syncScreen.handleBack()) closeSync();
            return;
        }
        if (metronomeScreen != null) {
            if (!metronomeScreen.handleBack()) closeMetronome();
            return;
        }
        if (bigPlayerScreen != null) {
            closeBigPlayer();
            return;
        }
        if (youtubePlayer != null) {
            if (!youtubePlayer.handleBack()) closeYouTubePlayer();
            return;
        }
        if (songbookPlayer != null) {
            if (!songbookPlayer.handleBack()) closeSongbookPlayer();
            return;
        }
        if (songbookScreen != null) {
            if (!songbookScreen.handleBack()) closeSongbooks();
            return;
        }
        if (youtubeScreen != null) {
            if (!youtubeScreen.handleBack()) closeYouTube();
            return;
        }
        if (playerScreen != null) {
            if (!playerScreen.handleBack()) closePlayer();
            return;
        }
        if (libraryTools != null) {
            if (!libraryTools.handleBack()) closeLibraryTools();
            return;
        }
        if (featureTools != null) {
            closeFeatureTools();
            return;
        }
        if (recommendationScreen != null) {
            if (!recommendationScreen.handleBack()) closeRecommendations();
            return;
        }
        if (downloadScreen != null) {
            closeDownloads();
            return;
        }
        // With no overlay open, back leaves playlist detail first, then returns to the home tab,
        // and only on home lets the system finish the activity.
        if (worshipPlanScreen == null) {
            if (tab == LIBRARY && !playlistId.isEmpty()) openPlaylist("");
            else if (tab != HOME) selectTab(HOME);
            else super.onBackPressed();
        } else if (!worshipPlanScreen.handleBack()) {
            closeWorshipPlans();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pedal keys are handled only when no text field has focus and no screen that does its own
        // input is open; otherwise typing and those screens get the keys.
        if (!(getCurrentFocus() instanceof EditText)
                && syncScreen == null && teamScreen == null && multiTrackScreen == null
                && audioSettingsScreen == null
                && widgetSettingsScreen == null && songbookPlayer == null
                && youtubePlayer == null) {
            if (chordScreen != null && chordScreen.handlePedal(event)) return true;
            // The player handles the pedal only when visible and no chord screen is open, so one
            // key never acts twice.
            if (chordScreen == null && playerScreen != null
                    && playerScreen.view().getVisibility() == View.VISIBLE
                    && playerScreen.handlePedal(event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void createRoot() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0C1213);
        // Padding the root keeps all content clear of system bars and cutouts, since the window
        // draws edge to edge.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets windows = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // Bottom padding takes the larger of bars and keyboard, so content sits above the
                // keyboard; for example bars 48 px and keyboard 300 px give 300 px.
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                view.setPadding(windows.left, windows.top, windows.right,
                        Math.max(windows.bottom, keyboard));
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child screens still receive them.
            return insets;
        });
        // Edge-to-edge is turned on for each platform range, matching the two inset paths above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(root);
    }

    private void showMain() {
        root.removeAllViews();
        // buildHome creates a fresh panel; clearing this first keeps updateRecentPanel from
        // writing into the detached view of the previous page.
        recentPanel = null;
        main = vertical();
        // The column takes focus so the search box, when rebuilt, does not grab focus and raise
        // the keyboard.
        main.setFocusableInTouchMode(true);
        root.addView(main, new FrameLayout.LayoutParams(MATCH, MATCH));

        main.addView(header(), new LinearLayout.LayoutParams(MATCH, dp(61)));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        page = vertical();
        page.setPadding(dp(20), dp(10), dp(20), dp(24));
        page.setClipToPadding(false);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH, WRAP));
        main.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

        if (tab == SEARCH) buildSearch();
        else if (tab == LIBRARY) buildLibrary();
        else buildHome();

        main.addView(miniPlayer(), new LinearLayout.LayoutParams(MATCH, WRAP));
        main.addView(navigation(), new LinearLayout.LayoutParams(MATCH, WRAP));
        main.requestFocus();

        // Runs after the mini player views exist; updateMiniPlayer returns early without them.
        updateMiniPlayer();
        updateRows();
    }

    private View header() {
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), 0, dp(12), 0);
        ImageView mark = Ui.icon(this, "brand", 0xFFDEC18F, 23);
        mark.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 18, this));
        header.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView wordmark = label(tr("赞美之声"), 18, 0xFFF4EDDB, true);
        wordmark.setLetterSpacing(.06f);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        wordmarkParams.leftMargin = dp(10);
        header.addView(wordmark, wordmarkParams);
        ImageView appMenu = Ui.icon(this, "more", 0xFFDEC18F, 22);
        appMenu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        appMenu.setContentDescription(tr("歌单来源与设置"));
        Ui.ripple(appMenu, Color.TRANSPARENT, 24);
        Ui.clickable(appMenu, () -> showMenu(appMenu));
        header.addView(appMenu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return header;
    }

    private void buildHome() {
        trackRows.clear();
        List<Track> candidates = catalog.tracks();
        LinearLayout heading = horizontal();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(label(tr("敬拜诗歌"), 31, 0xFFF4EDDB, true),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        if (!candidates.isEmpty()) {
            TextView count = label(candidates.size() + tr(" 音频"), 12, 0xFFDEC18F, true);
            count.setGravity(Gravity.CENTER);
            count.setPadding(dp(12), dp(7), dp(12), dp(7));
            count.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, this));
            heading.addView(count);
        }
        page.addView(heading);

        if (candidates.isEmpty()) {
            addEmpty(page, tr("曲库暂不可用"),
                    tr("可在右上角添加歌单来源。"), "note");
            return;
        }

        // The first catalog track is always the featured one, and its hero button plays the whole
        // catalog starting there.
        Track featured = candidates.get(0);
        append(page, hero(featured), 16, dp(242));
        append(page, musicCard("play", tr("随听推荐"),
                tr("按你的收藏与收听记录选歌"), tr("随听推荐"), this::showRecommendations), 12, WRAP);
        append(page, musicCard("play", tr("YouTube 赞美诗"),
                tr("添加视频或歌单链接"), tr("YouTube 赞美诗"), this::showYouTube), 7, WRAP);
        append(page, musicCard("library", tr("诗歌本与赞美之泉"),
                songbooks.summary(), tr("诗歌本与赞美之泉"),
                () -> showSongbooks("", "")), 7, WRAP);
        // Empty placeholder filled by updateRecentPanel; it stays in place when the panel is later
        // redrawn on playback changes.
        recentPanel = vertical();
        shownRecentIds.clear();
        page.addView(recentPanel);
        updateRecentPanel(true);
        append(page, section(tr("分类歌单"), tr("浏览全部"), () -> openSearch("")), 17, WRAP);
        append(page, collectionCards(candidates), 6, WRAP);
        append(page, section(tr("精选诗歌"), null, null), 23, WRAP);
        // The featured list shows at most eight tracks, but each row's queue is the whole catalog.
        for (Track track : candidates.subList(0, Math.min(8, candidates.size())))
            append(page, trackRow(track, candidates), 4, WRAP);
    }


    // Refreshes only the recent-playback panel; unless forced, nothing is
    // rebuilt when the shown tracks have not changed.
    private void updateRecentPanel(boolean force) {
        if (recentPanel == null || tab != HOME) return;
        Track current = currentTrack();
        String currentId = current == null ? null : current.id;
        List<PlaybackModel.Recent> recents = playback.recentTracks();
        // Ids start with the current track and then add up to four recent tracks that are not
        // already listed and still exist in the catalog; with current A and recents A, B, X
        // (gone), C, D, E, ids become A, B, C, D, E and the cards are B to E.
        List<String> ids = new ArrayList<>();
        if (current != null) ids.add(current.id);
        List<PlaybackModel.Recent> items = new ArrayList<>();
        for (PlaybackModel.Recent recent : recents) {
            if (ids.contains(recent.trackId) || catalog.find(recent.trackId) == null) continue;
            ids.add(recent.trackId);
            items.add(recent);
            if (items.size() == 4) break;
        }
        // Without force, nothing is redrawn when both the id list and the resume track are
        // unchanged, so frequent playback callbacks do not rebuild the panel.
        if (!force && ids.equals(shownRecentIds)
                && TextUtils.equals(currentId, shownResumeId)) return;

        shownResumeId = currentId;
        shownRecentIds.clear();
        shownRecentIds.addAll(ids);
        recentPanel.removeAllViews();
        // Both the section and the cards are skipped when there is nothing to show, leaving the
        // panel empty.
        if (ids.isEmpty()) return;
        append(recentPanel, section(tr("最近播放"), null, null), 17, WRAP);
        // The current track gets a resume card that calls resumeLast and opens the player only
        // when resuming succeeds.
        if (current != null) {
            append(recentPanel, musicCard("play", current.title,
                    tr("继续播放 · ") + current.artist, tr("继续播放 ") + current.title,
                    () -> {
                        if (playback.resumeLast()) openPlayer();
                        else toast(tr("暂时无法继续播放"));
                    }), 6, WRAP);
        }
        for (PlaybackModel.Recent recent : items) {
            Track track = catalog.find(recent.trackId);
            append(recentPanel, musicCard("note", track.title, track.artist,
                    tr("从上次进度播放 ") + track.title, () -> {
                        // The saved position is read again when the card is tapped, not when it
                        // was built, so it reflects the latest progress; it stays 0 if the track
                        // has left the recent list.
                        long resume = 0L;
                        for (PlaybackModel.Recent known : playback.recentTracks()) {
                            if (known.trackId.equals(track.id)) {
                                resume = known.positionMs;
                                break;
                            }
                        }
                        // Plays within the whole catalog from that track without opening the
                        // player.
                        playback.playAt(limitedQueue(catalog.tracks(), track), track, resume);
                    }), 5, WRAP);
        }
    }

    private View hero(Track track) {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(Ui.rounded(0xFF182122, 24, this));
        hero.setClipToOutline(true);
        hero.setForeground(Ui.outlined(Color.TRANSPARENT, 0x35E5D4A7, 24, this));

        hero.addView(Ui.heroArtwork(this, 24), new FrameLayout.LayoutParams(MATCH, MATCH));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                0x27101917, 0x04101917, 0x69101917, 0xEF101917}));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH, MATCH));

        TextView badge = label(tr("精选"), 12, 0xFFF4EDDB, true);
        badge.setPadding(dp(10), dp(7), dp(10), dp(7));
        badge.setBackground(Ui.outlined(0x9B17211B, 0x55E5D4A7, 14, this));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.START);
        badgeParams.leftMargin = dp(18);
        badgeParams.topMargin = dp(17);
        hero.addView(badge, badgeParams);

        LinearLayout footer = horizontal();
        footer.setGravity(Gravity.BOTTOM);
        footer.setPadding(dp(20), 0, dp(17), dp(17));
        hero.addView(footer, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));

        LinearLayout text = vertical();
        text.setPadding(0, 0, dp(10), dp(3));
        footer.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));

        TextView title = label(track.title, 33, 0xFFF4EDDB, true);
        Ui.serif(title);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);

        TextView artist = label(track.artist, 13, WARM_MUTED, false);
        Ui.singleLine(artist);
        append(text, artist, 7, WRAP);

        // The featured play button opens the full player because it passes open as true.
        ImageView play = Ui.iconButton(this, "play", 0xFF0C1213, 25,
                tr("播放精选 ") + track.title, () -> play(catalog.tracks(), track, true));
        Ui.ripple(play, 0xFFDEC18F, 28);
        footer.addView(play, new LinearLayout.LayoutParams(dp(55), dp(55)));
        return hero;
    }

    private View collectionCards(List<Track> tracks) {
        // Insertion order fixes the card order: the practice card, then the six named collections,
        // then newly found ones in catalog order.
        Map<String, CollectionCard> cards = new LinkedHashMap<>();
        CollectionCard practice = new CollectionCard(2);
        cards.put(PRACTICE_COLLECTION, practice);
        cards.put("中文敬拜", new CollectionCard(2));
        cards.put("英文敬拜", new CollectionCard(4));
        cards.put("英文圣诗", new CollectionCard(1));
        cards.put("中文伴奏", new CollectionCard(0));
        cards.put("纯音乐", new CollectionCard(3));
        cards.put("圣诞颂歌", new CollectionCard(5));
        for (Track track : tracks) {
            // The practice count does not depend on the track's collection, so a practice track
            // also counts toward its own collection below.
            if (practiceResources.isPracticeTrack(track.id)) practice.count++;
            // Tracks without a collection, or listed under the practice name, add to no ordinary
            // card.
            if (track.collection.isEmpty() || PRACTICE_COLLECTION.equals(track.collection))
                continue;
            CollectionCard card = cards.get(track.collection);
            // Unknown collections get a new card, with art chosen by their first track, only while
            // the map is below MAX_DISCOVER_COLLECTIONS; later ones are left out.
            if (card == null) {
                if (cards.size() >= MAX_DISCOVER_COLLECTIONS) continue;
                card = new CollectionCard(Ui.artIndex(track));
                cards.put(track.collection, card);
            }
            card.count++;
        }
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout row = horizontal();
        strip.addView(row, new FrameLayout.LayoutParams(WRAP, WRAP));

        for (Map.Entry<String, CollectionCard> item : cards.entrySet()) {
            String name = item.getKey();
            int count = item.getValue().count;
            // Cards with no tracks, the fixed ones included, are not drawn.
            if (count == 0) continue;
            FrameLayout card = new FrameLayout(this);
            card.setBackground(Ui.rounded(0xFF182122, 17, this));
            card.setClipToOutline(true);
            card.setForeground(Ui.outlined(Color.TRANSPARENT, 0x2EDBC7A3, 17, this));
            card.addView(Ui.cover(this, item.getValue().art, 17),
                    new FrameLayout.LayoutParams(MATCH, MATCH));

            View shade = new View(this);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x17101B18, 0x36101B18, ART_SHADOW}));
            card.addView(shade, new FrameLayout.LayoutParams(MATCH, MATCH));

            ImageView chevron = Ui.icon(this, "chevron", 0xFFF4EDDB, 16);
            chevron.setBackground(Ui.rounded(0x8B101B18, 14, this));
            FrameLayout.LayoutParams chevronParams = new FrameLayout.LayoutParams(dp(27), dp(27), Gravity.TOP | Gravity.END);
            chevronParams.topMargin = dp(8);
            chevronParams.rightMargin = dp(8);
            card.addView(chevron, chevronParams);

            LinearLayout labels = vertical();
            labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            labels.setPadding(dp(12), 0, dp(9), dp(11));
            TextView title = label(collectionLabel(name), 16, 0xFFF4EDDB, true);
            Ui.singleLine(title);
            labels.addView(title);
            append(labels, label(count + tr(" 首"), 11, WARM_MUTED, false), 4, WRAP);
            card.addView(labels, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
            card.setContentDescription(collectionLabel(name) + tr("，") + count + tr(" 首"));
            // Opens the search tab filtered to this collection, the practice pseudo-collection
            // included.
            Ui.clickable(card, () -> openSearch(name));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(137), dp(99));
            params.rightMargin = dp(9);
            row.addView(card, params);
        }
        return strip;
    }

    private void buildSearch() {
        addHeading(tr("搜索"));
        LinearLayout field = horizontal();
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(dp(12), 0, dp(3), 0);
        field.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 17, this));
        field.addView(Ui.icon(this, "search", 0xFFA9B1A9, 21),
                new LinearLayout.LayoutParams(dp(27), dp(46)));
        // A new box is created on every rebuild of the search tab; the query field carries the
        // text across rebuilds.
        searchBox = new EditText(this);
        searchBox.setSingleLine(true);
        searchBox.setTextSize(15);
        searchBox.setTextColor(0xFFF4EDDB);
        searchBox.setHintTextColor(0xFFA9B1A9);
        searchBox.setHint(tr("搜索诗歌、歌手或经文"));
        searchBox.setContentDescription(tr("搜索诗歌、歌手或经文"));
        searchBox.setPadding(dp(7), 0, 0, 0);
        searchBox.setBackgroundColor(Color.TRANSPARENT);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The text is restored before the watcher is attached, so restoring it does not reset
        // displayLimit or render twice.
        searchBox.setText(query);
        searchBox.setSelection(searchBox.length());
        field.addView(searchBox, new LinearLayout.LayoutParams(0, dp(53), 1));
        ImageView clear = Ui.iconButton(this, "close", 0xFFA9B1A9, 17, tr("清空搜索"),
                () -> searchBox.setText(""));
        clear.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        field.addView(clear, new LinearLayout.LayoutParams(dp(46), dp(46)));
        append(page, field, 15, WRAP);

        HorizontalScrollView languageScroller = new HorizontalScrollView(this);
        languageScroller.setHorizontalScrollBarEnabled(false);
        languageScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout languages = horizontal();
        languageScroller.addView(languages, new FrameLayout.LayoutParams(WRAP, WRAP));
        append(page, languageScroller, 12, WRAP);
        buildFilters(languages);
        HorizontalScrollView facetScroller = new HorizontalScrollView(this);
        facetScroller.setHorizontalScrollBarEnabled(false);
        facetScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout facetRow = horizontal();
        facetScroller.addView(facetRow, new FrameLayout.LayoutParams(WRAP, WRAP));
        append(page, facetScroller, 7, WRAP);
        buildFacets(facetRow);

        results = vertical();
        append(page, results, 15, WRAP);
        renderSearchResults();

        // Every edit resets paging and redraws the results at once, so the search key only needs
        // to hide the keyboard.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                displayLimit = PAGE_SIZE;
                clear.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                renderSearchResults();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Returns false for other actions so the editor's default handling still runs.
        searchBox.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            searchBox.clearFocus();
            return true;
        });
    }

    private void showScriptureSearch() {
        String[] examples = {tr("诗篇 23 篇"), tr("八福"), tr("希伯来书 1:1–3")};
        new AlertDialog.Builder(this).setTitle(tr("按经文找诗歌"))
                .setItems(examples, (dialog, option) -> {
                    // Setting the text fires the watcher, which runs the scripture search through
                    // renderSearchResults.
                    searchBox.setText(examples[option]);
                    searchBox.setSelection(searchBox.length());
                    hideKeyboard();
                    searchBox.clearFocus();
                }).setPositiveButton(tr("输入其他经文"), (dialog, option) -> {
                    searchBox.requestFocus();
                    InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Posted so the keyboard is asked for after focus has moved to the box.
                    if (input != null) searchBox.post(() -> input.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT));
                })
                .setNegativeButton(tr("取消"), null).show();
    }

    private void buildFilters(LinearLayout layout) {
        layout.removeAllViews();
        // The collection chip appears only while a collection filter is on; tapping it clears the
        // filter and redraws this row and the results.
        if (!collection.isEmpty()) {
            TextView clear = chip(collectionLabel(collection) + "  ×", true, () -> {
                collection = "";
                displayLimit = PAGE_SIZE;
                buildFilters(layout);
                renderSearchResults();
            });
            clear.setContentDescription(tr("清除分类 ") + collectionLabel(collection));
            clear.setMaxWidth(dp(160));
            Ui.singleLine(clear);
            addFilter(layout, clear);
        }
        // Codes match track.language, and an empty code means all languages.
        String[] codes = {"", "zh", "en", "instrumental"};
        String[] names = {tr("全部"), tr("中文"), tr("英文"), tr("纯音乐")};
        for (int index = 0; index < codes.length; index++) {
            String code = codes[index];
            // Each chip redraws the whole row so the selected state moves to the chosen chip.
            addFilter(layout, chip(names[index], language.equals(code), () -> {
                language = code;
                displayLimit = PAGE_SIZE;
                buildFilters(layout);
                renderSearchResults();
            }));
        }
    }

    private void addFilter(LinearLayout row, TextView filter) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, dp(44));
        params.rightMargin = dp(7);
        row.addView(filter, params);
    }

    private void buildFacets(LinearLayout row) {
        row.removeAllViews();
        for (int facetIndex = 0; facetIndex < FACET_LABELS.length; facetIndex++) {
            String base = tr(FACET_LABELS[facetIndex]);
            String value = facets[facetIndex];
            final int selectedFacet = facetIndex;
            // An unset facet shows its bare name; a set one shows "name · value" and is drawn
            // selected.
            TextView filter = chip(value.isEmpty() ? base : base + " · " + value,
                    !value.isEmpty(), () -> chooseFacet(selectedFacet, row));
            filter.setContentDescription(value.isEmpty()
                    ? I18n.f("MainActivity", "按%1$s筛选", base) : base + tr("：") + value);
            filter.setMaxWidth(dp(172));
            Ui.singleLine(filter);
            addFilter(row, filter);
        }
        // The last chip is never selected; it opens the scripture examples dialog.
        addFilter(row, chip(tr("按经文"), false, this::showScriptureSearch));
    }

    private void chooseFacet(int facetIndex, LinearLayout row) {
        // A linked set drops duplicate values across the catalog before sorting; empty values are
        // skipped.
        Set<String> encounteredValues = new LinkedHashSet<>();
        for (Track track : catalog.tracks())
            for (String value : facetValues(track, facetIndex))
                if (!value.isEmpty()) encounteredValues.add(value);
        List<String> values = new ArrayList<>(encounteredValues);
        // Sorted with a Chinese-locale collator, so names are ordered as Chinese readers expect
        // rather than by code point.
        Collections.sort(values, Collator.getInstance(Locale.CHINA));
        // "All" is put at index 0, so choosing option 0 clears the facet.
        values.add(0, tr("全部"));
        // A saved value that no longer occurs in the catalog gives indexOf −1, so no option is
        // shown checked.
        int current = facets[facetIndex].isEmpty() ? 0 :
                values.indexOf(facets[facetIndex]);
        new AlertDialog.Builder(this)
                .setTitle(I18n.f("MainActivity", "选择%1$s", tr(FACET_LABELS[facetIndex])))
                .setSingleChoiceItems(values.toArray(new String[0]), current,
                        (dialog, option) -> {
                            facets[facetIndex] = option == 0 ? "" : values.get(option);
                            displayLimit = PAGE_SIZE;
                            buildFacets(row);
                            renderSearchResults();
                            dialog.dismiss();
                        })
                .setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Team and version are wrapped as one-item lists so matchesFacets can test every facet with
     * contains.
     */
    private List<String> facetValues(Track track, int facetIndex) {
        if (facetIndex == 0) return Collections.singletonList(track.team);
        if (facetIndex == 1) return track.themes;
        return Collections.singletonList(track.version);
    }

    /**
     * A track passes only when every set facet matches; for themes any one of its themes is
     * enough.
     */
    private boolean matchesFacets(Track track) {
        for (int index = 0; index < facets.length; index++) {
            if (facets[index].isEmpty()) continue;
            if (!facetValues(track, index).contains(facets[index])) return false;
        }
        return true;
    }

    private void renderSearchResults() {
        results.removeAllViews();
        trackRows.clear();
        List<Track> matches = new ArrayList<>();
        List<Track> directScriptureMatches = new ArrayList<>();
        Map<String, String> scriptureTracks = new LinkedHashMap<>();
        // Parsed once per render; a non-null result switches matching from text to the scripture
        // index for every track that passes the filters.
        ScriptureIndex.Query scripturePassage = scripture.query(query);
        boolean practiceCollection = PRACTICE_COLLECTION.equals(collection);
        for (Track track : catalog.tracks()) {
            if (!language.isEmpty() && !language.equals(track.language)) continue;
            // The practice pseudo-collection filters through practice resources; other collections
            // compare track.collection.
            if (practiceCollection) {
                if (!practiceResources.isPracticeTrack(track.id)) continue;
            } else if (!collection.isEmpty() && !collection.equals(track.collection)) continue;
            if (!matchesFacets(track)) continue;
            // Tracks tied to the passage carry the passage label into their rows; tracks that the
            // scripture index does not match are tested against the plain text query instead.
            ScriptureIndex.Match scriptureMatch = scripturePassage == null
                    ? null : scripture.match(scripturePassage, track.id);
            if (scriptureMatch != null) {
                scriptureTracks.put(track.id, scriptureMatch.label);
                if (scriptureMatch.direct) directScriptureMatches.add(track);
                else matches.add(track);
            } else if (track.matches(query)) matches.add(track);
        }
        // Direct scripture matches are moved ahead of the others, each group keeping catalog
        // order.
        matches.addAll(0, directScriptureMatches);

        // Songbook entries are searched only when no collection, language or facet filter is set,
        // because those filters do not apply to songbook entries.
        boolean searchBooks = collection.isEmpty() && language.isEmpty();
        for (String facet : facets) if (!facet.isEmpty()) searchBooks = false;
        List<SongbookLibrary.Entry> bookMatches = searchBooks
                ? songbooks.entries("", query)
                : java.util.Collections.emptyList();
        // The title is the passage label for scripture queries, else library or results depending
        // on whether the query is blank, else the collection name.
        String resultTitle = scripturePassage != null ? scripturePassage.label
                : collection.isEmpty() ? tr(query.trim().isEmpty() ? "音频曲库" : "音频搜索结果")
                : collectionLabel(collection);
        // No action when nothing matched; above MAX_QUEUE the label changes because playback will
        // get only a window of the list.
        String action = matches.isEmpty() ? null
                : tr(matches.size() <= MAX_QUEUE ? "播放全部" : "播放");
        // The action plays all matches from the first one and opens the player; limitedQueue trims
        // lists longer than MAX_QUEUE.
        results.addView(section(resultTitle, matches.size() + tr(" 首"), action,
                () -> play(matches, matches.get(0), true)));
        // The empty message says whether songbook entries were found instead, or suggests another
        // query or other chapters depending on the scripture parse.
        if (matches.isEmpty()) addEmpty(results, tr(bookMatches.isEmpty()
                        ? "没有找到诗歌" : "未找到直接播放音频"),
                !bookMatches.isEmpty()
                        ? tr("可在下方来源目录中打开原站播放器或官方视频。")
                        : scripturePassage == null ? tr("试试其他关键词或切换语言。")
                        : tr("试试同一卷书的其他章节，或检查筛选条件。"), "search");
        else addTrackList(results, matches,
                this::renderSearchResults, scriptureTracks);
        if (searchBooks && !bookMatches.isEmpty()) {
            append(results, section(tr("诗歌本与赞美之泉"),
                    bookMatches.size() + tr(" 条目录"), tr("查看全部"), () ->
                            showSongbooks(query, "")), 20, WRAP);
            TextView notice = label(tr("原站播放器与官方视频入口；播放方式在条目中标明。"),
                    12, 0xFFA9B1A9, false);
            append(results, notice, 5, WRAP);
            for (SongbookLibrary.Entry entry : bookMatches.subList(0,
                    Math.min(6, bookMatches.size()))) {
                String songTitle = entry.number.isEmpty() ? entry.title
                        : entry.number + " · " + entry.title;
                append(results, musicCard("note", songTitle, entry.modeLabel(),
                        tr("打开诗歌目录 ") + songTitle,
                        () -> openSourceMatch(entry)), 7, WRAP);
            }
        }
        // Marks the current track among the rebuilt rows.
        updateRows();
    }

    /**
     * Opens the songbook browser on the entry's book with the current query, then the entry itself
     * on top of it.
     */
    private void openSourceMatch(SongbookLibrary.Entry entry) {
        showSongbooks(query, entry.bookId);
        openSongbookEntry(entry);
    }

    private void buildLibrary() {
        trackRows.clear();
        // The playlist is looked up again on every rebuild, so a playlist deleted elsewhere falls
        // back to the list below.
        MyPlaylists.Playlist activePlaylist = playlists.find(playlistId);
        if (activePlaylist != null) {
            buildPlaylist(activePlaylist);
            return;
        }
        // Clears an id that no longer names a playlist, so back and sync checks see the plain
        // library.
        playlistId = "";
        addHeading(tr("我的音乐"));
        append(page, musicCard("library", tr("诗歌本与赞美之泉"), songbooks.summary(),
                tr("诗歌本与赞美之泉"), () -> showSongbooks("", "")), 12, WRAP);
        append(page, musicCard("note", tr("曲目与练习工具"),
                tr("音源匹配、版本、音效、和弦、多声部与团队"),
                tr("曲目与练习工具"), this::showFeatureTools), 7, WRAP);
        append(page, musicCard("queue", tr("主日敬拜单"),
                tr("编排流程、团队分工与排练备注"), tr("主日敬拜单"), this::showWorshipPlans), 12, WRAP);
        append(page, musicCard("note", tr("节拍器与预备拍"),
                tr("设置速度、拍号与开始前数拍"), tr("节拍器与预备拍"),
                this::showMetronome), 7, WRAP);
        append(page, musicCard("play", tr("大按钮播放模式"),
                tr("放大播放、切歌与进度控制"), tr("大按钮播放模式"),
                this::showBigPlayer), 7, WRAP);
        append(page, musicCard("play", tr("车载播放"),
                tr("Android Auto 与安卓车机播放说明"), tr("车载播放"),
                this::showCarPlayback), 7, WRAP);
        append(page, musicCard("library", tr("手机与平板同步"),
                tr("同步收藏、歌单、敬拜计划与标注"), tr("手机与平板同步"),
                this::showSync), 7, WRAP);
        append(page, musicCard("note", tr("下载管理"),
                tr("下载进度、离线歌曲与空间"), tr("下载管理"),
                this::showDownloads), 7, WRAP);
        append(page, musicCard("play", tr("YouTube 赞美诗"),
                tr("已保存的视频和歌单"), tr("YouTube 赞美诗"), this::showYouTube), 7, WRAP);
        append(page, section(tr("我的歌单"), tr("新建歌单"),
                () -> showPlaylistName(null, null)), 13, WRAP);
        List<MyPlaylists.Playlist> personalPlaylists = playlists.all();
        if (personalPlaylists.isEmpty())
            addEmpty(page, tr("还没有自建歌单"),
                    tr("新建歌单后，从歌曲旁的菜单添加诗歌。"), "queue");
        for (MyPlaylists.Playlist item : personalPlaylists) {
            // Counts only tracks still found in the catalog, the same list the playlist page
            // shows.
            int count = playlistTracks(item).size();
            append(page, musicCard("queue", item.name(), count + tr(" 首"),
                    tr("打开歌单 ") + item.name(), () -> openPlaylist(item.id)), 7, WRAP);
        }
        // Local songs counted here exclude instrumental ones.
        int localCount = 0;
        for (Track candidate : catalog.tracks())
            if (candidate.local && !candidate.language.equals("instrumental")) localCount++;
        append(page, section(tr("本地歌曲"), localCount + tr(" 首"),
                tr("导入本地歌曲"), () -> localImport.show(null)), 17, WRAP);
        if (localCount > 0)
            append(page, musicCard("note", tr("查看本地歌曲"), tr("可离线播放"),
                    tr("查看本地歌曲"), () -> openSearch("本地歌曲")), 5, WRAP);
        // Favorites are shown in catalog order, and favorites missing from the catalog are not
        // listed.
        List<Track> saved = new ArrayList<>();
        for (Track track : catalog.tracks())
            if (isFavorite(track)) saved.add(track);
        if (saved.isEmpty())
            addEmpty(page, tr("还没有收藏的诗歌"), tr("点按诗歌旁的爱心，即可收藏。"),
                    "heart");
        else {
            append(page, section(tr("收藏歌曲"), saved.size() + tr(" 首"),
                    tr(saved.size() <= MAX_QUEUE ? "播放全部" : "播放"),
                    () -> play(saved, saved.get(0), true)), 17, WRAP);
            addTrackList(page, saved, this::rebuildCurrentPage);
        }
    }

    private View musicCard(String glyph, String title, String subtitle,
                           String accessibleName, Runnable action) {
        LinearLayout card = horizontal();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(58));
        card.setPadding(dp(10), dp(6), dp(10), dp(6));
        ImageView icon = Ui.icon(this, glyph, 0xFFDEC18F, 22);
        icon.setBackground(Ui.rounded(0xFF27332E, 12, this));
        card.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout labels = vertical();
        labels.setPadding(dp(11), 0, dp(8), 0);
        TextView heading = label(title, 15, 0xFFF4EDDB, true);
        Ui.singleLine(heading);
        labels.addView(heading);
        TextView detail = label(subtitle, 12, 0xFFA9B1A9, false);
        Ui.singleLine(detail);
        append(labels, detail, 3, WRAP);
        // The inner labels are hidden from accessibility, so screen readers read the card's single
        // description instead.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        card.addView(labels, new LinearLayout.LayoutParams(0, WRAP, 1));
        card.addView(Ui.icon(this, "chevron", 0xFFA9B1A9, 17),
                new LinearLayout.LayoutParams(dp(26), dp(32)));
        card.setContentDescription(accessibleName);
        Ui.ripple(card, 0xFF182122, 14);
        Ui.clickable(card, action);
        return card;
    }

    private void buildPlaylist(MyPlaylists.Playlist playlist) {
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.action(this, tr("‹ 我的歌单"), tr("返回我的歌单"),
                () -> openPlaylist(""));
        back.setTextColor(0xFFDEC18F);
        header.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1));
        ImageView overflow = Ui.icon(this, "more", 0xFFDEC18F, 22);
        overflow.setContentDescription(tr("管理歌单 ") + playlist.name());
        Ui.ripple(overflow, Color.TRANSPARENT, 24);
        Ui.clickable(overflow, () -> showPlaylistOptions(playlist, overflow));
        header.addView(overflow, new LinearLayout.LayoutParams(dp(48), dp(48)));
        page.addView(header);
        addHeading(playlist.name());

        List<Track> tracks = playlistTracks(playlist);
        if (tracks.isEmpty()) {
            addEmpty(page, tr("歌单里还没有可播放的诗歌"),
                    tr("从歌曲旁的菜单选择「加入歌单」。"), "queue");
            return;
        }
        append(page, section(tr("歌曲"), tracks.size() + tr(" 首"), tr("顺序播放"),
                () -> playPlaylist(playlist, tracks, tracks.get(0), true)), 9, WRAP);
        if (tracks.size() > 1)
            append(page, label(tr("长按歌曲左侧手柄拖动排序"), 12, 0xFFA9B1A9, false),
                    0, WRAP);
        // Rows are paged by displayLimit; "show more" raises the limit and rebuilds the whole
        // page, keeping the scroll position.
        for (Track track : tracks.subList(0, Math.min(displayLimit, tracks.size())))
            append(page, trackRow(track, tracks, playlist), 4, WRAP);
        if (tracks.size() > displayLimit)
            append(page, Ui.action(this, tr("显示更多"), tr("显示更多诗歌"), () -> {
                displayLimit += PAGE_SIZE;
                rebuildCurrentPage();
            }), 9, WRAP);
    }

    /**
     * Ids that the catalog no longer knows are skipped, so playlist counts and queues cover
     * playable tracks only.
     */
    private List<Track> playlistTracks(MyPlaylists.Playlist playlist) {
        List<Track> tracks = new ArrayList<>();
        for (String id : playlist.trackIds()) {
            Track track = catalog.find(id);
            if (track != null) tracks.add(track);
        }
        return tracks;
    }

    /**
     * An empty id returns to the playlist list; any id switches to the library tab with paging
     * reset.
     */
    private void openPlaylist(String id) {
        hideKeyboard();
        tab = LIBRARY;
        playlistId = id;
        displayLimit = PAGE_SIZE;
        showMain();
    }

    private void showPlaylistOptions(MyPlaylists.Playlist playlist, View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Eligibility is checked when the menu opens, and the download item appears only if at
        // least one track qualifies.
        List<Track> eligible = new ArrayList<>();
        for (Track track : playlistTracks(playlist))
            if (downloads.eligible(track)) eligible.add(track);
        if (!eligible.isEmpty())
            menu.getMenu().add(tr("下载可用歌曲")).setOnMenuItemClickListener(item -> {
                downloads.enqueue(eligible, practiceResources);
                toast(tr("已加入下载任务"));
                return true;
            });
        menu.getMenu().add(tr("分享歌单")).setOnMenuItemClickListener(item -> {
            portable.sharePlaylist(playlist);
            return true;
        });
        menu.getMenu().add(tr("重命名")).setOnMenuItemClickListener(item -> {
            showPlaylistName(playlist, null);
            return true;
        });
        menu.getMenu().add(tr("删除歌单")).setOnMenuItemClickListener(item -> {
            new AlertDialog.Builder(this)
                    .setTitle(I18n.f("MainActivity", "删除「%1$s」？", playlist.name()))
                    .setNegativeButton(tr("取消"), null)
                    .setPositiveButton(tr("删除"), (dialog, option) -> {
                        playlists.delete(playlist);
                        openPlaylist("");
                    }).show();
            return true;
        });
        menu.show();
    }

    private void showPlaylistName(MyPlaylists.Playlist existing, Track addAfterCreate) {
        LinearLayout form = vertical();
        form.setPadding(dp(22), dp(4), dp(22), 0);
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint(tr("歌单名称"));
        // Names are limited to 65 characters as typed.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(65)});
        if (existing != null) {
            name.setText(existing.name());
            name.setSelection(name.length());
        }
        form.addView(name);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr(existing == null ? "新建歌单" : "重命名歌单"))
                .setView(form).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr(existing == null ? "创建" : "保存"), null).create();
        dialog.show();
        // The listener is set after show so it replaces the default one; an empty name then keeps
        // the dialog open with an error instead of closing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String trimmed = name.getText().toString().trim();
            if (trimmed.isEmpty()) {
                name.setError(tr("请输入歌单名称"));
                return;
            }
            MyPlaylists.Playlist playlist;
            if (existing == null) playlist = playlists.create(trimmed);
            else {
                playlists.rename(existing, trimmed);
                playlist = existing;
            }
            dialog.dismiss();
            // After saving, a pending track is added, a new playlist is opened, or a renamed one
            // just redraws the page.
            if (addAfterCreate != null) addToPlaylist(playlist, addAfterCreate);
            else if (existing == null) openPlaylist(playlist.id);
            else rebuildCurrentPage();
        });
    }

    private void showAddToPlaylist(Track track) {
        List<MyPlaylists.Playlist> all = playlists.all();
        if (all.isEmpty()) {
            showPlaylistName(null, track);
            return;
        }
        // The extra last option, at index all.size(), starts a new playlist that receives the
        // track once created.
        String[] options = new String[all.size() + 1];
        for (int index = 0; index < all.size(); index++) options[index] = all.get(index).name();
        options[all.size()] = tr("＋ 新建歌单");
        new AlertDialog.Builder(this).setTitle(tr("加入歌单"))
                .setItems(options, (dialog, option) -> {
                    if (option == all.size()) showPlaylistName(null, track);
                    else addToPlaylist(all.get(option), track);
                }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * add reports false when the track is already in the playlist; the page is redrawn only when
     * something changed and the library tab is shown.
     */
    private void addToPlaylist(MyPlaylists.Playlist playlist, Track track) {
        boolean added = playlists.add(playlist, track.id);
        if (added && tab == LIBRARY) rebuildCurrentPage();
        toast(I18n.f("MainActivity", added ? "已加入「%1$s」" : "这首歌已在「%1$s」",
                playlist.name()));
    }

    private void addTrackList(LinearLayout container, List<Track> tracks, Runnable renderAll) {
        addTrackList(container, tracks, renderAll, java.util.Collections.emptyMap());
    }

    private void addTrackList(LinearLayout container, List<Track> tracks, Runnable renderAll,
                              Map<String, String> trackMarks) {
        // Only the first displayLimit tracks get rows, but every row's queue is the full list;
        // renderAll redraws with the raised limit.
        for (Track track : tracks.subList(0, Math.min(displayLimit, tracks.size())))
            append(container, trackRow(track, tracks, null, trackMarks.get(track.id)), 4, WRAP);
        if (tracks.size() > displayLimit)
            append(container, Ui.action(this, tr("显示更多"), tr("显示更多诗歌"), () -> {
                displayLimit += PAGE_SIZE;
                renderAll.run();
            }), 9, WRAP);
    }

    private View trackRow(Track track, List<Track> queue) {
        return trackRow(track, queue, null);
    }

    private View trackRow(Track track, List<Track> queue, MyPlaylists.Playlist sourcePlaylist) {
        return trackRow(track, queue, sourcePlaylist, null);
    }

    private View trackRow(Track track, List<Track> queue, MyPlaylists.Playlist sourcePlaylist,
                          String scriptureMark) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(61));

        // Drag handles appear only inside a playlist with at least two tracks.
        boolean reorderable = sourcePlaylist != null && queue.size() > 1;
        if (reorderable) addReorderHandle(row, track, sourcePlaylist);

        LinearLayout open = horizontal();
        open.setGravity(Gravity.CENTER_VERTICAL);
        open.setPadding(dp(5), dp(6), dp(5), dp(6));
        Ui.ripple(open, Color.TRANSPARENT, 12);
        Ui.clickable(open, () -> {
            if (sourcePlaylist == null) play(queue, track, false);
            else playPlaylist(sourcePlaylist, queue, track, false);
        });

        // A scripture label takes precedence over the playlist pitch label, and pitch 0 shows
        // nothing.
        int pitch = sourcePlaylist == null ? 0 : playlists.pitchFor(sourcePlaylist, track.id);
        String mark = scriptureMark != null ? scriptureMark
                : pitch == 0 ? null : pitchLabel(pitch);
        open.setContentDescription(tr("播放 ") + track.title + tr("，") + track.artist
                + (mark == null ? "" : tr("，") + mark));

        TextView title = label(track.title, 16, 0xFFF4EDDB, true);
        Ui.singleLine(title);
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Reads as "empty collection, or on search filtered to this same collection": in both
        // cases the collection name is left off the artist line.
        TextView artist = label(track.collection.isEmpty() || tab == SEARCH
                        && track.collection.equals(collection) ? track.artist
                        : track.artist + " · " + collectionLabel(track.collection), 12, 0xFFA9B1A9, false);
        Ui.singleLine(artist);
        artist.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        open.addView(Ui.cover(this, Ui.artIndex(track), 10),
                new LinearLayout.LayoutParams(dp(47), dp(47)));
        LinearLayout text = vertical();
        text.setPadding(dp(11), 0, 0, 0);
        text.addView(title);
        append(text, artist, 5, WRAP);
        if (mark != null) {
            TextView pitchLabel = label(mark, 12, 0xFFDEC18F, false);
            pitchLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            append(text, pitchLabel, 3, WRAP);
        }
        open.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
        row.addView(open, new LinearLayout.LayoutParams(0, WRAP, 1));

        ImageView favoriteButton = Ui.iconButton(this, "heart", 0xFFA9B1A9, 20,
                tr("收藏 ") + track.title, () -> toggleFavorite(track));
        row.addView(favoriteButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView options = Ui.icon(this, "more", 0xFFA9B1A9, 20);
        options.setContentDescription(tr("歌曲选项 ") + track.title);
        Ui.ripple(options, Color.TRANSPARENT, 21);
        Ui.clickable(options, () -> showTrackOptions(track, queue, sourcePlaylist, options));
        row.addView(options, new LinearLayout.LayoutParams(dp(42), dp(48)));
        // Registered so updateRows can later restyle this row's title and heart without rebuilding
        // it.
        trackRows.add(new TrackRow(track, row, title, favoriteButton));
        return row;
    }

    private void addReorderHandle(LinearLayout row, Track track,
                                  MyPlaylists.Playlist sourcePlaylist) {
        ImageView handle = Ui.icon(this, "queue", 0xFFA9B1A9, 19);
        handle.setContentDescription(tr("拖动排序 ") + track.title);
        // The drag carries a PlaylistDrag as local state, which drop targets use to tell rows of
        // this playlist from other drags.
        handle.setOnLongClickListener(view -> {
            PlaylistDrag drag = new PlaylistDrag(sourcePlaylist.id, track.id);
            ClipData data = ClipData.newPlainText(tr("歌曲"), track.id);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(row);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? view.startDragAndDrop(data, shadow, drag, 0)
                    : view.startDrag(data, shadow, drag, 0);
        });
        row.addView(handle, new LinearLayout.LayoutParams(dp(37), dp(52)));
        // Every row of the same playlist is a drop target; dropping on a row moves the dragged
        // track to that row's place.
        row.setOnDragListener((target, event) -> {
            if (!(event.getLocalState() instanceof PlaylistDrag)) return false;
            PlaylistDrag drag = (PlaylistDrag) event.getLocalState();
            // Drags from another playlist are refused, so a row never moves across lists.
            if (!sourcePlaylist.id.equals(drag.playlistId)) return false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The row the drag started from is not dimmed.
                    if (!track.id.equals(drag.trackId)) target.setAlpha(.62f);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    target.setAlpha(1f);
                    return true;
                case DragEvent.ACTION_DROP:
                    if (playlists.move(sourcePlaylist, drag.trackId, track.id)) {
                        // The rebuild is posted so the views are not replaced while drag events
                        // are still being dispatched to them.
                        handler.post(this::rebuildCurrentPage);
                    }
                    return true;
                default:
                    return true;
            }
        });
    }

    private void showTrackOptions(Track track, List<Track> queue,
                                  MyPlaylists.Playlist sourcePlaylist, View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(tr("下一首播放")).setOnMenuItemClickListener(item -> {
            boolean accepted = playback.enqueueNext(track);
            toast(tr(accepted ? "已设为下一首" : "播放器正在连接，请稍后重试"));
            return true;
        });
        menu.getMenu().add(tr("加入播放队列")).setOnMenuItemClickListener(item -> {
            boolean accepted = playback.enqueueLast(track);
            toast(tr(accepted ? "已加入播放队列" : "播放器正在连接，请稍后重试"));
            return true;
        });
        if (downloads.eligible(track))
            menu.getMenu().add(tr("下载到手机")).setOnMenuItemClickListener(item -> {
                downloads.enqueue(track, practiceResources.find(track.id));
                toast(tr("已加入下载任务"));
                return true;
            });
        menu.getMenu().add(tr("加入歌单")).setOnMenuItemClickListener(item -> {
            showAddToPlaylist(track);
            return true;
        });
        if (track.local) {
            menu.getMenu().add(tr("编辑歌曲资料")).setOnMenuItemClickListener(item -> {
                localImport.showEdit(track);
                return true;
            });
            PracticeResources.Entry resource = practiceResources.find(track.id);
            if (resource != null && !resource.lines.isEmpty())
                menu.getMenu().add(tr("校准歌词时间")).setOnMenuItemClickListener(item -> {
                    showLyricTiming(track);
                    return true;
                });
        }
        if (sourcePlaylist != null) {
            menu.getMenu().add(tr("设置歌单内升降调"))
                    .setOnMenuItemClickListener(item -> {
                        choosePlaylistPitch(sourcePlaylist, track);
                        return true;
                    });
            // The position comes from the shown queue; move up and move down exist only where a
            // neighbour does and move the track to that neighbour's place.
            int index = queue.indexOf(track);
            if (index > 0) menu.getMenu().add(tr("上移")).setOnMenuItemClickListener(item -> {
                if (playlists.move(sourcePlaylist, track.id, queue.get(index - 1).id))
                    rebuildCurrentPage();
                return true;
            });
            if (index + 1 < queue.size()) menu.getMenu().add(tr("下移")).setOnMenuItemClickListener(item -> {
                if (playlists.move(sourcePlaylist, track.id, queue.get(index + 1).id))
                    rebuildCurrentPage();
                return true;
            });
            menu.getMenu().add(tr("移出这个歌单")).setOnMenuItemClickListener(item -> {
                playlists.remove(sourcePlaylist, track.id);
                rebuildCurrentPage();
                return true;
            });
        }
        menu.show();
    }

    private void choosePlaylistPitch(MyPlaylists.Playlist playlist, Track track) {
        // Thirteen choices from -6 to +6 semitones.
        String[] labels = new String[13];
        for (int index = 0; index < labels.length; index++)
            labels[index] = pitchLabel(index - 6);
        // Maps pitch −6 to +6 onto option index 0 to 12; for example pitch −2 is option 4, and
        // choosing option 4 stores −2.
        int current = playlists.pitchFor(playlist, track.id) + 6;
        new AlertDialog.Builder(this)
                .setTitle(tr("设置升降调 · ") + track.title)
                .setSingleChoiceItems(labels, current, (dialog, option) -> {
                    playlists.setPitch(playlist, track.id, option - 6);
                    dialog.dismiss();
                    rebuildCurrentPage();
                })
                .setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Negative values use a real minus sign rather than a hyphen; for example pitch −3 gives "−3"
     * plus the semitone suffix.
     */
    private static String pitchLabel(int pitch) {
        if (pitch == 0) return tr("原调");
        return (pitch > 0 ? "+" : "−") + Math.abs(pitch) + tr(" 半音");
    }

    private View miniPlayer() {
        FrameLayout area = new FrameLayout(this);
        area.setPadding(dp(13), dp(5), dp(13), dp(4));
        FrameLayout card = new FrameLayout(this);
        card.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 17, this));
        card.setClipToOutline(true);
        area.addView(card, new FrameLayout.LayoutParams(MATCH, dp(63)));
        LinearLayout content = horizontal();
        content.setPadding(dp(8), 0, dp(3), 0);
        content.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(content, new FrameLayout.LayoutParams(MATCH, MATCH));

        LinearLayout open = horizontal();
        open.setGravity(Gravity.CENTER_VERTICAL);
        Ui.ripple(open, Color.TRANSPARENT, 10);
        // With nothing playing, tapping plays the first catalog track and opens the player;
        // otherwise it only opens the player.
        Ui.clickable(open, () -> {
            if (currentTrack() == null) playFirst(true);
            else openPlayer();
        });
        // Starts with the first art, and miniTrackId is reset so updateMiniPlayer sets the real
        // art on its first run.
        miniArt = Ui.cover(this, 0, 9);
        miniTrackId = null;
        open.addView(miniArt, new LinearLayout.LayoutParams(dp(43), dp(43)));
        LinearLayout text = vertical();
        text.setPadding(dp(9), 0, dp(4), 0);
        miniTitle = label(tr("选择一首诗歌"), 15, 0xFFF4EDDB, true);
        miniArtist = label(tr("在线播放"), 12, 0xFFA9B1A9, false);
        Ui.singleLine(miniTitle);
        Ui.singleLine(miniArtist);
        text.addView(miniTitle);
        append(text, miniArtist, 4, WRAP);
        open.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
        content.addView(open, new LinearLayout.LayoutParams(0, dp(52), 1));

        // With nothing playing, the button plays the first catalog track without opening the
        // player.
        miniControl = Ui.iconButton(this, "play", 0xFF0C1213, 20, tr("播放"), () -> {
            if (currentTrack() == null) playFirst(false);
            else playback.togglePlayPause();
        });
        Ui.ripple(miniControl, 0xFFDEC18F, 24);
        content.addView(miniControl, new LinearLayout.LayoutParams(dp(48), dp(48)));
        miniNext = Ui.iconButton(this, "next", 0xFFDEC18F, 19, tr("下一首"), playback::next);
        content.addView(miniNext, new LinearLayout.LayoutParams(dp(48), dp(48)));
        miniProgressTrack = new FrameLayout(this);
        miniProgressTrack.setBackgroundColor(0xFF2B3735);
        miniProgressTrack.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        miniProgress = new View(this);
        miniProgress.setBackgroundColor(0xFFDEC18F);
        // The bar starts at zero width; updateMiniProgress sets its width in pixels from the
        // played fraction.
        miniProgressTrack.addView(miniProgress, new FrameLayout.LayoutParams(0, MATCH, 3));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(MATCH, dp(2), Gravity.BOTTOM);
        progressParams.leftMargin = dp(15);
        progressParams.rightMargin = dp(15);
        card.addView(miniProgressTrack, progressParams);
        return area;
    }

    private View navigation() {
        LinearLayout bar = horizontal();
        bar.setPadding(dp(18), dp(3), dp(18), dp(3));
        String[] icons = {"home", "search", "library"};
        String[] names = {tr("发现"), tr("搜索"), tr("我的")};
        for (int index = 0; index < icons.length; index++) {
            // The loop index equals the tab constant, so tapping item 1 selects SEARCH.
            boolean selected = tab == index;
            LinearLayout item = vertical();
            item.setGravity(Gravity.CENTER);
            Ui.ripple(item, Color.TRANSPARENT, 17);
            int destination = index;
            Ui.clickable(item, () -> selectTab(destination));
            item.setSelected(selected);
            item.setContentDescription(names[index]);
            int color = selected ? 0xFFDEC18F : 0xFFA9B1A9;
            ImageView icon = Ui.icon(this, icons[index], color, 21);
            if (selected) icon.setBackground(Ui.rounded(ACTIVE_SURFACE, 15, this));
            item.addView(icon, new LinearLayout.LayoutParams(dp(55), dp(30)));
            TextView name = label(names[index], 11, color, selected);
            name.setGravity(Gravity.CENTER);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            append(item, name, 3, WRAP);
            bar.addView(item, new LinearLayout.LayoutParams(0, dp(53), 1));
        }
        return bar;
    }

    /**
     * Does nothing when the catalog is empty.
     */
    private void playFirst(boolean open) {
        List<Track> tracks = catalog.tracks();
        if (!tracks.isEmpty()) play(tracks, tracks.get(0), open);
    }

    private void play(List<Track> source, Track track, boolean open) {
        // Opening the player closes the songbook and YouTube web players first so their audio does
        // not overlap the new track.
        if (open) {
            closeSongbookPlayer();
            closeYouTubePlayer();
        }
        openWhenSelected = open;
        hideKeyboard();
        if (!playback.isReady()) toast(tr("正在连接播放器"));
        // The queue is trimmed to MAX_QUEUE around the chosen track; playbackChanged then opens
        // the player if requested and a track is current.
        playback.play(limitedQueue(source, track), track);
        playbackChanged();
    }

    /**
     * Plays in playlist order with each track's stored pitch; unlike play it leaves web players
     * open.
     */
    private void playPlaylist(MyPlaylists.Playlist playlist, List<Track> source,
                              Track track, boolean open) {
        openWhenSelected = open;
        hideKeyboard();
        if (!playback.isReady()) toast(tr("正在连接播放器"));
        playback.playSequential(limitedQueue(source, track), track, playlists.pitches(playlist));
        playbackChanged();
    }

    private static List<Track> limitedQueue(List<Track> source, Track current) {
        if (source.size() <= MAX_QUEUE) return source;
        // Long lists keep a 400-track window that starts ten tracks before the current one,
        // clamped to the list; with 1,000 tracks and the current at 500 the window is 490 to 889,
        // at 995 it is 600 to 999, and a missing track (index −1) gives 0.
        int start = Math.max(0, Math.min(source.indexOf(current) - 10,
                source.size() - MAX_QUEUE));
        return new ArrayList<>(source.subList(start, start + MAX_QUEUE));
    }

    private void playbackChanged() {
        // Playback callbacks can arrive before the interface exists; they are ignored until then.
        if (root == null) return;
        // If audio playback starts while a web player is visible in the foreground, the service
        // cue is paused, so only one source plays.
        if ((youtubePlayer != null || songbookPlayer != null)
                && foreground && playback.playWhenReady()) {
            playback.pauseServiceCue();
        }
        updateMiniPlayer();
        updateRows();
        updateRecentPanel(false);
        if (playerScreen != null) {
            playerScreen.refresh();
            restorePlayerUiState();
        }
        if (bigPlayerScreen != null) bigPlayerScreen.refresh();
        if (recommendationScreen != null) recommendationScreen.refresh();
        // The open request is consumed only once a track is current, so a request made while the
        // player is connecting waits for the next callback.
        if (openWhenSelected && currentTrack() != null) {
            openWhenSelected = false;
            openPlayer();
        }
    }

    private void openPlayer() {
        // Tool overlays close first; closing them reveals an existing player, so the method
        // returns when one already exists.
        closeChords();
        closeMultiTrack();
        closeTeam();
        closeAudioSettings();
        closeWidgetSettings();
        closeSync();
        closeMetronome();
        closeBigPlayer();
        if (playerScreen != null) return;
        closeSongbooks();
        if (youtubeScreen != null) closeYouTube();
        hideKeyboard();
        // The player receives lookups and actions as references; choosing a queue entry plays that
        // queued id.
        playerScreen = new PlayerScreen(this, playback, track -> playback.playQueued(track.id),
                this::closePlayer, this::findTrack, this::isFavorite,
                this::toggleFavorite, practiceResources, this::switchPracticeRecording,
                this::showAddToPlaylist, this::showLyricTiming);
        playerScreen.setTools(this::showBigPlayer, this::showMetronome);
        playerScreen.setChordOpener(this::showChordsForCurrent);
        main.setVisibility(View.GONE);
        if (worshipPlanScreen != null) worshipPlanScreen.view().setVisibility(View.GONE);
        if (recommendationScreen != null) recommendationScreen.view().setVisibility(View.GONE);
        if (downloadScreen != null) downloadScreen.view().setVisibility(View.GONE);
        if (libraryTools != null) libraryTools.view().setVisibility(View.GONE);
        if (featureTools != null) featureTools.view().setVisibility(View.GONE);
        root.addView(playerScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        playerScreen.refresh();
        restorePlayerUiState();
    }

    /**
     * Waits until a player exists and a current track is known, since the saved state describes a
     * playing track.
     */
    private void restorePlayerUiState() {
        if (pendingPlayerUiState == null || playerScreen == null || currentTrack() == null)
            return;
        Bundle saved = pendingPlayerUiState;
        pendingPlayerUiState = null;
        playerScreen.restoreUiState(saved);
    }

    private void switchPracticeRecording(Track track) {
        PracticeResources.Entry entry = practiceResources.find(playback.currentTrackId());
        // Only the vocal and backing versions tied to the current track can be swapped in; a toast
        // appears when the switch fails and the chosen version is not already playing.
        if (entry != null && (track.id.equals(entry.vocalId) || track.id.equals(entry.backingId))
                && !playback.switchRecording(track)
                && !track.id.equals(playback.currentTrackId())) {
            toast(tr("暂时无法切换版本"));
        }
    }

    private void closePlayer() {
        if (playerScreen == null) return;
        root.removeView(playerScreen.view());
        playerScreen = null;
        // Reveals the highest remaining screen in this order, or the main column when none is
        // left.
        if (libraryTools != null) libraryTools.view().setVisibility(View.VISIBLE);
        else if (featureTools != null) featureTools.view().setVisibility(View.VISIBLE);
        else if (recommendationScreen != null) recommendationScreen.view().setVisibility(View.VISIBLE);
        else if (downloadScreen != null) downloadScreen.view().setVisibility(View.VISIBLE);
        else if (worshipPlanScreen != null) worshipPlanScreen.view().setVisibility(View.VISIBLE);
        else main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    /**
     * Sync is applied only while the user sees just the main page (outside playlist detail) or the
     * sync screen, and no import or export is running, since applying sync redraws the page under
     * any open screen.
     */
    private boolean canApplySync() {
        return foreground && root != null && hasWindowFocus() && !isFinishing() && !isDestroyed()
                && (syncScreen != null || tab != LIBRARY || playlistId.isEmpty())
                && (portable == null || !portable.isBusy())
                && playerScreen == null && worshipPlanScreen == null && recommendationScreen == null
                && downloadScreen == null && youtubeScreen == null && youtubePlayer == null
                && songbookScreen == null && songbookPlayer == null && libraryTools == null
                && audioSettingsScreen == null && chordScreen == null && multiTrackScreen == null
                && teamScreen == null && widgetSettingsScreen == null && metronomeScreen == null
                && bigPlayerScreen == null && featureTools == null;
    }

    /**
     * After incoming sync data is applied: the current page, the home-screen widgets and any open
     * sync screen are all redrawn.
     */
    private void syncApplied() {
        rebuildCurrentPage();
        WorshipWidgetProvider.refreshAll(this);
        if (syncScreen != null) syncScreen.refresh();
    }

    private void showSync() {
        if (syncScreen != null) return;
        hideKeyboard();
        syncScreen = new SyncScreen(this, syncEngine, this::closeSync);
        main.setVisibility(View.GONE);
        root.addView(syncScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (foreground) syncScreen.onHostStart();
    }

    private void closeSync() {
        if (syncScreen == null) return;
        syncScreen.close();
        root.removeView(syncScreen.view());
        syncScreen = null;
        main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    /**
     * The metronome and the big player never show together; opening one closes the other.
     */
    private void showMetronome() {
        if (metronomeScreen != null) return;
        closeBigPlayer();
        hideKeyboard();
        hideToolParent();
        metronomeScreen = new MetronomeScreen(this, this::closeMetronome);
        root.addView(metronomeScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeMetronome() {
        if (metronomeScreen == null) return;
        metronomeScreen.close();
        root.removeView(metronomeScreen.view());
        metronomeScreen = null;
        restoreToolParent();
    }

    /**
     * The positive button leads straight to the big-button player.
     */
    private void showCarPlayback() {
        hideKeyboard();
        new AlertDialog.Builder(this).setTitle(tr("车载播放"))
                .setMessage(tr("Android Auto 屏幕选歌\n")
                        + tr("① 手机安装最新版「赞美之声」，并先打开一次。\n")
                        + tr("② 连接车机后，点车机左下角的应用九宫格，选择「赞美之声」（深绿底、金色十字架图标）。\n")
                        + tr("③ 进入「赞美曲库」「我的收藏」「我的歌单」或「最近与离线」，点歌曲即可建立队列并连续播放。\n")
                        + tr("④ 在车载播放页使用播放／暂停、上一首／下一首；车机提供队列入口时可直接选择队列中的歌曲。\n\n")
                        + tr("应用列表里找不到？\n")
                        + tr("当前安装包属于 APK 测试版。手机设置中搜索 Android Auto，在其底部「版本和权限信息」连按 10 次启用开发者模式，")
                        + tr("再从右上角菜单进入「开发者设置」，勾选「未知来源／Unknown sources」，然后重新连接车机。")
                        + tr("也请检查 Android Auto 的「自定义启动器」是否已勾选赞美之声。\n\n")
                        + tr("地图旁边的分屏媒体卡是快捷控制；完整选歌请从应用九宫格进入。车载页面的布局与可见按钮由 Android Auto 和车机决定。\n\n")
                        + tr("车载曲库包含本 App 的音频、已下载及本地导入歌曲；官网网页播放器和 YouTube 视频不加入该曲库。\n\n")
                        + tr("独立安卓车机：车机支持安装 APK 时，可直接安装本 App，使用大按钮播放模式。"))
                .setPositiveButton(tr("大按钮播放"), (dialog, option) -> showBigPlayer())
                .setNegativeButton(tr("关闭"), null).show();
    }

    private void showFeatureTools() {
        if (featureTools != null) return;
        hideKeyboard();
        // The visible screen is recorded before hiding, so closing the hub returns to it.
        hubReturnTo = visibleToolParent();
        hideToolParent();
        featureTools = new FeatureToolsScreen(this, this::openFeature, this::closeFeatureTools);
        root.addView(featureTools.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeFeatureTools() {
        if (featureTools == null) return;
        root.removeView(featureTools.view());
        featureTools.close();
        featureTools = null;
        activeFeature = "";
        restoreNamedParent(hubReturnTo);
        hubReturnTo = "";
    }

    /**
     * Unknown keys do nothing; "pedal" opens a settings dialog without an overlay, so
     * activeFeature stays unchanged.
     */
    private void openFeature(String key) {
        switch (key) {
            case "matching": showLibraryTools(false); break;
            case "versions": showLibraryTools(true); break;
            case "audio": showAudioSettings(); break;
            case "chords": showChords("", ""); break;
            case "multitrack": showMultiTrack(); break;
            case "team": showTeam(); break;
            case "widget": showWidgetSettings(); break;
            case "pedal": PedalSettings.show(this); break;
        }
    }

    /**
     * An existing library screen is reused and only switched to the other mode; its return target
     * is recorded only when it is first created.
     */
    private void showLibraryTools(boolean versions) {
        if (libraryTools == null) {
            hideKeyboard();
            featureReturnTo = visibleToolParent();
            hideToolParent();
            libraryTools = new SongLibraryScreen(this, songbooks, songLinks, catalog::tracks,
                    track -> play(java.util.Collections.singletonList(track), track, true),
                    sourceEntry -> { showSongbooks(sourceEntry.title, sourceEntry.bookId);
                        openSongbookEntry(sourceEntry); }, this::closeLibraryTools);
            root.addView(libraryTools.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        if (versions) { libraryTools.showVersions(); activeFeature = "versions"; }
        else { libraryTools.showMatching(); activeFeature = "matching"; }
    }

    private void closeLibraryTools() {
        if (libraryTools == null) return;
        hideKeyboard();
        libraryTools.close();
        root.removeView(libraryTools.view());
        libraryTools = null;
        activeFeature = "";
        // The songbook screen refreshes its matches, since links may have been edited in the tool.
        if (songbookScreen != null) songbookScreen.refreshMatches();
        restoreFeatureParent();
    }

    private void showAudioSettings() {
        if (audioSettingsScreen != null) return;
        hideKeyboard();
        featureReturnTo = visibleToolParent();
        hideToolParent();
        audioSettingsScreen = new AudioSettingsScreen(this, this::closeAudioSettings);
        activeFeature = "audio";
        root.addView(audioSettingsScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeAudioSettings() {
        if (audioSettingsScreen == null) return;
        audioSettingsScreen.close();
        root.removeView(audioSettingsScreen.view());
        audioSettingsScreen = null;
        activeFeature = "";
        restoreFeatureParent();
    }

    private void showChordsForCurrent() {
        Track current = currentTrack();
        showChords(current == null ? "" : current.id, current == null ? "" : current.title);
    }

    /**
     * Only one chord screen exists at a time; a second call is ignored even with another track.
     */
    private void showChords(String trackId, String title) {
        if (chordScreen != null) return;
        hideKeyboard();
        featureReturnTo = visibleToolParent();
        hideToolParent();
        chordScreen = new ChordScreen(this, trackId, title, this::closeChords);
        activeFeature = "chords";
        root.addView(chordScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeChords() {
        if (chordScreen == null) return;
        hideKeyboard();
        chordScreen.close();
        root.removeView(chordScreen.view());
        chordScreen = null;
        activeFeature = "";
        restoreFeatureParent();
    }

    private void showMultiTrack() {
        if (multiTrackScreen != null) return;
        hideKeyboard();
        featureReturnTo = visibleToolParent();
        hideToolParent();
        multiTrackScreen = new MultiTrackScreen(this, this::closeMultiTrack);
        // Starting multitrack playback pauses the service cue so both do not play together.
        multiTrackScreen.setOnPlaybackStart(playback::pauseServiceCue);
        activeFeature = "multitrack";
        root.addView(multiTrackScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (foreground) multiTrackScreen.onHostStart();
    }

    private void closeMultiTrack() {
        if (multiTrackScreen == null) return;
        multiTrackScreen.close();
        root.removeView(multiTrackScreen.view());
        multiTrackScreen = null;
        activeFeature = "";
        restoreFeatureParent();
    }

    private void showTeam() {
        if (teamScreen != null) return;
        hideKeyboard();
        featureReturnTo = visibleToolParent();
        hideToolParent();
        teamScreen = new TeamScreen(this, syncEngine::pairingCode, worshipPlans::exportJson,
                this::importTeamPlans, this::closeTeam);
        activeFeature = "team";
        root.addView(teamScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (foreground) teamScreen.onHostStart();
    }

    private void importTeamPlans(JSONArray plans) {
        try {
            // A backup package holding the incoming plans is written before merging; if writing or
            // parsing fails, nothing is merged and a toast explains it.
            new PortablePackage("backup", "团队流程副本", new JSONArray(), plans,
                    new JSONArray(), Collections.emptyMap()).write();
            // mergeJson returns how many plans were imported; the toast says plans with the same
            // number but different content are kept as copies.
            int imported = worshipPlans.mergeJson(plans);
            rebuildCurrentPage();
            toast(tr("已导入 ") + imported
                    + tr(" 份流程；与本机不同的同编号流程保留为副本"));
        } catch (IOException | JSONException incompatible) {
            toast(tr("团队流程格式不正确，未导入"));
        }
    }

    private void closeTeam() {
        if (teamScreen == null) return;
        teamScreen.close();
        root.removeView(teamScreen.view());
        teamScreen = null;
        activeFeature = "";
        restoreFeatureParent();
    }

    private void showWidgetSettings() {
        if (widgetSettingsScreen != null) return;
        hideKeyboard();
        featureReturnTo = visibleToolParent();
        hideToolParent();
        widgetSettingsScreen = new WidgetSettingsScreen(this, this::closeWidgetSettings);
        activeFeature = "widget";
        root.addView(widgetSettingsScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeWidgetSettings() {
        if (widgetSettingsScreen == null) return;
        widgetSettingsScreen.close();
        root.removeView(widgetSettingsScreen.view());
        widgetSettingsScreen = null;
        activeFeature = "";
        restoreFeatureParent();
    }

    /**
     * Reports the top visible screen in this priority; "main" covers everything else, including
     * tab pages.
     */
    private String visibleToolParent() {
        if (playerScreen != null && playerScreen.view().getVisibility() == View.VISIBLE)
            return "player";
        if (libraryTools != null && libraryTools.view().getVisibility() == View.VISIBLE)
            return "library";
        if (featureTools != null && featureTools.view().getVisibility() == View.VISIBLE)
            return "hub";
        if (songbookScreen != null && songbookScreen.view().getVisibility() == View.VISIBLE)
            return "book";
        return "main";
    }

    private void restoreFeatureParent() {
        String parent = featureReturnTo;
        featureReturnTo = "";
        restoreNamedParent(parent);
    }

    /**
     * "main", an empty name or a screen that has since closed all fall back to restoreToolParent,
     * which shows the highest screen left.
     */
    private void restoreNamedParent(String parent) {
        if ("hub".equals(parent) && featureTools != null)
            featureTools.view().setVisibility(View.VISIBLE);
        else if ("library".equals(parent) && libraryTools != null)
            libraryTools.view().setVisibility(View.VISIBLE);
        else if ("book".equals(parent) && songbookScreen != null)
            songbookScreen.view().setVisibility(View.VISIBLE);
        else if ("player".equals(parent) && playerScreen != null) {
            playerScreen.view().setVisibility(View.VISIBLE);
            if (foreground) playerScreen.onHostStart();
        } else restoreToolParent();
        updateMiniPlayer();
    }

    private void showBigPlayer() {
        if (bigPlayerScreen != null) return;
        // Closing the metronome here reveals the parent, which hideToolParent then hides again
        // under the big player.
        closeMetronome();
        hideKeyboard();
        hideToolParent();
        bigPlayerScreen = new BigPlayerScreen(this, playback,
                this::chooseBigPlayerTracks, this::closeBigPlayer);
        root.addView(bigPlayerScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (foreground) bigPlayerScreen.onHostStart();
    }

    private void closeBigPlayer() {
        if (bigPlayerScreen == null) return;
        bigPlayerScreen.close();
        root.removeView(bigPlayerScreen.view());
        bigPlayerScreen = null;
        restoreToolParent();
    }

    /**
     * Clears every screen that could cover the main column, then opens unfiltered search so tracks
     * can be picked for the big player.
     */
    private void chooseBigPlayerTracks() {
        closeBigPlayer();
        closePlayer();
        closeLibraryTools();
        closeFeatureTools();
        closeRecommendations();
        closeDownloads();
        closeWorshipPlans();
        closeYouTube();
        openSearch("");
    }

    /**
     * The player is stopped before it is hidden and restarted by restoreToolParent or
     * restoreNamedParent.
     */
    private void hideToolParent() {
        main.setVisibility(View.GONE);
        if (playerScreen != null) {
            playerScreen.onHostStop();
            playerScreen.view().setVisibility(View.GONE);
        }
        if (worshipPlanScreen != null) worshipPlanScreen.view().setVisibility(View.GONE);
        if (recommendationScreen != null) recommendationScreen.view().setVisibility(View.GONE);
        if (downloadScreen != null) downloadScreen.view().setVisibility(View.GONE);
        if (featureTools != null) featureTools.view().setVisibility(View.GONE);
        if (libraryTools != null) libraryTools.view().setVisibility(View.GONE);
    }

    /**
     * Shows the highest remaining screen in this priority and restarts the player when it is the
     * one shown in the foreground.
     */
    private void restoreToolParent() {
        if (playerScreen != null) {
            playerScreen.view().setVisibility(View.VISIBLE);
            if (foreground) playerScreen.onHostStart();
        } else if (libraryTools != null) libraryTools.view().setVisibility(View.VISIBLE);
        else if (featureTools != null) featureTools.view().setVisibility(View.VISIBLE);
        else if (songbookScreen != null) songbookScreen.view().setVisibility(View.VISIBLE);
        else if (recommendationScreen != null) recommendationScreen.view().setVisibility(View.VISIBLE);
        else if (downloadScreen != null) downloadScreen.view().setVisibility(View.VISIBLE);
        else if (worshipPlanScreen != null) worshipPlanScreen.view().setVisibility(View.VISIBLE);
        else main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    /**
     * Recommendations cover only the main column; closing them shows the main column again.
     */
    private void showRecommendations() {
        if (recommendationScreen != null) return;
        hideKeyboard();
        recommendationScreen = new RecommendationScreen(this, playback, catalog::tracks,
                this::isFavorite, this::toggleFavorite, this::closeRecommendations,
                this::openPlayer);
        main.setVisibility(View.GONE);
        root.addView(recommendationScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeRecommendations() {
        if (recommendationScreen == null) return;
        recommendationScreen.close();
        root.removeView(recommendationScreen.view());
        recommendationScreen = null;
        main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    private void showDownloads() {
        if (downloadScreen != null) return;
        hideKeyboard();
        downloadScreen = new DownloadScreen(this, downloads, catalog::tracks,
                practiceResources, track -> play(java.util.Collections.singletonList(track),
                        track, true), this::closeDownloads);
        main.setVisibility(View.GONE);
        root.addView(downloadScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void closeDownloads() {
        if (downloadScreen == null) return;
        downloadScreen.close();
        root.removeView(downloadScreen.view());
        downloadScreen = null;
        main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    private void showWorshipPlans() {
        if (worshipPlanScreen != null) return;
        hideKeyboard();
        worshipPlanScreen = new WorshipPlanScreen(this, worshipPlans, playlists,
                catalog::tracks, this::findTrack, new WorshipPlanScreen.LivePlayback() {
                    @Override public void play(Track track, int speedPercent) {
                        playback.playServiceCue(track, speedPercent);
                    }
                    @Override public void pause() { playback.pauseServiceCue(); }
                    @Override public void openPlayer() { MainActivity.this.openPlayer(); }
                    // openPlayer leaves playerScreen set whether it creates the player or finds
                    // one already there, so projection can be shown right away.
                    @Override public void openProjection() {
                        MainActivity.this.openPlayer();
                        playerScreen.showLyricProjection();
                    }
                    @Override public void share(WorshipPlans.Plan plan) {
                        portable.sharePlan(plan.id);
                    }
                }, this::closeWorshipPlans);
        main.setVisibility(View.GONE);
        root.addView(worshipPlanScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void showYouTube() {
        if (youtubeScreen != null) return;
        hideKeyboard();
        youtubeScreen = new YouTubeScreen(this, youtubeLibrary, this::openYouTubePlayer,
                this::closeYouTube);
        main.setVisibility(View.GONE);
        root.addView(youtubeScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void showSongbooks(String initialQuery, String initialBookId) {
        if (songbookScreen != null) return;
        hideKeyboard();
        songbookScreen = new SongbookScreen(this, songbooks, initialQuery, initialBookId,
                this::openSongbookEntry, playlist -> {
                    // Official playlist links are played through the YouTube player; links that do
                    // not parse give a toast.
                    YouTubeLibrary.Entry video = YouTubeLibrary.parse(playlist.url);
                    if (video != null) openYouTubePlayer(video);
                    else toast(tr("这个官方歌单链接暂不可用"));
                }, this::closeSongbooks);
        songbookScreen.setNativeMatches(songLinks, catalog::tracks);
        if (libraryTools != null) libraryTools.view().setVisibility(View.GONE);
        if (featureTools != null) featureTools.view().setVisibility(View.GONE);
        main.setVisibility(View.GONE);
        root.addView(songbookScreen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void openSongbookEntry(SongbookLibrary.Entry entry) {
        Track local = songLinks.resolve(entry, catalog.tracks());
        // When the entry is linked to a catalog track, a dialog offers matched audio, adding to a
        // playlist, the source player or managing matches; otherwise the source opens directly.
        if (local != null) {
            new AlertDialog.Builder(this).setTitle(entry.title)
                    .setItems(new String[]{tr("播放匹配音频"), tr("加入我的歌单"),
                            tr("打开原站／官方视频"), tr("管理音源匹配")}, (dialog, option) -> {
                        if (option == 0) play(java.util.Collections.singletonList(local), local, true);
                        else if (option == 1) showAddToPlaylist(local);
                        else if (option == 2) openSongbookSource(entry);
                        else { closeSongbooks(); showLibraryTools(false); }
                    }).setNegativeButton(tr("取消"), null).show();
            return;
        }
        openSongbookSource(entry);
    }

    private void openSongbookSource(SongbookLibrary.Entry entry) {
        // Source preference: a YouTube link, then an embedded page player, then the external
        // browser.
        YouTubeLibrary.Entry video = YouTubeLibrary.parse(entry.youtubeUrl);
        if (video != null) openYouTubePlayer(video);
        else if (!entry.embedUrl.isEmpty()) {
            playback.pauseServiceCue();
            closeYouTubePlayer();
            closeSongbookPlayer();
            songbookPlayer = new SongbookPlayerScreen(this, entry, this::closeSongbookPlayer);
            // Remembered so onSaveInstanceState can restore this entry's embedded player.
            openSongbookId = entry.id;
            if (songbookScreen != null) songbookScreen.view().setVisibility(View.GONE);
            main.setVisibility(View.GONE);
            root.addView(songbookPlayer.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
            if (foreground) songbookPlayer.onHostStart();
        } else {
            playback.pauseServiceCue();
            openUrl(entry.sourceUrl);
        }
    }

    private void closeSongbookPlayer() {
        if (songbookPlayer == null) return;
        songbookPlayer.close();
        root.removeView(songbookPlayer.view());
        songbookPlayer = null;
        openSongbookId = "";
        if (songbookScreen != null) songbookScreen.view().setVisibility(View.VISIBLE);
        else main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    private void closeSongbooks() {
        if (songbookScreen == null) return;
        hideKeyboard();
        closeSongbookPlayer();
        // A YouTube player opened from the YouTube screen stays open, since that screen still owns
        // it.
        if (youtubeScreen == null) closeYouTubePlayer();
        songbookScreen.close();
        root.removeView(songbookScreen.view());
        songbookScreen = null;
        restoreToolParent();
        updateMiniPlayer();
    }

    private void closeYouTube() {
        if (youtubeScreen == null) return;
        closeYouTubePlayer();
        youtubeScreen.close();
        root.removeView(youtubeScreen.view());
        youtubeScreen = null;
        main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    /**
     * Only one web player exists at a time; any songbook or YouTube player is closed before the
     * new one is created.
     */
    private void openYouTubePlayer(YouTubeLibrary.Entry entry) {
        playback.pauseServiceCue();
        closeSongbookPlayer();
        closeYouTubePlayer();
        youtubePlayer = new YouTubePlayerScreen(this, entry, this::closeYouTubePlayer);
        if (youtubeScreen != null) youtubeScreen.view().setVisibility(View.GONE);
        if (songbookScreen != null) songbookScreen.view().setVisibility(View.GONE);
        main.setVisibility(View.GONE);
        root.addView(youtubePlayer.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (foreground) youtubePlayer.onHostStart();
    }

    private void closeYouTubePlayer() {
        if (youtubePlayer == null) return;
        youtubePlayer.close();
        root.removeView(youtubePlayer.view());
        youtubePlayer = null;
        if (youtubeScreen != null) youtubeScreen.view().setVisibility(View.VISIBLE);
        else if (songbookScreen != null) songbookScreen.view().setVisibility(View.VISIBLE);
        else main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    private void closeWorshipPlans() {
        if (worshipPlanScreen == null) return;
        root.removeView(worshipPlanScreen.view());
        worshipPlanScreen = null;
        main.setVisibility(View.VISIBLE);
        updateMiniPlayer();
    }

    private void updateMiniPlayer() {
        if (miniTitle == null) return;
        Track current = currentTrack();
        // With nothing playing, the mini player shows the first catalog track as a prompt, or
        // placeholder texts when the catalog is empty.
        Track display = current != null ? current
                : catalog.tracks().isEmpty() ? null : catalog.tracks().get(0);
        String displayId = display == null ? "" : display.id;
        if (!displayId.equals(miniTrackId)) {
            miniArt.setImageDrawable(Ui.art(this, Ui.artIndex(display)));
            miniTrackId = displayId;
        }
        miniTitle.setText(display == null ? tr("选择一首诗歌") : display.title);
        // A playback error takes precedence over the buffering notice, which takes precedence over
        // the artist.
        String subtitle = playback.errorMessage();
        if (subtitle == null || subtitle.isEmpty()) {
            subtitle = playback.isBuffering() ? tr("正在缓冲…")
                    : display == null ? tr("在线播放") : display.artist;
        }
        miniArtist.setText(subtitle);
        boolean playing = current != null && playback.playWhenReady();
        Ui.setIcon(miniControl, playing ? "pause" : "play", 0xFF0C1213, 20);
        miniControl.setContentDescription(tr(playing ? "暂停" : "播放"));
        // The next button is dimmed and disabled when playback reports nothing to skip to.
        boolean canSkip = playback.canSkipToNext();
        miniNext.setEnabled(canSkip);
        miniNext.setAlpha(canSkip ? 1 : .35f);
        updateMiniProgress();
    }

    private void updateMiniProgress() {
        if (miniProgress == null) return;
        long duration = playback.durationMs();
        // The fraction is clamped to 0..1 and is 0 for unknown durations; a 300 px track at 45 s
        // of 180 s gives 0.25, so 75 px.
        double ratio = duration > 0 ? Math.max(0, Math.min(1,
                (double) playback.positionMs() / duration)) : 0;
        int width = (int) Math.round(miniProgressTrack.getWidth() * ratio);
        ViewGroup.LayoutParams params = miniProgress.getLayoutParams();
        // Layout params are set only when the width changes, avoiding a layout pass on every 700
        // ms tick.
        if (params.width != width) {
            params.width = width;
            miniProgress.setLayoutParams(params);
        }
    }

    private Track currentTrack() {
        return findTrack(playback.currentTrackId());
    }

    private Track findTrack(String id) {
        if (id == null) return null;
        Track local = catalog.find(id);
        // A local catalog track always wins; otherwise the non-local version from the playback
        // queue, falling back to the catalog entry.
        if (local != null && local.local) return local;
        Track service = playback.queuedTrack(id);
        return service != null && !service.local ? service : local;
    }

    private boolean isFavorite(Track track) { return favorites.contains(track.id); }

    private void toggleFavorite(Track track) {
        // remove returns false when the id was absent, in which case it is added, so one call
        // flips the state.
        if (!favorites.remove(track.id)) favorites.add(track.id);
        // A fresh copy is stored, since the preference store should not keep the live set.
        preferences.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        if (tab == LIBRARY) rebuildCurrentPage();
        updateRows();
        if (playerScreen != null) playerScreen.refresh();
    }

    private void updateRows() {
        String currentId = playback.currentTrackId();
        for (TrackRow row : trackRows) {
            boolean current = row.track.id.equals(currentId);
            // Views are touched only when a row's state changed; playing and marked start false,
            // so the first pass styles current and favorite rows.
            if (current != row.playing) {
                row.title.setTextColor(current ? 0xFFDEC18F : 0xFFF4EDDB);
                row.view.setBackground(current ? Ui.rounded(ACTIVE_SURFACE, 12, this) : null);
                row.view.setSelected(current);
                row.playing = current;
            }
            boolean loved = isFavorite(row.track);
            if (loved != row.marked) {
                Ui.setIcon(row.favorite, loved ? "heart-fill" : "heart",
                        loved ? 0xFFDEC18F : 0xFFA9B1A9, 20);
                row.favorite.setContentDescription(tr(loved ? "取消收藏 " : "收藏 ") + row.track.title);
                row.favorite.setSelected(loved);
                row.marked = loved;
            }
        }
    }

    private void selectTab(int selectedTab) {
        // Tapping the library tab again inside a playlist returns to the playlist list; other
        // repeat taps do nothing.
        if (selectedTab == tab) {
            if (tab == LIBRARY && !playlistId.isEmpty()) openPlaylist("");
            return;
        }
        hideKeyboard();
        tab = selectedTab;
        playlistId = "";
        displayLimit = PAGE_SIZE;
        showMain();
    }

    /**
     * Starting a search from a card or link clears the query, language and facets and keeps only
     * the given collection.
     */
    private void openSearch(String selectedCollection) {
        query = "";
        language = "";
        collection = selectedCollection;
        java.util.Arrays.fill(facets, "");
        if (tab == SEARCH) {
            displayLimit = PAGE_SIZE;
            showMain();
        } else selectTab(SEARCH);
    }

    private void rebuildCurrentPage() {
        int scrollY = scroll.getScrollY();
        // On the search tab only the results are redrawn, so the search box keeps its focus and
        // text.
        if (tab == SEARCH) renderSearchResults();
        else {
            recentPanel = null;
            page.removeAllViews();
            if (tab == LIBRARY) buildLibrary();
            else buildHome();
        }
        // Posted so the old scroll offset is applied after the new page is laid out.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
        updateRows();
        updateMiniPlayer();
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 6, 0, tr("导入本地歌曲"));
        menu.getMenu().add(0, 7, 1, tr("备份与恢复"));
        menu.getMenu().add(0, 8, 2, tr("下载管理"));
        menu.getMenu().add(0, 9, 3, tr("YouTube 赞美诗"));
        menu.getMenu().add(0, 10, 4, tr("节拍器与预备拍"));
        menu.getMenu().add(0, 11, 5, tr("大按钮播放模式"));
        menu.getMenu().add(0, 12, 6, tr("手机与平板同步"));
        menu.getMenu().add(0, 13, 7, tr("车载播放"));
        menu.getMenu().add(0, 14, 8, tr("诗歌本与赞美之泉"));
        menu.getMenu().add(0, 15, 9, tr("曲目与练习工具"));
        // Ids decide the action; the order values interleave items 1 to 5 among the others in the
        // shown menu.
        menu.getMenu().add(0, 1, 2, tr("音源与授权"));
        menu.getMenu().add(0, 2, 3, tr("添加自定义歌单"));
        // Updating and removing feeds are disabled while no custom feed exists.
        menu.getMenu().add(0, 3, 4, tr("更新自定义歌单"))
                .setEnabled(!catalog.feedUrls().isEmpty());
        menu.getMenu().add(0, 4, 5, tr("移除自定义歌单"))
                .setEnabled(!catalog.feedUrls().isEmpty());
        menu.getMenu().add(0, 5, 6, tr("Wordproject 中文歌单"));
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: showSources(); return true;
                case 2: showAddFeed(); return true;
                case 3: catalog.refreshFeeds(this::feedChanged); return true;
                case 4: showRemoveFeed(); return true;
                case 5: openUrl("https://www.wordproject.org/bibles/resources/music/"
                        + "02_darrel_playlis.htm"); return true;
                case 6: localImport.show(null); return true;
                case 7: portable.showOptions(); return true;
                case 8: showDownloads(); return true;
                case 9: showYouTube(); return true;
                case 10: showMetronome(); return true;
                case 11: showBigPlayer(); return true;
                case 12: showSync(); return true;
                case 13: showCarPlayback(); return true;
                case 14: showSongbooks("", ""); return true;
                case 15: showFeatureTools(); return true;
                default: return false;
            }
        });
        menu.show();
    }

    private void showSources() {
        Map<String, String> sources = new LinkedHashMap<>();
        for (Track track : catalog.tracks()) {
            String host = Uri.parse(track.sourceUrl).getHost();
            // One entry per host, linked to the source page of the first track from that host.
            if (host != null && !sources.containsKey(host)) sources.put(host, track.sourceUrl);
        }
        if (sources.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(tr("音源与授权"))
                    .setMessage(tr("曲库可以添加具有明确音频播放许可的来源。"))
                    .setPositiveButton(tr("关闭"), null).show();
            return;
        }
        String[] hosts = sources.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(tr("音源与授权"))
                .setItems(hosts, (dialog, index) -> openUrl(sources.get(hosts[index])))
                .setNegativeButton(tr("关闭"), null)
                .setNeutralButton(tr("授权说明"), (dialog, option) ->
                        new AlertDialog.Builder(this).setTitle(tr("授权说明"))
                                .setMessage(tr("每首诗歌的原始来源和录音授权可在播放页查看。部分录音仅限非商业使用。"))
                                .setPositiveButton(tr("关闭"), null).show())
                .show();
    }

    private void showAddFeed() {
        if (catalog.isWorking()) {
            toast(tr("歌单正在更新"));
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://…/catalog.json");
        input.setContentDescription(tr("HTTPS 歌单地址"));
        LinearLayout form = vertical();
        form.setPadding(dp(24), dp(5), dp(24), 0);
        form.addView(input, new LinearLayout.LayoutParams(MATCH, WRAP));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr("添加自定义歌单"))
                .setMessage(tr("请输入包含可在线播放音源和录音授权的 HTTPS JSON 地址。"))
                .setView(form).setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("添加"), null).create();
        // Set once the dialog shows so a click on an invalid address keeps it open with an error.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String address = input.getText().toString();
                    // Track.httpsUrl returns an empty string for anything that is not an accepted
                    // HTTPS address.
                    if (Track.httpsUrl(address).isEmpty()) {
                        input.setError(tr("请输入有效的 HTTPS 地址"));
                        return;
                    }
                    dialog.dismiss();
                    toast(tr("正在读取歌单…"));
                    catalog.addFeed(address, this::feedChanged);
                }));
        dialog.show();
    }

    /**
     * Refuses while the catalog is updating; removing a feed redraws the page and shows a toast
     * through feedChanged.
     */
    private void showRemoveFeed() {
        if (catalog.isWorking()) {
            toast(tr("歌单正在更新"));
            return;
        }
        String[] feeds = catalog.feedUrls().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(tr("移除自定义歌单"))
                .setItems(feeds, (dialog, index) -> {
                    catalog.removeFeed(feeds[index]);
                    feedChanged(tr("已移除该歌单来源"));
                }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Shared completion for adding, updating and removing feeds: portable data learns of the new
     * catalog, then the page and player redraw and the message is shown.
     */
    private void feedChanged(String message) {
        portable.onCatalogChanged();
        rebuildCurrentPage();
        if (playerScreen != null) playerScreen.refresh();
        toast(message);
    }

    private void localSongImported(Track track) {
        catalog.refreshLocal();
        portable.onCatalogChanged();
        openSearch("本地歌曲");
    }

    private void localSongEdited(Track track) {
        catalog.refreshLocal();
        String recordingId = LocalSongs.backingId(track.id);
        // When an edit removes the song's backing recording from the catalog, playback is told to
        // drop that recording.
        if (!recordingId.isEmpty() && catalog.find(recordingId) == null)
            playback.removeUnavailableRecording(recordingId, track);
        portable.onCatalogChanged();
        rebuildCurrentPage();
        if (playerScreen != null) playerScreen.refresh();
    }

    /**
     * The timing tool can start the song alone, without opening the player.
     */
    private void showLyricTiming(Track track) {
        localImport.showLyricTiming(track, playback, () -> play(
                java.util.Collections.singletonList(track), track, false));
    }

    /**
     * The toast covers devices with no app able to view the link.
     */
    private void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException missing) { toast(tr("找不到可打开链接的应用")); }
    }

    private void addHeading(String title) {
        page.addView(label(title, 31, 0xFFF4EDDB, true));
    }

    private View section(String title, String action, Runnable onAction) {
        return section(title, null, action, onAction);
    }

    /**
     * The action button is a separate 48 dp tap target and is omitted when action is null.
     */
    private View section(String title, String subtitle, String action, Runnable onAction) {
        LinearLayout row = horizontal();
        row.setMinimumHeight(dp(34));
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = vertical();
        text.setPadding(0, 0, dp(6), 0);
        TextView heading = label(title, 20, 0xFFF4EDDB, true);
        Ui.singleLine(heading);
        text.addView(heading);
        if (subtitle != null)
            append(text, label(subtitle, 12, 0xFFA9B1A9, false), 4, WRAP);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (action != null) {
            TextView button = Ui.action(this, action, action, onAction);
            button.setTextSize(13);
            button.setTextColor(0xFFDEC18F);
            button.setPadding(dp(11), 0, dp(9), 0);
            row.addView(button, new LinearLayout.LayoutParams(WRAP, dp(48)));
        }
        return row;
    }

    /**
     * Selected chips get the accent colour, a darker background and bold text.
     */
    private TextView chip(String text, boolean selected, Runnable onClick) {
        TextView chip = Ui.action(this, text, text, onClick);
        chip.setTextSize(13);
        chip.setMinHeight(0);
        chip.setPadding(dp(15), 0, dp(15), 0);
        chip.setTextColor(selected ? 0xFFDEC18F : 0xFFA9B1A9);
        Ui.ripple(chip, selected ? ACTIVE_SURFACE : 0xFF182122, 20);
        chip.setSelected(selected);
        if (selected) Ui.bold(chip);
        return chip;
    }

    private void addEmpty(LinearLayout container, String title, String subtitle, String icon) {
        LinearLayout empty = vertical();
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(14), dp(28), dp(14), dp(28));
        empty.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 18, this));
        empty.addView(Ui.icon(this, icon, 0xFFDEC18F, 27),
                new LinearLayout.LayoutParams(dp(48), dp(37)));
        TextView titleView = label(title, 17, 0xFFF4EDDB, true);
        titleView.setGravity(Gravity.CENTER);
        append(empty, titleView, 9, WRAP);
        TextView subtitleView = label(subtitle, 13, 0xFFA9B1A9, false);
        subtitleView.setGravity(Gravity.CENTER);
        append(empty, subtitleView, 7, WRAP);
        append(container, empty, 14, WRAP);
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() { return new LinearLayout(this); }

    /**
     * Every child fills the parent's width; topMargin is given in dp while height is passed
     * through unchanged (MATCH, WRAP or pixels).
     */
    private void append(LinearLayout parent, View child, int topMargin, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, height);
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView label = Ui.text(this, text, sp, color);
        if (bold) Ui.bold(label);
        return label;
    }

    private int dp(float value) { return Ui.dp(this, value); }

    /**
     * Local drag state: the playlist the drag started in and the dragged track's id.
     */
    private static final class PlaylistDrag {
        final String playlistId;
        final String trackId;

        PlaylistDrag(String playlistId, String trackId) {
            this.playlistId = playlistId;
            this.trackId = trackId;
        }
    }

    /**
     * The art index is fixed when the card is created, and count grows as tracks are tallied.
     */
    private static final class CollectionCard {
        final int art;
        int count;

        CollectionCard(int art) {
            this.art = art;
        }
    }

    /**
     * playing and marked hold the last applied styles, so updateRows changes views only when they
     * differ.
     */
    private static final class TrackRow {
        final Track track;
        final View view;
        final TextView title;
        final ImageView favorite;
        boolean playing;
        boolean marked;

        TrackRow(Track track, View view, TextView title, ImageView favorite) {
            this.track = track;
            this.view = view;
            this.title = title;
            this.favorite = favorite;
        }
    }

    /**
     * Runs every 700 ms from onStart until onStop removes it, moving the player's progress and the
     * mini bar.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (playerScreen != null) playerScreen.updateProgress();
            updateMiniProgress();
            handler.postDelayed(this, 700);
        }
    };
}
