package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        downloads = DownloadedSongs.get(app);
        scripture = new ScriptureIndex(app);
        practice = new PracticeResources(app, localSongs);
    }

    @After
    public void close() { catalog.close(); }

    @Test
    public void homeShowsFeaturedTrackAndCategoryCounts() {
        List<Track> tracks = catalog.tracks();
        assertEquals("amazing-grace-zh", tracks.get(0).id);
        // As collectionCards counts them: the practice card, then each track's collection.
        Map<String, Integer> counts = new HashMap<>();
        for (Track track : tracks) {
            if (practice.isPracticeTrack(track.id)) counts.merge("敬拜练唱", 1, Integer::sum);
            counts.merge(track.collection, 1, Integer::sum);
        }
        assertEquals(Map.of("敬拜练唱", 2, "中文敬拜", 2, "英文敬拜", 2, "英文圣诗", 2,
                "中文伴奏", 1, "纯音乐", 1, "圣诞颂歌", 1), counts);
    }

    @Test
    public void searchFiltersByLanguageFacetAndTraditionalText() {
        assertEquals(List.of("be-thou-my-vision", "crown-him"), search("", "en", 0, "Hymn Choir"));
        assertEquals(List.of("radiance-en", "crown-him"), search("", "en", 1, "基督"));
        assertEquals(List.of("amazing-grace-zh-backing"), search("", "zh", 2, "伴奏"));
        assertEquals(List.of("amazing-grace-zh", "amazing-grace-zh-backing"), search("奇異恩典", "", 0, ""));
        assertEquals(List.of("silent-night-zh"), search("聖誕頌歌", "", 0, ""));
    }

    @Test
    public void eachScriptureExampleFindsDirectThenRelatedSongs() {
        assertEquals("诗篇 23 篇", scripture.query("诗篇 23 篇").label);
        assertEquals(List.of("shepherd-psalm-zh 经文改编 · 诗篇 23 篇", "still-waters-piano 相关经文 · 诗篇 23:2"),
                search("诗篇 23 篇", "", 0, ""));
        assertEquals("八福 · 马太福音 5:3–12", scripture.query("八福").label);
        assertEquals(List.of("beatitudes-en 经文改编 · 马太福音 5:3–12", "be-thou-my-vision 相关经文 · 马太福音 5:8"),
                search("八福", "", 0, ""));
        assertEquals(List.of("radiance-en 经文改编 · 希伯来书 1:1–3", "crown-him 相关经文 · 希伯来书 1:3"),
                search("希伯来书 1:1–3", "", 0, ""));
    }

    @Test
    public void practicePairSharesTimedLyricsAndPages() {
        PracticeResources.Entry backing = practice.find("amazing-grace-zh-backing");
        assertEquals("amazing-grace-zh", backing.vocalId);
        assertEquals("amazing-grace-zh-backing", backing.backingId);
        assertEquals("https://w247.net/songs/amazing-grace-zh/lyrics", backing.lyricsUrl);
        assertEquals("https://w247.net/files/songs/amazing-grace-zh.pdf", backing.scoreUrl);
        PracticeResources.Entry vocal = practice.find("amazing-grace-zh");
        assertEquals("amazing-grace-zh-backing", vocal.backingId);
        assertEquals("[主歌]", vocal.lines.get(0).text);
        assertEquals(-1L, vocal.lines.get(0).startMs);
        assertEquals(8000L, vocal.lines.get(1).startMs);
        assertEquals(5, backing.lines.size());
        assertTrue(catalog.find(vocal.backingId) != null);
    }

    @Test
    public void downloadsAcceptTheListedCatalogueTracks() {
        List<String> eligible = new ArrayList<>();
        for (Track track : catalog.tracks()) if (downloads.eligible(track)) eligible.add(track.id);
        assertEquals(List.of("amazing-grace-zh", "amazing-grace-zh-backing"), eligible);
    }

    /**
     * renderSearchResults' loop for the search tab (no collection): language, one facet
     * (0 团队, 1 主题, 2 版本), then the scripture index or the text; direct scripture matches
     * first, each scripture row as "id label".
     */
    private List<String> search(String query, String language, int facet, String value) {
        ScriptureIndex.Query passage = scripture.query(query);
        List<String> direct = new ArrayList<>(), matches = new ArrayList<>();
        for (Track track : catalog.tracks()) {
            if (!language.isEmpty() && !language.equals(track.language)) continue;
            List<String> values = facet == 0 ? List.of(track.team) : facet == 1 ? track.themes : List.of(track.version);
            if (!value.isEmpty() && !values.contains(value)) continue;
            ScriptureIndex.Match match = passage == null ? null : scripture.match(passage, track.id);
            if (match != null) (match.direct ? direct : matches).add(track.id + " " + match.label);
            else if (track.matches(query)) matches.add(track.id);
        }
        direct.addAll(matches);
        return direct;
    }
}
