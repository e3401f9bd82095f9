/*
 * Read-only record of one disassembled instruction, returned in arrays by LLDBNativeWrapper's two
 * disassembly calls. Its getAddress value is a long, the same type runToAddress takes as its
 * target. isCurrent exposes the currentInstruction field under a different name.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

public class DisassemblyInstructionInfo {
    private long address;
    private String machineCode;
    private String mnemonic;
    private String operands;
    private String comment;
    private boolean currentInstruction;

    public long getAddress() {
        return address;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getOperands() {
        return operands;
    }

    public String getComment() {
        return comment;
    }

    public boolean isCurrent() {
        return currentInstruction;
    }
}
