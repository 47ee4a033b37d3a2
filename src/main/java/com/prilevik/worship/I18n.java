package com.prilevik.worship;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Runtime localization through string resources named by a hash of the owner and source text. */
final class I18n {
  private static volatile Context application;
  private static final ConcurrentHashMap<String, Integer> IDS = new ConcurrentHashMap<>();

  private I18n() {}

  static void init(Context context) {
    Context app = context.getApplicationContext();
    application = app == null ? context : app;
  }

  static String t(String owner, String key) { return t(application, owner, key); }

  static String t(Context context, String owner, String key) {
    if (key == null || key.isEmpty() || context == null) return key;
    String cacheKey = owner + '\u0000' + key;
    Integer id = IDS.get(cacheKey);
    if (id == null) {
      id = context.getResources().getIdentifier(resourceName(owner, key), "string", context.getPackageName());
      if (id != 0) IDS.put(cacheKey, id);
    }
    return id == 0 ? key : context.getString(id);
  }

  /**
   * Translates the format pattern, then formats the values in the current locale. A translation that
   * does not fit the arguments falls back to the original pattern.
   */
  static String f(String owner, String pattern, Object... arguments) {
    String localized = t(owner, pattern);
    try { return String.format(locale(), localized, arguments); }
    catch (IllegalFormatException ex) { return String.format(Locale.ROOT, pattern, arguments); }
  }

  static Locale locale() {
    Context app = application;
    if (app == null) return Locale.getDefault();
    Configuration configuration = app.getResources().getConfiguration();
    return Build.VERSION.SDK_INT >= 24 ? configuration.getLocales().get(0) : configuration.locale;
  }

  static String resourceName(String owner, String key) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((owner + '\u0000' + key).getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("l10n_");
      char[] hex = "0123456789abcdef".toCharArray();
      for (int i = 0; i < 8; i++) {
        out.append(hex[(hash[i] >>> 4) & 15]).append(hex[hash[i] & 15]);
      }
      return out.toString();
    } catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
  }
}
