/*
 * Mutable bean for an image to upload: its file path and the form field name it is sent under.
 */
package com.symetor.cloud.npsp.entity;

/**
 * 图片信息：文件路径和上传时的表单字段名(flag)
 */
public class ImageInfo {

    private String filePath;

    private String flag;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
