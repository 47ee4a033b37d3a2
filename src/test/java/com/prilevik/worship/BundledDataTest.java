/*
 * Checks the data bundled with the app against the stores that read it: catalogue search,
 * scripture lookups, practice pairs and download eligibility. Before each test, build creates the
 * stores, with one LocalSongs shared by Catalog and PracticeResources, and close releases the
 * catalogue afterwards. The expected lists are in catalogue order, because search and passage keep
 * the order that catalog.tracks() returns.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled assets, read through the stores in the order MainActivity.onCreate builds them. */
@RunWith(RobolectricTestRunner.class)
public class BundledDataTest {
    private Catalog catalog;
    private DownloadedSongs downloads;
    private ScriptureIndex scripture;
    private PracticeResources practice;

    @Before
    public void build() {
        Context app = RuntimeEnvironment.getApplication();
        I18n.init(app);
        LocalSongs localSongs = new LocalSongs(app);
        catalog = new Catalog(app, localSongs);
        // DownloadedSongs comes from a static get rather than a constructor, so it is one shared
        // instance. ContentTest resets it by reflection.
        downloads = DownloadedSongs.get(app);
        scripture = new ScriptureIndex(app);
        practice = new PracticeResources(app, localSongs);
    }

    @After
    public void close() { catalog.close(); }

    @Test
    public void traditionalTextFindsSimplifiedTitles() {
        // A query in traditional characters finds titles held in simplified form. The backing
        // track of the same song matches as well.
        assertEquals(List.of("amazing-grace-zh", "amazing-grace-zh-backing"), search("奇異恩典"));
        assertEquals(List.of("silent-night-zh"), search("聖誕頌歌"));
    }

    @Test
    public void eachScriptureExampleFindsDirectThenRelatedSongs() {
        // A chapter query is labelled with its own text. A named passage such as 八福 is labelled
        // with its name and its reference.
        assertEquals("诗篇 23 篇", scripture.query("诗篇 23 篇").label);
        // The direct adaptation comes first with the whole chapter, and then a song related to a
        // single verse inside it.
        assertEquals(List.of("shepherd-psalm-zh 经文改编 · 诗篇 23 篇", "still-waters-piano 相关经文 · 诗篇 23:2"),
                passage("诗篇 23 篇"));
        assertEquals("八福 · 马太福音 5:3–12", scripture.query("八福").label);
        assertEquals(List.of("beatitudes-en 经文改编 · 马太福音 5:3–12", "be-thou-my-vision 相关经文 · 马太福音 5:8"),
                passage("八福"));
        assertEquals(List.of("radiance-en 经文改编 · 希伯来书 1:1–3", "crown-him 相关经文 · 希伯来书 1:3"),
                passage("希伯来书 1:1–3"));
    }

    @Test
    public void practicePairSharesTimedLyricsAndPages() {
        // Looked up by the backing id, the entry still points at its vocal, and it shares the
        // vocal's lyrics and score pages.
        PracticeResources.Entry backing = practice.find("amazing-grace-zh-backing");
        assertEquals("amazing-grace-zh", backing.vocalId);
        assertEquals("amazing-grace-zh-backing", backing.backingId);
        assertEquals("https://w247.net/songs/amazing-grace-zh/lyrics", backing.lyricsUrl);
        assertEquals("https://w247.net/files/songs/amazing-grace-zh.pdf", backing.scoreUrl);
        PracticeResources.Entry vocal = practice.find("amazing-grace-zh");
        assertEquals("amazing-grace-zh-backing", vocal.backingId);
        assertEquals("[主歌]", vocal.lines.get(0).text);
        // The section tag line carries startMs -1, and the first sung line starts at 8000 ms.
        assertEquals(-1L, vocal.lines.get(0).startMs);
        assertEquals(8000L, vocal.lines.get(1).startMs);
        // The backing entry holds the same timed lines, 5 in all.
        assertEquals(5, backing.lines.size());
        // The vocal's backingId must name a track that the catalogue actually holds.
        assertTrue(catalog.find(vocal.backingId) != null);
    }

    @Test
    public void downloadsAcceptTheListedCatalogueTracks() {
        List<String> eligible = new ArrayList<>();
        for (Track track : catalog.tracks()) if (downloads.eligible(track)) eligible.add(track.id);
        // Only these two catalogue tracks pass eligible, in catalogue order. Every other track
        // returns false.
        assertEquals(List.of("amazing-grace-zh", "amazing-grace-zh-backing"), eligible);
    }

    private List<String> search(String query) {
        List<String> found = new ArrayList<>();
        for (Track track : catalog.tracks()) if (track.matches(query)) found.add(track.id);
        return found;
    }

    /** The catalogue's songs for a passage, direct matches first, each as "id label". */
    private List<String> passage(String query) {
        ScriptureIndex.Query passage = scripture.query(query);
        List<String> direct = new ArrayList<>(), related = new ArrayList<>();
        for (Track track : catalog.tracks()) {
            // Each track is matched once against the parsed query. A null match means the track
            // has no link to the passage, and it is left out.
            ScriptureIndex.Match match = scripture.match(passage, track.id);
            if (match != null) (match.direct ? direct : related).add(track.id + " " + match.label);
        }
        // Related matches are appended after all direct ones, and each group keeps catalogue
        // order.
        direct.addAll(related);
        return direct;
    }
}
