/*
 * Turns a 2-, 4- or 8-byte array into a long, with byte order chosen from the JVM's native order
 * when the class loads. byte2long reads the shared dataEndtion string and passes the array to
 * byte2longBig or byte2longLittle. Both of those run the same length checks and differ only in
 * which byte gets the highest shift.
 */
package com.raltafen.jsdk.core.util;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ErrorCodeEnum;

import java.nio.ByteOrder;

public class DataUtil {
    /**
     * Holds the text of ByteOrder.nativeOrder(), which is BIG_ENDIAN or LITTLE_ENDIAN; it is a
     * public non-final static, so any assignment changes how every later byte2long call decodes.
     */
    public static String dataEndtion = ByteOrder.nativeOrder().toString();
    public static long byte2long(byte[] data) throws HSMException {
        long ret;
        // Any string other than the two names falls back to little-endian.
        switch (dataEndtion){
            case "BIG_ENDIAN":
                ret = byte2longBig(data);
                break;
            case "LITTLE_ENDIAN":
                ret = byte2longLittle(data);
                break;
            default:
                ret = byte2longLittle(data);
                break;
        }
        return ret;
    }
    public static long byte2longLittle(byte[] data) throws HSMException {
        long[] values = new long[8];
        long byteLen = data.length;
        // Arrays of 0 or 1 byte return 0 here before any decoding; a null array fails earlier with
        // NullPointerException on data.length.
        if(byteLen <= 1){
            return 0;
        }
        // Length 6 passes this check but matches no case below, so it reaches the throw at the
        // end.
        if(byteLen % 2 != 0 || byteLen > 8) {
            throw new HSMException(ErrorCodeEnum.E_PARAM_DATA_CONVERT);
        }
        for(int i=0;i <data.length;i++){
            // Masking with 0xff keeps each byte unsigned, so byte 0xFF becomes 255 rather than -1
            // before shifting.
            values[i] = data[i] & 0xff;
        }
        switch ((int)byteLen){
            case 0:
                return 0;
            case 1:
                return  values[0];
            case  2:
                // Lowest index is least significant: {0x01, 0x02} gives 0x0201 = 513.
                return values[0] | (values[1]<<8);
            case 4:
                return values[0]
                        | (values[1]<<8)
                        | (values[2]<<16)
                        | (values[3]<<24);
            case 8:
                return values[0]
                        | (values[1]<<8)
                        | (values[2]<<16)
                        | (values[3]<<24)
                        | (values[4]<<32)
                        | (values[5]<<40)
                        | (values[6]<<48)
                        | (values[7]<<56);
        }
        throw new HSMException(ErrorCodeEnum.E_PARAM_DATA_CONVERT);
    }
    public static long byte2longBig(byte[] data) throws HSMException {
        long[] values = new long[8];
        long byteLen = data.length;
        if(byteLen <= 1){
            return 0;
        }
        if(byteLen % 2 != 0 || byteLen > 8) {
            throw new HSMException(ErrorCodeEnum.E_PARAM_DATA_CONVERT);
        }
        for(int i=0;i <data.length;i++){
            values[i] = data[i] & 0xff;
        }
        switch ((int)byteLen){
            case 0:
                return 0;
            case 1:
                return  values[0];
            case  2:
                // Lowest index is most significant: {0x01, 0x02} gives 0x0102 = 258; with 8 bytes,
                // a first byte of 0x80 or more yields a negative long.
                return (values[0]<<8) | values[1];
            case 4:
                return (values[0]<<24)
                        | (values[1]<<16)
                        | (values[2]<<8)
                        | values[3];
            case 8:
                return (values[0]<<56)
                        | (values[1]<<48)
                        | (values[2]<<40)
                        | (values[3]<<32)
                        | (values[4]<<24)
                        | (values[5]<<16)
                        | (values[6]<<8)
                        | values[7];
        }
        throw new HSMException(ErrorCodeEnum.E_PARAM_DATA_CONVERT);
    }
}
