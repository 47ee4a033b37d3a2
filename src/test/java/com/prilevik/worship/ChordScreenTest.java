/*
 * Exercises the chord-sheet screen through MainActivity. Playing the featured song opens the
 * player. A ChordPro text is then imported through the document picker, and transposition, capo,
 * pedal page turns and a rejected rename are each checked against both the views and ChordStore.
 * The second test calls ChordStore and ChordTransposer directly. The private helpers work like
 * AppHarness's: find walks only visible views and keeps the last match, and every click idles the
 * main looper for 100 ms.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** J39: chord sheets from the player, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChordScreenTest {
    @Test
    public void playerChordsImportTransposeCapoPedalAndStoreError() {
        // The host binds PlaybackService for the activity's controller; the songs last 200 s.
        Application app = RuntimeEnvironment.getApplication();
        Catalog catalog = new Catalog(app, new LocalSongs(app));
        // Gives every catalogue track a 200000 ms duration keyed by its audio URL, as
        // AppHarness.bindService does.
        for (Track track : catalog.tracks()) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                track.audioUrl), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        catalog.close();
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        // The binder is registered before the activity is built, so the activity's bind reaches
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(app, PlaybackService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The hero plays the featured (first catalog) track and opens the player.
        View hero = find(activity, v -> describedStarting(v, "播放精选 "));
        // The hero's description is the prefix followed by the featured title, so the title is
        // whatever follows the prefix.
        String title = hero.getContentDescription().toString().substring("播放精选 ".length());
        hero.performClick();
        idle();
        click(activity, "打开歌曲和弦谱与变调夹");
        // The chord screen names the song now playing, which shows it opened for that track.
        assertNotNull(find(activity, v -> v instanceof TextView && ("当前歌曲：" + title).equals(text(v))));

        // Import a ChordPro text through the picker's result.
        StringBuilder sheet = new StringBuilder("{title: Grace}\n{key: G}\n{capo: 1}\n[G]Amazing [C]grace how [D]sweet");
        // 80 more two-line blocks make the sheet taller than the screen, so a page turn has room
        // to scroll.
        for (int i = 0; i < 80; i++) sheet.append("\nG   C   D\nline ").append(i);
        click(activity, "从文件导入和弦文本");
        // The import button must start ACTION_OPEN_DOCUMENT for a result. The test answers with a
        // content Uri whose stream it serves.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri uri = Uri.parse("content://chord.test/grace.cho");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(sheet.toString().getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        ChordStore store = new ChordStore(activity);
        // The import stores the first document, which takes the playing song's title and is tied
        // to its track.
        ChordStore.Document stored = store.all().get(0);
        assertEquals(title, stored.title);
        // forTrack finds the same document through its trackId.
        assertEquals(stored.id, store.forTrack(stored.trackId).id);
        assertFalse(stored.trackId.isEmpty());
        // {key: G} and {capo: 1}: the sheet sounds in G# with G shapes.
        assertNotNull(find(activity, v -> ("实际音调：G#").equals(text(v))));
        assertNotNull(find(activity, v -> text(v).startsWith("指法调：G · 原调 G")));

        // Transpose +2, capo from the sheet's 1 to 2.
        click(activity, "移调 加一");
        click(activity, "移调 加一");
        click(activity, "变调夹 加一");
        assertNotNull(find(activity, v -> ("实际音调：A#").equals(text(v))));
        assertNotNull(find(activity, v -> text(v).startsWith("指法调：G# · 原调 G")));
        TextView rendered = (TextView) find(activity, v -> text(v).startsWith("{title: Grace}"));
        // The rendered text is in shape key G#: the key directive, the capo and every chord rise
        // one semitone. The plain chord line keeps its columns, so "G   C   D" becomes "G#  C#
        // D#".
        assertTrue(text(rendered).startsWith("{title: Grace}\n{key: G#}\n{capo: 2}\n[G#]Amazing [C#]grace how [D#]sweet\nG#  C#  D#\n"));
        stored = store.find(stored.id);
        // Both adjustments are saved to the stored document.
        assertEquals(2, stored.transpose);
        assertEquals(2, stored.capo);

        // A pedal key (PageDown by default) turns the sheet a page.
        activity.getSharedPreferences("pedal_settings", Activity.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        // The rendered TextView sits two levels below the ScrollView that pages it.
        ScrollView scroller = (ScrollView) rendered.getParent().getParent();
        assertEquals(0, scroller.getScrollY());
        // dispatchKeyEvent returns true because the activity consumed the pedal key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No frame is drawn here; computeScroll is the step of the smooth scroll that a frame runs.
        scroller.computeScroll();
        assertTrue(scroller.getScrollY() > 0);

        // An over-long title: the store's error shows on the field and nothing is renamed.
        click(activity, "重命名和弦谱");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        // 161 characters, which the store rejects.
        field.setText("长".repeat(161));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store's error is shown on the field, and the dialog stays open so the title can be
        // corrected.
        assertEquals("和弦谱字段过长或为空", String.valueOf(field.getError()));
        assertTrue(dialog.isShowing());
        assertEquals(title, store.find(stored.id).title);
        // Back closes the dialog first and leaves the sheet open.
        activity.onBackPressed();
        assertFalse(dialog.isShowing());
        // The sheet is still shown in its transposed sounding key.
        assertNotNull(find(activity, v -> ("实际音调：A#").equals(text(v))));
    }

    @Test
    public void aLowercaseKeyDirectiveIsSavedAndTransposed() throws Exception {
        // The sheet is created with an empty trackId, and the lowercase directive g is stored as
        // base key G.
        ChordStore.Document sheet = new ChordStore(RuntimeEnvironment.getApplication()).create("Grace", "", "{key: g}\n[G]Amazing");
        assertEquals("G", sheet.baseKey);
        // A shift of 2, with the last two arguments false and 0, turns both the directive and the
        // chord from G to A.
        assertEquals("{key: A}\n[A]Amazing", ChordTransposer.transpose(sheet.text, 2, false, 0));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    private static void click(Activity activity, String description) {
        // String.valueOf turns a missing description into "null", so a view without a description
        // never matches a real label.
        View view = find(activity, v -> description.equals(String.valueOf(v.getContentDescription())));
        assertNotNull(description, view);
        view.performClick();
        idle();
    }

    private static boolean describedStarting(View view, String prefix) {
        return view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix);
    }

    private static String text(View view) { return view instanceof TextView ? ((TextView) view).getText().toString() : ""; }

    private static View find(Activity activity, Predicate<View> test) { return find(activity.getWindow().getDecorView(), test); }

    /** The last shown match, so the newest screen's view wins. */
    private static View find(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        collect(root, test, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), test, found);
    }
}
