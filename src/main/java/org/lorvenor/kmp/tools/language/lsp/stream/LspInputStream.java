package org.lorvenor.kmp.tools.language.lsp.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lorvenor.kmp.tools.language.lsp.interrupt.LspInterrupt;

/**
 * 包装 LSP 输入流：按帧解析 {@code Content-Length}，完整读取每条消息的 body 后交给
 * {@link LspInterrupt#mergeContent} 改写，再按改写后的长度重新输出 Content-Length 行与 body。
 *
 * <p>状态机请参见 {@link Step}；调用方只需使用 {@link #getInputStream(InputStream)} 包装原始输入流即可。</p>
 */
public class LspInputStream extends LspStream {

    /**
     * 状态机标记：在 {@link FramingInputStream#read()} 中表示“本轮不产出字节，
     * 需要继续走 {@link FramingInputStream#pumpFramingOnce()} 状态机”，用于和 -1 区分。
     */
    private static final int CONTINUE_LOOP = -2;

    /**
     * 状态机步骤。{@link FramingInputStream#read()} 循环推进步骤，
     * 直到产出一个字节或遇到流结束。
     */
    private enum Step {
        /** 初始状态：把字节直接 echo 给上游，同时累积到 headerBuffer 找 Content-Length 锚点。 */
        INIT,
        /** 正在累积 {@code Content-Length:} 后面的行，直到遇到空行确定长度。 */
        GET_CONTENT_LENGTH,
        /** 正在读取 content body，完整缓冲到 contentBuffer。 */
        GET_CONTENT_CONTENT,
        /** body 读完，由 LspInterrupt 改写 contentBuffer，并生成新的 Content-Length 行。 */
        PREPARE_WRITE_BACK,
        /** 正在输出重写后的 Content-Length 行。 */
        WRITE_CONTENT_LENGTH,
        /** 正在输出重写后的 content body。 */
        WRITE_CONTENT_CONTENT,
    }

    /**
     * 真正的 I/O 实现：每次 {@link #read()} 循环驱动状态机，直到返回一个字节给上游或返回 -1。
     *
     * <p>缓冲区的生命周期：
     * <ul>
     *   <li>{@code headerBuffer} 仅在 INIT 状态用于匹配 {@code Content-Length:} 子串锚点；</li>
     *   <li>{@code contentLengthBuffer} 在 GET_CONTENT_LENGTH 用于匹配头部结束标识（\n\n 或 \r\n\r\n），
     *       并在 PREPARE_WRITE_BACK 状态被复用来生成"重写后的 Content-Length 行"；</li>
     *   <li>{@code contentBuffer} 在 GET_CONTENT_CONTENT 用于暂存原始 body（需要整体读完才能修改），
     *       并在 PREPARE_WRITE_BACK 状态被复用为"重写后的 body"。</li>
     * </ul>
     *
     * 这些 buffer 在每条消息处理过程中都会被重置。
     */
    private static final class FramingInputStream extends InputStream {
        /** 原始输入流。只读这一条； {@link #close()} 也转发给它。 */
        private final InputStream originalInput;

        /** INIT 状态下累积的头字节，用于识别 {@code Content-Length:} 锚点。 */
        private final ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        /** GET_CONTENT_LENGTH 状态下累积的头部剩余字节，用于识别空行结束符；后续复用为重写后的 Content-Length 行。 */
        private final ByteArrayOutputStream contentLengthBuffer = new ByteArrayOutputStream();
        /** 重写后的 Content-Length 行的字节数。 */
        private int contentLengthBufferSize = 0;
        /** 重写后的 Content-Length 行尚未输出的字节数。 */
        private int contentLengthBufferRemainSize = 0;
        /** 暂存 body 原文以便改写；输出时与 {@link #bufferBytesTmp} 配合使用。 */
        private final ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
        /** 当前 body 字节长度（来自原始 Content-Length，或重写后改为新长度）。 */
        private int contentBufferSize = 0;
        /** body 改写后仍待输出的字节数。 */
        private int contentBufferRemainSize = 0;

        /**
         * The step cycles INIT → GET_CONTENT_LENGTH → GET_CONTENT_CONTENT → PREPARE_WRITE_BACK →
         * WRITE_CONTENT_LENGTH → WRITE_CONTENT_CONTENT and back to INIT, one full cycle per
         * message.
         */
        private Step step = Step.INIT;
        /** 临时字节缓冲：先存放 Content-Length 行，输出完后换成 body，被 write*() 读取驱动输出。 */
        private byte[] bufferBytesTmp;
        private boolean closed;

        FramingInputStream(InputStream originalInput) {
            this.originalInput = originalInput;
        }

        @Override
        public int read() throws IOException {
            int r;
            // CONTINUE_LOOP (-2) never leaves this loop. Callers only ever see a byte value 0..255
            // or -1.
            while ((r = pumpFramingOnce()) == CONTINUE_LOOP) {
                // 状态机继续推进，直到产出一个真正的字节 / -1
            }
            return r;
        }

        private int pumpFramingOnce() throws IOException {
            // 分步状态机。每一步至多产出一个字节。返回 CONTINUE_LOOP 告知外层需要重进 while。
            if (step == Step.INIT) {
                return pumpInit();
            } else if (step == Step.GET_CONTENT_LENGTH) {
                return pumpContentLengthHeader();
            } else if (step == Step.GET_CONTENT_CONTENT) {
                return pumpContentBody();
            } else if (step == Step.PREPARE_WRITE_BACK) {
                return prepareWriteBack();
            } else if (step == Step.WRITE_CONTENT_LENGTH) {
                return writeBufferedContentLength();
            } else if (step == Step.WRITE_CONTENT_CONTENT) {
                return writeBufferedContentBody();
            }
            return CONTINUE_LOOP;
        }

        /**
         * INIT：从原始流逐字节读取，同时累积到 {@code headerBuffer} 用于捕捉 {@code Content-Length:} 子串锚点。
         * 一旦命中，把锚点清掉，状态推进到 GET_CONTENT_LENGTH；期间所有原字节都透传给上游。
         */
        private int pumpInit() throws IOException {
            final int b = originalInput.read();
            // End of stream between messages ends the wrapped stream too.
            if (b == -1) {
                return -1;
            }
            headerBuffer.write(b);
            // The match is a case-sensitive suffix test on everything read since the last anchor.
            // The anchor bytes are already returned unchanged, so the key text reaches the caller
            // exactly as it arrived.
            if (headerBuffer.toString(StandardCharsets.UTF_8).endsWith(CONTENT_LENGTH)) {
                headerBuffer.reset();
                step = Step.GET_CONTENT_LENGTH;
            }
            // Every byte up to and including the anchor passes through untouched; only the value
            // after it is replaced.
            return b;
        }

        /**
         * GET_CONTENT_LENGTH：读取的字节不透传给上游，只累积到 {@code contentLengthBuffer}，
         * 直到遇到空行（{@code "\n\n"} 或 {@code "\r\n\r\n"}）。命中后解析长度，状态推进到 GET_CONTENT_CONTENT。
         */
        private int pumpContentLengthHeader() throws IOException {
            final int b = originalInput.read();
            // End of stream inside the header drops the length bytes gathered so far.
            if (b == -1) {
                return -1;
            }
            contentLengthBuffer.write(b);
            final String message = contentLengthBuffer.toString(StandardCharsets.UTF_8);
            if (endsWithHeaderTerminator(message)) {
                // The buffer holds e.g. " 123\r\n\r\n"; only its first line is parsed, which trims
                // to "123". Further header lines before the blank line are not parsed.
                contentBufferSize = Integer.parseInt(message.substring(0, message.indexOf('\n')).trim());
                // The buffer is emptied so PREPARE_WRITE_BACK can build the new length line in it
                // from scratch.
                contentLengthBuffer.reset();
                step = Step.GET_CONTENT_CONTENT;
            }
            // 锚点已由 pumpInit 透传；长度值不透传，之后在 PREPARE_WRITE_BACK 重新生成
            return CONTINUE_LOOP;
        }

        private static boolean endsWithHeaderTerminator(String message) {
            return message.endsWith(LSP_HEADER_NEW_LINE_SIMPLE)
                    || message.endsWith(LSP_HEADER_NEW_LINE);
        }

        /**
         * GET_CONTENT_CONTENT：一次性把剩余 body 字节读入 {@code contentBuffer}，
         * 每次最多读取 1000 字节。读完后状态推进到 PREPARE_WRITE_BACK。
         */
        private int pumpContentBody() throws IOException {
            // 一次性将剩余 body 读完缓冲，分批读取
            while (contentBufferSize > 1000) {
                // readNBytes blocks until it has the requested count or hits end of stream. At end
                // of stream it returns fewer bytes, and the buffered body is then shorter than
                // declared.
                contentBuffer.write(originalInput.readNBytes(1000));
                contentBufferSize -= 1000;
            }
            if (contentBufferSize > 0) {
                contentBuffer.write(originalInput.readNBytes(contentBufferSize));
                contentBufferSize = 0;
            }
            // A body of length 0 also comes here, with contentBuffer empty.
            step = Step.PREPARE_WRITE_BACK;
            return CONTINUE_LOOP;
        }

        /**
         * PREPARE_WRITE_BACK：核心改写逻辑。
         * <ol>
         *   <li>{@link LspInterrupt#mergeContent} 改写 contentBuffer 中的 body；</li>
         *   <li>按新 body 长度重新生成 Content-Length 行，写入 contentLengthBuffer；</li>
         *   <li>把 Content-Length 行放进 bufferBytesTmp，等待 WRITE_CONTENT_LENGTH 阶段输出。</li>
         * </ol>
         */
        private int prepareWriteBack() throws IOException {
            // Whatever contentBuffer holds after this call is what gets counted and sent.
            LspInterrupt.mergeContent(contentBuffer);
            // Both counters get the byte length of the rewritten body, not the original
            // Content-Length.
            contentBufferRemainSize = contentBufferSize = contentBuffer.size();
            // A leading space is needed because the original space after the colon was swallowed
            // with the length. For a 42-byte body the line is " 42\n\n", 5 bytes, and it always
            // ends with "\n\n" even when the input used "\r\n\r\n".
            contentLengthBuffer.write((" " + contentBufferRemainSize)
                    .getBytes(StandardCharsets.UTF_8));
            contentLengthBuffer.write(LSP_HEADER_NEW_LINE_SIMPLE.getBytes(StandardCharsets.UTF_8));
            contentLengthBufferRemainSize = contentLengthBufferSize = contentLengthBuffer.size();

            // bufferBytesTmp 接管新的 Content-Length 行（尚未写到输出）
            bufferBytesTmp = contentLengthBuffer.toByteArray();
            // Emptied so the next message's header starts from an empty buffer.
            contentLengthBuffer.reset();

            step = Step.WRITE_CONTENT_LENGTH;
            return CONTINUE_LOOP;
        }

        /**
         * WRITE_CONTENT_LENGTH：先把新 Content-Length 行（空格 + 新长度 + {@code LSP_HEADER_NEW_LINE_SIMPLE}）
         * 返回给上游；写完后把 {@link #bufferBytesTmp} 换成 content 本身，切状态到 WRITE_CONTENT_CONTENT。
         */
        private int writeBufferedContentLength() {
            if (contentLengthBufferRemainSize > 0) {
                // idx 从 0 开始随剩余字节数减少而递增
                int idx = contentLengthBufferSize - contentLengthBufferRemainSize;
                contentLengthBufferRemainSize--;
                // Masking keeps bytes at or above 0x80 positive, so they cannot be mistaken for -1
                // or CONTINUE_LOOP.
                return bufferBytesTmp[idx] & 0xFF;
            }
            // Content-Length 行已输出完，把 bufferBytesTmp 换成 contentBuffer 的字节（content 本身）
            bufferBytesTmp = contentBuffer.toByteArray();
            // contentBuffer must be empty before the next message's body is appended to it.
            contentBuffer.reset();
            step = Step.WRITE_CONTENT_CONTENT;
            return CONTINUE_LOOP;
        }

        /**
         * WRITE_CONTENT_CONTENT：逐字节把改写后的 content body 返回给上游；用完清空 bufferBytesTmp，
         * 切回 INIT，准备处理下一个 LSP 消息。
         */
        private int writeBufferedContentBody() {
            if (contentBufferRemainSize > 0) {
                int idx = contentBufferSize - contentBufferRemainSize;
                contentBufferRemainSize--;
                return bufferBytesTmp[idx] & 0xFF;
            }
            bufferBytesTmp = null;
            // headerBuffer was already cleared at the last anchor match, so the next message is
            // scanned from a clean buffer.
            step = Step.INIT;
            return CONTINUE_LOOP;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A non-positive length returns 0 without reading or changing state.
            if (len <= 0) {
                return 0;
            }
            // 可批量复制的状态机路径
            if (canBulkCopyFromContentBuffer(len)) {
                return bulkCopyFromContentBuffer(b, off, len);
            }
            // 慢路径：其余阶段逐字节走 read()
            return readSlowPath(b, off, len);
        }

        private boolean canBulkCopyFromContentBuffer(int len) {
            return step == Step.WRITE_CONTENT_CONTENT && contentBufferRemainSize >= len;
        }

        private int bulkCopyFromContentBuffer(byte[] b, int off, int len) {
            int idx = contentBufferSize - contentBufferRemainSize;
            // Same index rule as writeBufferedContentBody; remaining falls by len instead of by
            // one.
            System.arraycopy(bufferBytesTmp, idx, b, off, len);
            contentBufferRemainSize -= len;
            return len;
        }

        private int readSlowPath(byte[] b, int off, int len) throws IOException {
            // This keeps calling read() until len bytes are filled or the current message has been
            // fully returned, so it does not wait on the source for the next message.
            for (int i = 0; i < len; i++) {
                if (i > 0 && step == Step.WRITE_CONTENT_CONTENT && contentBufferRemainSize == 0) {
                    return i;
                }
                int byteRead = read();
                if (byteRead == -1) {
                    // 尚未读到任何字节就遇到 EOF：标准 read 契约返回 -1；否则返回已读数
                    return i == 0 ? -1 : i;
                }
                b[off + i] = (byte) byteRead;
            }
            return len;
        }

        @Override
        public void close() throws IOException {
            // Repeated close calls reach the original stream only once.
            if (closed) {
                return;
            }
            closed = true;
            // 把 close 转发给原始输入
            originalInput.close();
        }
    }

    /**
     * 包装原始输入流，返回一个按帧改写消息内容的输入流。
     */
    public static InputStream getInputStream(InputStream originalInput) {
        // Each call gets its own state machine starting in INIT; the streams share no state.
        return new FramingInputStream(originalInput);
    }
}
