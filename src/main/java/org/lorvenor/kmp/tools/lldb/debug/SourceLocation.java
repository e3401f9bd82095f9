/*
 * Holds the file, 1-based line and column of a frame or breakpoint location, readable through
 * getters only.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述栈帧或断点位置对应的源码位置。 */
public class SourceLocation {
    private String file;   // 源文件路径
    private int line;      // 行号，从 1 开始
    private int column;    // 列号，0 表示未知

    public String getFile() { return file; }
    public int getLine() { return line; }
    public int getColumn() { return column; }
}
