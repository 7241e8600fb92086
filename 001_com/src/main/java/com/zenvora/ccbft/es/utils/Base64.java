/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes such text back. Encoding
 * reads the input in 3-byte groups and writes 4 characters per group through encode_index.
 * Decoding maps each character through the 128-entry decode_index and rejects any 4-character
 * group with an entry whose bit 0x80 is set. It writes 3 bytes per group, then trims one byte for
 * each trailing '='.
 */
package com.zenvora.ccbft.es.utils;

import com.zenvora.ccbft.es.entity.DCSSecException;

import java.util.Arrays;

public class Base64
{
    private static final byte[] encode_index =
    {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '+', '/'
    };

    private static byte[] decode_index =
    {
        (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xe0,
        (byte)0xf0, (byte)0xff, (byte)0xff, (byte)0xf1, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
        (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
        (byte)0xff, (byte)0xff, (byte)0xe0, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
        (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x3e, (byte)0xff, (byte)0xf2, (byte)0xff, (byte)0x3f, (byte)0x34, (byte)0x35,
        (byte)0x36, (byte)0x37, (byte)0x38, (byte)0x39, (byte)0x3a, (byte)0x3b, (byte)0x3c, (byte)0x3d, (byte)0xff, (byte)0xff,
        (byte)0xff, (byte)0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04,
        (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x0c, (byte)0x0d, (byte)0x0e,
        (byte)0x0f, (byte)0x10, (byte)0x11, (byte)0x12, (byte)0x13, (byte)0x14, (byte)0x15, (byte)0x16, (byte)0x17, (byte)0x18,
        (byte)0x19, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0x1a, (byte)0x1b, (byte)0x1c,
        (byte)0x1d, (byte)0x1e, (byte)0x1f, (byte)0x20, (byte)0x21, (byte)0x22, (byte)0x23, (byte)0x24, (byte)0x25, (byte)0x26,
        (byte)0x27, (byte)0x28, (byte)0x29, (byte)0x2a, (byte)0x2b, (byte)0x2c, (byte)0x2d, (byte)0x2e, (byte)0x2f, (byte)0x30,
        (byte)0x31, (byte)0x32, (byte)0x33, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff
    };


    /**
     * Output length is 4*ceil(len/3). For example, 5 input bytes give 8 characters: the first
     * group is full and the second comes from the two-byte branch, ending in one '='. Empty input
     * yields an empty array.
     */
    public static byte[]  b64_encode(byte[]  data)
    {
        byte[]  out;

        int len =  data.length;
        int modulus = len%3;

        int j = 0;

        if(modulus==0) {
            out = new byte[4*len/3];
        }
        else
        {
            out = new byte[4 * (len / 3 + 1)];
        }


        // i counts the bytes still to encode, so data[len-i] is the first byte of the current
        // group.
        for(int i=len;i>0;i=i-3)
        {
            if(i>=3) {
                // The >>2 sign-extends negative bytes, and the 0x3f mask discards those extra
                // bits.
                out[j  ]= encode_index[(data[len-i] >> 2)&0x3f];
                out[j+1]= encode_index[((0x3&data[len-i])<<4) | ((0xf0&data[len-i+1])>>4)];
                out[j+2]= encode_index[((0x0f&data[len-i+1])<<2) | ((0xc0&data[len-i+2])>>6)];
                out[j+3]= encode_index[0x3f&data[len-i+2]];
            }
            else if(i==1) {
                out[j  ]= encode_index[((data[len - i]) >> 2)&0x3f];
                out[j+1]= encode_index[(0x3&(data[len -i ]))<<4];
                out[j+2]= '=';
                out[j+3]= '=';
            }
            else {// i==2

                out[j  ]= encode_index[((0xff&data[len-i]) >> 2)&0x3f];
                out[j+1]= encode_index[((0x3&(data[len -i ]))<<4) | ((0xf0&(data[len -i+1]))>>4)];
                out[j+2]= encode_index[(0xf&data[len -i+1])<<2];
                out[j+3]= '=';
            }

            j +=4;
        }

        return out;
    }


    public static byte[] b64_decode(byte[] data) throws DCSSecException
    {
        byte[] out;

        int j = 0;
        int len = data.length;

        // Sized to the input length, which is always enough since each 4 characters yield at most
        // 3 bytes; the final copy trims it to j.
        out = new byte[len];

        if(len%4 !=0) {
            throw  new DCSSecException("b64_decode input data length["+len+"] not multiple of 4 error.");
        }

        for(int i=0;i<len;i=i+4)
        {
            // Input bytes at or above 0x80 are negative as indexes, so they throw
            // ArrayIndexOutOfBoundsException before this check can reject them.
            if((decode_index[data[i]]&0x80)!=0 ||
                    (decode_index[data[i+1]]&0x80)!=0 ||
                    (decode_index[data[i+2]]&0x80)!=0 ||
                    (decode_index[data[i+3]]&0x80)!=0)
            {
                throw  new DCSSecException("b64_decode input data format error.");
            }


            // Each valid entry holds a 6-bit value. The byte casts drop bits shifted above bit 7,
            // so each output byte takes exactly 8 of the 24 bits in the group.
            out[j] =(byte) ((decode_index[data[i]]<<2)    | ((decode_index[data[i+1]]&0x30)>>4));
            out[j+1] =(byte)((decode_index[data[i+1]]<<4) | ((decode_index[data[i+2]]&0x3c)>>2));
            out[j+2] =(byte)(((decode_index[data[i+2]]&0x3)<<6) | (decode_index[data[i+3]]&0x3f));

            j+=3;
        }

        // Padding characters still produced bytes above, and each trailing '=' removes one, so 8
        // characters ending in '==' keep 6-2=4 bytes. The len > 0 test stops the scan on empty
        // input.
        while(len > 0 && data[--len]=='=')
        {
            j--;
        }

        return Arrays.copyOfRange(out, 0, j);
     }
}
