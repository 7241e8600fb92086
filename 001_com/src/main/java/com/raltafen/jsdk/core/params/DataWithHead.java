/*
 * Holds output bytes together with file header bytes, and both arrays are stored and returned by
 * reference, not copied.
 */
package com.raltafen.jsdk.core.params;

import java.util.Arrays;

/***
 * 带文件头的数据类
 *
 */
public class DataWithHead {
    private byte[] pOutData;
    private byte[] FileHeaderData;

    public byte[] getpOutData() {
        return pOutData;
    }

    public void setpOutData(byte[] pOutData) {
        this.pOutData = pOutData;
    }

    public byte[] getFileHeaderData() {
        return FileHeaderData;
    }

    public void setFileHeaderData(byte[] fileHeaderData) {
        FileHeaderData = fileHeaderData;
    }

    public DataWithHead(byte[] pOutData, byte[] fileHeaderData) {
        this.pOutData = pOutData;
        FileHeaderData = fileHeaderData;
    }

    /**
     * Prints every byte of both arrays under the label BasicFileStorageData, so the string grows
     * with the data, and a null array prints as "null".
     */
    @Override
    public String toString() {
        return "BasicFileStorageData{" +
                "pOutDta=" + Arrays.toString(pOutData) +
                ", FileHeaderData=" + Arrays.toString(FileHeaderData) +
                '}';
    }
}
