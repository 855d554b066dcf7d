/*
 * Downloads over HTTP to a file or to a string, finds the last URL of a redirect chain, and pulls
 * URLs out of free text. Each download goes through a retrying public method that first clears the
 * shared volatile stop flag. That method then calls a private single-attempt method, which checks
 * the flag after every chunk it reads. A stop or an InterruptedIOException is rethrown at once;
 * any other IOException is retried after a 5 second pause until the attempts run out. The redirect
 * and URL-extraction helpers are static and share no state with the downloads.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlTools {

    /**
     * Both methods default to doing nothing, so an implementation overrides only the ones it
     * needs; debugRemoteHook receives the number of retries a successful download used.
     */
    public interface Hooks {
        default void debugHook(String txt) { }
        default void debugRemoteHook(String txt) { }
    }
    private Hooks hooks;

    /**
     * Replaces the no-op hooks set by the constructor; it must be called before a download for
     * that download's messages to reach the new hooks.
     */
    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    /**
     * Volatile so a stop() from another thread is seen by the read loops without locking; each
     * retrying download resets it through init(), so a stop() made before that call begins has no
     * effect.
     */
    private volatile boolean stop;

    /**
     * Sent as the User-Agent header by both download paths, but not by getFinalRedirectedUrl.
     */
    public final String default_user_agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.114 Safari/537.36";

    public UrlTools() {
        hooks = new Hooks() { };
        init();
    }

    public void stop() {
        stop = true;
    }

    private void init() {
        stop = false;
    }

    // Returns true if downloaded successfully
    private boolean downloadUrlToFile(String surl, File ofile) throws IOException {
        // One GET attempt. The connect and each single read may wait up to 15 seconds, and the
        // body is copied to ofile in 4096-byte chunks before the status is judged.
        HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
        connection.setReadTimeout(15000); // single read
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", default_user_agent);
        connection.setDoInput(true);
        connection.connect();
        // For a status of 400 or more, getInputStream throws, so such failures reach the caller as
        // an IOException rather than as a false result; redirects are followed by the connection
        // itself by default.
        InputStream input = new BufferedInputStream(connection.getInputStream());
        FileOutputStream output = new FileOutputStream(ofile);
        int response;
        // The streams and the connection are closed on every path, a cancel or an error included.
        try {
            byte data[] = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; on a stop, the chunk just
            // read is written first and the partial file is left in ofile.
            for (int cnt; (cnt = input.read(data)) > 0; ) {
                output.write(data, 0, cnt);
                if (stop) {
                    throw new IOException("UrlTools.exception.cancelled.by.user");
                }
            }
            response = connection.getResponseCode();
        } finally {
            output.close();
            input.close();
            connection.disconnect();
        }
        hooks.debugHook("    downloadUrlToFile() response="+response+" url="+surl);

        // only 2xx is success
        return !(response < 200 || response >= 300);
    }

    // Returns true if downloaded successfully, retrying on I/O errors
    public boolean downloadUrlToFile(String surl, File ofile, int retries_orig) throws IOException {
        // Makes at most retries_orig attempts; a zero or negative count makes none and returns
        // false.
        init();
        int maxtries = retries_orig;
        int retries = maxtries;
        while(retries > 0) {
            try {
                // A completed download with a non-2xx status returns false here and is not
                // retried.
                boolean success = downloadUrlToFile(surl, ofile);
                if (retries < maxtries) {
                    // Reports how many attempts failed first: with 3 tries, a success on the third
                    // leaves retries at 1 and logs 2.
                    hooks.debugRemoteHook("Download_file_needed_retries="+(maxtries-retries));
                }
                return success;
            } catch (IOException exc) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so a connect or
                // read timeout is rethrown at once with no retry, just like an interrupt or a stop.
                if (exc instanceof InterruptedIOException || stop) {
                    // propagate thread cancel exception
                    throw exc;
                }
                // Example with retries_orig 3: failures leave retries at 2 and then 1, with a 5
                // second sleep after each. The third failure brings it to 0 and rethrows that last
                // exception, so there are at most 3 attempts and 10 seconds of waiting.
                if (--retries == 0) {
                    hooks.debugHook("    downloadUrlToFile() throwing="+exc.toString()+" url="+surl);
                    throw exc;
                }
                try {
                    // An interrupt during the pause is swallowed, and the next attempt starts
                    // anyway.
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) { }
            }
        }
        // Reached only when retries_orig is zero or negative.
        return false;
    }

    /**
     * One attempt that returns the whole body decoded as UTF-8. opt_headers must not be null, and
     * its entries are set after the User-Agent, so an entry with that name replaces the default.
     * The status is read before the body so that a 403 fails with its own message; other codes of
     * 400 or more throw from getInputStream.
     */
    public String downloadUrlToString(String url, List<Map.Entry<String,String>> opt_headers, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(15000); // single read
        connection.setConnectTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", default_user_agent);
        for (Map.Entry<String,String> pair : opt_headers) {
            connection.setRequestProperty(pair.getKey(), pair.getValue());
        }
        connection.setDoInput(true);
        connection.connect();
        int response = connection.getResponseCode();
        if (response == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new IOException("UrlTools.exception.no.permission");
        }

        InputStream input = connection.getInputStream();
        char data[] = new char[4096];
        int cnt;
        InputStreamReader reader = new InputStreamReader(input, "UTF8");
        StringWriter writer = new StringWriter();
        // The stream and the connection are closed on every path, a cancel or an error included.
        try {
            while ((cnt = reader.read(data)) != -1) {
                // Turning an OutOfMemoryError into an IOException lets the retrying caller handle
                // it like any other I/O failure, so it is retried after the pause.
                try {
                    writer.write(data, 0, cnt);
                } catch (OutOfMemoryError exc) {
                    // a dropped chunk would leave a broken page
                    throw new IOException("UrlTools.exception.out.of.memory");
                }
                // Checked after each chunk of up to 4096 chars; the text read so far is dropped
                // along with the exception.
                if (stop) {
                    throw new IOException("UrlTools.exception.cancelled.by.user");
                }
            }
        } finally {
            input.close();
            connection.disconnect();
        }
        hooks.debugHook("    downloadUrlToString() response=" + response+" url=" + url);
        return writer.toString();
    }

    /**
     * Same retry rules as the file download. A 403 is an ordinary IOException here and is retried
     * too, while a stop or an InterruptedIOException ends the call at once.
     */
    public String downloadUrlToString(String url, int retries_orig, List<Map.Entry<String,String>> opt_headers, String method) throws IOException {
        init();
        int maxtries = retries_orig;
        int retries = maxtries;
        while(retries > 0) {
            try {
                String page = downloadUrlToString(url, opt_headers, method);
                if (retries < maxtries) {
                    hooks.debugRemoteHook("Download_string_needed_retries="+(maxtries-retries));
                }
                return page;
            } catch(IOException exc) {
                if (exc instanceof InterruptedIOException || stop) {
                    // propagate thread cancel exception
                    throw exc;
                }
                if (--retries == 0) {
                    hooks.debugHook("    downloadUrlToString() throwing=" + exc.toString() + " url=" + url);
                    throw exc;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) { }
            }
        }
        // Reached only when retries_orig is zero or negative, so an empty string can also mean
        // that no request was made.
        return "";
    }

    /**
     * A GET with no extra headers; a new list is passed because the single-attempt method iterates
     * over it.
     */
    public String downloadUrlToString(String url, int retries_orig) throws IOException {
        return downloadUrlToString(url, retries_orig, new ArrayList<Map.Entry<String,String>>(), "GET");
    }

    // returns the final redirected url or this one
    public static String getFinalRedirectedUrl(String url) {
        // Follows redirects one hop at a time on fresh connections, with no timeouts or User-Agent
        // set, and returns the last URL reached. Any Exception is caught and printed, and the URL
        // reached so far is returned.
        HttpURLConnection connection;
        String finalUrl = url;
        boolean redirected;
        int hops = 0;
        try {
            // Example: A redirects to B, B to C, and C answers 200. The first pass sets finalUrl
            // to B and hops to 1, the second sets C and hops to 2, and the third sees no 3xx and
            // stops, returning C.
            do {
                redirected = false;
                connection = (HttpURLConnection) new URL(finalUrl).openConnection();
                // Automatic following is turned off so that the 3xx status and its Location header
                // stay visible to this loop.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String redirectedUrl = connection.getHeaderField("Location");
                    if (null != redirectedUrl) {
                        finalUrl = redirectedUrl;
                        // getResponseCode returns the same 3xx already read from this connection,
                        // so any 3xx carrying a Location leads to another hop.
                        responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            redirected = true;
                        }
                    }
                }
                connection.disconnect();
                // at most 20 hops, so that a redirect cycle ends
            } while (redirected && ++hops < 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalUrl;
    }

    /**
     * Returns every match in input order, duplicates included, or an empty list. A match starts
     * with one of the listed schemes in any letter case, then a colon, then one or more "//" or
     * single backslashes, then a run of the allowed characters.
     */
    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }
        return result;
    }

    // returns the first url or empty string
    public static String extractFirstUrl(String text) {
        List<String> urls = extractUrls(text);
        if (urls.size() > 0) {
            return urls.get(0);
        } else {
            return "";
        }
    }
}
