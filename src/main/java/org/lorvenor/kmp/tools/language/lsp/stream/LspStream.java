package org.lorvenor.kmp.tools.language.lsp.stream;

/**
 * The key has no trailing space, so readers trim the value that follows it.
 */
public class LspStream {

    /** LSP wire 帧中标识 body 字节数的关键字（区分大小写）。 */
    public static final String CONTENT_LENGTH = "Content-Length:";
    /** 头部与 body 之间的分隔符（仅 \n 换行）。 */
    public static final String LSP_HEADER_NEW_LINE_SIMPLE = "\n\n";
    /** 头部与 body 之间的分隔符（\r\n 换行，按 LSP 规范标准写法）。 */
    public static final String LSP_HEADER_NEW_LINE = "\r\n\r\n";
}
