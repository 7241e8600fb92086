/*
 * Computes a request signature with an HMAC keyed by appSecret. The String overload only encodes
 * the body as UTF-8 and delegates, so both overloads give the same result for the same text.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.enumeration.SignatureEnum;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 请求签名：HMAC-SHA1，密钥为 appSecret，签名原文为 uri、流水号、动态口令各占一行后接报文体字节，
 * 结果base64编码。报文体为加密前的明文。
 */
public class SignatureUtil {

    public static String signature(String uri, String appSecret, String businessId, String body, String dynamicPwd,
                                   Map<String, String> requestHeader) throws Exception {
        // A null body signs the same as an empty one: only the three header lines reach the MAC.
        return signature(uri, appSecret, businessId, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8),
                dynamicPwd, requestHeader);
    }

    public static String signature(String uri, String appSecret, String businessId, byte[] body, String dynamicPwd,
                                   Map<String, String> requestHeader) throws Exception {
        String algorithm = SignatureEnum.HMAC_SHA1.getCode();
        Mac mac = Mac.getInstance(algorithm);
        // The same algorithm name serves both the Mac and the key spec. A null appSecret throws
        // NullPointerException here.
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), algorithm));
        // The newline after dynamicPwd is part of the signed text. A null uri, businessId or
        // dynamicPwd is concatenated as the text "null".
        mac.update((uri + "\n" + businessId + "\n" + dynamicPwd + "\n").getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            mac.update(body);
        }
        return Base64.encodeBase64String(mac.doFinal());
    }
}
