/*
 * Cache value paired with its expiry Date. Both are final and set only by the constructor.
 */
package com.symetor.cloud.npsp.entity;

import java.util.Date;

/**
 * 缓存元素：值和过期时间
 */
public class Element {

    private final String value;

    private final Date expireDate;

    public Element(String value, Date expireDate) {
        this.value = value;
        this.expireDate = expireDate;
    }

    public String getValue() {
        return value;
    }

    public Date getExpireDate() {
        return expireDate;
    }
}
