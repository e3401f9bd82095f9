/*
 * Converts between IntelliJ virtual files and file: URI strings exchanged with a language server.
 * It also resolves incoming URIs back to files despite differences in encoding, path form and
 * Windows drive-letter case. toUri and normalizedFileUriLookupKeys build keys on the outgoing
 * side. findVirtualFileByUri tries the raw URI, then its normalized form, then
 * drive-letter-flipped variants, each through findVirtualFileByUriOnce, which itself retries with
 * a percent-decoded raw path. The class holds no state apart from its logger.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps between IDEA {@link com.intellij.openapi.vfs.VirtualFile} and LSP {@code file://} URIs.
 * Uses JDK {@link Path#toUri()} for Windows drive letters, spaces, and non-ASCII paths.
 */
public final class LspUriUtil {

    private static final Logger LOG = Logger.getInstance(LspUriUtil.class);

    private LspUriUtil() {
    }

    @NotNull
    public static String toUri(@NotNull VirtualFile file) {
        try {
            // Normalizing collapses . and .. segments, and the JDK percent-encodes spaces and
            // non-ASCII characters in the resulting URI.
            return Path.of(file.getPath()).normalize().toUri().toString();
        } catch (Exception e) {
            // Any failure, such as a path string Path.of rejects, falls back to the IDE's own URL
            // for the file.
            return file.getUrl();
        }
    }

    /**
     * Canonical {@code file:} URI string for Map keys (pairs with {@link #findVirtualFileByUri(String)}).
     */
    @NotNull
    public static String normalizeUri(@NotNull String uri) {
        try {
            URI u = URI.create(uri);
            // Non-file schemes are returned as given, so callers can pass any URI string.
            if (!"file".equals(u.getScheme())) {
                return uri;
            }
            return Path.of(u).toAbsolutePath().normalize().toUri().toString();
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
            // A malformed URI is logged and returned unchanged instead of thrown, so the result is
            // always non-null.
            return uri;
        }
    }

    @Nullable
    public static VirtualFile findVirtualFileByUri(@NotNull String uri) {
        // The URI exactly as received is tried first; the later attempts run only when it misses.
        VirtualFile vf = findVirtualFileByUriOnce(uri);
        if (vf != null) {
            return vf;
        }
        String normalized = normalizeUri(uri);
        // The normalized retry is skipped when normalization changed nothing, since it would
        // repeat the first lookup.
        if (!normalized.equals(uri)) {
            vf = findVirtualFileByUriOnce(normalized);
            if (vf != null) {
                return vf;
            }
        }
        if (SysUtil.isWindows()) {
            String flipped = windowsFlipDriveLetterInFileUri(normalized);
            if (flipped != null && !flipped.equals(normalized)) {
                vf = findVirtualFileByUriOnce(flipped);
                if (vf != null) {
                    return vf;
                }
            }
            flipped = windowsFlipDriveLetterInFileUri(uri);
            if (flipped != null && !flipped.equals(uri)) {
                vf = findVirtualFileByUriOnce(flipped);
            }
        }
        // vf is null here unless the last flipped lookup succeeded.
        return vf;
    }

    /**
     * 与 {@link #toUri(VirtualFile)} 中主键同格式，供响应端索引用；跨进程/不同路径写法下命中率更高。
     */
    @NotNull
    public static List<String> normalizedFileUriLookupKeys(@NotNull VirtualFile vf) {
        // The LinkedHashSet drops duplicate spellings while keeping the toUri-based key first.
        Set<String> keys = new LinkedHashSet<>();
        // Each key source sits in its own try, so one failing conversion does not lose the others.
        try {
            keys.add(normalizeUri(toUri(vf)));
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        try {
            keys.add(normalizeUri(vf.getUrl()));
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        try {
            keys.add(normalizeUri(Path.of(vf.getPath()).toAbsolutePath().normalize().toUri().toString()));
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        // Empty strings are dropped before drive-letter variants are derived from the keys.
        keys.removeIf(s -> s == null || s.isEmpty());
        if (SysUtil.isWindows()) {
            // Flipped keys are gathered in a separate list because adding to keys while iterating
            // over it would throw ConcurrentModificationException.
            List<String> flipped = new ArrayList<>();
            for (String k : keys) {
                String f = windowsFlipDriveLetterInFileUri(k);
                if (f != null) {
                    flipped.add(normalizeUri(f));
                }
            }
            keys.addAll(flipped);
        }
        return new ArrayList<>(keys);
    }

    /**
     * Toggles the drive letter in a {@code file:///X:/...} URI (e.g. from {@code file:///j:/} to {@code file:///J:/}).
     */
    @Nullable
    private static String windowsFlipDriveLetterInFileUri(@NotNull String uri) {
        if (uri.length() < 11 || !uri.startsWith("file:///")) {
            return null;
        }
        char d = uri.charAt(8);
        if (!Character.isLetter(d) || uri.charAt(9) != ':') {
            return null;
        }
        String driveLetter = uri.substring(8, 9);
        // Example: 'c' becomes 'C' and 'C' becomes 'c'; Locale.ROOT keeps the case mapping
        // independent of the default locale.
        char flipped = Character.isUpperCase(d) ? driveLetter.toLowerCase(Locale.ROOT).charAt(0) : driveLetter.toUpperCase(Locale.ROOT).charAt(0);
        // A letter with no distinct other case yields null, so callers never retry with an
        // unchanged string.
        if (flipped == d) {
            return null;
        }
        return uri.substring(0, 8) + flipped + uri.substring(9);
    }

    @Nullable
    private static VirtualFile findVirtualFileByUriOnce(@NotNull String uri) {
        try {
            URI u = URI.create(uri);
            if (!"file".equals(u.getScheme())) {
                return null;
            }
            LocalFileSystem lfs = LocalFileSystem.getInstance();
            // URI.create throws for malformed strings and Path.of(URI) throws for URIs with an
            // authority or a query; the catch below turns both into a miss.
            Path p = Path.of(u);
            VirtualFile vf = lfs.findFileByPath(p.toString());
            if (vf != null) {
                return vf;
            }
            // When the lookup by the Path string misses, a second lookup uses the percent-decoded
            // raw path.
            return findFileByDecodedRawPath(lfs, u, p);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 兼容编码差异的补查：解码原始 URI 中的路径后按 VFS 路径查找。
     */
    @Nullable
    private static VirtualFile findFileByDecodedRawPath(@NotNull LocalFileSystem lfs,
                                                        @NotNull URI u,
                                                        @NotNull Path p) {
        String raw = u.getRawPath();
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // URLDecoder also turns '+' into a space, which Path.of does not, so the two paths can
        // differ for names containing '+'.
        String decoded = URLDecoder.decode(raw, StandardCharsets.UTF_8);
        // If decoding yields the string already tried via p, no second lookup is made.
        if (decoded.equals(p.toString())) {
            return null;
        }
        return lfs.findFileByPath(decoded);
    }
}
