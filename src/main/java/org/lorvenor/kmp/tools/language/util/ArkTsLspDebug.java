package org.lorvenor.kmp.tools.language.util;

/**
 * ArkTS language server debug traces (server logs, client messages). Off by default.
 *
 * <p>Enable with the JVM system property {@code arkts.lsp.debug} or the environment variable
 * {@code ARKTS_LSP_DEBUG}; only {@code true}/{@code false} count, the property first.
 */
public final class ArkTsLspDebug {
    private static final String SYS_PROP = "arkts.lsp.debug";
    private static final String ENV_VAR = "ARKTS_LSP_DEBUG";

    private ArkTsLspDebug() {
    }

    public static boolean isEnabled() {
        String prop = System.getProperty(SYS_PROP);
        if (prop != null && prop.trim().equalsIgnoreCase("true")) return true;
        if (prop != null && prop.trim().equalsIgnoreCase("false")) return false;
        String env = System.getenv(ENV_VAR);
        return env != null && env.trim().equalsIgnoreCase("true");
    }
}
