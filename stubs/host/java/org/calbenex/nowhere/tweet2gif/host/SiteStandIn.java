package org.calbenex.nowhere.tweet2gif.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Twitter's hosts (twitter.com, mobile.twitter.com, api.twitter.com, abs.twimg.com,
 * the video host video.twimg.com) and other sites (www.gifsite.example): one HTTPS server on
 * 127.0.0.1:443 that answers from the data files in stubs/sites/ (see its README.md), as
 * https://HOST/PATH from stubs/sites/HOST/PATH (or PATH.html), a tweet page
 * https://twitter.com/USER/status/ID... from stubs/sites/twitter.com/status/ID.html, and the videos
 * listed in stubs/sites/media.txt, made with Debian's ffmpeg into target/stub-media at start. The
 * API answers 403 without a bearer token found in the abs.twimg.com scripts, and the video config
 * also without a guest token that it issued or that a served page offered. The JVM reaches it
 * through -Djdk.net.hosts.file=stubs/hosts and trusts its key (the key store named by
 * -Djavax.net.ssl.trustStore) as its trust store. Paths are relative to the project folder.
 */
public class SiteStandIn implements HttpHandler {
    static final File SITES = new File("stubs/sites");
    static final File MEDIA = new File("target/stub-media");
    private static final Pattern TWEET_PAGE = Pattern.compile("/[^/]+/status/([0-9]+).*");
    private static final Pattern GUEST_TOKEN = Pattern.compile("gt=([0-9]+);");

    private final Set<String> bearers = ConcurrentHashMap.newKeySet();
    private final Set<String> guestTokens = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server once per JVM. Robolectric may load this class in more than one class
     * loader, so the flag is the system property "sitestandin.running".
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty("sitestandin.running") != null) {
                return;
            }
            try {
                makeMedia();
                char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", new SiteStandIn());
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "SiteStandIn");
                    t.setDaemon(true);
                    return t;
                }));
                // the dispatcher thread takes its daemon flag from the thread that starts it
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("SiteStandIn could not start", e);
            }
            System.setProperty("sitestandin.running", "true");
        }
    }

    /**
     * Makes the videos of media.txt (lines "HOST/PATH WxH SECONDS"; a "%d" in PATH makes 1 s
     * MPEG-TS segments numbered from 0), all at once, unless this list was made before.
     */
    static void makeMedia() throws IOException, InterruptedException {
        String list = new String(Files.readAllBytes(new File(SITES, "media.txt").toPath()), StandardCharsets.UTF_8);
        File done = new File(MEDIA, "made-" + Integer.toHexString(list.hashCode()));
        if (done.exists()) {
            return;
        }
        List<Process> running = new ArrayList<>();
        for (String line : list.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            File out = new File(MEDIA, f[0]);
            out.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                    "-i", "testsrc=size=" + f[1] + ":rate=10", "-t", f[2]));
            if (!f[0].endsWith(".gif")) {
                cmd.addAll(List.of("-pix_fmt", "yuv420p", "-g", "10"));
            }
            if (f[0].contains("%d")) {
                cmd.addAll(List.of("-f", "segment", "-segment_time", "1"));
            }
            cmd.add(out.getPath());
            // not to the JVM's own output, which the test runner may be reading
            running.add(new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(MEDIA, "ffmpeg.log"))).start());
        }
        for (Process p : running) {
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg could not make the videos of media.txt, see " + MEDIA + "/ffmpeg.log");
            }
        }
        done.createNewFile();
    }

    SiteStandIn() throws IOException {
        // the API accepts the bearer tokens that the served scripts hold
        Pattern token = Pattern.compile("(AAAAAAA[^\"]+)\"");
        try (Stream<Path> scripts = Files.walk(new File(SITES, "abs.twimg.com").toPath())) {
            for (Path p : (Iterable<Path>) scripts.filter(Files::isRegularFile)::iterator) {
                Matcher m = token.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    bearers.add("Bearer " + m.group(1));
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        if (host.equals("mobile.twitter.com")) {
            String query = ex.getRequestURI().getRawQuery();
            ex.getResponseHeaders().set("Location", "https://twitter.com" + ex.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + query));
            send(ex, 301, new byte[0], null);
            return;
        }
        boolean api = host.equals("api.twitter.com") || host.equals("twitter.com") && path.startsWith("/i/api/");
        if (api && !bearers.contains(String.valueOf(ex.getRequestHeaders().getFirst("authorization")))
                || api && path.startsWith("/1.1/videos/tweet/config/")
                && !guestTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-guest-token")))) {
            send(ex, 403, "Forbidden".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (api && path.equals("/1.1/guest/activate.json") && ex.getRequestMethod().equals("POST")) {
            String token = String.valueOf(1000000000000000000L + ThreadLocalRandom.current().nextLong(8000000000000000000L));
            guestTokens.add(token);
            send(ex, 200, ("{\"guest_token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        Matcher tweet = TWEET_PAGE.matcher(path);
        File file = host.equals("twitter.com") && tweet.matches()
                ? new File(SITES, "twitter.com/status/" + tweet.group(1) + ".html") : find(host + path);
        if (file == null || !file.isFile()) {
            send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".html")) {
            // a page's "gt=<digits>;" is a guest token the API then takes
            Matcher gt = GUEST_TOKEN.matcher(new String(body, StandardCharsets.UTF_8));
            while (gt.find()) {
                guestTokens.add(gt.group(1));
            }
        }
        send(ex, 200, body, URLConnection.guessContentTypeFromName(file.getName()));
    }

    private static File find(String name) {
        for (File dir : new File[] {SITES, MEDIA}) {
            for (String candidate : new String[] {name, name + ".html"}) {
                File file = new File(dir, candidate);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
