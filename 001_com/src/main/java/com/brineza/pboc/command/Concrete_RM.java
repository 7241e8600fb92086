/*
 * Validates the inputs for a session-key request and builds the command around a key token read
 * for the caller's keyType. algFlag "1" uses the RM layout with a DES class id, and algFlag "2"
 * uses the 3U layout with an SM4 class id. The two layouts differ only in the command id and a
 * trailing "S" on 3U. An IV is carried only when algMode is "2"; with algMode "1" it stays null
 * and no builder reads it. getCommand returns one buffer, and getCommand1, getToken and
 * getCommand2 return the same bytes split before and after the 0 delimiter and the token.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 获取过程密钥的指令生成(“RM” DES or 3U SM4)
 */

public class Concrete_RM extends HSMCommandIC {

    private String nodeApp;
    private String nodeID;
    /**
     * 密钥类型，单个字符
     */
    private String keyType;

    /**
     * DES or SM4
     */
    private String algFlag;
    /**
     * 过程密钥类型，单个字符
     */
    private String sessionKeyType;
    private String algMode;
    /**
     * 过程密钥因子，32位
     */
    private String sessionData;
    /**
     * 算法模式为 2 时，该域存在，对于DES算法，IV长度位 8 个字节（即 16个十六进制），对于SM4算法，IV长度为 16 个字节（即 32 个十六进制）
     */
    private String IV;

    /**
     * The argument order differs from the other builders in this package: algFlag and keyType come
     * before nodeApp and nodeID, and sessionKeyType comes last.
     */
    public Concrete_RM(String algFlag, String keyType, String nodeApp, String nodeID, String algMode,
                       String sessionData, String IV, String sessionKeyType) throws Exception {

        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!algFlag.equals("1")) && (!algFlag.equals("2"))) {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;
        if (null == keyType) {
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // keyType and sessionKeyType are checked here only for a length of one character; no set
        // of allowed characters is checked before they reach CommandUtil.getKeyTypeCode.
        if(keyType.length() == 1){
            this.keyType = keyType;
        }else{
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
        }

        if (null == algMode) {
            throw new Exception("algMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!algMode.equals("1")) && (!algMode.equals("2"))) {
            throw new Exception("algMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algMode);
        }
        this.algMode = algMode;
        if (null == sessionData) {
            throw new Exception("sessionData \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // sessionData is checked only for a length of exactly 32 characters, for both DES and SM4;
        // unlike the IV, its content is not checked as hex here.
        if(sessionData.length() == 32) {
            this.sessionData = sessionData;
        }else{
            throw new Exception("sessionData \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + sessionData);
        }

        if(algMode.equals("2")){
            // The IV length follows algFlag: 16 hex characters for DES and 32 for SM4. With
            // algMode "1" the IV argument is ignored even when it is not null.
            int dataLen = Integer.valueOf(algFlag) * 16;
            CommandUtil.CheckHexStrLen("IV", IV, dataLen);
            this.IV = IV;
        }

        if (null == sessionKeyType) {
            throw new Exception("sessionKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if(sessionKeyType.length() == 1){
            this.sessionKeyType = sessionKeyType;
        }else{
            throw new Exception("sessionKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + sessionKeyType);
        }

        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_RM(){}

    @Override
    public byte[] getCommand() {
        String classid = this.algFlag.equals("1") ? "DES" : "SM4";
        // The token lookup uses the caller-supplied keyType, which is the same value encoded into
        // the header by getKeyTypeCode.
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, this.keyType, classid);
        if( this.algFlag.equals("1")) {
            return getCommandRM(keyToken);
        }else{
            return getCommand3U(keyToken);
        }

    }

    private byte[] getCommandRM(byte[] keyToken) {
        // Field order: header, 0 byte, token, algMode, the 32-character sessionData, the IV when
        // algMode is "2", and then the session key type code.
        ByteBuffer buffer = ByteBuffer.allocate(9704);
        buffer.put("RM".getBytes());                                    //commandID
        buffer.put(CommandUtil.getKeyTypeCode(this.keyType));           //keyTypeCode
        buffer.put((byte)0);                                            //delimter
        buffer.put(keyToken);                                           //keyToken
        buffer.put(this.algMode.getBytes());                            //algMode
        buffer.put(this.sessionData.getBytes());                        //sessionData
        if (this.algMode.equals("2")){
            buffer.put(this.IV.getBytes());                             //IV
        }
        buffer.put(CommandUtil.getKeyTypeCode(this.sessionKeyType));    //sessionKeyType
        buffer.flip();

        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
    private byte[] getCommand3U(byte[] keyToken) {
        ByteBuffer buffer = ByteBuffer.allocate(9704);
        buffer.put("3U".getBytes());
        buffer.put(CommandUtil.getKeyTypeCode(this.keyType));           //keyTypeCode
        buffer.put((byte)0);                                            //delimter
        buffer.put(keyToken);                                           //keyToken
        buffer.put(this.algMode.getBytes());                            //algMode
        buffer.put(this.sessionData.getBytes());                        //sessionData
        if (this.algMode.equals("2")){
            buffer.put(this.IV.getBytes());                             //IV
        }
        buffer.put(CommandUtil.getKeyTypeCode(this.sessionKeyType));    //sessionKeyType
        // The trailing "S" is the only byte that 3U adds to the RM layout.
        buffer.put("S".getBytes());
        buffer.flip();

        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(nodeApp, "GenSessionKey");
    }

    @Override
    public byte[] getCommand1() {
        // Returns the command id plus the key type code, matching the bytes before the delimiter
        // in getCommandRM or getCommand3U.
        if( this.algFlag.equals("1")) {
            StringBuilder sb = new StringBuilder();
            sb.append("RM");
            sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
            return sb.toString().getBytes();
        }else{
            StringBuilder sb = new StringBuilder();
            sb.append("3U");
            sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
            return sb.toString().getBytes();
        }
    }

    @Override
    public byte[] getToken() {
        String classid = this.algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, this.keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        // Returns the bytes after the token. For DES with algMode "1" this is "1" + the
        // 32-character sessionData + the session key type code; the SM4 branch adds "S" at the
        // end.
        if( this.algFlag.equals("1")) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.algMode);
            sb.append(this.sessionData);
            if (this.algMode.equals("2")){
                sb.append(IV);
            }
            sb.append(new String(CommandUtil.getKeyTypeCode(this.sessionKeyType)));
            return sb.toString().getBytes();
        }else{
            StringBuilder sb = new StringBuilder();
            sb.append(this.algMode);
            sb.append(this.sessionData);
            if (this.algMode.equals("2")){
                sb.append(IV);
            }
            sb.append(new String(CommandUtil.getKeyTypeCode(this.sessionKeyType)));
            sb.append("S");
            return sb.toString().getBytes();
        }
    }

}
