package org.calbenex.nowhere.tweet2gif.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private final List<String> remote = new ArrayList<>();

    @BeforeClass
    public static void startSites() {
        SiteStandIn.ensureStarted();
    }

    /** Runs r on a thread interrupted until it ends, so that UrlTools' 5 s pauses between tries end at once. */
    static void skipPauses(Runnable r) throws InterruptedException {
        Throwable[] thrown = {null};
        Thread t = new Thread(r);
        t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        t.start();
        while (t.isAlive()) {
            t.interrupt();
            t.join(5);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    private static byte[] media(int segment) throws IOException {
        return Files.readAllBytes(new File("target/stub-media/" + SEG + segment + ".ts").toPath());
    }

    private VideoConverter converter(boolean tuneFps) {
        VideoConverter c = new VideoConverter(new File("stubs/ffmpeg").getAbsolutePath(), 1, tuneFps, 5);
        c.setHooks(new VideoConverter.Hooks() {
            @Override
            public void debugRemoteHook(String txt) {
                remote.add(txt);
            }
        });
        return c;
    }

    private static String head(File f) throws IOException {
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
