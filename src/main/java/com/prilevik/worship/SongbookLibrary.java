/*
 * Holds the songbook catalogue: the books (the hymnal and 赞美之泉), their entries and their
 * official video playlists, read once from the bundled asset songbooks.json. Every link is passed
 * through safeUrl while reading, so callers may open sourceUrl and book URLs as they are. The lists
 * are built in the constructor and never change afterwards, so they may be read from any thread,
 * and entries() and find() always hand out the same Entry objects.
 */
package com.prilevik.worship;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SongbookLibrary {
    private static String tr(String value) { return I18n.t("SongbookLibrary", value); }

    private final List<Book> books = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Playlist> playlists = new ArrayList<>();

    SongbookLibrary(Context context) {
        // Entries normalise their search text when built, so the simplification table comes first.
        SearchText.load(context);
        // Any read or parse failure leaves the library empty instead of failing construction.
        try (InputStream stream = context.getAssets().open("songbooks.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            List<Entry> readEntries = new ArrayList<>();
            List<Book> readBooks = new ArrayList<>();
            List<Playlist> readPlaylists = new ArrayList<>();
            JSONArray entryArray = root.getJSONArray("entries");
            for (int i = 0; i < entryArray.length(); i++) {
                JSONObject item = entryArray.optJSONObject(i);
                if (item == null) continue;
                Entry entry = new Entry(item);
                if (entry.isValid()) readEntries.add(entry);
            }
            JSONArray bookArray = root.getJSONArray("books");
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject item = bookArray.optJSONObject(i);
                if (item == null || item.optString("id").trim().isEmpty()) continue;
                Book book = new Book(item, readEntries);
                readBooks.add(book);
                JSONArray lists = item.optJSONArray("playlists");
                if (lists != null) for (int j = 0; j < lists.length(); j++) {
                    JSONObject list = lists.optJSONObject(j);
                    if (list == null) continue;
                    Playlist playlist = new Playlist(book.id, list.optString("title").trim(),
                            safeUrl(list.optString("url")));
                    if (!playlist.title.isEmpty() && !playlist.url.isEmpty()) readPlaylists.add(playlist);
                }
            }
            entries.addAll(readEntries);
            books.addAll(readBooks);
            playlists.addAll(readPlaylists);
        } catch (IOException | JSONException ignored) {
        }
    }

    /** Returns null for "" and for ids that no entry has. */
    Entry find(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Entry entry : entries) if (entry.id.equals(id)) return entry;
        return null;
    }

    /** An empty bookId means every book and an empty query every entry, in asset order. */
    List<Entry> entries(String bookId, String query) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries)
            if ((bookId.isEmpty() || entry.bookId.equals(bookId)) && entry.matches(query)) result.add(entry);
        return Collections.unmodifiableList(result);
    }

    List<Book> books() { return Collections.unmodifiableList(books); }

    /** Returns null for "" and for ids that no book has. */
    Book book(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Book book : books) if (book.id.equals(id)) return book;
        return null;
    }

    /** An empty bookId gives the playlists of every book. */
    List<Playlist> playlists(String bookId) {
        List<Playlist> result = new ArrayList<>();
        for (Playlist playlist : playlists)
            if (bookId.isEmpty() || playlist.bookId.equals(bookId)) result.add(playlist);
        return Collections.unmodifiableList(result);
    }

    /** Keeps only https links with a host and no user info; "" means the link was rejected. */
    static String safeUrl(String value) { return Track.httpsUrl(value); }

    String summary() {
        if (entries.isEmpty()) return tr("目录暂不可用");
        return I18n.f("SongbookLibrary", "%1$d 本曲集 · %2$d 条目录", books.size(), entries.size());
    }

    int totalCount() { return entries.size(); }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i).trim();
            if (!value.isEmpty()) values.add(value);
        }
        return Collections.unmodifiableList(values);
    }

    static final class Entry {
        final String id;
        final String bookId;
        final String number;
        final String title;
        final String album;
        final String series;
        final List<String> aliases;
        final String embedUrl;
        final String youtubeUrl;
        final String sourceUrl;
        private final String searchText;

        private Entry(JSONObject item) {
            id = item.optString("id").trim();
            bookId = item.optString("book").trim();
            number = item.optString("number").trim();
            title = item.optString("title").trim();
            album = item.optString("album").trim();
            series = item.optString("series").trim();
            aliases = strings(item.optJSONArray("aliases"));
            embedUrl = safeUrl(item.optString("embedUrl"));
            youtubeUrl = safeUrl(item.optString("youtubeUrl"));
            sourceUrl = safeUrl(item.optString("sourceUrl"));
            searchText = SearchText.normalize(number + " " + title + " " + album);
        }

        /** Every entry needs an id, a book, a title and a page to open in the browser. */
        boolean isValid() {
            return !id.isEmpty() && !bookId.isEmpty() && !title.isEmpty() && !sourceUrl.isEmpty();
        }

        /** Like Track.matches: each word of the query must occur in the number, title or album. */
        boolean matches(String query) {
            String[] words = SearchText.normalize(query).trim().split("\\s+");
            for (String word : words) if (!searchText.contains(word)) return false;
            return true;
        }

        /** Names the way MainActivity.openSongbookSource opens this entry. */
        String modeLabel() {
            if (YouTubeLibrary.parse(youtubeUrl) != null) return tr("官方视频");
            if (!embedUrl.isEmpty()) return tr("原站播放器");
            return tr("浏览器打开");
        }
    }

    static final class Book {
        final String id;
        final String title;
        final String coverage;
        final String sourceUrl;
        private final String description;
        private final int count;

        private Book(JSONObject item, List<Entry> entries) {
            id = item.optString("id").trim();
            title = item.optString("title").trim();
            coverage = item.optString("coverage").trim();
            sourceUrl = safeUrl(item.optString("sourceUrl"));
            description = item.optString("description").trim();
            int owned = 0;
            for (Entry entry : entries) if (entry.bookId.equals(id)) owned++;
            count = owned;
        }

        String coverageLabel() {
            return I18n.f("SongbookLibrary", "收录 %1$d 条 · 范围 %2$s", count, coverage);
        }

        String descriptionLabel() {
            String counted = I18n.f("SongbookLibrary", "收录 %1$d 条", count);
            return description.isEmpty() ? counted : description + " · " + counted;
        }
    }

    static final class Playlist {
        final String title;
        final String url;
        private final String bookId;

        private Playlist(String bookId, String title, String url) {
            this.bookId = bookId;
            this.title = title;
            this.url = url;
        }
    }
}
