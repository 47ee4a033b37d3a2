/*
 * Talks to a sync server over HTTPS, using credentials carried in a pairing code.
 * Credentials.parse validates the prefixed, URL-safe Base64 JSON code, and the constructor turns
 * its pin into a socket factory that accepts a server certificate only when its SHA-256 digest
 * equals that pin. fetch sends a GET and put sends a conditional PUT, both through request.
 * request configures the connection, hands it to the Connections callback, sends any body and
 * reads a size-capped response envelope. It checks the envelope's revision and state before
 * returning them as a Remote, with status 409 marked as a conflict, and every failure surfaces as
 * an IOException.
 */
package com.prilevik.worship;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncTransport {
  private static String tr(String key) { return I18n.t("SyncTransport", key); }
  /**
   * Largest accepted revision, 2^53 − 1; every whole number up to it is exactly representable as a
   * double, which the revision comparison in request relies on.
   */
  static final long MAX_INTEGER = 9_007_199_254_740_991L;
  /**
   * Caps an outgoing PUT body, and, with 1024 extra bytes of envelope slack, an incoming response.
   */
  static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Every pairing code must start with this marker; parse rejects anything else and code() emits
   * it.
   */
  private static final String PREFIX = "praisevoice-sync-v1:";
  /**
   * URL-safe alphabet with no padding and no line breaks, used for both decoding and re-encoding
   * so the round-trip comparisons in parse are exact.
   */
  private static final int BASE64_FLAGS =
      Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
  private final Credentials credentials;
  private final Connections connections;
  private final SSLSocketFactory sockets;

  /**
   * Called with each fully configured connection before its request body is sent or its response
   * is read.
   */
  interface Connections { void opened(HttpsURLConnection connection); }

  /**
   * Thrown for HTTP 401 or 403 so callers can tell rejected credentials apart from other
   * IOExceptions, which share this supertype.
   */
  static final class AccessDenied extends IOException {}

  /**
   * Result of one exchange: the server's validated revision and state, and whether the server
   * answered 409.
   */
  static final class Remote {
    final long revision;
    final JSONObject state;
    final boolean conflict;

    Remote(long revision, JSONObject state, boolean conflict) {
      this.revision = revision;
      this.state = state;
      this.conflict = conflict;
    }
  }

  /**
   * Server, token and pin taken from a pairing code; instances come only from parse, so every
   * field has passed its format check.
   */
  static final class Credentials {
    final String server;
    final String token;
    final String pin;

    private Credentials(String server, String token, String pin) {
      this.server = server;
      this.token = token;
      this.pin = pin;
    }

    /**
     * Accepts only a canonical code: the text after PREFIX must decode to a payload that
     * re-encodes to the same text and holds at most 2048 bytes of strict UTF-8 JSON, nested no
     * deeper than 8. That JSON must hold exactly the string keys server, token and pin. Any
     * parsing failure, including an IllegalArgumentException from Base64.decode, becomes the same
     * invalidCode error.
     */
    static Credentials parse(String code) throws IOException {
      // The 4096-character cap is applied before trimming, so surrounding whitespace counts toward
      // it.
      if (code == null || code.length() > 4096) throw invalidCode();
      String bundle = code.trim();
      if (!bundle.startsWith(PREFIX)) throw invalidCode();
      try {
        String encoded = bundle.substring(PREFIX.length());
        if (!encoded.matches("[A-Za-z0-9_-]+")) throw invalidCode();
        byte[] payload = Base64.decode(encoded, BASE64_FLAGS);
        // Re-encoding must reproduce the input exactly, so text that decodes but is not the
        // encoder's own output is refused.
        if (payload.length > 2048 ||
            !Base64.encodeToString(payload, BASE64_FLAGS).equals(encoded)) {
          throw invalidCode();
        }
        String json = decodeUtf8(payload);
        checkDepth(json, 8);
        JSONObject value = new JSONObject(json);
        // length() != 3 rejects any extra key, and the instanceof checks reject numbers, nulls or
        // nested values.
        if (value.length() != 3 ||
            !(value.opt("server") instanceof String) ||
            !(value.opt("token") instanceof String) ||
            !(value.opt("pin") instanceof String)) {
          throw invalidCode();
        }
        String rawServer = value.getString("server").trim();
        URI server = new URI(rawServer);
        // The server must be an https URL with a host and nothing more than an optional port and
        // an empty or "/" path. getPort() returns -1 when no port is given, so -1 passes while 0
        // and values outside 1..65535 fail.
        if (!"https".equalsIgnoreCase(server.getScheme()) || server.getHost() == null
            || server.getUserInfo() != null || server.getQuery() != null
            || server.getFragment() != null || (!server.getPath().isEmpty()
            && !"/".equals(server.getPath())) || server.getPort() == 0
            || server.getPort() > 65535 || server.getPort() < -1) {
          throw invalidCode();
        }
        String token = value.getString("token");
        // 32 bytes encode to exactly 43 unpadded characters (32 × 4 / 3 rounded up), so the token
        // must match all three checks: shape, decoded length and exact round trip.
        if (!token.matches("[A-Za-z0-9_-]{43}") ||
            Base64.decode(token, BASE64_FLAGS).length != 32 ||
            !Base64.encodeToString(Base64.decode(token, BASE64_FLAGS), BASE64_FLAGS).equals(token)) {
          throw invalidCode();
        }
        // Lowercasing first lets an uppercase hex pin pass; pinnedSockets turns the 64 hex digits
        // into 32 bytes.
        String pin = value.getString("pin").toLowerCase(Locale.ROOT);
        if (!pin.matches("[0-9a-f]{64}")) throw invalidCode();
        // Only one trailing slash is removed, which is all the path check allows, so request can
        // append "/v1/state" without doubling it.
        String normalized = rawServer.endsWith("/")
            ? rawServer.substring(0, rawServer.length() - 1) : rawServer;
        return new Credentials(normalized, token, pin);
      } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
        throw invalidCode();
      }
    }

    /**
     * Re-encodes the three fields with the same prefix and Base64 flags that parse expects.
     */
    String code() {
      try {
        JSONObject value = new JSONObject()
            .put("server", server)
            .put("token", token)
            .put("pin", pin);
        return PREFIX + Base64.encodeToString(
            value.toString().getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * All three fields must match, so a changed pin alone counts as a different library; null
     * never matches.
     */
    boolean sameLibrary(Credentials other) {
      return other != null
          && server.equals(other.server) && token.equals(other.token) && pin.equals(other.pin);
    }
  }

  /**
   * Builds the pinned socket factory once, so a pin conversion failure surfaces here rather than
   * on the first request.
   */
  SyncTransport(Credentials credentials, Connections connections) throws IOException {
    this.credentials = credentials;
    this.connections = connections;
    this.sockets = pinnedSockets(credentials.pin);
  }

  /**
   * The -1 revision is never sent, because request reads revision only when there is a body.
   */
  Remote fetch() throws IOException { return request(null, -1); }
  /**
   * The revision is sent as a quoted If-Match value; for example, 7 becomes "7".
   */
  Remote put(JSONObject state, long revision) throws IOException {
    return request(state, revision);
  }

  /**
   * A null next selects the default GET; otherwise next is wrapped as {"state": next} and sent
   * with PUT. Both paths share the pinned factory, the platform hostname verifier, no redirects,
   * no caching, 8 s connect and 12 s read timeouts, and the same response handling. The connection
   * is always disconnected in finally.
   */
  private Remote request(JSONObject next, long revision) throws IOException {
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URI(credentials.server + "/v1/state")
          .toURL().openConnection();
      connection.setSSLSocketFactory(sockets);
      connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
      // Without redirect following, a 3xx status falls into the generic failure branch below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Authorization", "Bearer " + credentials.token);
      // The interrupt check right after the callback lets a cancellation made before or during it
      // stop the exchange before any body is written.
      connections.opened(connection);
      if (Thread.currentThread().isInterrupted()) throw new IOException(tr("同步已取消"));
      if (next != null) {
        byte[] body = new JSONObject().put("state", next).toString()
            .getBytes(StandardCharsets.UTF_8);
        // The limit covers the whole encoded body, including the wrapper, and is checked before
        // any bytes are sent.
        if (body.length > MAX_BYTES) throw new IOException(tr("同步资料过大，请减少资料后重试"));
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("If-Match", "\"" + revision + "\"");
        // Fixed-length streaming sends the known size as Content-Length instead of chunking the
        // body.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      }
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) throw new AccessDenied();
      // Only 200 and 409 carry a usable envelope; every other status becomes a plain IOException.
      if (status != 200 && status != 409) {
        throw new IOException(tr("服务器暂时无法完成同步"));
      }
      // The response envelope may be slightly larger than the state it carries.
      if (connection.getContentLength() > MAX_BYTES + 1024) {
        throw new IOException(tr("同步资料过大"));
      }
      // A conflict response carries the server's current state in the error body.
      InputStream source = status == 409
          ? connection.getErrorStream() : connection.getInputStream();
      byte[] bytes;
      try (InputStream input = source) {
        if (input == null) throw new IOException(tr("服务器响应为空"));
        // readLimited enforces the same cap when Content-Length is missing (-1) or understated.
        bytes = readLimited(input, MAX_BYTES + 1024);
      }
      String json = decodeUtf8(bytes);
      // Nesting is bounded at 40 on the raw text before JSONObject parses it.
      checkDepth(json, 40);
      JSONObject envelope = new JSONObject(json);
      Object revisionValue = envelope.opt("revision");
      if (!(revisionValue instanceof Number)) throw new IOException(tr("服务器响应格式不正确"));
      // longValue truncates, so 3.5 becomes 3 and then fails the doubleValue comparison; NaN and
      // infinities also fail the range or equality checks.
      long resultRevision = ((Number) revisionValue).longValue();
      if (resultRevision < 0 || resultRevision > MAX_INTEGER ||
          ((Number) revisionValue).doubleValue() != resultRevision) {
        throw new IOException(tr("服务器版本号不正确"));
      }
      // A missing or non-object state throws JSONException and is reported as a format error.
      JSONObject state = SyncRecords.validate(envelope.getJSONObject("state"));
      SyncData.validateState(state);
      return new Remote(resultRevision, state, status == 409);
    } catch (JSONException | URISyntaxException | RuntimeException e) {
      throw new IOException(tr("服务器同步资料格式不正确"), e);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Builds a TLS context whose only trust manager accepts a server when its leaf certificate is
   * currently valid and the SHA-256 digest of its encoding equals the pin bytes.
   */
  static SSLSocketFactory pinnedSockets(String pin) throws IOException {
    try {
      byte[] expectedPin = new byte[32];
      for (int index = 0; index < expectedPin.length; index++) {
        // Each pair of hex digits becomes one byte; for example, "ff" parses to 255 and casts to
        // (byte) -1.
        expectedPin[index] = (byte) Integer.parseInt(
            pin.substring(index * 2, index * 2 + 2), 16);
      }
      X509TrustManager trustManager = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          // This context never presents a client certificate, so any call here is refused.
          throw new CertificateException("Client certificates are unsupported");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          if (chain == null || chain.length == 0) {
            throw new CertificateException("Missing certificate");
          }
          // checkValidity throws if the current time is outside the certificate's validity period,
          // before any digest is computed.
          chain[0].checkValidity();
          try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] actual = digest.digest(chain[0].getEncoded());
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(expectedPin, actual)) {
              throw new CertificateException("Certificate does not match pairing code");
            }
          } catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate validation failed", e);
          }
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      // With null key managers, the client has no certificate to present.
      context.init(null, new TrustManager[]{ trustManager }, new SecureRandom());
      return context.getSocketFactory();
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IOException(tr("无法初始化安全同步连接"), e);
    }
  }

  /**
   * Reads in 16 KB chunks and fails as soon as the next chunk would push the total past limit, so
   * the result never exceeds limit bytes. It also checks for interruption between reads.
   */
  private static byte[] readLimited(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (Thread.currentThread().isInterrupted()) throw new IOException(tr("同步已取消"));
      if (read > limit - output.size()) throw new IOException(tr("同步资料过大"));
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Strict decoding: malformed or unmappable bytes throw CharacterCodingException, an IOException,
   * instead of becoming replacement characters.
   */
  private static String decodeUtf8(byte[] bytes) throws IOException {
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString();
  }

  // Rejects JSON nested deeper than the maximum or with unbalanced brackets, ignoring text inside strings.
  private static void checkDepth(String json, int maximum) throws IOException {
    // For {"a":"]"}, the ']' sits inside quotes and is ignored, so depth goes to 1 and back to 0
    // at the closing brace.
    int depth = 0, index = 0;
    boolean quoted = false, escaped = false;
    for (; index < json.length(); index++) {
      char value = json.charAt(index);
      if (quoted) {
        if (escaped) escaped = false;
        else if (value == '\\') escaped = true;
        else if (value == '"') quoted = false;
      } else if (value == '"') {
        quoted = true;
      } else if (value == '{' || value == '[') {
        if (++depth > maximum) throw new IOException(tr("同步资料层级过多"));
      } else if (value == '}' || value == ']') {
        if (--depth < 0) throw new IOException(tr("同步资料格式不正确"));
      }
    }
    // An unterminated string or an unclosed bracket fails here.
    if (quoted || depth != 0) throw new IOException(tr("同步资料格式不正确"));
  }

  /**
   * Every pairing-code failure shares this one message.
   */
  private static IOException invalidCode() {
    return new IOException(tr("配对码格式不正确，请复制服务器生成的完整配对码"));
  }
}
