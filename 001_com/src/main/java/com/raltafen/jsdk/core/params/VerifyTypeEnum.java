/*
 * The ordinals give the codes 0 and 1, so the order of the constants matters.
 */
package com.raltafen.jsdk.core.params;

/**
 * 验签数据的类型: PUB_KEY_4_VERIFY = 0 从公钥数据验证签名, CERT_4_VERIFY = 1 从证书验证签名.
 */
public enum VerifyTypeEnum {
    PUB_KEY_4_VERIFY,
    CERT_4_VERIFY
}
