/*
 * Normalises search text with NFKC, root-locale lowercasing and a per-character
 * traditional-to-simplified mapping read once from search_simplified.txt. load must run before
 * normalize can convert characters. If load has not run, or the asset is missing or its two lines
 * differ in length, normalize applies only NFKC and lowercasing.
 */
package com.prilevik.worship;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

final class SearchText {
    /**
     * Volatile so normalize can read the published table without locking, while the synchronized
     * load builds it at most once.
     */
    private static volatile SparseIntArray simplified;
    private SearchText() { }

    static synchronized void load(Context context) {
        if (simplified != null) return;
        SparseIntArray loaded = new SparseIntArray();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("search_simplified.txt"), StandardCharsets.UTF_8))) {
            String traditional = reader.readLine();
            String converted = reader.readLine();
            // The first line lists source characters and the second lists their replacements at
            // the same index; a length mismatch leaves the table empty.
            if (traditional != null && converted != null && traditional.length() == converted.length()) {
                for (int index = 0; index < traditional.length(); index++) {
                    loaded.put(traditional.charAt(index), converted.charAt(index));
                }
            }
        } catch (IOException ignored) {
            // Search remains usable with whichever script appears in the authored text.
        }
        // The table is published even when empty, so a failed load is not retried.
        simplified = loaded;
    }

    static String normalize(String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        SparseIntArray table = simplified;
        if (table == null || table.size() == 0) return normalized;
        StringBuilder builder = new StringBuilder(normalized.length());
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            // Characters missing from the table are kept unchanged.
            builder.append((char) table.get(character, character));
        }
        return builder.toString();
    }
}
