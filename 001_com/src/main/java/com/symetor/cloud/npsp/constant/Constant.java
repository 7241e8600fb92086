/*
 * Collects shared constants: upload size limits in bytes, a field name for file names, ready-made
 * JSON error replies and request header names.
 */
package com.symetor.cloud.npsp.constant;

public class Constant {
    // 默认允许文件大小：1M
    public final static Long MAX_FILE = 1024 * 1024l;
    //限制请求的最大值：20M
    public final static Long LIMIT_MAX_FILE = 20 * 1024 * 1024l;
    // 字节流中文件名的字段
    public final static String FILE_CONSTANT = "fileNames";

    public final static String DOWN_LOAD_FILE = "99";
    // 最终识别信息结果：保存文件识别字段
    public final static String SUCCESS_INENTIFY = "000000000000";
    // 返回错误的报文格式
    public final static String ERROR_RETURN_MESSAGE = "{\"head\":{\"code\":\"ICR000000001\",\"message\":\"上传的图片对象不能为空！\"}}";
    public final static String OVER_MAX_LIMIT_MESSAGE = "{\"head\":{\"code\":\"ICR000000002\",\"message\":\"上传的图片大小已超过5M！\"}}";
    public final static String PARAMETER_ERROR_SEND_MESSAGE = "{\"head\":{\"code\":\"ICR000000003\",\"message\":\"参数异常！\"}}";
    public final static String ENCRYPTION_ERROR_MESSAGE = "{\"head\":{\"code\":\"ICR000000004\",\"message\":\"信息加密失败！\"}}";
    public final static String ERROR_CALLSERVICE_MESSAGE = "{\"head\":{\"code\":\"ICR000000005\",\"message\":\"技术中台服务不可用，请联系管理员！\"}}";
    public final static String AUTHORITY_ERROR_MESSAGE = "{\"head\":{\"code\":\"ICR000000006\",\"message\":\"动态口令生成失败，请联系管理员！\"}}";
    public final static String IDENTIFY_ERROR_MESSAGE = "{\"head\":{\"code\":\"ICR000000007\",\"message\":\"识别服务失败！\"}}";
    public final static String FILE_NOT_EXISTED_MESSAGE = "{\"head\":{\"code\":\"ICR000000008\",\"message\":\"待识别的文件不存在！\"}}";


    // 版本号
    public final static String VERSION_ID = "1.0.4";

    // 应用属性名
    public final static String BUSINESS_ID = "C-Business-Id";
    public final static String APP_ID = "C-App-Id";
    public final static String TENANCY_ID = "C-Tenancy-Id";
    public final static String DYNAMIC_PASSWORD = "C-Dynamic-Password";

}
