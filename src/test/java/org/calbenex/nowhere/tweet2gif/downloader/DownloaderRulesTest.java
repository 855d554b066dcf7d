/*
 * Tests the downloader layer directly, with no activity. It covers UrlTools' link extraction, HTTP
 * error mapping, file download and redirect limit, and ChunkDownloader's piece fetch, stop and
 * failure codes. It also covers VideoConverter joining pieces and making GIFs through the stub
 * ffmpeg, plus Tools.versionCompare. Every network call goes to SiteStandIn, started once before
 * the class. The converter's command lines are seen through debugRemoteHook, which appends to
 * remote.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.calbenex.nowhere.tweet2gif.Tools;
import org.calbenex.nowhere.tweet2gif.host.SiteStandIn;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of UrlTools, ChunkDownloader, VideoConverter and Tools.versionCompare. */
public class DownloaderRulesTest {

    private static final String SEG = "video.twimg.com/ext_tw_video/740442627988815872/pu/vid/320x180/seg";
    private static final File GIF_VIDEO = new File("target/stub-media/video.twimg.com/tweet_video/StandInGif4.mp4");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by each converter's debugRemoteHook. JUnit 4 builds a new test instance per test, so
     * it starts empty each time, and gifConversions clears it between phases.
     */
    private final List<String> remote = new ArrayList<>();

    @BeforeClass
    public static void startSites() {
        SiteStandIn.ensureStarted();
    }

    /** Runs r on a thread interrupted until it ends, so that UrlTools' 5 s pauses between tries end at once. */
    static void skipPauses(Runnable r) throws InterruptedException {
        // The one-element array lets the handler lambda store the thread's throwable, since
        // captured locals must be effectively final.
        Throwable[] thrown = {null};
        Thread t = new Thread(r);
        t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        t.start();
        // An InterruptedException clears the interrupt flag, so one interrupt ends only one sleep.
        // Interrupting again every 5 ms until the thread dies cuts every pause short.
        while (t.isAlive()) {
            t.interrupt();
            t.join(5);
        }
        // Rethrowing on the calling thread makes an assertion that failed inside r fail the test
        // instead of dying with the worker.
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    private static byte[] media(int segment) throws IOException {
        return Files.readAllBytes(new File("target/stub-media/" + SEG + segment + ".ts").toPath());
    }

    private VideoConverter converter(boolean tuneFps) {
        // When tuneFps is set, the 5 passed here is what gifConversions expects to follow -r in
        // the one-pass command line.
        VideoConverter c = new VideoConverter(new File("stubs/ffmpeg").getAbsolutePath(), 1, tuneFps, 5);
        c.setHooks(new VideoConverter.Hooks() {
            @Override
            public void debugRemoteHook(String txt) {
                remote.add(txt);
            }
        });
        return c;
    }

    /** The files that this process holds open, from /proc/self/fd. */
    private static String openFiles() throws IOException {
        StringBuilder open = new StringBuilder();
        // Linux only: each entry in /proc/self/fd is a symlink to what the descriptor has open.
        // The directory stream itself also holds one descriptor while listing.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException closedMeanwhile) { }
            }
        }
        return open.toString();
    }

    private static String head(File f) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the four bytes compare directly with "GIF8".
        return new String(Files.readAllBytes(f.toPath()), 0, 4, "ISO-8859-1");
    }

    @Test
    public void urlTools() throws IOException {
        assertEquals(Arrays.asList("https://twitter.com/a/status/1?s=20", "HTTP://x.example/b.gif"),
                UrlTools.extractUrls("see https://twitter.com/a/status/1?s=20 and HTTP://x.example/b.gif now"));
        assertEquals("", UrlTools.extractFirstUrl("no link here"));
        try {
            new UrlTools().downloadUrlToString("https://api.twitter.com/1.1/guest/activate.json", 1);
            fail("403 read as a page");
        } catch (IOException e) {
            assertEquals("UrlTools.exception.no.permission", e.getMessage());
        }
        File f = tmp.newFile();
        assertTrue(new UrlTools().downloadUrlToFile("https://" + SEG + "0.ts", f, 1));
        assertArrayEquals(media(0), Files.readAllBytes(f.toPath()));
        // a download that fails on a full disk leaves no file open
        try {
            // /dev/full can be opened but fails every write with a no-space error. The download
            // therefore throws after its output is open, and the check shows that stream was
            // closed on the failure path.
            new UrlTools().downloadUrlToFile("https://" + SEG + "0.ts", new File("/dev/full"), 1);
            fail("written to a full disk");
        } catch (IOException e) {
            assertFalse(openFiles().contains("/dev/full"));
        }

        // a redirect cycle ends after 20 hops (the server gives up after 100)
        AtomicInteger hops = new AtomicInteger();
        // Binding port 0 on loopback lets the OS pick a free port. Each request redirects to the
        // same /again URL: 302 for the first 99 hits and 200 from the 100th, so a count of 20
        // shows the client stopped following well before the server ends the cycle.
        HttpServer cycle = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String again = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + cycle.getAddress().getPort() + "/again";
        cycle.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", again);
            // A response length of -1 tells HttpServer to send no body.
            ex.sendResponseHeaders(hops.incrementAndGet() < 100 ? 302 : 200, -1);
            ex.close();
        });
        cycle.start();
        try {
            assertEquals(again, UrlTools.getFinalRedirectedUrl(again));
        } finally {
            cycle.stop(0);
        }
        assertEquals(20, hops.get());
    }

    @Test
    public void chunksAndTheirJoin() throws Exception {
        ChunkDownloader chunks = new ChunkDownloader();
        assertTrue(chunks.runBlocking(Arrays.asList("https://" + SEG + "0.ts", "https://" + SEG + "1.ts")));
        ArrayList<String> pieces = chunks.getLocalFiles();
        assertArrayEquals(media(0), Files.readAllBytes(new File(pieces.get(0)).toPath()));
        assertArrayEquals(media(1), Files.readAllBytes(new File(pieces.get(1)).toPath()));
        VideoConverter join = converter(false);
        File joined = new File(tmp.getRoot(), "joined.mp4");
        assertTrue(join.combine_video_pieces(pieces, joined, true));
        assertTrue(joined.length() > 0);
        assertFalse(join.combine_video_pieces(new ArrayList<>(), joined, true));
        assertEquals(4, join.getError());
        chunks.deleteAll();
        assertFalse(new File(pieces.get(0)).exists());

        ChunkDownloader stopped = new ChunkDownloader();
        // The hook stops the downloader on its first progress report, so the run must end false
        // with error 3.
        stopped.setHooks(new ChunkDownloader.Hooks() {
            @Override
            public void notifyProgressHook(int percent) {
                stopped.stop();
            }
        });
        assertFalse(stopped.runBlocking(Arrays.asList("https://" + SEG + "0.ts", "https://" + SEG + "1.ts")));
        assertEquals(3, stopped.getError());
        stopped.deleteAll();

        ChunkDownloader failing = new ChunkDownloader();
        skipPauses(() -> assertFalse(failing.runBlocking(Arrays.asList("https://" + SEG + "9.ts"))));
        assertEquals(2, failing.getError());
        assertTrue(failing.getErrorExtra(), failing.getErrorExtra().contains("FileNotFoundException"));
        failing.deleteAll();
    }

    @Test
    public void gifConversions() throws IOException {
        File gif = new File(tmp.getRoot(), "out.gif");
        VideoConverter twoPass = converter(false);
        assertTrue(twoPass.convert_to_gif_2pass(GIF_VIDEO, gif));
        assertEquals("GIF8", head(gif));
        assertTrue(remote.toString(), remote.toString().contains("palettegen") && remote.toString().contains("paletteuse"));
        assertFalse(remote.toString().contains(", -r, "));

        remote.clear();
        VideoConverter onePass = converter(true);
        assertTrue(onePass.convert_to_gif_1pass(GIF_VIDEO, gif));
        assertEquals("GIF8", head(gif));
        assertTrue(remote.toString(), remote.get(0).contains("single_pass") && remote.get(0).contains(", -r, 5, "));

        assertFalse(twoPass.convert_to_gif_2pass(tmp.newFile("empty.mp4"), gif));
        assertEquals(4, twoPass.getError());

        // a damaged video's error lines, more than a pipe holds, don't stall ffmpeg until its timeout
        byte[] damaged = media(0);
        // XOR with 0x55 on every 100th byte from offset 1000 corrupts the stream but keeps its
        // start. Sixty copies make enough error output to exceed a 64 KiB pipe buffer.
        for (int i = 1000; i < damaged.length; i += 100) {
            damaged[i] ^= 0x55;
        }
        File video = tmp.newFile("damaged.ts");
        try (OutputStream out = new FileOutputStream(video)) {
            for (int i = 0; i < 60; i++) {
                out.write(damaged);
            }
        }
        // The return value is ignored; only the captured error text and the error code are
        // checked.
        onePass.convert_to_gif_1pass(video, gif);
        assertTrue(onePass.getErrorExtra().length() > 65536);
        assertTrue(onePass.getError() != 1);
    }

    @Test
    public void versionCompare() {
        assertEquals(-1, Tools.versionCompare("3.4.3", "3.5.0"));
        assertEquals(1, Tools.versionCompare("3.5.0", "3.4.3"));
        assertEquals(-1, Tools.versionCompare("3.4.3", "3.10"));
        assertEquals(1, Tools.versionCompare("3.4.3", "3.4"));
        assertEquals(0, Tools.versionCompare("3.4.3", ""));
        assertEquals(0, Tools.versionCompare("3.4.3", "3.4.3"));
    }
}
