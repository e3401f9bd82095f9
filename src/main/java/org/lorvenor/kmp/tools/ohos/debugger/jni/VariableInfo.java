/*
 * Holds one variable as the debugger reports it: name, displayed value, type, child info, a
 * numeric handle and an address string. Values are read through getters only.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

/**
 * 变量信息
 */
public class VariableInfo {
    private String name;
    private String value;
    // 变量类型
    private String type;
    // 是否有子变量
    private boolean hasChildren;
    // 子变量数量
    private int childCount;
    // 值句柄
    private long valueHandle;
    // 内存地址
    private String address;
    public String getName() { return name; }
    public String getValue() { return value; }
    public String getType() { return type; }
    /**
     * Named getHasChildren, so bean introspection sees a property called hasChildren.
     */
    public boolean getHasChildren() { return hasChildren; }
    public int getChildCount() { return childCount; }
    public long getValueHandle() { return valueHandle; }
    public String getAddress() { return address; }
}
