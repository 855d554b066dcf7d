/*
 * Downloads a list of URLs one at a time into new temporary files and reports debug text and
 * percent progress through a replaceable Hooks object. runBlocking resets all state and then goes
 * through the URLs. For each one it creates a Download, which allocates its temp file, and checks
 * for a stop request before fetching through UrlTools. On failure it records error 1 (temp file
 * not created), 2 (fetch failed) or 3 (stopped). getLocalFiles and deleteAll work on the Downloads
 * recorded by the latest run, including the one that ended it.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChunkDownloader {
    public interface Hooks {
        default void debugRemoteHook(String txt) { }
        default void notifyProgressHook(int percent) { }
    }

    /**
     * Hooks whose methods do nothing, so runBlocking can call them without checks until setHooks
     * swaps them.
     */
    private Hooks hooks = new Hooks() { };

    private ArrayList<Download> downloads;
    private int error;
    private String errorExtra;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop, which checks it only
     * between files.
     */
    private volatile boolean stop;
    private ArrayList<String> targetUrls;

    public ChunkDownloader() {
        init();
    }

    private void init() {
        this.downloads = new ArrayList();
        this.error = 0;
        this.errorExtra = "";
        this.stop = false;
    }

    /**
     * A Download whose temp file could not be created contributes an empty string here.
     */
    public ArrayList<String> getLocalFiles() {
        ArrayList<String> results = new ArrayList<>();

        for(Download d : this.downloads) {
            results.add(d.getLocalPath());
        }

        return results;
    }

    public int getError() {
        return this.error;
    }

    public String getErrorExtra() {
        return this.errorExtra;
    }

    public void stop() {
        this.stop = true;
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    public boolean runBlocking(List<String> targetUrls) {
        // Because init clears the stop flag, a stop() issued before this call has no effect. The
        // previous run's Download list is also dropped, so its temp files are no longer reachable
        // by deleteAll.
        init();
        this.targetUrls = new ArrayList<>(targetUrls);

        int i = 0;

        for(String url : targetUrls) {
            i++;
            Download d = new Download(url);
            this.downloads.add(d);
            // The Download that failed to create its file stays in the list.
            if (d.isFailed()) {
                this.error = 1;
                this.errorExtra = d.getErrorExtra();
                this.hooks.debugRemoteHook("ChunkDownloader error " + this.error
                        + " extra=" + this.errorExtra);
                this.hooks.notifyProgressHook(100);
                return false;
            }
            // The stop check runs after the temp file exists, so a stopped run leaves an empty
            // file that deleteAll can still remove.
            if (this.stop) {
                this.error = 3;
                this.hooks.notifyProgressHook(100);
                return false;
            }
            this.hooks.debugRemoteHook("  download_chunk(" + d.getUrl() + ", "
                    + d.getLocalPath() + ")");
            d.run();
            // Unlike errors 1 and 3, this path sends no final 100 percent progress.
            if (d.isFailed()) {
                this.error = 2;
                this.errorExtra = d.getErrorExtra();
                this.hooks.debugRemoteHook("ChunkDownloader error " + this.error
                        + " extra=" + this.errorExtra);
                return false;
            }
            // Integer division after multiplying. For three URLs, progress goes 33, 66, 100.
            this.hooks.notifyProgressHook((i * 100) / targetUrls.size());
        }

        this.hooks.notifyProgressHook(100);

        return true;
    }

    public void deleteAll() {
        this.hooks.debugRemoteHook("ChunkDownloader deleteAll()");
        for(Download d : this.downloads) {
            // localFile stays null when createTempFile threw in the constructor.
            if(d.localFile != null) {
                d.localFile.delete();
            }
        }
    }

    private class Download {
        private String url;
        private File localFile;
        private boolean failed;
        private String errorExtra;

        public Download(String url) {
            this.url = url;
            this.failed = false;
            try {
                // Creates the file in the default temp directory. The suffix is used exactly as
                // given, with no dot added.
                this.localFile = File.createTempFile("chunk", "tmp");
            } catch (IOException e) {
                this.failed = true;
                this.errorExtra = e.toString();
            }
        }

        public String getLocalPath() {
            if(this.failed) {
                return "";
            }
            return this.localFile.getPath();
        }

        public String getUrl() {
            return this.url;
        }

        public boolean isFailed() {
            return this.failed;
        }

        public String getErrorExtra() {
            return this.errorExtra;
        }

        /**
         * The result is mirrored in failed. runBlocking reads isFailed rather than this return
         * value.
         */
        public boolean run() {
            try {
                new UrlTools().downloadUrlToFile(this.url, this.localFile, 3);
            } catch (IOException e) {
                this.failed = true;
                this.errorExtra = e.toString();
                return false;
            }
            return true;
        }
    }
}
