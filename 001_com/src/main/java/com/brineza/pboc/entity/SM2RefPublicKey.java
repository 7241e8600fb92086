/*
 * Holds an SM2 public key as a bit length plus fixed 64-byte X and Y buffers. SetValue fills them,
 * and getBytes packs them into a 68-byte block.
 */
package com.brineza.pboc.entity;

import com.brineza.pboc.command.CommandUtil;

/**
 * 
 * Description: SM2公钥引用文件
 * 
 */
public class SM2RefPublicKey {

	private final int SM2REF_MAX_LEN = 64;
	
	public int length;
	public int bits;
	private byte[] x = new byte[SM2REF_MAX_LEN];
	private byte[] y = new byte[SM2REF_MAX_LEN];
	
	public SM2RefPublicKey(){
		
	}
	
	/**
	 * 获取对象长度
	 * @return
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * 获取bits：公钥模长
	 * @return
	 */
	public int getBits() {
		return bits;
	}
	
	/**
	 * 获取公钥X
	 * @return
	 */
	public byte[] getX() {
		return x;
	}
	
	/**
	 * 获取公钥Y
	 * @return
	 */
	public byte[] getY() {
		return y;
	}
	
	/**
	 * 获取公钥对象bytes类型：4字节模长 + X前32字节 + Y前32字节
	 * @return
	 */
	public byte[] getBytes() {
		// Layout is 4 bytes of bits from CommandUtil.int2bytes, then the first 32 bytes of X at
		// offset 4 and the first 32 bytes of Y at offset 36; bytes 32 to 63 of each buffer are not
		// included.
		byte[] temp = new byte[4+32+32];
		byte[] bit = CommandUtil.int2bytes(bits);
		System.arraycopy(bit, 0, temp, 0, 4);
		System.arraycopy(x, 0, temp, 4, 32);
		System.arraycopy(y, 0, temp, 36, 32);
		return temp;
	}

	/**
	 * 描述:设置公钥值
	 * @param ModuleLen 公钥模长
	 * @param px 公钥x
	 * @param py 公钥y
	 * @return
	 */
	public int SetValue(int ModuleLen,byte[] px,byte[] py) {
		// length is set to 132 whatever the input sizes are, and the method returns 0 on every
		// path.
		length=132;
		bits=ModuleLen;
		// Coordinates of 64 bytes or more are cut to their first 64; shorter ones fill from index
		// 0 and leave the rest of the buffer as it was (zeros on a new object), e.g. a 32-byte px
		// fills x[0..31].
		if(px.length >= SM2REF_MAX_LEN){
			System.arraycopy(px, 0, x, 0, SM2REF_MAX_LEN);
		}else{
			System.arraycopy(px, 0, x, 0, px.length);
		}
		if(py.length >= SM2REF_MAX_LEN){
			System.arraycopy(py, 0, y, 0, SM2REF_MAX_LEN);
		}else{
			System.arraycopy(py, 0, y, 0, py.length);
		}
		return 0;
	}
}
