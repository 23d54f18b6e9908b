/*
 * Copies console output into a log file by swapping System.out and System.err for PrintStreams
 * over TeeStream, which writes each byte to the stream it replaced and to one shared log file.
 * start records the current streams, opens the log and installs the tees; stop flushes, puts the
 * recorded streams back and closes the log. The three static fields are shared state guarded by
 * the class lock of both synchronized methods, and a null logStream means no capture is running.
 */
package com.welrira.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies everything written to System.out and System.err into a log file as well, from start
 * until stop.
 */
public class SaveOutput {
    private static PrintStream originalOut;
    private static PrintStream originalErr;
    private static OutputStream logStream;

    public static synchronized void start(String logFile) throws IOException {
        // Without this a second start would record the previous tee as originalOut; any capture
        // already running is undone and its log closed first.
        stop();
        logStream = new FileOutputStream(logFile);
        originalOut = System.out;
        originalErr = System.err;
        // Autoflush true flushes on each println, so lines reach the log as they are printed.
        System.setOut(new PrintStream(new TeeStream(originalOut, logStream), true));
        System.setErr(new PrintStream(new TeeStream(originalErr, logStream), true));
    }

    public static synchronized void stop() {
        if (logStream == null) {
            return;
        }
        // Flushing empties the tees' PrintStream buffers while the log is still open.
        System.out.flush();
        System.err.flush();
        System.setOut(originalOut);
        System.setErr(originalErr);
        try {
            // The streams are already restored, so a close failure's stack trace goes to the
            // original error stream.
            logStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null marks capture as stopped, so a second stop returns at once.
        logStream = null;
    }

    /** Writes to the console stream and to the log. */
    private static class TeeStream extends OutputStream {
        private final OutputStream console;
        private final OutputStream log;

        TeeStream(OutputStream console, OutputStream log) {
            this.console = console;
            this.log = log;
        }

        public void write(int b) throws IOException {
            console.write(b);
            // Both tees share one log stream; locking it keeps a write from out and one from err
            // from mixing within a call.
            synchronized (log) {
                log.write(b);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            console.write(b, off, len);
            synchronized (log) {
                log.write(b, off, len);
            }
        }

        public void flush() throws IOException {
            console.flush();
            synchronized (log) {
                log.flush();
            }
        }
    }
}
