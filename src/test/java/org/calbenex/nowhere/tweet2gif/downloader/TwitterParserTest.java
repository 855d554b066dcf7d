package org.calbenex.nowhere.tweet2gif.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.calbenex.nowhere.tweet2gif.host.SiteStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

/** TwitterParser's tracks and error codes against the stand-in tweets of stubs/sites/README.md. */
public class TwitterParserTest {

    private static final String VID = "https://video.twimg.com/ext_tw_video/";
    /**
     * One parser serves every run call in a test, so settings such as the suggested tweet id carry
     * into later runs.
     */
    private final TwitterParser parser = new TwitterParser();
    private final List<String> offered = new ArrayList<>();
    private final List<String> remote = new ArrayList<>();
    /**
     * Null until a test sets it. A null pick is never in the list, so the first option is chosen.
     */
    private String pick;
    private boolean stopAtStart;

    @BeforeClass
    public static void startSites() {
        SiteStandIn.ensureStarted();
    }

    {
        parser.setHooks(new TwitterParser.Hooks() {
            @Override
            public String selectResolutionHook(List<String> list) {
                offered.addAll(list);
                return list.contains(pick) ? pick : list.get(0);
            }

            @Override
            public void debugRemoteHook(String txt) {
                remote.add(txt);
                // The stop comes from inside runBlocking's own first log line, so the parser must
                // notice a stop raised mid-run.
                if (stopAtStart && txt.startsWith("TwitterParser runBlocking")) {
                    parser.stop();
                }
            }
        });
    }

    private void run(String url, boolean ok, int error) {
        offered.clear();
        remote.clear();
        // The URL is the assert message, so a failure names the case.
        assertEquals(url, ok, parser.runBlocking(url));
        assertEquals(url, error, parser.getError());
    }

    @Test
    public void errorCodes() throws InterruptedException {
        run("https://www.gifsite.example/about", false, 7);
        run("https://twitter.com/stub_text/status/1402000000000000005", false, 8);
        assertEquals("FB0_BO", parser.getTrack());
        run("https://twitter.com/stub_photos/status/1402000000000000006", false, 1);
        run("https://twitter.com/stub_videos/status/1402000000000000010", false, 6);
        DownloaderRulesTest.skipPauses(() -> run("https://twitter.com/stub_videos/status/1402000000000000009", false, 3));
        assertTrue(parser.getErrorExtra(), parser.getErrorExtra().contains("FileNotFoundException"));
        // a stop during a retry pause ends the run at once as stopped, not as an I/O error
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { }
            parser.stop();
        }).start();
        long start = System.currentTimeMillis();
        run("https://twitter.com/stub_videos/status/1402000000000000009", false, 5);
        assertTrue(System.currentTimeMillis() - start < 9000);
        stopAtStart = true;
        run("https://twitter.com/BreakingNews/status/998976946909401088", false, 5);
        // a reply that is not JSON reads as a manifest without tweets or videos
        TwitterManifest notJson = new TwitterManifest("<html>Over capacity</html>");
        assertTrue(notJson.getTweets().isEmpty());
        assertEquals(0, notJson.countExtendedVariantsVideo("1"));
    }

    @Test
    public void tracksAndTheirTargetUrls() {
        run("https://mobile.twitter.com/another_user/status/642545154184847360", true, 0);
        assertEquals("FB8", parser.getTrack());
        assertTrue(remote.contains("  get_guest_token_AUTH1(https://api.twitter.com/1.1/guest/activate.json)"));
        assertEquals(Arrays.asList(VID + "642545154184847360/pu/vid/480x270/au.mp4"), parser.getTargetUrls());
        assertTrue(offered.isEmpty());

        pick = VID + "743242949660553218/pu/vid/320x180/gb1.mp4";
        run("https://twitter.com/Ghostbusters/status/743242949660553218", true, 0);
        assertEquals("M1", parser.getTrack());
        assertTrue(remote.contains("Good track AUTH2"));
        assertEquals(Arrays.asList(VID + "743242949660553218/pu/vid/640x360/gb2.mp4", pick), offered);
        assertEquals(Arrays.asList(pick), parser.getTargetUrls());

        String pu = VID + "1402000000000000002/pu/";
        pick = pu + "pl/640x360/st.m3u8";
        run("https://twitter.com/stub_videos/status/1402000000000000002", true, 0);
        assertEquals("FB7", parser.getTrack());
        assertEquals(Arrays.asList(pu + "pl/320x180/st.m3u8", pick), offered);
        assertEquals(Arrays.asList(pu + "vid/640x360/seg0.ts", pu + "vid/640x360/seg1.ts", pu + "vid/640x360/seg2.ts"),
                parser.getTargetUrls());
    }

    @Test
    public void gifFlagAndSuggestedTweetId() {
        run("https://twitter.com/stub_gifs/status/1402000000000000004", true, 0);
        assertTrue(parser.isGif());
        parser.setSuggestedTweetId("1402000000000000003");
        run("https://twitter.com/search?q=video", true, 0);
        assertEquals("1402000000000000003", parser.getTweetId());
        assertFalse(parser.isGif());
        assertEquals(Arrays.asList(VID + "1402000000000000003/pu/vid/480x270/bo.mp4"), parser.getTargetUrls());
    }

    @Test
    public void randomTweetIsAVideoOfTheSearch() {
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            got.add(parser.getRandomTweetUrl());
        }
        for (String url : got) {
            assertTrue(url, url.matches("https://twitter.com/\\w+/status/(856541310567817216|1402000000000000004"
                    + "|998976946909401088|743242949660553218)/(photo|video)/1"));
        }
        assertTrue(got.size() > 1);
    }
}
