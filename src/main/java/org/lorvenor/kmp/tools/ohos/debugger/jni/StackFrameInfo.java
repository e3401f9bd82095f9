package org.lorvenor.kmp.tools.ohos.debugger.jni;

/**
 * One stack frame returned by getStackTrace and the event and thread previews; fields have no
 * setters and are filled natively by name, so keep their names and types.
 */
public class StackFrameInfo {
    // 栈帧序号（0 为栈顶）
    private int frameId;
    private long frameHandle;
    private String functionName;
    private String filePath;
    // 行号从 1 开始，无行信息时为 0
    private int line;
    private int column;
    public int getFrameId() { return frameId; }
    public long getFrameHandle() { return frameHandle; }
    public String getFunctionName() { return functionName; }
    public String getFilePath() { return filePath; }
    public int getLine() { return line; }
    public int getColumn() { return column; }
}
