// Stand-in for the app's REST API and the outside HTTP services it calls (ip-api, HERE autosuggest,
// Photon, the trip-mode cloud function, the card-balance provider a city config names, images):
// one small HTTP server on a free loopback port, started in-process by the start and the tests.
// start() gives its base URL; routeAllHttpHere() makes it the JVM's HTTP proxy (and the authority
// its https tunnels are trusted by), so every http/https request of the app reaches it, whatever
// host the code names, and none goes to a real outside address. Backend answers each request from
// the data files in stubs/api-data (or the folder the system property standin.api.data names).
package standin.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandIn {
    private static ServerSocket server;
    private static Backend backend;
    private static ExecutorService pool;
    private static ProxySelector previousSelector;

    private ApiStandIn() {
    }

    /** Starts the server once (later calls reuse it) and gives its base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            backend = new Backend(dataDir());
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            });
            ServerSocket listening = server;
            pool.execute(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket client = listening.accept();
                        pool.execute(() -> serve(client, null));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Stops the server, forgets what it stored, and gives the JVM its own proxy selector back. */
    public static synchronized void stop() throws IOException {
        if (previousSelector != null) {
            ProxySelector.setDefault(previousSelector);
            previousSelector = null;
        }
        if (server != null) {
            server.close();
            pool.shutdownNow();
            server = null;
            backend = null;
        }
    }

    /**
     * Starts the server and sends every http and https request of this JVM to it (loopback
     * addresses excepted): it becomes the default proxy and its authority the trusted one. Call it
     * before the app builds its HTTP clients (OkHttp reads the default proxy selector when a client
     * is built).
     */
    public static synchronized void routeAllHttpHere() throws Exception {
        start();
        Tls.trustAuthority();
        if (previousSelector == null) previousSelector = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT), host = uri.getHost();
                boolean web = scheme.equals("http") || scheme.equals("https");
                boolean loopback = host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]");
                return List.of(web && !loopback ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static Path dataDir() {
        String dir = System.getProperty("standin.api.data");
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.dir"), "stubs", "api-data");
    }

    /** Reads one request from the connection (or, for CONNECT, the requests inside the TLS tunnel) and answers it. */
    private static void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            Backend.Req q = new Backend.Req();
            int first = line.indexOf(' '), last = line.lastIndexOf(' ');
            q.method = line.substring(0, first);
            String target = line.substring(first + 1, last).trim();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) q.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            OutputStream out = s.getOutputStream();
            if (q.method.equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = target.substring(0, target.lastIndexOf(':'));
                serve(Tls.accept(s, host), host);
                return;
            }
            String chunked = q.headers.getOrDefault("transfer-encoding", "");
            q.body = chunked.contains("chunked") ? readChunked(in)
                    : in.readNBytes(Integer.parseInt(q.headers.getOrDefault("content-length", "0")));
            q.host = tunnelHost;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                URI uri = URI.create(target.replace(" ", "%20"));
                q.host = uri.getHost();
                target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            }
            if (q.host == null) q.host = q.headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            int mark = target.indexOf('?');
            String path = URLDecoder.decode((mark < 0 ? target : target.substring(0, mark)).replace("+", "%2B"), StandardCharsets.UTF_8);
            q.path = path.trim().replaceAll("/{2,}", "/");
            if (mark >= 0) q.query.putAll(Backend.form(target.substring(mark + 1)));
            q.remote = s.getInetAddress().getHostAddress();
            Backend.Res res;
            try {
                res = backend.handle(q);
            } catch (Exception e) {
                res = new Backend.Res(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.code).append(res.code < 400 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.body.length)
                    .append("\r\nConnection: close\r\n");
            for (Map.Entry<String, String> h : res.headers.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(res.body);
            out.flush();
        } catch (Exception ignored) {
            // the client went away or spoke no HTTP: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.write(in.readNBytes(size));
        }
        for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
            // trailers are not used
        }
        return body.toByteArray();
    }
}
