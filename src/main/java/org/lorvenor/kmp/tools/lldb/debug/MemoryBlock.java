/*
 * Holds one readMemory result: the start address, the bytes, how many were read and an error text.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述从目标进程内存中读取到的一块字节数据。 */
public class MemoryBlock {
    private long address;
    private byte[] data;
    private int bytesRead;
    private String error;

    public long getAddress() { return address; }
    public byte[] getData() { return data; }
    public int getBytesRead() { return bytesRead; }
    public String getError() { return error; }
}
