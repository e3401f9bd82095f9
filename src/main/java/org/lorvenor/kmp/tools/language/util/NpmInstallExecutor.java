/*
 * Runs npm install once in a given JavaScript directory and records success with a marker file.
 * executeNpmInstall checks the directory and skips when the marker exists and node_modules has
 * content. It uses a process-wide flag so only one install runs at a time. runNpmInstallProcess
 * starts npm, streams its merged output to the log on a reader thread and waits up to a fixed
 * timeout. Only a zero exit code creates the marker, so failed or timed-out runs happen again on
 * the next call.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NpmInstallExecutor {
    private static final Logger LOG = Logger.getInstance(NpmInstallExecutor.class);

    /**
     * Marker in the JS directory; together with a non-empty node_modules it counts as a finished
     * install.
     */
    private static final String MARKER_FILE_NAME = ".npm_install_completed";
    /**
     * Upper bound in seconds both for the npm process and for the later join on the output reader.
     */
    private static final int TIMEOUT_SECONDS = 300;

    /**
     * Shared across all calls in the JVM: a caller finding it set gets false immediately instead
     * of waiting for the running install.
     */
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

    public static boolean executeNpmInstall(File jsDir) {
        if (jsDir == null || !jsDir.exists()) {
            LOG.error("JS dir not exist: " + jsDir);
            return false;
        }

        // Checked before taking the flag, so an already completed install returns true even while
        // another run is in progress.
        if (isNpmInstallCompleted(jsDir)) {
            LOG.info("npm install executed, skip this.");
            return true;
        }

        if (!IS_RUNNING.compareAndSet(false, true)) {
            LOG.info("npm install executing, skip this.");
            return false;
        }

        try {
            LOG.info("excute: npm install，dir: " + jsDir.getAbsolutePath());
            File packageJson = new File(jsDir, "package.json");
            if (!packageJson.exists()) {
                LOG.error("package.json not exist: " + packageJson.getAbsolutePath());
                return false;
            }

            return runNpmInstallProcess(jsDir, packageJson);

        } catch (IOException | InterruptedException e) {
            LOG.error("execute 'npm install' error: " + e.getMessage());
            return false;
        } finally {
            // Released in finally so every exit path, including the missing package.json return
            // and exceptions, lets later calls run again.
            IS_RUNNING.set(false);
        }
    }


    private static boolean runNpmInstallProcess(File jsDir, File packageJson)
            throws IOException, InterruptedException {

        // On Windows npm is a batch script and ProcessBuilder does not append the .cmd extension
        // itself, so it is named explicitly.
        String npmCommand = SysUtil.isWindows() ? "npm.cmd" : "npm";
        ProcessBuilder processBuilder = new ProcessBuilder(npmCommand, "install");
        processBuilder.directory(jsDir);
        // Merging stderr into stdout leaves a single stream to drain; an undrained pipe could fill
        // up and block npm.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();

        try {
            // StringBuffer because it is appended to on the reader thread and read on this thread
            // after the join.
            StringBuffer output = new StringBuffer();
            Thread readerThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                        LOG.info("[npm] " + line);
                    }
                } catch (IOException e) {
                    LOG.warn("read npm output error: " + e.getMessage());
                }
            }, "npm-install-output");
            // Daemon so a reader still blocked on the stream does not keep the JVM from exiting.
            readerThread.setDaemon(true);
            readerThread.start();

            boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // On timeout the finally block below force-kills the process.
            if (!finished) {
                LOG.error("npm install expire，process stop.");
                return false;
            }

            // Joining after the process exits lets the reader append the last lines before output
            // is logged on failure.
            readerThread.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));

            int exitCode = process.exitValue();
            if (exitCode == 0) {
                createMarkerFile(jsDir);
                LOG.info("execute success: npm install");
                return true;
            } else {
                LOG.error("execute 'npm install' error, code: " + exitCode + "\n" + output);
                return false;
            }

        } finally {
            // Kills the child on timeout or when waiting is interrupted, so no npm process outlives
            // this call.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static boolean isNpmInstallCompleted(File jsDir) {
        File markerFile = new File(jsDir, MARKER_FILE_NAME);
        if (!markerFile.exists()) {
            return false;
        }

        File nodeModulesDir = new File(jsDir, "node_modules");
        if (!nodeModulesDir.exists() || !nodeModulesDir.isDirectory()) {
            return false;
        }

        String[] files = nodeModulesDir.list();
        // list() returns null on an I/O error, which counts as not completed, as does an empty
        // directory.
        return files != null && files.length > 0;
    }


    private static void createMarkerFile(File jsDir) {
        try {
            // Canonical forms resolve symbolic links and .. segments, so the containment check
            // below compares real locations.
            File canonicalJs = jsDir.getCanonicalFile();
            File markerFile = new File(canonicalJs, MARKER_FILE_NAME);
            File canonicalMarker = markerFile.getCanonicalFile();
            Path jsRoot = canonicalJs.toPath();
            Path markerPath = canonicalMarker.toPath();
            // If the marker resolves to somewhere outside the JS directory, nothing is written,
            // yet the caller still reports the install as successful.
            if (!markerPath.startsWith(jsRoot)) {
                LOG.error("marker path escapes js dir: " + markerPath);
                return;
            }
            Files.write(markerPath, "npm install completed successfully".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure is only logged; the install still returns true but runs again next
            // time because no marker exists.
            LOG.error("create flag file error: " + e.getMessage());
        }
    }

}
