/*
 * One register's name, its value as text, its size in bytes and the name of the set it belongs to.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述单个寄存器及其当前值。 */
public class Register {
    private String name;
    private String value;
    private int byteSize;
    private String setName;

    public String getName() { return name; }
    public String getValue() { return value; }
    public int getByteSize() { return byteSize; }
    public String getSetName() { return setName; }
}
