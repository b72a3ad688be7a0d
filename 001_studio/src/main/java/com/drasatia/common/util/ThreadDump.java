/*
 * Takes one snapshot of every live thread's stack. For each thread it prints a quoted name, a
 * daemon flag and the state, then one tab-indented "at" line per frame and a blank line.
 */
package com.drasatia.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the stack traces of all live threads.
 */
public final class ThreadDump {

    private ThreadDump() {
    }

    /**
     * Writes the dump as UTF-8 text; the stream is flushed, not closed.
     */
    public static void doThreadDump(OutputStream pOutput) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(pOutput, StandardCharsets.UTF_8));
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // A runnable non-daemon thread named main gives the header "main" RUNNABLE.
            writer.printf("\"%s\"%s %s%n", thread.getName(), thread.isDaemon() ? " daemon" : "", thread.getState());
            for (StackTraceElement element : entry.getValue()) {
                writer.println("\tat " + element);
            }
            writer.println();
        }
        writer.flush();
        // PrintWriter swallows write errors, so checking after the flush is how a failed write
        // surfaces.
        if (writer.checkError()) {
            throw new IOException("Unable to write the thread dump");
        }
    }
}
