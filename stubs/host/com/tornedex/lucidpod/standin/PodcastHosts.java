/*
 * Stand-in for the servers the app reaches: the podcast search service and the podcast hosts
 * (RSS feeds, an OPML list, the episodes' audio and the artwork). One small HTTP server on
 * 127.0.0.1, on a port chosen when it starts, serving what stubs/data holds:
 *   /search?entity=podcast&term=T   the search service's JSON, matched against catalog.tsv
 *   /feeds/NAME, /podcasts.opml     documents with ${base} replaced by this server's address
 *   /audio/SECONDS/NAME.wav         a silent WAV file of that many seconds
 *   /redirect/PATH                  302 to PATH on this server
 *   /art/NAME                       artwork files
 * A test may hold the feeds for a while, as a slow network would.
 */
package com.tornedex.lucidpod.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PodcastHosts {
    public static final File DATA = new File("stubs/data");
    private static final int SAMPLE_RATE = 8000; // 8-bit mono PCM: one byte a sample

    private static HttpServer server;
    private static final Hold feeds = new Hold();

    /** The server's address, e.g. http://127.0.0.1:40123; the server starts on first use. */
    public static synchronized String base() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", PodcastHosts::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "podcast-hosts");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For a test only: while held, feed requests wait for the answer. */
    public static void holdFeeds(boolean hold) {
        feeds.set(hold);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/search")) {
                // Only term is read. The real search service also filters by entity and other
                // parameters, which this ignores.
                send(exchange, 200, "application/json", search(param(exchange, "term")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/redirect/")) {
                exchange.getResponseHeaders().set("Location", base() + path.substring("/redirect".length()));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/audio/")) {
                send(exchange, 200, "audio/wav", wav(Integer.parseInt(path.split("/")[2])));
            } else if (path.startsWith("/feeds/") || path.equals("/podcasts.opml")) {
                feeds.waitWhileHeld();
                String text = new String(Files.readAllBytes(file(path)), StandardCharsets.UTF_8);
                send(exchange, 200, "text/xml", text.replace("${base}", base()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/art/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(file(path)));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static java.nio.file.Path file(String path) throws IOException {
        File file = new File(DATA, path.substring(1)).getCanonicalFile();
        if (!file.getPath().startsWith(DATA.getCanonicalPath() + File.separator) || !file.isFile()) {
            throw new IOException("not found: " + path);
        }
        return file.toPath();
    }

    /** Catalog rows whose title or author holds the term, case-insensitive. */
    static String search(String term) throws IOException {
        List<String> rows = Files.readAllLines(new File(DATA, "catalog.tsv").toPath(), StandardCharsets.UTF_8);
        String needle = term.toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split("\t");
            if (f[1].toLowerCase(Locale.ROOT).contains(needle) || f[2].toLowerCase(Locale.ROOT).contains(needle)) {
                results.append(count++ > 0 ? "," : "")
                        .append("{\"wrapperType\":\"track\",\"kind\":\"podcast\"")
                        .append(",\"collectionName\":").append(quote(f[1]))
                        .append(",\"artistName\":").append(quote(f[2]))
                        .append(",\"artworkUrl600\":").append(quote(base() + "/art/" + f[3]))
                        .append(",\"feedUrl\":").append(quote(base() + "/feeds/" + f[0]))
                        .append("}");
            }
        }
        return "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static byte[] wav(int seconds) {
        int dataSize = SAMPLE_RATE * seconds;
        byte[] wav = new byte[44 + dataSize];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80); // silence
        return wav;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
