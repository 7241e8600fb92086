/*
 * Defines the SM2 public key formats, each with an int code; isContains checks whether a code
 * belongs to any of them.
 */
package com.brineza.pboc.constant;

/**
 * SM2公钥格式枚举
 */

public enum Sm2PublicKeyFormatEnum {
	/** 长度=64 */
	FORMAT_64(1),
	/** DER公钥模式*/
	FORMAT_DER(2),
	/** 长度=68*/
	FORMAT_68(3),
	 ;

	private int value;
	
	Sm2PublicKeyFormatEnum(int value){
		this.value = value;
	}
	
	/**
	 * Scans values() linearly and returns true on the first format whose code equals the argument,
	 * otherwise false.
	 */
	public static boolean isContains(int value) {
		for (Sm2PublicKeyFormatEnum formatEnum : Sm2PublicKeyFormatEnum.values()) {
			if (formatEnum.value == value) {
				return true;
			}
		}
		return false;
	}
	
	public int getValue() {
		return this.value;
	}
}
