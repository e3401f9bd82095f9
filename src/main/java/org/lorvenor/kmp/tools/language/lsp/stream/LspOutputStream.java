/*
 * Wraps the stream that carries client messages to the language server. Bytes written to the
 * wrapper are held until flush, which treats them as one framed message. The JSON body is taken
 * out of its Content-Length frame and passed to LspInterrupt.interrupt, and then the unchanged
 * bytes are written on. getOutputStream also records the underlying stream in a shared static
 * field, so sendToLsp can inject messages of its own. Both sendToLsp and the forwarding in flush
 * hold the LspOutputStream class lock, so an injected frame is never interleaved with a forwarded
 * one.
 */
package org.lorvenor.kmp.tools.language.lsp.stream;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.lorvenor.kmp.tools.language.lsp.interrupt.LspInterrupt;

public class LspOutputStream extends LspStream {

    private static final Logger LOG = Logger.getInstance(LspOutputStream.class);

    /**
     * 指向最新的原始 LSP 输出流；用于 {@link #sendToLsp(byte[])} 主动向 LSP 服务端发包。
     * 由 {@link #getOutputStream(Project, OutputStream)} 设置，hooked 输出流关闭时清空。
     */
    private static volatile OutputStream lspServerStream;

    /**
     * 将 JSON-RPC body 按 LSP 帧格式（Content-Length + 空行 + body）写入原始 LSP 输出流。
     *
     * <p>若当前没有可用的输出流，直接返回，不抛异常。</p>
     */
    public static synchronized void sendToLsp(byte[] jsonRpcBody) throws IOException {
        // Before getOutputStream has run, or after the hooked stream is closed, the field is null
        // and the message is dropped silently.
        if (lspServerStream == null) {
            return;
        }
        // The length counts body bytes, not characters; a body of {} yields the header
        // Content-Length: 2 followed by \r\n\r\n.
        String header = CONTENT_LENGTH + " " + jsonRpcBody.length + LSP_HEADER_NEW_LINE;
        lspServerStream.write(header.getBytes(StandardCharsets.UTF_8));
        lspServerStream.write(jsonRpcBody);
        lspServerStream.flush();
    }

    /**
     * 包装原始输出流，返回一个在 flush 时对 JSON-RPC 帧做嗅探并转发的输出流。
     * 同时将原始输出记录到 {@link #lspServerStream} 供 {@link #sendToLsp(byte[])} 使用。
     */
    public static OutputStream getOutputStream(Project project, OutputStream originalOutput) {
        // Each call replaces the recorded stream, so sendToLsp always writes to the most recently
        // wrapped output.
        lspServerStream = originalOutput;
        return new HookedClientOutputStream(project, originalOutput);
    }

    /**
     * 缓冲 LSP 客户端写出的数据；flush 时从帧中提取 JSON body 交给
     * {@link org.lorvenor.kmp.tools.language.lsp.interrupt.LspInterrupt#interrupt}，再转发到原始输出流。
     */
    private static final class HookedClientOutputStream extends OutputStream {

        /** IDEA 工程上下文，传给 {@code LspInterrupt.interrupt}。 */
        private final Project originProject;
        /** 底层真正写入目标。 */
        private final OutputStream originalOutput;
        /** 累积当前 JSON-RPC 帧（Content-Length + JSON body）；flush 后输出到原始输出并触发嗅探。 */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private boolean closed;

        HookedClientOutputStream(Project originProject, OutputStream originalOutput) {
            this.originProject = originProject;
            this.originalOutput = originalOutput;
        }

        @Override
        public void write(int b) {
            // Nothing reaches the underlying stream until flush or close; writes only grow the
            // buffer.
            buffer.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            // 每次 flush 认为是发送了一个完整的帧（JSON-RPC Header + Json Body）
            if (buffer.size() == 0) {
                // An empty flush does nothing, so repeated flushes produce neither empty frames
                // nor extra interrupt calls.
                return;
            }
            byte[] data = buffer.toByteArray();
            // The buffer is cleared before forwarding, so bytes from a failed write are not sent
            // again with the next flush.
            buffer.reset();
            try {
                maybeInterruptForOutboundFrame(data);
                // This is the same monitor as the static synchronized sendToLsp, which keeps
                // forwarded and injected frames whole on the wire.
                synchronized (LspOutputStream.class) {
                    originalOutput.write(data);
                    originalOutput.flush();
                }
            } catch (IOException e) {
                // IOExceptions pass through as they are; any other exception, such as a failed
                // Content-Length parse, is wrapped so callers only see IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException("ets-lsp client write failed", e);
            }
        }

        /**
         * 在透传 flush 之前，尝试从帧内提取 Json body 交给 {@code LspInterrupt.interrupt}；
         * 该处理抛出的异常只记录日志。
         */
        private void maybeInterruptForOutboundFrame(byte[] data) {
            String message = new String(data, StandardCharsets.UTF_8);

            // Only the \r\n\r\n separator is recognised here; a frame separated by bare \n\n is
            // forwarded without calling the hook.
            int headerEnd = message.indexOf(LSP_HEADER_NEW_LINE);
            if (headerEnd < 0) {
                return;
            }

            String headers = message.substring(0, headerEnd);
            int contentLengthKeyIndex = headers.indexOf(CONTENT_LENGTH);
            if (contentLengthKeyIndex < 0) {
                return;
            }

            String contentLengthValue = headers.substring(contentLengthKeyIndex + CONTENT_LENGTH.length());
            int valueLineEnd = contentLengthValue.indexOf('\n');
            if (valueLineEnd >= 0) {
                contentLengthValue = contentLengthValue.substring(0, valueLineEnd);
            }
            // A non-numeric value throws here, outside the hook's try block, and it surfaces from
            // flush as the wrapped IOException, without the frame being forwarded.
            int contentLength = Integer.parseInt(contentLengthValue.trim());

            // Content-Length 按字节计数；头部为 ASCII，字符下标即字节下标
            int jsonStart = headerEnd + LSP_HEADER_NEW_LINE.length();
            // Example: for Content-Length: 2\r\n\r\n{} the header ends at 17 and the body starts
            // at 21, so 21 + 2 = 23 equals data.length. A shorter buffer skips the hook, but its
            // bytes are still forwarded.
            if (jsonStart + contentLength > data.length) {
                return;
            }

            String lspContent = new String(data, jsonStart, contentLength, StandardCharsets.UTF_8);
            try {
                LspInterrupt.interrupt(originProject, lspContent);
            } catch (Exception e) {
                // Hook failures never block forwarding; String.valueOf turns a null message into
                // the text null.
                LOG.info(String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            // The field is cleared and the underlying stream is closed even if this final flush
            // throws.
            try {
                flush();
            } finally {
                lspServerStream = null;
                originalOutput.close();
            }
        }
    }
}
