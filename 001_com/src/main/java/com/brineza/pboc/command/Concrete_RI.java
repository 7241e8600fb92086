/*
 * Validates the inputs once in the constructor, then produces command bytes in two ways: as one
 * buffer from getCommand, or as the three pieces getCommand1, getToken and getCommand2, which give
 * the same bytes as getCommand when joined around a single 0 byte. algFlag "1" selects the RI
 * layout with a DES key token. algFlag "2" selects the 3S layout with an SM4 token; that layout
 * leaves out kmcKeyFlag and ends in "S" instead of "X". Every builder reads fields that only the
 * five-argument constructor sets, so an instance made with the no-argument constructor throws
 * NullPointerException on algFlag as soon as any builder is called.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_RI extends HSMCommandIC {

    /**
     * 加密算法标志，1：DES加密，2：SM4加密， 必需
     */
    private String algFlag;
    /**
     * KMC密钥标识，取值1、2、3，必需
     */
    private String kmcKeyFlag;
    /**
     * 应用标识 使用的密钥所在应用
     */
    private String nodeApp;
    /**
     * 加密密钥索引
     */
    private String nodeID;

    /**
     * Fixed key type passed to CommandUtil.readKeyToken together with the class id "DES" or "SM4";
     * no constructor argument can change it.
     */
    private String keyType = "E";
    /**
     * 生成密钥代码，由kmcKeyFlag决定
     */
    private String genKeyCode;
    /**
     * 卡密钥因子，DES为20位十六进制，SM4为32位十六进制
     */
    private String dvfData;

    public Concrete_RI(String nodeApp, String nodeID, String algFlag, String kmcKeyFlag, String dvfData) throws Exception {
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!algFlag.equals("1")) && (!algFlag.equals("2"))) {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;

        if (null == kmcKeyFlag) {
            throw new Exception("kmcKeyFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!kmcKeyFlag.equals("1")) && (!kmcKeyFlag.equals("2")) && (!kmcKeyFlag.equals("3"))) {
            throw new Exception("kmcKeyFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + kmcKeyFlag);
        }
        this.kmcKeyFlag = kmcKeyFlag;

        // Maps kmcKeyFlag to the code written near the end of the command: "1" gives "00A", "2"
        // gives "008", and "3" falls through to "00A".
        this.genKeyCode = (kmcKeyFlag.equals("1") ? "00A" : kmcKeyFlag.equals("2") ? "008" : "00A");

        if (algFlag.equals("1")) {
            CommandUtil.CheckHexStrLen("dvfData", dvfData, 20);
        } else {
            int dataLen = 32;
            CommandUtil.CheckHexStrLen("dvfData", dvfData, dataLen);
        }
        this.dvfData = dvfData;

        // The node arguments are checked last, so a bad algFlag, kmcKeyFlag or dvfData is reported
        // before a missing nodeApp or nodeID.
        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_RI(){

    }

    @Override
    public byte[] getCommand() {
        // The token lookup and the layout both depend on algFlag, so a DES token always goes into
        // RI and an SM4 token always goes into 3S.
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, this.keyType, classid);
        if (algFlag.equals("1")) {
            return getCommandRI(keyToken);
        } else {
            return getCommand3S(keyToken);
        }
    }

    private byte[] getCommandRI(byte[] keyToken) {
        // The 9704 bytes hold the fixed fields plus the key token; a token long enough to go past
        // that makes put throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(9704);
        buffer.put("RI".getBytes());
        buffer.put(this.kmcKeyFlag.getBytes());  //kmcKeyFlag
        // The key type code here is the literal "00A" in both layouts and does not depend on
        // genKeyCode, which is "008" when kmcKeyFlag is "2".
        buffer.put("00A".getBytes());           //keyTypeCode
        buffer.put((byte) 0);                        //delimter
        buffer.put(keyToken);                          //keyToken
        buffer.put("1".getBytes());              //header
        buffer.put(this.dvfData.getBytes());          //dvfdata
        buffer.put(this.genKeyCode.getBytes());       //genKeyCode
        buffer.put("X".getBytes());                 //end
        // flip sets the limit to the number of bytes written, so the returned array has exactly
        // the command length rather than 9704; the clear afterwards only resets the discarded
        // buffer.
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    private byte[] getCommand3S(byte[] keyToken) {
        ByteBuffer buffer = ByteBuffer.allocate(9704);
        buffer.put("3S".getBytes());
        buffer.put("00A".getBytes());
        buffer.put((byte) 0);
        buffer.put(keyToken);
        buffer.put("1".getBytes());
        buffer.put(this.dvfData.getBytes());
        buffer.put(this.genKeyCode.getBytes());
        buffer.put("S".getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(this.nodeApp, "KMCUpdate");
    }

    @Override
    public byte[] getCommand1() {
        // Returns the bytes written before the 0 delimiter, identical to the start of getCommandRI
        // or getCommand3S; for example, kmcKeyFlag "2" with DES gives "RI200A".
        if (algFlag.equals("1")) {
            StringBuilder sb = new StringBuilder();
            sb.append("RI");
            sb.append(this.kmcKeyFlag);
            sb.append("00A");
            return sb.toString().getBytes();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("3S");
            sb.append("00A");
            return sb.toString().getBytes();
        }
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, this.keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        // Returns the bytes written after the key token. For DES with kmcKeyFlag "1" and a
        // 20-digit factor this is "1" + factor + "00A" + "X", which is 25 characters.
        if (algFlag.equals("1")) {
            StringBuilder sb = new StringBuilder();
            sb.append("1");
            sb.append(this.dvfData);
            sb.append(this.genKeyCode);
            sb.append("X");
            return sb.toString().getBytes();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("1");
            sb.append(this.dvfData);
            sb.append(this.genKeyCode);
            sb.append("S");
            return sb.toString().getBytes();
        }
    }

}
