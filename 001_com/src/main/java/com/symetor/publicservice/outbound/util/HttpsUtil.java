/*
 * Passes each POST overload on unchanged to HttpUtil with the same arguments, so https and http
 * requests share one code path, including timeouts, options and proxy handling.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.pojo.ResponseMessage;

import java.util.Map;

/**
 * HTTPS 版的 POST 发送，与 HttpUtil 的同名方法约定相同。HttpURLConnection 对 https 地址即为
 * HttpsURLConnection，证书按 JVM 默认的信任库校验。
 */
public class HttpsUtil {

    public static ResponseMessage sendPost(String url, String content, Map<String, String> headerMap, Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        return HttpUtil.sendPost(url, content, headerMap, options, proxyIp, proxyPort);
    }

    public static ResponseMessage sendPost(String url, byte[] content, Map<String, String> headerMap, Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        return HttpUtil.sendPost(url, content, headerMap, options, proxyIp, proxyPort);
    }

    /**
     * This overload, which has no headerMap, maps to HttpUtil's matching overload, not to the
     * header variant with null.
     */
    public static ResponseMessage sendPost(String url, byte[] content, Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        return HttpUtil.sendPost(url, content, options, proxyIp, proxyPort);
    }

}
