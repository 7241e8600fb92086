/*
 * Carries data for an SM3 hash request in a single piece. getCommand1 returns GM, the constant
 * "05", the length text and the data. getCommand, getToken and getCommand2 return empty arrays.
 * The constructor requires a length between 1 and 4096 whose value equals the data's character
 * count.
 */
package com.brineza.pboc.command;

/**
 * GM
 */
public class Concrete_GM extends HSMCommandIC {


    private  String dataLen;
    private  String data;

    public Concrete_GM(String dataLen, String data) throws Exception {
        if (null == dataLen) {
            throw new Exception("dataLen \ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }

        // Integer.valueOf throws NumberFormatException for non-numeric text; for example, dataLen
        // "3" with data "abc" passes.
        if(Integer.valueOf(dataLen)>=1&&Integer.valueOf(dataLen)<=4096){
            this.dataLen = dataLen;
        }else{
            throw new Exception("dataLen \ufffd\ufffd\u0221\u05b5\ufffd\ufffd\u03a7\u03aa\ufffd\ufffd1,4096\ufffd\ufffd");
        }

        if(null == data){
            throw new Exception("data \ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }else{
            if(data.length()!= Integer.valueOf(dataLen)){
                throw new Exception("data\ufffd\u0133\ufffd\ufffd\u0232\ufffd\ufffd\ufffd\ufffd\ufffddataLen\ufffd\ufffd\u05b5");
            }else{
                this.data = data;
            }
        }
    }

    public Concrete_GM() {

    }

    @Override
    public byte[] getCommand() {
        return "".getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth("GenSM3Hash");
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("GM");
        sb.append("05".toString());
        // dataLen is appended exactly as given, so "0003" and "3" both validate but produce
        // different frames.
        sb.append(dataLen);
        sb.append(data);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        return "".getBytes();
    }

    @Override
    public byte[] getCommand2() {
        return "".getBytes();
    }
}
