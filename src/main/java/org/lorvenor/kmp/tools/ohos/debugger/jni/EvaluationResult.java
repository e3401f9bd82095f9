package org.lorvenor.kmp.tools.ohos.debugger.jni;

/**
 * Returned by evaluateExpression. The fields are public because callers also build failed results
 * themselves; native code fills them by name, so keep their names and types.
 */
public class EvaluationResult {
    public boolean success;
    public String errorMessage;
    // 结果类型名
    public String type;
    // 结果值（纯文本，如 "true"、"1"）
    public String value;
}
