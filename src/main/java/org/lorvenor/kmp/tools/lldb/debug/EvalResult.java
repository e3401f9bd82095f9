/*
 * Reports one evaluate call, where success decides whether result or error should be read.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述表达式执行后的结果。 */
public class EvalResult {
    private boolean success;   // 是否执行成功
    private String error;      // 错误信息
    private Variable result;   // 结果值

    public boolean isSuccess() {return success;}
    public String getError() { return error; }
    public Variable getResult() { return result; }
}
