// Stands in for the IntelliJ Platform's OSProcessHandler: starts the command line's process at construction;
// after startNotify, reader threads pass stdout and stderr to the listeners, then the exit code.
package com.intellij.execution.process;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class OSProcessHandler extends ProcessHandler {
    private final Process process;
    private final String commandLine;

    public OSProcessHandler(GeneralCommandLine commandLine) throws com.intellij.execution.ExecutionException {
        this(commandLine.createProcess(), commandLine.getCommandLineString());
    }

    public OSProcessHandler(Process process, String commandLine) {
        this.process = process;
        this.commandLine = commandLine;
    }

    public Process getProcess() { return process; }

    public String getCommandLine() { return commandLine; }

    @Override protected void startNotified() {
        Thread out = reader(process.getInputStream(), ProcessOutputTypes.STDOUT);
        Thread err = reader(process.getErrorStream(), ProcessOutputTypes.STDERR);
        Thread waiter = new Thread(() -> {
            try {
                int code = process.waitFor();
                out.join();
                err.join();
                onOSProcessTerminated(code);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "process waiter: " + commandLine);
        waiter.setDaemon(true);
        waiter.start();
    }

    /** The OS process has exited: tells the listeners. */
    protected void onOSProcessTerminated(int exitCode) { notifyProcessTerminated(exitCode); }

    private Thread reader(InputStream stream, Key<?> type) {
        Thread t = new Thread(() -> {
            char[] buf = new char[8192];
            // Always decodes as UTF-8, whereas the platform uses the command line's charset.
            try (Reader r = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                int n;
                while ((n = r.read(buf)) > 0) notifyTextAvailable(new String(buf, 0, n), type);
            } catch (IOException ignored) {
                // the stream closes when the process is destroyed
            }
        }, "process reader: " + commandLine);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override protected void destroyProcessImpl() {
        // Kills the whole process tree forcibly at once, where the platform first asks the process
        // to stop.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
