/*
 * Bean for one file part of a multipart upload: the form field name, the file name and the raw
 * bytes. The byte array is kept as given and not copied.
 */
package com.symetor.publicservice.outbound.pojo;

/**
 * multipart/form-data 中的一个文件部分：字段名、文件名和文件内容
 */
public class MultipartPojo {

    private String multipartKey;

    private String fileName;

    private byte[] fileBytes;

    public String getMultipartKey() {
        return multipartKey;
    }

    public void setMultipartKey(String multipartKey) {
        this.multipartKey = multipartKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }
}
