/*
 * Converts between integers and byte arrays in both byte orders, and concatenates, slices and XORs
 * byte arrays. The LH methods put the most significant byte first and the HH methods put it last.
 * For bytes {0x12,0x34}, ByteLH2Short gives 0x1234 and ByteHH2Short gives 0x3412. Readers take an
 * index and read 2 or 4 bytes from it with no range checks beyond Java's own.
 */
package com.zenvora.ccbft.es.utils;

import java.util.Arrays;

/**
 * Array Util
 */
public class ArrayUtil
{
	public static short ByteLH2Short(byte[] in, int index)
	{
		return (short) (((in[index + 0] & 0xff) << 8) | (in[index + 1] & 0xff));
	}

	public static short ByteHH2Short(byte[] in, int index)
	{
		return (short) (((in[index + 0] & 0xff) << 0) | ((in[index + 1] & 0xff) << 8));
	}

	public static byte[] short2ByteLH(int n)
	{
		byte[] out = new byte[2];

		out[0] = (byte) ((n >> 8) & 0xff);
		out[1] = (byte) ((n >> 0) & 0xff);

		return out;
	}

	public static byte[] short2ByteHH(int n)
	{
		byte[] out = new byte[2];

		out[0] = (byte) ((n >> 0) & 0xff);
		out[1] = (byte) ((n >> 8) & 0xff);

		return out;
	}
	
	public static byte[] Int2ByteLH(int n)
	{
		byte[] out = new byte[4];

		out[3] = (byte) ((n >> 0) & 0xff);
		out[2] = (byte) ((n >> 8) & 0xff);
		out[1] = (byte) ((n >> 16) & 0xff);
		out[0] = (byte) ((n >> 24) & 0xff);

		return out;
	}

	public static int ByteLHToInt(byte[] in, int index)
	{
		return ((in[index + 0] & 0xff) << 24) |
				((in[index + 1] & 0xff) << 16) |
				((in[index + 2] & 0xff) << 8) |
				((in[index + 3] & 0xff));
	}


	public static byte[] Int2ByteHH(int n)
	{
		byte[] out = new byte[4];

		out[0] = (byte) ((n >> 0) & 0xff);
		out[1] = (byte) ((n >> 8) & 0xff);
		out[2] = (byte) ((n >> 16) & 0xff);
		out[3] = (byte) ((n >> 24) & 0xff);

		return out;
	}

	public static int  ByteHHToInt(byte[] in, int index)
	{
		return ((in[index + 0] & 0xff) << 0) |
				((in[index + 1] & 0xff) << 8) |
				((in[index + 2] & 0xff) << 16) |
				((in[index + 3] & 0xff) << 24);
	}

	/**
	 * Writes the least significant byte first, the same order as Int2ByteHH: 0x0102 becomes
	 * {0x02,0x01,0,0,0,0,0,0}.
	 */
	public static byte[]  LongToByte(long num)
	{
	    byte[]  bytes = new byte[8];

		for(int i=0; i<8; i++)
		{
			bytes[i] = (byte)(num>>(i*8)&0xff);
		}
		
		return bytes;
	}
  
	public static byte[] ByteToByteArray(int in)
	{
		byte[] out = new byte[1];
		out[0] = (byte) in;
		return out;
	}
	
	public static byte[] mergeByteArray(byte[]... args)
	{
		int length = 0;
		for(byte[] arg : args) length += arg.length;
		byte[] retVal = new byte[length];
		int offset = 0;
		for(byte[] arg : args)
		{
			System.arraycopy(arg, 0, retVal, offset, arg.length);
			offset += arg.length;
		}
		return retVal;
	}

	/**
	 * Returns a new array of length bytes copied from start; a range past the end of in throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] SubArray(byte[] in, int start, int length)
	{
		byte[] result = new byte[length];
		
		for(int i=0;i<length;i++)
		{
			result[i] = in[i + start];
		}
		
		return result;
	}
    /**
     * Returns true when the second range equals the first after one is added to its byte at offset
     * 1, so {0x80,0x05} matches {0x80,0x04}. len2 must be at least 2, and a byte of 0xFF wraps to
     * 0x00.
     */
    public static boolean compareCMD(byte[] indata1,int start1,int len1,byte[] indata2,int start2,int len2) {
        byte[]  tmpdata1 = new byte[len1];
        byte[]  tmpdata2 = new byte[len2];
        System.arraycopy(indata1, start1, tmpdata1, 0, len1);
        System.arraycopy(indata2, start2, tmpdata2, 0, len2);

        tmpdata2[1]++;

        if( Arrays.equals(tmpdata1, tmpdata2) )
            return true;
        else
            return false;
    }

    /**
     * The output has data's length and data2 repeats cyclically, so for lengths 5 and 2 the data2
     * indexes run 0,1,0,1,0. An empty data2 with non-empty data throws ArithmeticException from
     * the modulo.
     */
    public static byte[] bytesXorbytes(byte[] data,byte[] data2) {
		int len=data.length;
		int len2=data2.length;
		byte[] out=new byte[len];
		for(int i=0;i<len;i++)
		{
			out[i]=(byte)(data[i]^data2[i%len2]);
		}
		return out;
	}

	/**
	 * Unlike bytesXorbytes, the output takes the longer length and the shorter array repeats, so
	 * the result is the same whichever argument is longer.
	 */
	public static byte[] getBytesXor(byte[] data,byte[] data2)
	{
		int len=data.length;
		int len2=data2.length;
		byte[] temp = new byte[len];
		if(len<len2)
		{
			temp=new byte[len2];
			for(int i=0;i<len2;i++)
			{
				temp[i] = (byte) (data[i%len]^data2[i]);
			}
			return temp;
		}

		for(int i=0;i<len;i++)
		{
			temp[i] = (byte) (data[i]^data2[i%len2]);
		}
		return temp;
	}
}
