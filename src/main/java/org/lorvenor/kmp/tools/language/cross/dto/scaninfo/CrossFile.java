/*
 * Groups the files of one scanned directory by kind: declaration, C++ source, header and Kotlin
 * files. validate checks that the required kinds are present, and equals compares two scans by
 * each file's path, modification time and size regardless of list order, so the same files listed
 * in a different order count as unchanged.
 */
package org.lorvenor.kmp.tools.language.cross.dto.scaninfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class CrossFile {

    public final String dir;

    public final List<FileInfo> dts;
    public final List<FileInfo> cpp;
    public final List<FileInfo> header;
    public final List<FileInfo> kotlin;

    public CrossFile(String dir,
                     List<FileInfo> dts,
                     List<FileInfo> cpp,
                     List<FileInfo> header,
                     List<FileInfo> kotlin) {
        this.dir = dir;
        this.dts = dts;
        this.cpp = cpp;
        this.header = header;
        this.kotlin = kotlin;
    }

    /**
     * Kotlin files are optional: true only when the dts, cpp and header lists are all non-null and
     * each holds at least one file.
     */
    public boolean validate() {
        return dts != null
                && cpp != null
                && header != null
                && !dts.isEmpty()
                && !cpp.isEmpty()
                && !header.isEmpty();
    }

    /**
     * Compares the four file lists only, ignoring dir. It takes a CrossFile rather than Object, so
     * it overloads Object.equals and collections such as HashSet will not call it.
     */
    public boolean equals(CrossFile other) {
        if (other == null) {
            return false;
        }
        return equals(dts, other.dts)
                && equals(cpp, other.cpp)
                && equals(header, other.header)
                && equals(kotlin, other.kotlin);
    }

    /**
     * The same reference, including both null, is equal; exactly one null or differing sizes is
     * not.
     */
    private static boolean equals(List<FileInfo> a, List<FileInfo> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        // Sorts copies so the caller's lists keep their order; sorting both by path, with null
        // paths first, lets [b, a] match [a, b].
        List<FileInfo> sa = new ArrayList<>(a);
        List<FileInfo> sb = new ArrayList<>(b);
        Comparator<FileInfo> cmp =
                Comparator.comparing(f -> f.path, Comparator.nullsFirst(Comparator.naturalOrder()));
        sa.sort(cmp);
        sb.sort(cmp);
        for (int i = 0; i < sa.size(); i++) {
            FileInfo fa = sa.get(i);
            FileInfo fb = sb.get(i);
            if (fa == null || fb == null) {
                return false;
            }
            // Each pair must agree on path, lastModified and size; a file rewritten at the same
            // path fails on lastModified or size.
            if (!Objects.equals(fa.path, fb.path)
                    || fa.lastModified != fb.lastModified
                    || fa.size != fb.size) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  dir: " + dir + ",\n" +
                "  dts: " + dts + ",\n" +
                "  cpp: " + cpp + ",\n" +
                "  header: " + header + ",\n" +
                "  kotlin: " + kotlin + "\n" +
                "}";
    }

}
