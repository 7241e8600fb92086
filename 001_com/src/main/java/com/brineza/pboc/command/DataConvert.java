/*
 * Converts between ASCII hex text and packed bytes. str2Hex packs two hex characters into each
 * output byte using char2Hex. hex2Str splits each byte into two upper-case hex characters using
 * hex2Char. Both write into a caller-supplied array and return 0 on success or -1 on bad input.
 */
package com.brineza.pboc.command;

public class DataConvert {
    /**
     * Maps one ASCII hex digit, upper or lower case, to its value 0–15, e.g. 'b' to 11, and any
     * other byte to -1.
     */
    public static int char2Hex(byte indata) {
        byte outdata;
        if (indata >= '0' && indata <= '9') {
            outdata = (byte) (indata - '0');
        }
        else if (indata >= 'A' && indata <= 'F') {
            outdata = (byte) ((indata - 'A') + 10);
        }
        else if (indata >= 'a' && indata <= 'f') {
            outdata = (byte) ((indata - 'a') + 10);
        }
        else {
            return -1;
        }

        return outdata & 0x0f;
    }

    /**
     * Maps a nibble to its ASCII digit or upper-case letter, e.g. 12 to 'C'.
     */
    public static int hex2Char(byte indata) {
        byte outdata;
        if (indata < 10) {
            outdata = (byte) (indata + '0');
        }
        else if (indata < 17) {
            outdata = (byte) ((indata + 'A') - 10);
        }
        else {
            return -1;
        }

        return outdata & 0xff;
    }

    public static int str2Hex(byte[] indata, int inlen, byte[] outdata) {
        int tmp1;
        int tmp2;

        // An odd length cannot form whole pairs and is rejected before anything is written.
        if ((inlen & 1) == 1) {
            return -1;
        }

        int n = 0;
        for (int i = 0; i < inlen / 2; i++) {
            tmp1 = char2Hex(indata[i * 2]);
            if (tmp1 < 0){
                return -1;
            }
            tmp2 = char2Hex(indata[i * 2 + 1]);
            if (tmp2 < 0){
                return -1;
            }
            // The first character of a pair is the high nibble, so "3F" becomes 0x3F; on an
            // invalid character the method returns -1 with earlier bytes already written.
            outdata[n++] = (byte) (((tmp1 << 4) & 0xF0) + (tmp2 & 0x0F));
        }

        return 0;
    }

    /**
     * Writes two characters per input byte, so outdata must hold 2 × inlen bytes; 0x3F becomes
     * '3', 'F'.
     */
    public static int hex2Str(byte[] indata, int inlen, byte[] outdata) {
        int tmp1;
        int tmp2;
        for (int i = 0; i < inlen; i++) {
            tmp1 = hex2Char((byte) ((indata[i] >> 4) & 0x0F));
            if (tmp1 < 0){
                return -1;
            }
            tmp2 = hex2Char((byte) (indata[i] & 0x0F));
            if (tmp2 < 0){
                return -1;
            }
            outdata[i * 2] = (byte) tmp1;
            outdata[i * 2 + 1] = (byte) tmp2;
        }
        return 0;
    }

}
