/*
 * Returned by getFrameVariablesPage; it pairs a totalCount with a variables array and stores the
 * array reference exactly as given.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

public class FrameVariablesPage {
    public final int totalCount;
    public final VariableInfo[] variables;

    public FrameVariablesPage(int totalCount, VariableInfo[] variables) {
        this.totalCount = totalCount;
        this.variables = variables;
    }
}
