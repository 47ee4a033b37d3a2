/*
 * Robolectric tests drive MainActivity through AppHarness to check several behaviours: lyrics
 * follow playback, rehearsal mode shows large lyrics and score pages, score ink strokes are
 * stored, undone and redone, projection reaches an external display and a browser, and calibrated
 * lyric times are saved. Most tests start from one of two setups. playFeatured plays the built-in
 * featured song from the home screen. playLocalSong imports a song with an LRC file and a PDF or
 * PNG score through shadowed content URIs, then finds it by search. Background work is awaited
 * with waitFor, and several checks read private fields through ReflectionHelpers.
 */
package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J29–J34 and J9: lyrics, rehearsal, score ink, projection and lyric timing, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    @Test
    public void lyricsPanelFollowsPlayback() {
        // The featured song must already be playing before the lyrics panel opens, so the idle
        // below advances real playback position.
        MainActivity activity = playFeatured();
        click(activity, "歌词");
        assertNotNull(find(activity, v -> "赞美之声诗班".equals(text(v))));
        TextView first = line(activity, "奇异恩典 临到我身");
        TextView second = line(activity, "昔日迷失 今被寻回");
        // The featured song plays; at 16 s the second timed line is the one highlighted.
        idle(17_000);
        assertTrue(second.isSelected());
        // The selected line is checked for this exact opaque highlight colour, not just for its
        // selected flag.
        assertEquals(0xFFDEC18F, second.getCurrentTextColor());
        assertFalse(first.isSelected());
    }

    @Test
    public void rehearsalShowsLargeLyricsAndScorePages() throws IOException {
        MainActivity activity = playLocalSong();
        click(activity, "排练模式");
        assertNotNull(find(activity, v -> "退出排练".equals(text(v))));
        // Large lyrics follow playback: at 13 s the second timed line is lit.
        TextView large = line(activity, "称颂你的圣名");
        // getTextSize returns pixels, so dividing by scaledDensity gives sp; the large rehearsal
        // lyrics must be 36 sp within half a unit.
        assertEquals(36, large.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.5);
        // The LRC written in playLocalSong starts this line at [00:12.00], so thirteen seconds of
        // playback puts the position past it.
        idle(13_000);
        assertTrue(large.isSelected());
        click(activity, "歌谱");
        // The score renders in the background, so the page counter is polled; the PDF built in
        // playLocalSong has two pages, hence "1 / 2".
        waitFor(() -> find(activity, v -> "1 / 2".equals(text(v))) != null);
        click(activity, "下一页");
        waitFor(() -> find(activity, v -> "2 / 2".equals(text(v))) != null);
        ScoreInkView page = (ScoreInkView) find(activity, v -> v instanceof ScoreInkView);
        assertTrue(page.hasPage());
    }

    @Test
    public void inkStrokesOnScoreAreStoredAndUndone() throws IOException {
        MainActivity activity = playLocalSong();
        click(activity, "排练模式");
        click(activity, "歌谱");
        waitFor(() -> find(activity, v -> "1 / 2".equals(text(v))) != null);
        click(activity, "切换歌谱标注模式");
        ScoreInkView ink = (ScoreInkView) find(activity, v -> v instanceof ScoreInkView);
        // Touches begin at the centre of the ink view, so they land on the page whatever size it
        // was laid out at.
        float x = ink.getWidth() / 2f, y = ink.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP share one downTime and are 20 ms apart, forming a single stroke that
        // ends 60 by 20 pixels from its start.
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 30, y + 10, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + 60, y + 20, 0));
        idle();
        List<ScoreAnnotations.Stroke> stored = storedStrokes(activity);
        assertEquals(1, stored.size());
        // No colour was picked, so the stroke carries the first palette colour.
        assertEquals(ScoreAnnotations.COLORS[0], stored.get(0).color);
        // The three touch events give a points array of length six.
        assertEquals(6, stored.get(0).points.length);
        click(activity, "撤销歌谱标注");
        assertEquals(0, storedStrokes(activity).size());
        click(activity, "重做歌谱标注");
        assertEquals(1, storedStrokes(activity).size());
        // Reopened, the page shows the stored stroke again.
        click(activity, "退出排练");
        click(activity, "排练模式");
        click(activity, "歌谱");
        waitFor(() -> find(activity, v -> "1 / 2".equals(text(v))) != null);
        assertEquals(1, ((ScoreInkView) find(activity, v -> v instanceof ScoreInkView)).strokeCount());
    }

    /** In the start's graphics mode: Robolectric's legacy decoder doesn't tell an image's type. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pngScoreIsAcceptedAsAPage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // TYPE_INT_RGB has no alpha, so the solid 0x3366CC fill reads back as the opaque pixel
        // 0xFF3366CC at any position.
        BufferedImage picture = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = picture.createGraphics();
        paint.setColor(new Color(0x3366CC));
        paint.fillRect(0, 0, 300, 400);
        paint.dispose();
        ImageIO.write(picture, "png", png);
        MainActivity activity = playLocalSong("song.png", png.toByteArray());
        click(activity, "排练模式");
        click(activity, "歌谱");
        // One page, showing the picture, without page navigation.
        waitFor(() -> find(activity, v -> v instanceof ScoreInkView && ((ScoreInkView) v).hasPage()) != null);
        // The decoded page is kept in a private field, which is read directly to sample its centre
        // pixel.
        Bitmap page = ReflectionHelpers.getField(find(activity, v -> v instanceof ScoreInkView), "bitmap");
        assertEquals(0xFF3366CC, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        // A single-image score gets no "next page" control.
        assertNull(find(activity, v -> "下一页".equals(text(v))));
    }

    @Test
    public void projectionOperatorFeedsExternalDisplay() {
        MainActivity activity = playFeatured();
        // The added display is 960 by 540 dp.
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", 2 /* Display.TYPE_EXTERNAL */);
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        // FLAG_PRESENTATION makes the display usable for a Presentation, which the external-screen
        // option needs.
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        click(activity, "歌词投影");
        // The operator panel starts at the first of three lines.
        assertNotNull(find(activity, v -> "1 / 3".equals(text(v))));
        click(activity, "选择外接屏幕");
        // The chosen screen is shown as a Presentation, the most recently created dialog.
        Presentation audience = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(audience.isShowing());
        assertEquals(id, audience.getDisplay().getDisplayId());
        // The first TextView in the audience window holds the projected line and is reused across
        // the steps below.
        TextView shown = (TextView) find(audience.getWindow().getDecorView(), v -> v instanceof TextView);
        assertEquals("奇异恩典 临到我身", text(shown));
        click(activity, "下一句");
        assertEquals("昔日迷失 今被寻回", text(shown));
        // Blanking empties the audience text while the operator counter keeps its position and
        // gains the 黑屏 suffix.
        click(activity, "黑屏");
        assertEquals("", text(shown));
        assertNotNull(find(activity, v -> "2 / 3 · 黑屏".equals(text(v))));
        click(activity, "退出投影");
        // Leaving projection dismisses the Presentation.
        assertFalse(audience.isShowing());
    }

    @Test
    public void browserProjectionServesTheOperatorsLine() throws Exception {
        MainActivity activity = playFeatured();
        click(activity, "歌词投影");
        // The host has no Wi-Fi or Ethernet: the operator is told so and may try again.
        click(activity, "开启浏览器投影");
        waitFor(() -> find(activity, v -> text(v).startsWith("尚未连接可投影的局域网")) != null);
        // A LAN server (here on loopback) handed to the operator as its start would.
        ProjectionServer server = new ProjectionServer((Inet4Address) InetAddress.getByName("127.0.0.1"), 8);
        // The LyricProjection is private inside the private playerScreen, so it is reached by two
        // field reads.
        LyricProjection projection = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "playerScreen"), "projection");
        // finishStart receives the projection's current requestId together with the loopback
        // server, completing the start as the app would once it had a LAN address.
        ReflectionHelpers.callInstanceMethod(projection, "finishStart",
                ClassParameter.from(int.class, ReflectionHelpers.getField(projection, "requestId")),
                ClassParameter.from(ProjectionServer.class, server));
        // The operator sees the server URL as the address to open in a browser.
        assertNotNull(find(activity, v -> server.url().equals(text(v))));
        // The "state" path under the server URL returns JSON whose "line" field is the operator's
        // current line.
        assertEquals("奇异恩典 临到我身", new JSONObject(fetch(server.url() + "state")).getString("line"));
        click(activity, "下一句");
        assertEquals("昔日迷失 今被寻回", new JSONObject(fetch(server.url() + "state")).getString("line"));
        click(activity, "停止浏览器投影");
        // Stopping browser projection shuts the server down.
        assertFalse(server.isActive());
    }

    @Test
    public void projectionServerPageStateAndRefusals() throws Exception {
        // Try-with-resources closes the server even when an assertion fails first.
        try (ProjectionServer server = new ProjectionServer((Inet4Address) InetAddress.getByName("127.0.0.1"), 8)) {
            assertTrue(server.url().startsWith("http://127.0.0.1:"));
            String page = fetch(server.url());
            // The page served at the root embeds a script that polls the relative "state" path.
            assertTrue(page.contains("<title>赞美之声 · 歌词投影</title>"));
            assertTrue(page.contains("r.open('GET','state',true)"));
            // Markup in a line comes back unchanged inside the JSON string.
            server.setLine("<b>哈利路亚</b>");
            assertEquals("<b>哈利路亚</b>", new JSONObject(fetch(server.url() + "state")).getString("line"));
            // Without the random path segment nothing is served.
            HttpURLConnection other = (HttpURLConnection) new URL(server.url().replaceFirst("/[^/]+/$", "/state")).openConnection();
            assertEquals(404, other.getResponseCode());
            // A peer outside the prefix is refused.
            assertFalse(server.isSameNetwork(InetAddress.getByName("192.0.2.9")));
            server.close();
            assertFalse(server.isActive());
        }
    }

    @Test
    public void lyricTimingIsCalibratedAndSaved() throws IOException {
        MainActivity activity = playLocalSong();
        click(activity, "歌词");
        click(activity, "校准歌词时间");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View panel = dialog.getWindow().getDecorView();
        View mark = find(panel, v -> "标记这一行".equals(AppHarness.description(v)));
        // After six seconds of playback the first line is marked at about 6000 ms.
        idle(6_000);
        mark.performClick();
        // A mark earlier than the one before is refused.
        find(panel, v -> "回到开头".equals(AppHarness.description(v))).performClick();
        mark.performClick();
        assertNotNull(find(panel, v -> "当前进度早于上一行，请继续播放或撤销上一行".equals(text(v))));
        // From the restart, 12 s gives the second mark at about 12000 ms, and 6 s more gives the
        // third at about 18000 ms.
        idle(12_000);
        mark.performClick();
        idle(6_000);
        mark.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        Application app = RuntimeEnvironment.getApplication();
        // Fresh LocalSongs instances read the saved practice data, so the assertions check what
        // was persisted rather than dialog state.
        List<PracticeResources.Line> saved = new LocalSongs(app).practice(new LocalSongs(app).tracks().get(0).id).lines;
        assertEquals("称颂你的圣名", saved.get(1).text);
        long[] expected = {6_000, 12_000, 18_000};
        // Each saved start may differ from its mark by up to 500 ms.
        for (int i = 0; i < 3; i++) assertEquals(expected[i], saved.get(i).startMs, 500);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Non-200 responses fail here, before any body is read.
        assertEquals(200, connection.getResponseCode());
        // Bodies are decoded as UTF-8 so the Chinese title and lines compare correctly.
        try (InputStream in = connection.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static List<ScoreAnnotations.Stroke> storedStrokes(MainActivity activity) throws IOException {
        // Annotations are keyed by the score's document hash, taken from the current ink view, and
        // only page 0 is read.
        String hash = ReflectionHelpers.getField(find(activity, v -> v instanceof ScoreInkView), "documentHash");
        return ScoreAnnotations.page(activity, hash, 0);
    }

    /** The hero plays the featured song (奇异恩典, amazing-grace-zh) and opens the player. */
    private static MainActivity playFeatured() {
        MainActivity activity = AppHarness.launch();
        find(activity, v -> AppHarness.description(v).startsWith("播放精选 ")).performClick();
        idle();
        return activity;
    }

    /** The score: two A4 pages with a staff line each, as PDFBox saves them (compressed object streams). */
    private static MainActivity playLocalSong() throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument score = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                score.addPage(page);
                try (PDPageContentStream marks = new PDPageContentStream(score, page)) {
                    // Each page gets a filled 451 by 4 point bar at x 72, y 600, standing in for
                    // one staff line.
                    marks.addRect(72, 600, 451, 4);
                    marks.fill();
                }
            }
            score.save(pdf);
        }
        return playLocalSong("song.pdf", pdf.toByteArray());
    }

    /**
     * Imports a local song (audio, timed LRC lyrics, a score) as the picker would hand it over,
     * then launches the app and plays it from search.
     */
    private static MainActivity playLocalSong(String scoreName, byte[] scoreData) {
        Application app = RuntimeEnvironment.getApplication();
        // Picked audio is read through a file descriptor: every descriptor reads as 200 s of sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "picked-audio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("picked-audio"),
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("picked-audio"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        // The LRC times its three lines at 5, 12 and 20 s; the rehearsal and calibration tests
        // rely on these.
        Uri audio = picked("song.mp3", "ID3 audio"), lyrics = picked("song.lrc",
                "[00:05.00]主啊我要赞美你\n[00:12.00]称颂你的圣名\n[00:20.00]直到永远"), score = picked(scoreName, scoreData);
        AtomicReference<Track> imported = new AtomicReference<>();
        new LocalSongs(app).importSong("赞美你", "练唱者", audio, null, lyrics, score, (track, message) -> {
            // The callback fails with the import message as text when no track comes back.
            assertNotNull(message, track);
            imported.set(track);
        });
        // The import finishes on a background thread, so its result is polled.
        waitFor(() -> imported.get() != null);
        // The harness is given a 200000 ms duration for the imported track's audio URL.
        AppHarness.duration(imported.get().audioUrl, 200_000);
        MainActivity activity = AppHarness.launch();
        click(activity, "搜索");
        EditText query = (EditText) find(activity, v -> v instanceof EditText);
        // Typing the title filters the search results so the next click finds the imported song.
        query.setText("赞美你");
        idle();
        click(activity, "赞美你");
        click(activity, "赞美你"); // the mini player opens the player
        return activity;
    }

    private static Uri picked(String name, String content) { return picked(name, content.getBytes(StandardCharsets.UTF_8)); }

    private static Uri picked(String name, byte[] content) {
        Uri uri = Uri.parse("content://performance.test/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }

    /** Lets background work (imports, score renders) finish and post back to the main thread. */
    private static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 20 ms sleep plus 20 ms of idling, about 10 s of wall time, run
        // before the final assertion decides.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView line(MainActivity activity, String text) {
        View view = find(activity, v -> text.equals(text(v)));
        // The expected text doubles as the failure message when no view shows it.
        assertNotNull(text, view);
        return (TextView) view;
    }
}
