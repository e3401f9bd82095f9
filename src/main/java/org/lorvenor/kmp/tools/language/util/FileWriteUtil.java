package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileWriteUtil {

    private static final Logger LOG = Logger.getInstance(FileWriteUtil.class);


    /**
     * Writes a {@link ByteArrayOutputStream} to the specified file.
     *
     * @param baos     the {@link ByteArrayOutputStream} to write to the file
     * @param filePath the path to the file where the content will be written
     * @throws IllegalArgumentException if the provided OutputStream is null
     */
    public static void writeByteArrayOutputStream(ByteArrayOutputStream baos, String filePath) {
        writeByteArrayOutputStream(baos, Paths.get(filePath));
    }

    /**
     * Writes a {@link ByteArrayOutputStream} to the specified file.
     *
     * @param baos the {@link ByteArrayOutputStream} to write to the file
     * @param path the path to the file where the content will be written
     * @throws IllegalArgumentException if the provided OutputStream is null
     */
    public static void writeByteArrayOutputStream(ByteArrayOutputStream baos, Path path) {
        if (baos == null) {
            throw new IllegalArgumentException("ByteArrayOutputStream cannot be null");
        }
        // Bytes are decoded as UTF-8 and re-encoded as UTF-8, so malformed sequences are replaced
        // rather than copied byte for byte.
        String content = baos.toString(StandardCharsets.UTF_8);
        writeString(content, path);
    }

    /**
     * Writes a string to a file.
     *
     * @param content  the string content to write to the file
     * @param filePath the path to the file where the content will be written
     */
    public static void writeString(String content, String filePath) {
        writeString(content, Paths.get(filePath));
    }

    /**
     * Writes a string to a file.
     *
     * @param content the string content to write to the file
     * @param path    the path to the file where the content will be written
     */
    public static void writeString(String content, Path path) {
        // An existing file is truncated and a missing one is created. The parent directory must
        // already exist. IOException is only logged, so the caller cannot tell a failed write from
        // a successful one. A null content throws NullPointerException.
        try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Appends a {@link ByteArrayOutputStream} to an existing file.
     *
     * @param baos     the {@link ByteArrayOutputStream} to append to the file
     * @param filePath the path to the file where the content will be appended
     * @throws IllegalArgumentException if the provided OutputStream is null
     */
    public static void appendByteArrayOutputStream(ByteArrayOutputStream baos, String filePath) {
        appendByteArrayOutputStream(baos, Paths.get(filePath));
    }

    /**
     * Appends a {@link ByteArrayOutputStream} to an existing file.
     *
     * @param baos the {@link ByteArrayOutputStream} to append to the file
     * @param path the path to the file where the content will be appended
     * @throws IllegalArgumentException if the provided OutputStream is null
     */
    public static void appendByteArrayOutputStream(ByteArrayOutputStream baos, Path path) {
        if (baos == null) {
            throw new IllegalArgumentException("ByteArrayOutputStream cannot be null");
        }
        String content = baos.toString(StandardCharsets.UTF_8);
        appendString(content, path);
    }

    /**
     * Appends a string to an existing file.
     *
     * @param content  the string content to append to the file
     * @param filePath the path to the file where the content will be appended
     */
    public static void appendString(String content, String filePath) {
        appendString(content, Paths.get(filePath));
    }

    /**
     * Appends a string to an existing file.
     *
     * @param content the string content to append to the file
     * @param path    the path to the file where the content will be appended
     */
    public static void appendString(String content, Path path) {
        // Opens in append mode. A missing file is created rather than rejected, and failures are
        // only logged, as in writeString.
        try (FileOutputStream fos = new FileOutputStream(path.toFile(), true)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Appends five line breaks to an existing file as a separator.
     *
     * @param filePath the path to the file where the line breaks will be appended
     */
    public static void split(String filePath) {
        // Each call opens and closes the file separately, so the five calls append exactly five
        // "\n" characters.
        appendString("\n", filePath);
        appendString("\n", filePath);
        appendString("\n", filePath);
        appendString("\n", filePath);
        appendString("\n", filePath);
    }

    public static void log(String str) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(str);
        }
    }
}
