/*
 * Team-collaboration client for the same user-run server that sync uses. A Code carries the
 * server, pin and a bearer token (an invitation or a member token) in the pairing-code form that
 * SyncTransport.Credentials parses, under a team or invite marker instead of the sync one, so the
 * server, token and pin checks are SyncTransport's own. request sends one JSON exchange over
 * HTTPS through SyncTransport's pinned socket factory and returns the status with the size-capped
 * JSON reply; a 409 comes back as a Result, every other failure as an IOException with
 * user-facing text.
 */
package com.prilevik.worship;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class TeamTransport {
  private static String tr(String key) { return I18n.t("TeamTransport", key); }
  /**
   * Caps a request body and, with 1024 bytes of slack, a reply; TeamData accepts at most 8 MiB.
   */
  private static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Marker of SyncTransport's pairing codes; a team code swaps it for one of its own two.
   */
  private static final String SYNC_PREFIX = "praisevoice-sync-v1:";
  private static final String MEMBER_PREFIX = "praisevoice-team-v1:";
  private static final String INVITE_PREFIX = "praisevoice-invite-v1:";
  private final Code code;
  private final SyncTransport.Connections connections;
  private final SSLSocketFactory sockets;

  /**
   * A failure whose message is already user-facing; request passes it on unchanged and words
   * every other IOException itself.
   */
  private static final class Failure extends IOException {
    Failure(String message) { super(message); }
  }

  /**
   * One exchange: the HTTP status (200 or 409) and the reply's JSON object.
   */
  static final class Result {
    final int status;
    final JSONObject value;

    Result(int status, JSONObject value) {
      this.status = status;
      this.value = value;
    }
  }

  /**
   * A member code or a one-time invitation; instances come only from parse, privateOwner and
   * withToken, so the credentials have passed SyncTransport's checks.
   */
  static final class Code {
    final String server;
    final boolean invitation;
    private final SyncTransport.Credentials credentials;

    private Code(SyncTransport.Credentials credentials, boolean invitation) {
      this.server = credentials.server;
      this.invitation = invitation;
      this.credentials = credentials;
    }

    static Code parse(String text) throws IOException {
      if (text == null || text.length() > 4096) throw invalidCode();
      String value = text.trim();
      boolean invitation = value.startsWith(INVITE_PREFIX);
      if (!invitation && !value.startsWith(MEMBER_PREFIX)) throw invalidCode();
      String body = value.substring(invitation ? INVITE_PREFIX.length() : MEMBER_PREFIX.length());
      try {
        return new Code(SyncTransport.Credentials.parse(SYNC_PREFIX + body), invitation);
      } catch (IOException rejected) {
        throw invalidCode();
      }
    }

    /**
     * The sync pairing code's token makes its holder the team's owner; an empty or invalid
     * pairing means sync is not set up.
     */
    static Code privateOwner(String syncPairingCode) throws IOException {
      return new Code(SyncTransport.Credentials.parse(syncPairingCode), false);
    }

    String encode() {
      return (invitation ? INVITE_PREFIX : MEMBER_PREFIX)
          + credentials.code().substring(SYNC_PREFIX.length());
    }

    /**
     * Same server and pin with the token the server issued; a token in any other form fails
     * SyncTransport's check as an IOException.
     */
    Code withToken(String token, boolean invitation) throws IOException {
      try {
        String json = new JSONObject().put("server", credentials.server).put("token", token)
            .put("pin", credentials.pin).toString();
        return new Code(SyncTransport.Credentials.parse(SYNC_PREFIX + Base64.encodeToString(
            json.getBytes(StandardCharsets.UTF_8),
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)), invitation);
      } catch (JSONException | IOException rejected) {
        throw new IOException(tr("服务器返回的团队凭据格式不正确"), rejected);
      }
    }
  }

  TeamTransport(Code code, SyncTransport.Connections connections) throws IOException {
    this.code = code;
    this.connections = connections;
    this.sockets = SyncTransport.pinnedSockets(code.credentials.pin);
  }

  /**
   * Sends body (or nothing when null) with method to path under the code's server. A baseRevision
   * of 0 or more goes out as If-Match, quoted like SyncTransport's; −1 sends none.
   */
  Result request(String method, String path, JSONObject body, long baseRevision)
      throws IOException {
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URI(code.server + path).toURL().openConnection();
      connection.setSSLSocketFactory(sockets);
      connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      connection.setUseCaches(false);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Authorization", "Bearer " + code.credentials.token);
      if (baseRevision >= 0) connection.setRequestProperty("If-Match", "\"" + baseRevision + "\"");
      connections.opened(connection);
      if (Thread.currentThread().isInterrupted()) throw new Failure(tr("团队操作已取消"));
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new Failure(tr("团队资料过大"));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      int status = connection.getResponseCode();
      if (status == 401) throw new Failure(tr("团队凭据无效、已撤销或已更新，请重新连接"));
      if (status == 403) throw new Failure(tr("当前团队角色没有此操作的权限"));
      if (status == 404) throw new Failure(tr("团队、邀请或记录不存在"));
      if (status == 410) throw new Failure(tr("邀请已使用、撤销或过期，请向主领索取新邀请"));
      if (status != 200 && status != 409) throw new Failure(tr("团队服务器暂时无法完成请求"));
      if (connection.getContentLength() > MAX_BYTES + 1024) throw new Failure(tr("团队资料过大"));
      byte[] bytes;
      // A conflict carries the server's current team in the error body.
      try (InputStream input = status == 409
          ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) throw new Failure(tr("团队服务器响应为空"));
        bytes = readLimited(input, MAX_BYTES + 1024);
      }
      return new Result(status, new JSONObject(StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString()));
    } catch (Failure failure) {
      throw failure;
    } catch (JSONException | URISyntaxException | CharacterCodingException | RuntimeException e) {
      throw new IOException(tr("团队服务器响应格式不正确"), e);
    } catch (SSLException e) {
      throw new IOException(tr("无法验证团队服务器证书，请核对成员码、服务器证书和手机时间"), e);
    } catch (SocketTimeoutException e) {
      throw new IOException(tr("连接团队服务器超时，请检查网络后重试"), e);
    } catch (IOException e) {
      throw new IOException(tr("无法连接团队服务器，请检查网络和服务器"), e);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Fails once the reply would pass limit bytes, and stops when the worker is interrupted.
   */
  private static byte[] readLimited(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (Thread.currentThread().isInterrupted()) throw new Failure(tr("团队操作已取消"));
      if (read > limit - output.size()) throw new Failure(tr("团队资料过大"));
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private static IOException invalidCode() {
    return new IOException(tr("团队邀请或成员码格式不正确，请复制完整内容"));
  }
}
