package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * File lookup helpers: {@link #traverse} and {@link #innerFind} search one directory tree (skipping build artifacts);
 * {@link #outerFind} walks from a path toward filesystem root until a named file exists.
 */
public class FileFindUtil {

    private static final Logger LOG = Logger.getInstance(FileFindUtil.class);

    /**
     * Directories are matched by name at any depth, so a source folder that happens to be named
     * "out" or "build" is skipped too.
     */
    private static final Set<String> SKIP_DIR_NAMES = Set.of(
            ".git",
            ".gradle",
            ".idea",
            ".cxx",
            ".kotlin",
            "build",
            "node_modules",
            "captures",
            "dist",
            "out"
    );

    /**
     * Walk the directory tree rooted at {@code current} and invoke {@code callback} for every regular file found.
     * If {@code current} is a regular file, its parent directory is used as the traversal root.
     * Directories such as {@code build}, {@code node_modules}, and {@code .git} are skipped.
     */
    public static void traverse(String path, Consumer<Path> callback) {
        traverse(Path.of(path), callback);
    }

    public static void traverse(Path current, Consumer<Path> callback) {
        // getParent is null for a single-name relative file such as "a.ts", and the walk is then
        // silently skipped.
        Path root = Files.isRegularFile(current) ? current.getParent() : current;
        if (root == null || !Files.exists(root)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root itself is never skipped, so passing a "build" directory as the
                    // start still walks it.
                    if (!dir.equals(root) && shouldSkipDir(dir.getFileName().toString())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    callback.accept(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // SimpleFileVisitor rethrows a failed entry, which ends the whole walk. Files already
            // passed to the callback stay processed, and the error is only logged.
            LOG.info(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Search under {@code path} for filenames matching {@code callback}. Equivalent to
     * {@link #innerFindInRoots(List, Predicate)} with a single root (the file’s parent if a file is given).
     */
    public static List<String> innerFind(String path, Predicate<String> callback) {
        // Returning early stops an empty string from resolving to the working directory.
        if (path == null || path.isEmpty()) {
            return List.of();
        }
        return innerFindInRoots(List.of(path), callback);
    }

    /**
     * Walk the directory tree of each root and collect the absolute paths of regular files whose
     * name passes {@code callback.test(fileName)} (all files if {@code callback} is null).
     */
    public static List<String> innerFindInRoots(List<String> roots, Predicate<String> callback) {
        // The LinkedHashSet means overlapping roots such as "/a" and "/a/b" report each file once,
        // in first-found order.
        Set<String> result = new LinkedHashSet<>();
        if (roots == null || roots.isEmpty()) {
            return List.of();
        }
        for (String rootPath : roots) {
            if (rootPath == null || rootPath.isEmpty()) {
                continue;
            }
            // Roots are made absolute and normalized so different spellings of one directory
            // produce identical result strings. Relative roots resolve against the process working
            // directory.
            Path current = Paths.get(rootPath).toAbsolutePath().normalize();
            if (Files.isRegularFile(current)) {
                current = current.getParent();
            }
            if (current == null || !Files.exists(current)) {
                continue;
            }
            collectMatchingFiles(current, callback, result);
        }
        return new ArrayList<>(result);
    }

    /**
     * Collect absolute directory paths under {@code rootPath} whose directory name equals {@code dirName}
     * (e.g. {@code js} for {@code bin/osx-arm64/js}). Uses the same directory-skip rules as {@link #traverse}.
     */
    public static List<String> findDirectoriesNamed(String rootPath, String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return List.of();
        }
        // dirName is checked above because Set.of rejects null.
        return findDirectoriesNamed(rootPath, Set.of(dirName));
    }

    /**
     * Collect absolute directory paths under {@code rootPath} whose directory name is in {@code dirNames}.
     */
    public static List<String> findDirectoriesNamed(String rootPath, Set<String> dirNames) {
        if (rootPath == null || rootPath.isEmpty() || dirNames == null || dirNames.isEmpty()) {
            return List.of();
        }
        Path root = Paths.get(rootPath).toAbsolutePath().normalize();
        // A file passed as root yields an empty list here, unlike innerFind, which falls back to
        // the file's parent.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        Set<String> result = new LinkedHashSet<>();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The skip check runs before the name match, so a wanted name that is also in
                    // SKIP_DIR_NAMES (such as "build") is found only when it is the root itself. A
                    // root whose own name matches is included.
                    if (!dir.equals(root) && shouldSkipDir(dir.getFileName().toString())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (dirNames.contains(dir.getFileName().toString())) {
                        result.add(dir.toAbsolutePath().toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
        return new ArrayList<>(result);
    }

    /**
     * Starting from {@code path}, walk up the directory tree until a file named {@code fileName} is found.
     *
     * @return absolute path of the found file, or {@code null} if not found before the filesystem root.
     */
    public static String outerFind(String path, String fileName) {
        // Returns the hit nearest to the start path. SKIP_DIR_NAMES does not apply when walking
        // upward.
        Path current = Paths.get(path).toAbsolutePath().normalize();
        if (Files.isRegularFile(current)) {
            current = current.getParent();
        }
        while (current != null) {
            // fileName may contain separators, so "a/b.json" works.
            Path file = current.resolve(fileName);
            // Files.exists is also true for directories, so a directory with that name ends the
            // search.
            if (Files.exists(file)) {
                return file.toAbsolutePath().toString();
            }
            current = current.getParent();
        }
        return null;
    }

    private static void collectMatchingFiles(Path root, Predicate<String> callback, Set<String> result) {
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (!dir.equals(root) && shouldSkipDir(dir.getFileName().toString())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String name = file.getFileName().toString();
                    // A null callback collects every file.
                    if (callback == null || callback.test(name)) {
                        result.add(file.toAbsolutePath().toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
    }

    private static boolean shouldSkipDir(String dirName) {
        return SKIP_DIR_NAMES.contains(dirName);
    }


}
