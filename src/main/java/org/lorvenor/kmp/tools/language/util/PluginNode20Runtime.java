package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Node runtime the ArkTS language server needs (major version 20 or newer), found without
 * downloading: {@code NODE_HOME/bin}, then each {@code PATH} entry. The first node that reports a
 * fitting version wins; the answer is kept for the IDE run.
 */
public final class PluginNode20Runtime {
    private static final Logger LOG = Logger.getInstance(PluginNode20Runtime.class);
    private static final int MIN_MAJOR = 20;
    private static final Pattern VERSION = Pattern.compile("v(\\d+)\\.");
    private static volatile String found;
    private static volatile boolean searched;

    private PluginNode20Runtime() {
    }

    /** The absolute path of a node of version 20 or newer, or null when there is none. */
    public static synchronized @Nullable String ensureAndGetNodeBinary() {
        if (!searched) {
            found = search();
            searched = true;
        }
        return found;
    }

    private static @Nullable String search() {
        String exe = SysUtil.isWindows() ? "node.exe" : "node";
        String nodeHome = System.getenv("NODE_HOME");
        String path = System.getenv("PATH");
        StringBuilder dirs = new StringBuilder();
        if (nodeHome != null && !nodeHome.isEmpty()) dirs.append(nodeHome).append(File.separator).append("bin").append(File.pathSeparator);
        if (path != null) dirs.append(path);
        for (String dir : dirs.toString().split(Pattern.quote(File.pathSeparator))) {
            if (dir.isEmpty()) continue;
            File node = new File(dir, exe);
            if (node.isFile() && node.canExecute() && majorVersion(node) >= MIN_MAJOR) {
                return node.getAbsolutePath();
            }
        }
        LOG.info("No Node " + MIN_MAJOR + "+ found on NODE_HOME or PATH");
        return null;
    }

    private static int majorVersion(File node) {
        try {
            Process p = new ProcessBuilder(node.getAbsolutePath(), "--version").redirectErrorStream(true).start();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return -1;
            }
            Matcher m = VERSION.matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
