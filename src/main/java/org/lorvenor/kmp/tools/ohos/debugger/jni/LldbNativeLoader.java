/*
 * Loads the lldb_debug_jni native library at most once per loaded class, through loadLldbDebugJni.
 * It first tries System.loadLibrary and then falls back to classpath resources under
 * native/<os>-<arch>/. On systems other than Windows, the resource is copied to one temp file and
 * passed to System.load. On Windows the steps run in a fixed order: copy the three bundled MinGW
 * DLLs and the JNI DLL into a new temp dir, load the listed llvm/bin DLLs in array order, preload
 * the other bin DLLs, load the temp MinGW copies, load liblldb.dll from bin, and then load the JNI
 * DLL. If that last step fails, a diagnostic error is built. The volatile loaded flag and a
 * class-level lock make later calls return at once.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lorvenor.kmp.tools.ohos.debugger.OhosLldbRuntimeEnv;

/**
 * Loads {@code lldb_debug_jni} for the current OS/arch.
 * <p>
 * The JNI library is loaded first via {@link System#loadLibrary(String)} (when available), then from bundled
 * {@code native/<os>-<arch>/} resources if needed.
 * <p>
 * On Windows, LLDB DLLs are loaded from the OpenHarmony LLVM {@code bin} directory, while the JNI library
 * and a few <strong>bundled MinGW</strong> DLLs are extracted from {@code native/<os>-<arch>/} to a temp dir.
 * The MinGW DLLs are loaded <strong>before</strong> {@code liblldb.dll}.
 * {@code bin/} is scanned so other {@code .dll}s resolve.
 * <p>
 * Set system property {@code ohos.kmp.lldb.native.loader.verbose=true} (or environment variable
 * {@code OHOS_KMP_LLDB_NATIVE_LOG=1|true}) for detailed loader logs on stderr.
 */
public final class LldbNativeLoader {

    /**
     * Every message goes to this logger at INFO or WARNING. The stderr echo is added on top of
     * that, and only when verbose() is true.
     */
    private static final Logger LOG = Logger.getLogger(LldbNativeLoader.class.getName());
    private static final String LOG_PROP = "ohos.kmp.lldb.native.loader.verbose";
    private static final String LOG_ENV = "OHOS_KMP_LLDB_NATIVE_LOG";

    private static final String LIBRARY_NAME = "lldb_debug_jni";
    private static final String RESOURCE_PREFIX = "native/";
    /**
     * Set to true only after a load succeeds. It is volatile so that the unlocked first check in
     * loadLldbDebugJni sees a write made under the lock. A failed attempt leaves it false, so the
     * next call runs the whole sequence again.
     */
    private static volatile boolean loaded;

    /**
     * Load order for DLLs found by name in {@code llvm/bin}. The bundled MinGW trio is
     * skipped here and preloaded from the JNI temp dir in {@link #MINGW_RUNTIME_DLLS} order.
     */
    private static final String[] DEV_ECO_BIN_LOAD_ORDER = {
            "libwinpthread-1.dll",
            "libgcc_s_seh-1.dll",
            "libstdc++-6.dll",
            "zlib1.dll",
            "liblzma-5.dll",
            "libiconv-2.dll",
            "libxml2.dll",
            "libpython3.11.dll",
            "libpython3.12.dll",
            "libpython3.10.dll",
            "python311.dll",
            "python3.dll",
            "libclang.dll",
    };

    /** Bundled MinGW runtime DLLs in load order (winpthread, then libgcc, then C++ runtime). */
    private static final String[] MINGW_RUNTIME_DLLS = {
            "libwinpthread-1.dll",
            "libgcc_s_seh-1.dll",
            "libstdc++-6.dll"
    };

    private static boolean verbose() {
        // Read again on every call, so changing the property later affects later messages. The
        // property takes only "true" (any case), while the environment variable takes "1" or
        // "true".
        return Boolean.parseBoolean(System.getProperty(LOG_PROP, "false"))
                || "1".equals(System.getenv(LOG_ENV))
                || "true".equalsIgnoreCase(System.getenv(LOG_ENV));
    }

    /**
     * The logger always gets the message; the stderr copy with the class-name prefix is added only
     * in verbose mode.
     */
    private static void log(String msg) {
        LOG.info(msg);
        if (verbose()) {
            System.err.println("[" + LldbNativeLoader.class.getSimpleName() + "] " + msg);
        }
    }

    /**
     * t may be null, in which case no stack trace is printed. A trace goes to stderr only when t
     * is present and verbose mode is on.
     */
    private static void logWarn(String msg, Throwable t) {
        LOG.log(Level.WARNING, msg, t);
        if (verbose()) {
            System.err.println("[" + LldbNativeLoader.class.getSimpleName() + "] WARN " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }

    /**
     * Absolute path for a {@code System.loadLibrary} name, looked up directly in the
     * {@code java.library.path} entries; {@code null} if not found there.
     */
    private static String resolveSystemLoadLibraryPath(String shortName) {
        // Maps the short name to the platform file name. For example, lldb_debug_jni becomes
        // liblldb_debug_jni.so on Linux and lldb_debug_jni.dll on Windows.
        String mapped = System.mapLibraryName(shortName);
        String libPathProp = System.getProperty("java.library.path", "");
        // With no library path there is nothing to probe, and the caller logs that the path was
        // not resolved.
        if (libPathProp.isEmpty()) {
            return null;
        }
        String pathSep = System.getProperty("path.separator");
        // split treats the separator as a regex; ":" and ";" have no special meaning there, so
        // they match literally.
        for (String dir : libPathProp.split(pathSep)) {
            // Empty entries come from doubled or trailing separators. They are skipped rather than
            // probed as relative paths.
            if (dir.isEmpty()) {
                continue;
            }
            try {
                Path candidate = Paths.get(dir, mapped);
                // Entries are scanned left to right, and the first directory holding a regular
                // file with the mapped name wins.
                if (Files.isRegularFile(candidate)) {
                    return candidate.toAbsolutePath().normalize().toString();
                }
            } catch (SecurityException | InvalidPathException e) {
                if (verbose()) {
                    logWarn("cannot probe java.library.path entry " + dir + ": " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    private static void logJniLoadedFrom(String absolutePath, String how) {
        String line = LIBRARY_NAME + " loaded from: " + absolutePath + " (" + how + ")";
        LOG.info(line);
        //noinspection UseOfSystemOutOrSystemErr — always print so the path is visible without -v
        System.err.println("[" + LldbNativeLoader.class.getSimpleName() + "] " + line);
    }

    private static String osName() {
        // Substring checks run in order mac, linux, win, and the first match decides. A name that
        // matches none gives "unknown", which leads to a resource dir such as
        // native/unknown-x86_64/.
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (n.contains("mac")) return "mac";
        if (n.contains("linux")) return "linux";
        if (n.contains("win")) return "win";
        return "unknown";
    }

    private static String osArch() {
        // Only two pairs of spellings are normalized: "arm64" becomes "aarch64" and "amd64"
        // becomes "x86_64". Any other value, such as "x86", is returned lowercased as is. An unset
        // property gives "", so the dir key ends in "-/".
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if ("aarch64".equals(a) || "arm64".equals(a)) return "aarch64";
        if ("amd64".equals(a) || "x86_64".equals(a)) return "x86_64";
        return a;
    }

    private static String libFileName(String os) {
        // Every OS other than mac and win, including "unknown", gets the .so name. Only the
        // Windows name lacks the lib prefix.
        if ("mac".equals(os)) return "liblldb_debug_jni.dylib";
        if ("win".equals(os)) return "lldb_debug_jni.dll";
        return "liblldb_debug_jni.so";
    }

    private static void loadWindowsDevEcoDepsThenJniFromResource(
            String jniFileName) throws IOException {
        // A null or empty result fails at once, before any temp dir is created or any DLL is
        // loaded.
        String binDir = OhosLldbRuntimeEnv.windowsLldbBinDirForNativeLoader();
        log("windowsLldbBinDirForNativeLoader=" + binDir);
        if (binDir == null || binDir.isEmpty()) {
            throw new UnsatisfiedLinkError(
                    "OpenHarmony LLVM (liblldb.dll) not found. Install DevEco SDK or set LLDB_ROOT to "
                            + ".../openharmony/native/llvm (must contain bin/liblldb.dll)."
            );
        }
        Path bin = Paths.get(binDir);
        String binAbs = bin.toAbsolutePath().toString();

        // A new directory is made on each call, so a retry never overwrites DLLs mapped by an
        // earlier attempt. deleteOnExit removes entries in reverse order of registration, so the
        // files registered later are deleted before this directory.
        Path tempDir = Files.createTempDirectory("ohos_lldb_jni_");
        tempDir.toFile().deleteOnExit();

        // Built from osName() and osArch() just as the caller's dirKey is, so both point at the
        // same resource folder.
        String resourceDirPrefix = RESOURCE_PREFIX + osName() + "-" + osArch() + "/";
        // Every resource is copied before anything is loaded, so a missing resource fails without
        // touching the process.
        Path jniPath = copyBundledWinKitToTempRequired(tempDir, resourceDirPrefix, jniFileName);

        // Seeded with the three MinGW names so that neither bin pass loads bin's own copies; the
        // bundled temp copies are the ones loaded.
        Set<String> loadedNames = newMingwRuntimeNameSetLower();
        // Each name loaded here is added to the set, which stops the extra scan from loading it
        // again.
        loadDevEcoBinDllsInDeclaredOrder(bin, binAbs, loadedNames);
        preloadExtraDllsInBin(bin, loadedNames);
        preloadMingwRuntimeFromTempInOrder(tempDir);
        // Throws if liblldb.dll is absent or fails to load, so the JNI DLL is never tried without
        // it.
        loadLibLldbFromLlvmBinOrThrow(bin, binAbs);

        // The copy sits beside the JNI DLL. The inventory log and the diagnostics list it, but the
        // probe loads skip it.
        copyLlvmLiblldbBesideJni(tempDir, bin);
        logTempDllInventory(tempDir);
        loadJniFromTempOrDiagnose(tempDir, jniPath, resourceDirPrefix, binAbs);
    }

    private static Set<String> newMingwRuntimeNameSetLower() {
        // Names are lowercased so that the later checks match regardless of the case on disk.
        Set<String> loadedNames = new HashSet<>();
        for (String name : MINGW_RUNTIME_DLLS) {
            loadedNames.add(name.toLowerCase(Locale.ROOT));
        }
        return loadedNames;
    }

    private static void loadDevEcoBinDllsInDeclaredOrder(Path bin, String binAbs,
            Set<String> loadedNames) {
        // Every array entry is counted exactly once as loaded, skipped or absent, so the three
        // counts add up to 13. For example, if only zlib1.dll and libxml2.dll are present, the
        // result is 2 loaded, 3 skipped and 8 absent.
        int orderedLoaded = 0;
        int orderedSkipBundledMinGw = 0;
        int orderedAbsent = 0;
        for (String name : DEV_ECO_BIN_LOAD_ORDER) {
            if (isBundledMinGwRuntimeName(name)) {
                orderedSkipBundledMinGw++;
                if (verbose()) {
                    log("DEV_ECO_BIN_LOAD_ORDER: skip " + name + " (bundled MinGW → temp preload)");
                }
                continue;
            }
            Path p = bin.resolve(name);
            // Listed names are optional; a missing file is counted but is not an error.
            if (!Files.isRegularFile(p)) {
                orderedAbsent++;
                if (verbose()) {
                    log("DEV_ECO_BIN_LOAD_ORDER: not in llvm/bin: " + name);
                }
                continue;
            }
            // tryLoadPath rethrows, so a DLL that is present but fails to load aborts the whole
            // Windows sequence. The extra-preload pass, by contrast, only logs such failures.
            tryLoadPath(p, "ordered");
            loadedNames.add(name.toLowerCase(Locale.ROOT));
            orderedLoaded++;
        }
        log("DEV_ECO_BIN_LOAD_ORDER: pass done — " + orderedLoaded + " loaded from llvm/bin, "
                + orderedSkipBundledMinGw + " skipped (bundled MinGW), " + orderedAbsent
                + " absent — " + binAbs);
    }

    private static void loadLibLldbFromLlvmBinOrThrow(Path bin, String binAbs) {
        Path lldbDll = bin.resolve("liblldb.dll");
        if (!Files.isRegularFile(lldbDll)) {
            throw new UnsatisfiedLinkError("liblldb.dll missing under llvm/bin: " + binAbs);
        }
        try {
            log("loading liblldb.dll (llvm/bin)");
            System.load(lldbDll.toAbsolutePath().toString());
        } catch (UnsatisfiedLinkError e) {
            logWarn("liblldb.dll failed", e);
            // The new error keeps only the message text; the original stack trace was logged just
            // above.
            throw new UnsatisfiedLinkError(
                    e.getMessage() + " — preloaded other llvm/bin DLLs; verify DevEco SDK llvm/bin and dependencies."
            );
        }
    }

    private static void loadJniFromTempOrDiagnose(Path tempDir, Path jniPath,
            String resourceDirPrefix, String binAbs) {
        log("loading JNI from temp: " + jniPath.toAbsolutePath());
        try {
            System.load(jniPath.toAbsolutePath().toString());
        } catch (UnsatisfiedLinkError e) {
            // The diagnostic error replaces the original, whose trace reaches only the log.
            throw diagnoseJniLoadFailure(tempDir, jniPath, e, binAbs);
        }
        logJniLoadedFrom(jniPath.toAbsolutePath().normalize().toString(),
                "System.load / Windows temp + classpath " + resourceDirPrefix);
    }

    private static boolean isBundledMinGwRuntimeName(String name) {
        // The comparison ignores case; for example, "LIBSTDC++-6.DLL" matches libstdc++-6.dll.
        String nl = name.toLowerCase(Locale.ROOT);
        for (String m : MINGW_RUNTIME_DLLS) {
            if (m.toLowerCase(Locale.ROOT).equals(nl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies <strong>all three</strong> MinGW runtime DLLs plus the JNI DLL to {@code tempDir}.
     * Every one of them is required; a missing resource fails with {@link UnsatisfiedLinkError}.
     */
    private static Path copyBundledWinKitToTempRequired(Path tempDir, String resourceDirPrefix,
            String jniFileName) throws IOException {
        // The MinGW DLLs are copied first, in array order. The first missing one throws before the
        // JNI DLL is copied.
        for (String name : MINGW_RUNTIME_DLLS) {
            String res = resourceDirPrefix + name;
            // try-with-resources accepts a null resource and simply skips close, so the null check
            // inside runs safely.
            try (InputStream in = classpathResourceStream(res)) {
                if (in == null) {
                    throw new UnsatisfiedLinkError(
                            "Missing bundled MinGW DLL resource " + res
                                    + " (need libwinpthread-1, libgcc_s_seh-1, libstdc++-6 under "
                                    + resourceDirPrefix + ")."
                    );
                }
                Path dst = tempDir.resolve(name);
                Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                dst.toFile().deleteOnExit();
            }
        }

        String jniRes = resourceDirPrefix + jniFileName;
        Path jniPath = tempDir.resolve(jniFileName);
        try (InputStream in = classpathResourceStream(jniRes)) {
            if (in == null) {
                throw new UnsatisfiedLinkError("Missing bundled JNI resource " + jniRes);
            }
            Files.copy(in, jniPath, StandardCopyOption.REPLACE_EXISTING);
            jniPath.toFile().deleteOnExit();
        }
        log("bundled Win kit: MinGW trio + " + jniFileName + " <- " + resourceDirPrefix);
        return jniPath;
    }

    /** Copy DevEco {@code liblldb.dll} next to the JNI library in temp. */
    private static void copyLlvmLiblldbBesideJni(Path tempDir, Path llvmBin) throws IOException {
        // Does nothing when liblldb.dll is absent. In the caller that case has already thrown in
        // loadLibLldbFromLlvmBinOrThrow.
        Path lldbSrc = llvmBin.resolve("liblldb.dll");
        if (Files.isRegularFile(lldbSrc)) {
            Path dst = tempDir.resolve("liblldb.dll");
            Files.copy(lldbSrc, dst, StandardCopyOption.REPLACE_EXISTING);
            dst.toFile().deleteOnExit();
            log("beside JNI copied: liblldb.dll <- " + lldbSrc.toAbsolutePath());
        }
    }

    /**
     * Up to three lookups run in order: this class's loader, then the thread context loader if it
     * is a different one, then Class.getResourceAsStream with a leading slash. Returns null if
     * none finds the resource; the caller must close a non-null stream. A leading slash is
     * stripped first, so "/native/linux-x86_64/liblldb_debug_jni.so" is looked up as
     * "native/linux-x86_64/liblldb_debug_jni.so".
     */
    private static InputStream classpathResourceStream(String relativePath) {
        String resourcePath = relativePath;
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        ClassLoader definer = LldbNativeLoader.class.getClassLoader();
        // getClassLoader() returns null for the bootstrap loader, and this step is then skipped.
        InputStream in = definer != null ? definer.getResourceAsStream(resourcePath) : null;
        if (in == null) {
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            // Skipping when the context loader equals the defining loader avoids repeating a
            // lookup that already failed.
            if (ctx != null && ctx != definer) {
                in = ctx.getResourceAsStream(resourcePath);
            }
        }
        if (in == null) {
            in = LldbNativeLoader.class.getResourceAsStream("/" + resourcePath);
        }
        return in;
    }

    /**
     * Loads the temp copies in the order winpthread, libgcc, libstdc++. A missing file is skipped
     * silently. Any load error other than "already loaded" is rethrown and stops the sequence.
     */
    private static void preloadMingwRuntimeFromTempInOrder(Path tempDir) {
        for (String name : MINGW_RUNTIME_DLLS) {
            Path p = tempDir.resolve(name);
            if (Files.isRegularFile(p)) {
                try {
                    log("preload temp (order): " + name);
                    System.load(p.toAbsolutePath().toString());
                } catch (UnsatisfiedLinkError e) {
                    String m = e.getMessage();
                    // The DLL may already be loaded in the process; not a failure.
                    if (m != null && (m.contains("already loaded") || m.contains("already been loaded"))) {
                        log("preload temp (order) already in process: " + name);
                        continue;
                    }
                    throw e;
                }
            }
        }
    }

    private static void logTempDllInventory(Path tempDir) {
        StringBuilder sb = new StringBuilder();
        sb.append("JNI temp dir contents: ").append(tempDir.toAbsolutePath()).append(" — ");
        // Lists only regular *.dll files, in directory order. A listing failure is written into
        // the message instead of being thrown.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tempDir, "*.dll")) {
            for (Path p : ds) {
                if (Files.isRegularFile(p)) {
                    sb.append(p.getFileName()).append(" ");
                }
            }
        } catch (IOException e) {
            sb.append("(list failed: ").append(e.getMessage()).append(")");
        }
        log(sb.toString());
    }

    /**
     * Tries to load one temp file and appends an OK, FAIL or SKIP line. The JNI file itself and
     * absent files add no line. No error escapes, so every probe runs.
     */
    private static void appendProbeLine(StringBuilder detail, Path tempDir,
            Path jniPath, String fileName) {
        // The JNI DLL is left out because its load has already failed, and probing it would only
        // repeat that error.
        if (fileName.equalsIgnoreCase(jniPath.getFileName().toString())) {
            return;
        }
        Path p = tempDir.resolve(fileName);
        if (!Files.isRegularFile(p)) {
            return;
        }
        // liblldb.dll has already been loaded from llvm/bin; loading the temp copy again would only
        // confuse the diagnostics, so it is skipped.
        if ("liblldb.dll".equalsIgnoreCase(fileName)) {
            detail.append("  SKIP liblldb.dll (already loaded)\n");
            return;
        }
        try {
            // Probing calls System.load for real, so building the diagnostic can load more DLLs
            // into the process.
            System.load(p.toAbsolutePath().toString());
            detail.append("  OK ").append(fileName).append("\n");
        } catch (UnsatisfiedLinkError e2) {
            String m = e2.getMessage();
            // Counted as success, because the library is already present in the JVM.
            if (m != null && (m.contains("already loaded") || m.contains("already been loaded"))) {
                detail.append("  OK ").append(fileName).append(" (already in JVM)\n");
                return;
            }
            detail.append("  FAIL ").append(fileName).append(" — ").append(e2.getMessage()).append("\n");
        }
    }

    /**
     * Builds a detailed {@link UnsatisfiedLinkError} for JNI load failures. Does not use {@code cause} to
     * avoid duplicate Caused-by noise; logs {@code original} at WARNING with stack trace.
     */
    private static UnsatisfiedLinkError diagnoseJniLoadFailure(Path tempDir,
            Path jniPath, UnsatisfiedLinkError original, String llvmBinForHint) {
        // The message holds these parts in order: the original message, the llvm/bin path, every
        // regular file in temp, the probe results, and a dumpbin hint. Probes run on liblldb.dll
        // first, then the MinGW trio, then any other temp DLL.
        StringBuilder detail = new StringBuilder(1024);
        // A null original message is appended as the text "null".
        detail.append(original.getMessage()).append("\n");
        detail.append("[diag] llvm/bin=").append(llvmBinForHint).append("\n");
        detail.append("[diag] files next to JNI: ");
        // This listing covers every regular file, not only .dll files, unlike the probe scan
        // below.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tempDir)) {
            for (Path p : ds) {
                if (Files.isRegularFile(p)) {
                    detail.append(p.getFileName()).append(" ");
                }
            }
        } catch (IOException e) {
            detail.append("(list failed: ").append(e.getMessage()).append(")");
        }
        detail.append("\n[diag] probe load (MinGW trio in winpthread->libgcc->libstdc++ order; then other DLLs):\n");
        // Gives a SKIP line if the temp copy exists, since liblldb.dll was already loaded from
        // bin.
        appendProbeLine(detail, tempDir, jniPath, "liblldb.dll");
        for (String name : MINGW_RUNTIME_DLLS) {
            appendProbeLine(detail, tempDir, jniPath, name);
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tempDir, "*.dll")) {
            for (Path p : ds) {
                if (!Files.isRegularFile(p) || p.getFileName().equals(jniPath.getFileName())) {
                    continue;
                }
                String fn = p.getFileName().toString();
                // These four names were probed above, and skipping them here keeps each file to a
                // single line.
                if ("liblldb.dll".equalsIgnoreCase(fn)
                        || fn.equalsIgnoreCase("libwinpthread-1.dll")
                        || fn.equalsIgnoreCase("libgcc_s_seh-1.dll")
                        || fn.equalsIgnoreCase("libstdc++-6.dll")) {
                    continue;
                }
                appendProbeLine(detail, tempDir, jniPath, fn);
            }
        } catch (IOException e) {
            detail.append("  (probe skipped: ").append(e.getMessage()).append(")\n");
        }
        detail.append("[hint] dumpbin /dependents \"").append(jniPath.toAbsolutePath())
                .append("\"; preload order: libwinpthread-1 -> libgcc_s_seh-1 -> libstdc++-6.\n");
        // original is logged as the throwable, so its trace is kept in the log even though the
        // returned error has no cause.
        logWarn(detail.toString(), original);
        return new UnsatisfiedLinkError(detail.toString());
    }

    /**
     * Preloads every other {@code .dll} in {@code bin} (except {@code liblldb.dll}, the JNI library and
     * names already loaded) so DevEco SDK helper modules resolve. Failures are logged and skipped.
     */
    private static void preloadExtraDllsInBin(Path bin, Set<String> alreadyLoadedLower)
            throws IOException {
        int nExtra = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(bin, "*.dll")) {
            for (Path p : ds) {
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                String n = p.getFileName().toString();
                String nl = n.toLowerCase(Locale.ROOT);
                // Skips liblldb.dll, which is loaded later by name, and any name containing
                // lldb_debug_jni, such as liblldb_debug_jni.dll, so the JNI library is never
                // loaded from bin.
                if (nl.equals("liblldb.dll") || nl.contains("lldb_debug_jni")) {
                    continue;
                }
                if (alreadyLoadedLower.contains(nl)) {
                    continue;
                }
                try {
                    log("preload extra: " + n);
                    System.load(p.toAbsolutePath().toString());
                    nExtra++;
                } catch (UnsatisfiedLinkError e) {
                    // Logged without a stack trace, and the scan goes on. The failed name is not
                    // added to the set.
                    logWarn("preload extra skip: " + n + " — " + e.getMessage(), null);
                }
            }
        }
        log("llvm/bin extra preload done, newly loaded ~" + nExtra + " (others skipped/already loaded)");
    }

    private static void tryLoadPath(Path p, String tag) {
        // Returns quietly if p is not a regular file. A load failure is logged with its trace and
        // rethrown unchanged.
        if (!Files.isRegularFile(p)) {
            return;
        }
        try {
            log("load [" + tag + "] " + p.toAbsolutePath());
            System.load(p.toAbsolutePath().toString());
        } catch (UnsatisfiedLinkError e) {
            logWarn("load failed [" + tag + "] " + p, e);
            throw e;
        }
    }

    /**
     * Copies the stream to a new temp file with the prefix lldb_debug_jni and then loads that
     * file. The stream is not closed here; the caller closes it.
     */
    private static void loadSingleTempFile(String classpathResourceForLog, InputStream jniIn, String libFileName) throws IOException {
        // Keeps the platform extension; for example, liblldb_debug_jni.dylib gives a temp file
        // ending in ".dylib".
        String suffix = libFileName.endsWith(".dylib") ? ".dylib" : (libFileName.endsWith(".dll") ? ".dll" : ".so");
        Path temp = Files.createTempFile(LIBRARY_NAME, suffix);
        // Registered before the copy, so the file is still marked for deletion if the copy or the
        // load throws.
        temp.toFile().deleteOnExit();
        Files.copy(jniIn, temp, StandardCopyOption.REPLACE_EXISTING);
        String abs = temp.toAbsolutePath().normalize().toString();
        System.load(abs);
        logJniLoadedFrom(abs, "System.load / temp file; classpath " + classpathResourceForLog);
    }

    /**
     * Returns true and sets loaded once loadLibrary succeeds. Any UnsatisfiedLinkError is logged
     * and turned into false, so the caller moves on to resources; other exceptions propagate.
     */
    private static boolean tryLoadFromSystemLibraryPath() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            // loadLibrary returns nothing about the file it used, so the path is worked out again
            // from java.library.path for the log. The result is null when no entry there holds the
            // file.
            String resolved = resolveSystemLoadLibraryPath(LIBRARY_NAME);
            if (resolved != null) {
                logJniLoadedFrom(resolved, "System.loadLibrary / java.library.path");
            } else {
                log("loadLibrary(" + LIBRARY_NAME + ") OK but path not resolved from java.library.path");
            }
            loaded = true;
            return true;
        } catch (UnsatisfiedLinkError e) {
            log("loadLibrary(" + LIBRARY_NAME + ") failed: " + e.getMessage() + " — try resources");
            return false;
        }
    }

    private static void loadFromBundledClasspathResources() {
        String os = osName();
        String arch = osArch();
        String jniFileName = libFileName(os);
        String dirKey = RESOURCE_PREFIX + os + "-" + arch + "/";
        String jniResource = dirKey + jniFileName;
        InputStream jniIn = classpathResourceStream(jniResource);
        // Windows also tries the other spelling of the JNI file name, with or without the lib
        // prefix.
        if (jniIn == null && "win".equals(os)) {
            String altName = "lldb_debug_jni.dll".equals(jniFileName)
                    ? "liblldb_debug_jni.dll"
                    : "lldb_debug_jni.dll";
            jniResource = dirKey + altName;
            jniIn = classpathResourceStream(jniResource);
            if (jniIn != null) {
                // Switched so that the Windows sequence extracts the file under the name that was
                // actually found.
                jniFileName = altName;
            }
        }
        if (jniIn == null) {
            throw new UnsatisfiedLinkError(
                    "lldb_debug_jni not found: neither in java.library.path nor as resource " + dirKey + "*. "
                            + "Build JNI on Windows and run copyLldbJniToResources (LLDB_ROOT + JAVA_HOME), "
                            + "or commit prebuilt lldb_debug_jni + MinGW DLLs under native/win-x86_64/."
            );
        }
        try {
            if ("win".equals(os)) {
                // This path opens the resource again by name. Here jniIn only confirms the
                // resource exists, and it is closed in the finally block.
                loadWindowsDevEcoDepsThenJniFromResource(jniFileName);
            } else {
                loadSingleTempFile(jniResource, jniIn, jniFileName);
            }
            // Reached only when extraction and loading did not throw.
            loaded = true;
        } catch (IOException e) {
            // Only the IOException message is kept; no cause is attached.
            throw new UnsatisfiedLinkError("Failed to extract/load " + jniResource + ": " + e.getMessage());
        } finally {
            // The stream is closed on every path. A close failure is logged, not thrown, so it
            // cannot replace the outcome of the load.
            try {
                jniIn.close();
            } catch (IOException closeError) {
                logWarn("failed to close JNI resource stream for " + jniResource, closeError);
            }
        }
    }

    /**
     * Idempotent: loads the JNI library for this platform.
     */
    public static void loadLldbDebugJni() {
        // Fast path without locking; it depends on loaded being volatile.
        if (loaded) {
            return;
        }
        synchronized (LldbNativeLoader.class) {
            // Checked again under the class lock, so only one thread loads at a time. Waiting
            // threads return once the load succeeds and retry it if the load failed.
            if (loaded) {
                return;
            }
            if (tryLoadFromSystemLibraryPath()) {
                return;
            }
            // Throws UnsatisfiedLinkError on failure and leaves loaded false.
            loadFromBundledClasspathResources();
        }
    }

    /**
     * All members are static; the private constructor blocks instances.
     */
    private LldbNativeLoader() {
    }
}
