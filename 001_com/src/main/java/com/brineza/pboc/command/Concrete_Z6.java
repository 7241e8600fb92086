/*
 * Validates a MAC verification request and serializes it as a "Z6" command for a hardware security
 * module, using a key token of key type "3" under the DES or SM4 class. The constructor checks the
 * algorithm and mode flags, the IV length and that the stated data length matches the data.
 * getCommand builds the full message. getCommand1, getToken and getCommand2 return it split into
 * header, key token and the IV/length/data tail, leaving out the zero byte after the header.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class  Concrete_Z6 extends HSMCommandIC {
    // DES/SM4算法标识，1 DES 2 SM4
    private String algFlag;
    // MAC加密方式 1-CBC方式 2-ECB方式
    private String macFlag;
    // iv数据
    private String iv;
    // Mac运算数据
    private String macdata;
    // MAC正确值
    private String mac;
    private String nodeApp;
    private String nodeID;
    private final String keyType="3";

    public Concrete_Z6(String nodeApp, String nodeID, String algFlag, String macFlag, String iv, String macdatalen, String macdata, String mac, String serialNum) throws Exception {
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(algFlag.equals("1") || algFlag.equals("2"))) {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;
        if (null == macFlag) {
            throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(macFlag.equals("1") || macFlag.equals("2"))) {
            throw new Exception("macFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + macFlag);
        }
        this.macFlag = macFlag;
        if (null == iv) {
            throw new Exception("iv \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // The IV is given as 8 or 16 characters; getByteData widens it to 16 when it is
        // serialized.
        if (!(iv.length() == 8|| iv.length() == 16)) {
            throw new Exception("iv \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + iv);
        }
        this.iv = iv;
        CommandUtil.CheckDigit("macdatalen",macdatalen,1,4);
        // macdatalen counts bytes of hex text, so "5" requires a 10-character macdata.
        if (Integer.valueOf(macdatalen) * 2 != macdata.length()) {
            throw new Exception("macdatalen \u05b5\ufffd\ufffdmacdata \ufffd\ufffd\ufffd\u0232\ufffd\u04bb\ufffd\ufffd");
        }
        this.macdata = macdata;
        // The expected MAC is stored unchecked; serialization reads its first 16 hex characters.
        this.mac = mac;
        checkNotNull("nodeApp",nodeApp);
        checkNotNull("nodeID",nodeID);
        checkNotNull("serialNum",serialNum);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_Z6() {
    }
    @Override
    public byte[] getCommand() {
        ByteBuffer outbuf = ByteBuffer.allocate(4096);
        // The flag is inverted into the wire mode: CBC ("1") is sent as "0" and ECB ("2") as "1".
        String mode = macFlag.equals("1") ? "0" : "1";
        String classid=algFlag.equals("1") ? "DES" : "SM4";
        byte[] keytoken=CommandUtil.readKeyToken(nodeApp,nodeID,keyType,classid);
        int datalen = macdata.length() / 2;
        byte[] macStr=new byte[8];
        // Packs the 16-character hex MAC into 8 raw bytes, e.g. "0011223344556677" becomes 0x00
        // 0x11 … 0x77.
        DataConvert.str2Hex(this.mac.getBytes(),16,macStr);
        outbuf.put("Z6".getBytes());
        outbuf.put(macStr);
        outbuf.put("31".getBytes());
        outbuf.put(mode.getBytes());
        outbuf.put("1".getBytes());
        outbuf.put((byte) 0x0);
        outbuf.put(keytoken);
        outbuf.put(getByteData(iv,16));
        // The length field holds the data length in bytes, half the hex length, e.g. 5 for
        // "0102030405".
        outbuf.put(paddingToByteArray(datalen, 4));
        outbuf.put(macdata.getBytes());
        outbuf.flip();
        byte[] command = new byte[outbuf.limit()];
        outbuf.get(command);
        outbuf.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        // Requests authorization for the "VerifyMAC" operation under this node application.
        return getAuth(nodeApp, "VerifyMAC");
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb=new StringBuilder();
        byte[] macStr=new byte[8];
        DataConvert.str2Hex(this.mac.getBytes(),16,macStr);
        String mode = macFlag.equals("1") ? "0" : "1";
        // Same header as getCommand up to the zero byte; ISO-8859-1 keeps the raw MAC bytes intact
        // when they pass through the string.
        sb.append("Z6");sb.append(new String(macStr, StandardCharsets.ISO_8859_1));sb.append("31");sb.append(new String(mode));sb.append("1");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public byte[] getToken() {
        String classid=algFlag.equals("1") ? "DES" : "SM4";
        byte[] keytoken=CommandUtil.readKeyToken(nodeApp,nodeID,keyType,classid);
        return keytoken;
    }

    @Override
    public byte[] getCommand2() {
        int datalen = macdata.length() / 2;
        StringBuilder sb=new StringBuilder();
        // Carries the IV, the byte-length field and the hex data in the same order getCommand puts
        // them after the key token.
        sb.append(new String(getByteData(iv,16)));
        sb.append(new String(paddingToByteArray(datalen,4)));
        sb.append(macdata);
        return sb.toString().getBytes();
    }
}
