/*
 * Parses JSON text and answers lookups on the tweets stored under globalObjects.tweets, keyed by a
 * token string. If parsing fails, ok stays false and an empty object is used, so every lookup
 * yields an empty list, empty string or zero instead of throwing. The private helpers form a
 * chain: tweet object, then the first extended_entities.media entry, then its video_info.variants.
 * Each public method catches the JSONException from any missing step and returns its default.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterManifest {
    /**
     * Package-visible and true only when the constructor parsed the text.
     */
    boolean ok;
    JSONObject manifest;

    public TwitterManifest(String content) {
        ok = false;
        try {
            manifest = new JSONObject(content);
            ok = true;
        } catch (JSONException e) {
            ok = false;
            // an empty object, in which every accessor finds nothing
            manifest = new JSONObject();
        }
    }

    /**
     * Keys come out in the JSONObject's iteration order, which need not match their order in the
     * text.
     */
    public List<String> getTweets() {
        List<String> tweets = new ArrayList<>();
        try {
            Iterator<String> keys = manifest.getJSONObject("globalObjects")
                    .getJSONObject("tweets")
                    .keys();
            while (keys.hasNext()) {
                tweets.add(keys.next());
            }
        } catch (JSONException e) {
        }

        return tweets;
    }

    public String getTweetObjectUnformatted(String token) {
        String out = "";
        try {
            out = getTweetObject(token).toString();
        } catch (JSONException e) {
        }
        return out;
    }

    /**
     * Counts variants whose content_type contains "video/". For variants typed video/mp4,
     * application/x-mpegURL and video/mp4, the count is 2.
     */
    public int countExtendedVariantsVideo(String token) {
        int out = 0;
        try {
            JSONArray variants = getExtendedVariants(token);
            for (int i = 0; i < variants.length(); ++i) {
                JSONObject var = variants.getJSONObject(i);
                if (var.getString("content_type").contains("video/")) {
                    ++out;
                }
            }
        } catch (JSONException e) {
            // keep the count reached before the malformed variant
        }
        return out;
    }

    /**
     * Collects the URLs in variant order. A matching variant without a url ends the scan and keeps
     * the URLs collected so far.
     */
    public List<String> getExtendedVariantsVideo(String token) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray variants = getExtendedVariants(token);
            for (int i = 0; i < variants.length(); ++i) {
                JSONObject var = variants.getJSONObject(i);
                if (var.getString("content_type").contains("video/")) {
                    out.add(var.getString("url"));
                }
            }
        } catch (JSONException e) {
        }
        return out;
    }

    /**
     * Reads expanded_url from the first media entry and returns an empty string if any step is
     * missing.
     */
    public String getExtendedUrl(String token) {
        String out = "";
        try {
            out = getExtendedMedia(token).getString("expanded_url");
        } catch (JSONException e) {
        }
        return out;
    }

    private JSONObject getTweetObject(String token) throws JSONException {
        return manifest.getJSONObject("globalObjects")
                .getJSONObject("tweets")
                .getJSONObject(token);
    }

    /**
     * Only media index 0 is consulted; any further media entries of the tweet are ignored.
     */
    private JSONObject getExtendedMedia(final String token) throws JSONException {
        return getTweetObject(token)
                .getJSONObject("extended_entities")
                .getJSONArray("media")
                .getJSONObject(0);
    }

    private JSONArray getExtendedVariants(String token) throws JSONException {
        return getExtendedMedia(token)
                .getJSONObject("video_info")
                .getJSONArray("variants");
    }
}
