/*
 * Copies every classpath resource under the "js/" prefix into a temporary directory and returns
 * the "js" folder there. extractAllJsFiles lists every URL for that prefix: jar URLs are read
 * entry by entry from the zip file, while directory URLs are walked and copied file by file. The
 * extracted flag is set only once dist/server.js is confirmed, so later calls skip copying. A
 * static initializer creates the directory and registers a shutdown hook that deletes it
 * recursively.
 */
package org.lorvenor.kmp.tools.language.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the ArkTS LSP bundle from classpath resources to a temporary directory (once per JVM).
 */
public class JsResourceExtractor {

    /**
     * The random UUID suffix gives each JVM its own directory, so processes sharing the same
     * java.io.tmpdir write to separate folders.
     */
    private static final File TEMP_DIR = new File(
            System.getProperty("java.io.tmpdir"),
            "arkts-server-js-" + UUID.randomUUID()
    );

    private static final Object EXTRACTION_LOCK = new Object();
    /**
     * Stays false if extraction throws or server.js is absent, so the next call tries the whole
     * extraction again.
     */
    private static volatile boolean extracted;

    static {
        TEMP_DIR.mkdirs();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteDirectory(TEMP_DIR)));
    }

    public static File extractAllJsFiles() {
        String jsRootInJar = "js/";
        ClassLoader classLoader = JsResourceExtractor.class.getClassLoader();
        // Serializes extraction so two threads never copy into the same target files at once.
        synchronized (EXTRACTION_LOCK) {
            if (!extracted) {
                extractResourceDir(jsRootInJar, TEMP_DIR, classLoader);
                File jsOut = new File(TEMP_DIR, jsRootInJar);
                File serverJs = new File(new File(jsOut, "dist"), "server.js");
                // Without dist/server.js the bundle cannot be used, so this fails loudly; the flag
                // is left false.
                if (!serverJs.isFile()) {
                    throw new IllegalStateException(
                            "ArkTS LSP bundle missing dist/server.js under "
                                    + jsOut.getAbsolutePath()
                                    + ". Rebuild the plugin with src/main/resources/js, or fix resource extraction."
                    );
                }
                extracted = true;
            }
        }
        // Returned on every call, including those that found the work already done.
        return new File(TEMP_DIR, jsRootInJar);
    }

    private static void extractResourceDir(String resourceDir, File targetDir, ClassLoader classLoader) {
        try {
            // Several jars or directories may hold "js/"; each is copied in turn, and a later one
            // overwrites files with the same relative path.
            Enumeration<URL> resourceUrls = classLoader.getResources(resourceDir);
            while (resourceUrls.hasMoreElements()) {
                URL url = resourceUrls.nextElement();
                handleSingleResourceUrl(url, resourceDir, targetDir, classLoader);
            }
        } catch (Exception e) {
            // Any failure, checked or not, is wrapped in one unchecked exception that propagates
            // out of extractAllJsFiles.
            throw new RuntimeException("extract JS resources error.", e);
        }
    }

    private static void handleSingleResourceUrl(URL url, String resourceDir, File targetDir, ClassLoader classLoader) throws Exception {
        String protocol = url.getProtocol();
        if ("jar".equals(protocol)) {
            extractJarResourceTree(url, resourceDir, targetDir, classLoader);
        } else {
            // Non-jar URLs are turned into a File; a root that is not a directory is ignored.
            File jsSourceRoot = new File(url.toURI());
            if (jsSourceRoot.isDirectory()) {
                copyJsTreeFromFilesystem(jsSourceRoot, resourceDir, targetDir);
            }
        }
    }

    private static void extractJarResourceTree(URL url, String resourceDir, File targetDir, ClassLoader classLoader) throws IOException {
        // For a path like "file:/p/a.jar!/js/", splitting on "!" gives "file:/p/a.jar" and "/js/";
        // substring(1) yields the entry prefix "js/", and the jar part is URL-decoded so "%20"
        // becomes a space.
        String jarPath = url.getPath().split("!")[1].substring(1);
        String jarFilePath = url.getPath().split("!")[0].replace("file:", "");
        jarFilePath = URLDecoder.decode(jarFilePath, StandardCharsets.UTF_8);

        try (ZipFile zipFile = new ZipFile(new File(jarFilePath))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only file entries are copied; parent folders are created as each file is
                // written.
                if (entry.getName().startsWith(jarPath) && !entry.isDirectory()) {
                    copyJarEntryToTarget(entry, jarPath, resourceDir, targetDir, classLoader);
                }
            }
        }
    }

    private static void copyJarEntryToTarget(ZipEntry entry, String jarPath, String resourceDir, File targetDir, ClassLoader classLoader) throws IOException {
        // Entry "js/dist/server.js" minus prefix "js/" gives "dist/server.js"; re-adding
        // resourceDir targets TEMP_DIR/js/dist/server.js.
        String fileName = entry.getName().substring(jarPath.length());
        String resourcePath = resourceDir + fileName;
        File targetFile = new File(targetDir, resourcePath);

        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        // Bytes are read through the class loader by resource name; an entry it cannot resolve is
        // skipped without error.
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                return;
            }
            // A directory occupying the target path is removed first, since Files.copy cannot
            // replace a non-empty directory.
            if (targetFile.exists()) {
                if (targetFile.isDirectory()) {
                    deleteDirectory(targetFile);
                } else {
                    Files.deleteIfExists(targetFile.toPath());
                }
            }
            Files.copy(inputStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copyJsTreeFromFilesystem(File jsSourceRoot, String resourceDir, File targetDir) throws IOException {
        // Forces a trailing slash so the destination is always TEMP_DIR/js even if resourceDir
        // lacks one.
        String prefix = resourceDir.endsWith("/") ? resourceDir : resourceDir + "/";
        Path sourceRoot = jsSourceRoot.toPath().normalize();
        Path destRoot = new File(targetDir, prefix.replace('/', File.separatorChar)).toPath();
        Files.createDirectories(destRoot);
        try (Stream<Path> stream = Files.walk(sourceRoot)) {
            for (Path sourcePath : stream.filter(Files::isRegularFile).toList()) {
                // The path relative to the source root keeps the subfolder layout under destRoot.
                Path relative = sourceRoot.relativize(sourcePath);
                Path destPath = destRoot.resolve(relative);
                Files.createDirectories(destPath.getParent());
                Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes children depth-first and returns only whether this directory or file itself was
     * removed.
     */
    private static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        return dir.delete();
    }
}
