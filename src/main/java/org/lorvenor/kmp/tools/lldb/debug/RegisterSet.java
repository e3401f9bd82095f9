/*
 * Named group of registers, returned in lists by LldbDebugEngine.getRegisterSets.
 */
package org.lorvenor.kmp.tools.lldb.debug;

import java.util.List;

/** 描述一组寄存器。 */
public class RegisterSet {
    private String name;
    private List<Register> registers;

    public String getName() { return name;}
    public List<Register> getRegisters() { return registers; }
}
