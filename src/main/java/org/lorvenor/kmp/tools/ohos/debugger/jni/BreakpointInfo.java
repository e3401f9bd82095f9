/*
 * Read-only result of a breakpoint request, returned by LLDBNativeWrapper.setBreakpoint. It has no
 * constructor or setters, so no Java code in this class assigns its fields.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

public class BreakpointInfo {
    private int breakpointId;
    private boolean valid;
    private int locationCount;
    private String errorMessage;

    public int getBreakpointId() {
        return breakpointId;
    }

    public boolean isValid() {
        return valid;
    }

    public int getLocationCount() {
        return locationCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
