/*
 * Runs a bundled ffmpeg executable as a child process to join video pieces into one file, or to
 * turn a video into a GIF in one pass or in two passes through a generated palette file. Each
 * public operation first calls init() to clear the stop flag, the collected output and the error
 * code. It then builds the ffmpeg arguments, derives a timeout from the input size and slowFactor,
 * and hands both to run_ffmpeg. Success is judged from the timeout result, the stop flag and the
 * output file's size, and the outcome is left for getError and getErrorExtra. stop() may come from
 * another thread and kills the running process, and every path of each operation ends by reporting
 * progress 100.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class VideoConverter {

    /**
     * Both default to no-ops; notifyProgressHook gets 40 after the first pass of the two-pass
     * conversion and 100 when any operation returns.
     */
    public interface Hooks {
        default void notifyProgressHook(int percent) { }
        default void debugRemoteHook(String txt) { }
    }
    private Hooks hooks;

    /**
     * Multiplies the size-dependent part of each timeout; the fixed 40 seconds are not scaled.
     */
    private int slowFactor;
    /**
     * When set, "-r" with tuneFps is added to every GIF conversion run, both passes included, but
     * not to the concat.
     */
    private boolean isTuneFpsEnabled;
    private int tuneFps;
    /**
     * Directory holding libffmpeg.so, which is run directly as the ffmpeg program.
     */
    private String nativeLibraryDir;

    private String logPrefix = "  ";        // two spaces

    /**
     * Volatile so that a stop() from another thread is seen by the operation after run_ffmpeg
     * returns.
     */
    private volatile boolean stop;
    /**
     * ffmpeg's merged output, appended line by line without the line breaks, plus any exception
     * stack trace; it is cleared by init() at the start of each operation.
     */
    private StringBuilder outputMsg;
    private int error;                      // default 0
    // 0 - OK
    // 1 - TIMEOUT
    // 2 - no storage
    // 3 - user abort
    // 4 - error

    private Process ffmpegProc;

    /**
     * The settings are fixed for the object's life; only the hooks can be replaced later.
     */
    public VideoConverter(String _nativeLibraryDir, int _slowFactor, boolean _isTuneFpsEnabled, int _tuneFps) {
        nativeLibraryDir = _nativeLibraryDir;
        slowFactor = _slowFactor;
        isTuneFpsEnabled = _isTuneFpsEnabled;
        tuneFps = _tuneFps;
        hooks = new Hooks() { };
        init();
    }

    /**
     * Because every public operation calls this first, getError and getErrorExtra describe only
     * the latest operation, and a stop() made before it started is forgotten.
     */
    private void init() {
        stop = false;
        outputMsg = new StringBuilder();
        error = 0;
    }

    public int getError() {
        return error;
    }

    public String getErrorExtra() {
        return outputMsg.toString();
    }

    /**
     * The flag is set before the process is killed, so that the operation sees it once run_ffmpeg
     * returns and reports error 3; exceptions from destroy are ignored.
     */
    public void stop() {
        stop = true;
        if (null != ffmpegProc) {
            try {
                hooks.debugRemoteHook("Killing ffmpeg (by user)");
                ffmpegProc.destroy();
            } catch (Exception exc) { }
        }
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    // Returns false only on timeout
    private boolean run_ffmpeg(List<String> params, int timeout_seconds) {
        // Starts ffmpeg with the given arguments and polls until it exits or the timeout passes,
        // collecting its output into outputMsg. Arguments go straight to the process without a
        // shell, so paths containing spaces stay whole.
        List<String> command_list = new ArrayList<>();
        command_list.add(nativeLibraryDir + "/libffmpeg.so");
        command_list.addAll(params);
        ProcessBuilder pb = new ProcessBuilder(command_list);
        // Merging stderr into stdout lets one reader collect ffmpeg's error messages together with
        // the rest of its output.
        pb.redirectErrorStream(true);
        try {
            ffmpegProc = pb.start();
            // Read task outputMsg
            InputStream stdout = ffmpegProc.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
            String line;
            // The long multiply keeps large timeouts from overflowing int; for example, 60 seconds
            // gives a deadline 60000 ms ahead.
            long end_time = System.currentTimeMillis() + timeout_seconds * 1000L;
            // This polls every 100 ms and reads the lines written so far, so that a long output
            // never fills the pipe and blocks ffmpeg.
            while (isAlive(ffmpegProc)) {
                Thread.sleep(100);
                // readLine is tried only while ready() reports buffered input, so an idle pipe
                // sends the loop back to the timeout check instead of blocking.
                while (reader.ready() && (line = reader.readLine()) != null) {
                    outputMsg.append(line);
                }
                if (System.currentTimeMillis() > end_time) {
                    hooks.debugRemoteHook("Killing ffmpeg (timeout)");
                    // The output read so far stays in outputMsg.
                    ffmpegProc.destroy();
                    return false;
                }
            }
            // After ffmpeg exits, the rest of its output is read up to end of stream.
            while ((line = reader.readLine()) != null) {
                outputMsg.append(line);
            }
            return true;
        } catch (Exception exc) {
            // Reached on a failed start such as a missing binary, an interrupted sleep or a read
            // error; a missing binary, for example, leaves no output file, whose length of 0 then
            // ends as error 4.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exc.printStackTrace(pw);
            outputMsg.append(sw.toString());
            // the error is kept in the output; the result is judged by the caller
            return true;
        } finally {
            // ffmpeg's pipes are closed on every path, the timeout and the exception included
            if (ffmpegProc != null) {
                try {
                    ffmpegProc.getInputStream().close();
                    ffmpegProc.getOutputStream().close();
                    ffmpegProc.getErrorStream().close();
                } catch (IOException ignore) { }
            }
        }
    }

    /**
     * Joins the pieces with ffmpeg's concat protocol: ["a.ts", "b.ts"] becomes the single input
     * "concat:a.ts|b.ts". With fastNoRecode the streams are copied unchanged; otherwise they are
     * re-encoded with -q:v 0.
     */
    public boolean combine_video_pieces(ArrayList<String> ifiles, File ofile, boolean fastNoRecode) {
        init();
        // A null or empty list fails as error 4 without starting ffmpeg.
        if ((null == ifiles) || (0 == ifiles.size())) {
            hooks.debugRemoteHook(logPrefix+"No parameters!");
            error = 4;
            hooks.notifyProgressHook(100);
            return false;
        }
        // Removing any old output first means a leftover file cannot pass the size check after a
        // failed run.
        if (ofile.exists()) {
            ofile.delete();
        }
        // Example: 3 pieces with slowFactor 2 give 5 * 3 * 2 + 40 = 70 seconds.
        int timeout_seconds = 5 * ifiles.size() * slowFactor + 40;
        List<String> params = new ArrayList<>();
        // "-v error" limits ffmpeg's output to error messages, and "-y" overwrites the output
        // without asking.
        params.add("-v");
        params.add("error");
        params.add("-y");
        params.add("-i");
        params.add("concat:" + strJoin(ifiles, "|"));
        // recode or not
        if (fastNoRecode) {
            params.add("-c:v");
            params.add("copy");
            params.add("-c:a");
            params.add("copy");
        } else {
            params.add("-q:v");
            params.add("0");
        }
        params.add(ofile.getAbsolutePath());
        hooks.debugRemoteHook(logPrefix+"Starting concat (" + timeout_seconds + " sec)... "+ params.toString());
        if (!run_ffmpeg(params, timeout_seconds)) {
            hooks.debugRemoteHook(logPrefix+"Video concat timed out!");
            hooks.debugRemoteHook(logPrefix+"ffmpeg output: "+outputMsg.toString());
            error = 1;
            hooks.notifyProgressHook(100);
            return false;
        }
        // A stop destroys ffmpeg, which run_ffmpeg reports as finished.
        if (stop) {
            error = 3;
            hooks.notifyProgressHook(100);
            return false;
        }
        // the exit code is not checked, the output size tells the result
        if (ofile.length() <= 0) {
            hooks.debugRemoteHook(logPrefix+"Video concat produced 0 bytes");
            hooks.debugRemoteHook(logPrefix+"ffmpeg output: "+outputMsg.toString());
            error = 4;
            hooks.notifyProgressHook(100);
            return false;
        }
        hooks.debugRemoteHook(logPrefix+"Video concat produced " + ofile.length() + " bytes");
        hooks.notifyProgressHook(100);
        return true;
    }

    /**
     * One ffmpeg run, which picks the output format from ofile's name. In the timeout, the cast
     * applies to the length before the division, which truncates: 1,250,000 bytes with slowFactor
     * 1 give 12 * 5 * 1 + 40 = 100 seconds, and anything under 100,000 bytes gets 40.
     */
    public boolean convert_to_gif_1pass(File ifile, File ofile) {
        init();
        if (ofile.exists()) {
            ofile.delete();
        }
        // set timeout 40sec + 5sec per 100K, scaled by slowFactor
        int timeout_seconds = (int) ifile.length() / 100000 * 5 * slowFactor + 40;
        List<String> params = new ArrayList<>();
        params.add("-v");
        params.add("error");
        params.add("-y");
        params.add("-i");
        params.add(ifile.getAbsolutePath());
        if (isTuneFpsEnabled) {
            params.add("-r");
            params.add(String.valueOf(tuneFps));
        }
        params.add(ofile.getAbsolutePath());
        hooks.debugRemoteHook(logPrefix+"running single_pass (" + timeout_seconds + " sec) with args: "+ params.toString());
        if (!run_ffmpeg(params, timeout_seconds)) {
            hooks.debugRemoteHook(logPrefix+"single_pass timed out!");
            hooks.debugRemoteHook(logPrefix+"ffmpeg output: "+outputMsg.toString());
            error = 1;
            hooks.notifyProgressHook(100);
            return false;
        }
        if (stop) {
            error = 3;
            hooks.notifyProgressHook(100);
            return false;
        }
        // Output of 1500 bytes or less counts as a failure, a higher floor than the concat's
        // empty-file check.
        if (ofile.length() <= 1500) {
            hooks.debugRemoteHook(logPrefix+"single_pass produced " + ofile.length() + " bytes (ERROR)");
            hooks.debugRemoteHook(logPrefix+"ffmpeg output: "+outputMsg.toString());
            error = 4;
            hooks.notifyProgressHook(100);
            return false;
        }
        hooks.debugRemoteHook(logPrefix+"single_pass produced " + ofile.length() + " bytes");
        hooks.notifyProgressHook(100);
        return true;
    }

    /**
     * Pass 1 runs palettegen to write a palette image to a temp file; pass 2 takes the video and
     * that palette as two inputs and maps the frames to it with paletteuse. The timeout, derived
     * as in the one-pass conversion, applies to each pass separately, so the total wait can reach
     * twice that value.
     */
    public boolean convert_to_gif_2pass(File ifile, File ofile) {
        init();
        File palete_file = null;
        try {
            palete_file = File.createTempFile("paletefile", ".png");
        } catch (IOException exc) {
            hooks.debugRemoteHook(logPrefix+"could not create temp palete file");
            outputMsg.append(exc.toString());
            // The only place where error 2 is set.
            error = 2;
            hooks.notifyProgressHook(100);
            return false;
        }
        // Only the unique name from createTempFile is kept; the empty file it made is removed
        // before pass 1 writes there.
        if (palete_file.exists()) {
            palete_file.delete();
        }
        if (ofile.exists()) {
            ofile.delete();
        }

        // set timeout 40sec + 5sec per 100K, scaled by slowFactor
        int timeout_seconds = (int) ifile.length() / 100000 * 5 * slowFactor + 40;

        // =============== Pass 1 ===============
        List<String> params = new ArrayList<>();
        params.add("-v");
        params.add("error");
        params.add("-y");
        params.add("-i");
        params.add(ifile.getAbsolutePath());
        if (isTuneFpsEnabled) {
            params.add("-r");
            params.add(String.valueOf(tuneFps));
        }
        params.add("-vf");
        params.add("palettegen");
        params.add(palete_file.getAbsolutePath());
        hooks.debugRemoteHook(logPrefix+"running pass_1 (" + timeout_seconds + " sec) with args: "+ params.toString());
        if (!run_ffmpeg(params, timeout_seconds)) {
            hooks.debugRemoteHook(logPrefix+"pass_1 timed out!");
            hooks.debugRemoteHook(logPrefix+ "ffmpeg output: "+ outputMsg.toString());
            error = 1;
            // Cleanup temp palete file
            if (palete_file.exists()) {
                palete_file.delete();
            }
            hooks.notifyProgressHook(100);
            return false;
        }
        // A stop during pass 1 ends the operation here, before pass 2 starts.
        if (stop) {
            error = 3;
            if (palete_file.exists()) {
                palete_file.delete();
            }
            hooks.notifyProgressHook(100);
            return false;
        }
        // Pass 1 is reported as 40 percent of the work.
        hooks.notifyProgressHook(40);

        // =============== Pass 2 ===============
        List<String> params2 = new ArrayList<>();
        params2.add("-v");
        params2.add("error");
        params2.add("-y");
        params2.add("-i");
        params2.add(ifile.getAbsolutePath());
        params2.add("-i");
        params2.add(palete_file.getAbsolutePath());
        if (isTuneFpsEnabled) {
            params2.add("-r");
            params2.add(String.valueOf(tuneFps));
        }
        params2.add("-lavfi");
        params2.add("paletteuse");
        params2.add(ofile.getAbsolutePath());
        hooks.debugRemoteHook(logPrefix+"running pass_2 (" + timeout_seconds + " sec) with args: "+ params2.toString());
        // A timeout here, or a stop in the next branch, falls through to the shared palette
        // cleanup below with error 1 or 3 set.
        if (!run_ffmpeg(params2, timeout_seconds)) {
            hooks.debugRemoteHook(logPrefix+"pass_2 timed out!");
            hooks.debugRemoteHook(logPrefix+ "ffmpeg output: "+ outputMsg.toString());
            error = 1;
        } else if (stop) {
            error = 3;
        } else if (ofile.length() <= 1500) {
            hooks.debugRemoteHook(logPrefix+"pass_2 produced " + ofile.length() + " bytes (ERROR)");
            hooks.debugRemoteHook(logPrefix+ "ffmpeg output: "+ outputMsg.toString());
            error = 4;
            // Cleanup temp file
            if (palete_file.exists()) {
                palete_file.delete();
            }
            hooks.notifyProgressHook(100);
            return false;
        }

        // Cleanup temp palete file
        if (palete_file.exists()) {
            palete_file.delete();
        }
        hooks.debugRemoteHook(logPrefix+"pass_2 produced " + ofile.length() + " bytes");
        hooks.notifyProgressHook(100);
        // a timed-out (error 1) or stopped (error 3) pass 2 has cleaned up too, but is no success
        return error == 0;
    }

    /**
     * Puts sSep between items with none at either end: ["a", "b", "c"] with "|" gives "a|b|c".
     */
    private static String strJoin(ArrayList<String> aArr, String sSep) {
        StringBuilder sbStr = new StringBuilder();
        for (int i = 0, il = aArr.size(); i < il; i++) {
            if (i > 0)
                sbStr.append(sSep);
            sbStr.append(aArr.get(i));
        }
        return sbStr.toString();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so the
     * exception means alive and a returned value means it has exited.
     */
    private static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;

        } catch(IllegalThreadStateException e) {
            return true;
        }
    }
}
