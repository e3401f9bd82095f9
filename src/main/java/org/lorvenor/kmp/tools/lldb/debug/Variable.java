/*
 * Describes one value returned by getVariables or getVariableChildren, or inside an EvalResult,
 * and valueType says which role it plays. Values form a tree that is walked one level at a time:
 * when hasChildren is set, passing variableId to getVariableChildren fetches the next level.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述 lldb 返回的变量、参数、寄存器或表达式结果。 */
public class Variable{
    private String name;
    private String type;
    private String value;
    private String summary;
    private long address;
    private ValueType valueType;
    private boolean hasChildren;
    private int numChildren;
    private boolean isInScope;
    private boolean valueChanged;   // 当前值是否与上一次停下来时的值不同
    private String variableId;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getValue() { return value; }
    public String getSummary() { return summary; }
    public long getAddress() { return address; }
    public ValueType getValueType() { return valueType; }
    public boolean hasChildren() { return hasChildren; }
    public int getNumChildren() { return numChildren; }
    public boolean isInScope() { return isInScope; }
    public boolean isValueChanged() { return valueChanged; }
    public String getVariableId() { return variableId; }
}
