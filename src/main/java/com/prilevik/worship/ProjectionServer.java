/*
 * Serves a lyric-projection page over plain HTTP on one local IPv4 address, so that browsers on
 * the same subnet show whatever line was last passed to setLine. The constructor picks a random
 * URL path and binds a port chosen by the system. A listener thread then accepts connections,
 * drops peers outside the prefix, and hands each socket to a small pool, where Client reads one
 * request and answers with the page, the JSON state or a 404. The page's script polls the state
 * path again 400 ms after each poll finishes. close runs once, whether called directly or reached
 * when accepting fails, and stops everything and blanks the state.
 */
package com.prilevik.worship;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ProjectionServer implements AutoCloseable {
    /**
     * These limits bound the request line and the sum of all header lines, each header counted
     * with two bytes for its line ending; a request that exceeds either is dropped without a
     * reply.
     */
    private static final int MAX_REQUEST_LINE = 1024;
    private static final int MAX_HEADERS = 8192;
    private static final byte[] NOT_FOUND = "Not found".getBytes(StandardCharsets.US_ASCII);
    /**
     * page() fills in %LANG% and %TITLE%. The script writes the line through textContent, so lyric
     * text is shown as text and not parsed as HTML, and it blanks the screen on any failed,
     * timed-out, non-200 or unparsable poll.
     */
    private static final String PAGE_TEMPLATE = "<!doctype html><html lang=\"%LANG%\"><head>"
            + "<meta charset=\"utf-8\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
            + "<title>%TITLE%</title>\n"
            + "<style>\n"
            + "html,body{width:100%;height:100%;margin:0;background:#0a0d0c;color:#fff8ea}\n"
            + "body{display:table;cursor:none}\n"
            + "main{display:table-cell;vertical-align:middle;text-align:center;padding:0 6%;\n"
            + "font-family:system-ui,'Microsoft YaHei',sans-serif;font-weight:650;font-size:7.5vmin;\n"
            + "line-height:1.35;white-space:pre-line;overflow-wrap:anywhere}\n"
            + "</style></head><body><main id=\"words\"></main><script>\n"
            + "(function(){\n"
            + "  var words=document.getElementById('words');\n"
            + "  function blank(){words.textContent='';}\n"
            + "  function update(){\n"
            + "    var r=new XMLHttpRequest();\n"
            + "    r.open('GET','state',true);\n"
            + "    r.timeout=1800;\n"
            + "    r.onload=function(){\n"
            + "      try { if(r.status===200){words.textContent=JSON.parse(r.responseText).line;}else{blank();} }\n"
            + "      catch(e){blank();}\n"
            + "    };\n"
            + "    r.onerror=blank;r.ontimeout=blank;\n"
            + "    r.onloadend=function(){setTimeout(update,400);};\n"
            + "    r.send();\n"
            + "  }\n"
            + "  document.addEventListener('dblclick',function(){\n"
            + "    var screen=document.documentElement;\n"
            + "    if(!document.fullscreenElement&&screen.requestFullscreen){screen.requestFullscreen();}\n"
            + "  });\n"
            + "  update();\n"
            + "})();\n"
            + "</script></body></html>\n";

    private final Inet4Address localAddress;
    private final int prefix;
    private final ServerSocket listener;
    private final String route;
    /**
     * Holds the open client sockets so that close can shut those whose reads are blocked in pool
     * threads; it is a concurrent set because the listener, the workers and close all change it.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * At most four workers and six queued connections; execute rejects any further connection, and
     * acceptClients closes it at once.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(6), runnable -> new Thread(runnable, "lyric-receiver"));
    /**
     * A pre-encoded JSON body that is replaced as a whole array, so a worker always sends one
     * complete line; volatile makes a new line visible to worker threads.
     */
    private volatile byte[] state = state("");
    private volatile boolean stopped;

    ProjectionServer(Inet4Address localAddress, int prefix) throws IOException {
        this.localAddress = localAddress;
        this.prefix = prefix;
        // Twelve random bytes encode to a 16-character URL-safe segment, so only a client given
        // url() can reach the page or the state; every other path gets 404.
        byte[] token = new byte[12];
        new SecureRandom().nextBytes(token);
        route = "/" + Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "/";
        listener = new ServerSocket();
        // Port 0 lets the system pick a free port, which url() reads back, and the backlog is 8;
        // on failure the socket is closed before the exception is rethrown.
        try {
            // Bind only to the given local network address.
            listener.bind(new InetSocketAddress(localAddress, 0), 8);
        } catch (IOException | RuntimeException exception) {
            closeQuietly(listener);
            throw exception;
        }
        // The thread starts only after binding succeeds, so a constructor that fails leaves no
        // listener running.
        new Thread(this::acceptClients, "lyric-listener").start();
    }

    String url() {
        return "http://" + localAddress.getHostAddress() + ":" + listener.getLocalPort() + route;
    }

    void setLine(String line) {
        state = state(line);
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so a line a"b becomes
     * {"line":"a\"b"}, encoded as UTF-8.
     */
    private static byte[] state(String line) {
        return ("{\"line\":" + JSONObject.quote(line) + "}").getBytes(StandardCharsets.UTF_8);
    }

    boolean isActive() {
        return !stopped;
    }

    private void acceptClients() {
        try {
            while (!stopped) {
                Socket client = listener.accept();
                // Peers outside the subnet are closed before they are registered or queued.
                if (!isSameNetwork(client.getInetAddress())) {
                    closeQuietly(client);
                    continue;
                }
                Client handler = new Client(client);
                sockets.add(client);
                // stopped is checked again after registering, because close may run between accept
                // and sockets.add; a socket added after close's sweep would otherwise stay open.
                if (stopped) {
                    handler.close();
                    break;
                }
                try {
                    clients.execute(handler);
                } catch (RejectedExecutionException exception) {
                    handler.close();
                }
            }
        } catch (IOException exception) {
            // Close operation below handles normal shutdown.
        } finally {
            // close shuts the listener to end this loop, and accept then throws; this finally also
            // makes any other accept failure shut the whole server down.
            close();
        }
    }

    /**
     * Compares the first prefix bits of both addresses, byte by byte; for example, prefix 20
     * compares bytes 0 and 1 in full and then byte 2 under mask 0xF0. IPv6 peers, and prefixes
     * outside 1 to 32, are always rejected.
     */
    boolean isSameNetwork(InetAddress address) {
        if (!(address instanceof Inet4Address) || prefix < 1 || prefix > 32) return false;
        byte[] local = localAddress.getAddress();
        byte[] remote = address.getAddress();
        for (int bitsLeft = prefix, i = 0; bitsLeft > 0; bitsLeft -= 8, i++) {
            int maskBits = Math.min(bitsLeft, 8);
            int mask = (0xFF << (8 - maskBits)) & 0xFF;
            if ((local[i] & mask) != (remote[i] & mask)) return false;
        }
        return true;
    }

    private final class Client implements Runnable {
        private final Socket socket;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // try-with-resources closes the socket after a single response, which matches the
            // Connection: close header.
            try (Socket ignored = socket) {
                // The 1.8 s timeout caps each blocking read, while deadline is checked before
                // every byte, so a sender that trickles bytes cannot hold a worker much past 3 s.
                socket.setSoTimeout(1800);
                InputStream input = new BufferedInputStream(socket.getInputStream());
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
                String request = readLine(input, MAX_REQUEST_LINE, deadline);
                // Headers are read and thrown away only to reach the blank line; remaining shrinks
                // by each line's length plus two, and once it reaches zero the connection closes
                // with no reply.
                int remaining = MAX_HEADERS;
                while (true) {
                    if (remaining <= 0) return;
                    String header = readLine(input, remaining, deadline);
                    if (header.isEmpty()) break;
                    remaining -= header.length() + 2;
                }
                if (stopped) return;

                // Anything other than a three-part GET with HTTP/1.0 or HTTP/1.1 becomes an empty
                // path and falls through to 404; query strings are not stripped, so state?x also
                // gets 404.
                String[] parts = request.split(" ", 3);
                String path = parts.length == 3 && "GET".equals(parts[0])
                        && ("HTTP/1.1".equals(parts[2]) || "HTTP/1.0".equals(parts[2])) ? parts[1] : "";
                OutputStream output = socket.getOutputStream();
                if (route.equals(path)) {
                    write(output, "200 OK", "text/html; charset=utf-8", page());
                } else if ((route + "state").equals(path)) {
                    // state is read once here, so the body and its Content-Length come from the
                    // same array.
                    write(output, "200 OK", "application/json; charset=utf-8", state);
                } else {
                    write(output, "404 Not Found", "text/plain; charset=utf-8", NOT_FOUND);
                }
            } catch (IOException ignored) {
                // Receivers may disconnect at any time while projection continues.
            } finally {
                // Removing in finally covers both normal completion and exceptions; a second
                // removal by close() has no effect.
                sockets.remove(socket);
            }
        }

        /**
         * Used for sockets that never ran, either because the pool rejected them or because they
         * were accepted after close.
         */
        void close() {
            closeQuietly(socket);
            sockets.remove(socket);
        }
    }

    /**
     * Reads one byte at a time up to LF or CRLF and returns the bytes before it as US-ASCII. A
     * lone CR, end of stream, a passed deadline or more than maxLength bytes throws IOException,
     * which Client treats as a dropped connection.
     */
    private static String readLine(InputStream input, int maxLength, long deadline) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() <= maxLength) {
            // The time is subtracted before comparing so the check still holds if nanoTime wraps
            // around.
            if (System.nanoTime() - deadline >= 0) throw new IOException("Request expired");
            int value = input.read();
            if (value == -1) throw new IOException("Incomplete request");
            if (value == '\n') return line.toString("US-ASCII");
            if (value == '\r') {
                if (input.read() != '\n') throw new IOException("Invalid request line");
                return line.toString("US-ASCII");
            }
            line.write(value);
        }
        throw new IOException("Request line too long");
    }

    /**
     * Each response carries an explicit length, forbids caching so that every poll sees the
     * current line, and sends a CSP that allows only the inline script and style plus requests
     * back to this origin.
     */
    private static void write(OutputStream output, String status, String contentType, byte[] body) throws IOException {
        output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close"
                + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff"
                + "\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none';"
                + " connect-src 'self'; style-src 'unsafe-inline'; script-src 'unsafe-inline';"
                + " frame-ancestors 'none'; base-uri 'none'\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    @Override
    public synchronized void close() {
        if (stopped) return;
        stopped = true;
        state = state("");
        closeQuietly(listener);
        clients.shutdownNow();
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        sockets.clear();
    }

    /**
     * Accepts any AutoCloseable so that one helper serves both ServerSocket and Socket.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private static String tr(String value) {
        return I18n.t("ProjectionServer", value);
    }

    /**
     * The translated title is HTML-escaped because it goes inside the title element; the page is
     * rebuilt on every request, so a change of I18n locale shows on the next load.
     */
    private static byte[] page() {
        String title = tr("赞美之声 · 歌词投影").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return PAGE_TEMPLATE
                .replace("%LANG%", I18n.locale().toLanguageTag())
                .replace("%TITLE%", title)
                .getBytes(StandardCharsets.UTF_8);
    }
}
