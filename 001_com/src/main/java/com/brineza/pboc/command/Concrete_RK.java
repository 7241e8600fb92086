/*
 * Validates card-factor, session-factor and MAC parameters in the constructor and builds an RK
 * command around a key token read with key type "E" under a DES or SM4 class id. The card-factor
 * block is written only when dvfNum is not "0". Inside that block, the session-factor data is
 * written only when sessionDvfNum is not "0". Fields for skipped blocks stay null and no builder
 * reads them. getCommand writes one buffer, while getCommand1, getToken and getCommand2 return the
 * same bytes in three pieces that join around one 0 byte.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 使用过程密钥计算MAC的指令生成(RK)
 */

public class Concrete_RK extends HSMCommandIC {


    /**
     * 加密算法标志，1：DES/3DES，2：SM4加密， 必需
     */
    private String algFlag;
    /**
     * 卡 dvf算法标识，值必为：1
     */
    private String dvfAlgFlag;
    private String nodeApp;
    private String nodeID;
    /**
     * The command header encodes this field through getKeyTypeCode, but both token lookups pass
     * the literal "E", so changing only the field would not change which token is read.
     */
    private String keyType = "E";
    /**
     * 卡密钥因子个数，取值0~3，必需
     */
    private String dvfNum;
    /**
     * 卡密钥因子，每个因子16位十六进制
     */
    private String dvfData;
    /**
     * 过程密钥因子个数，取值0或1
     */
    private String sessionDvfNum;
    /**
     * 过程密钥因子数据，十六进制，DES为16位，SM4为32位
     */
    private String sessionData;
    /**
     * MAC 计算标志，仅支持4
     */
    private String macFlag;
    /**
     * 初始化向量，十六进制，DES为8字节，SM4为16字节
     */
    private String IV;
    /**
     * 待计算 MAC 数据，十六进制，长度为macDataLen的两倍
     */
    private String macData;
    /**
     * 待计算 MAC 数据长度 以 4个长度ASCII码表示，取值为1~2048
     */
    private String macDataLen;
    /**
     * 过程密钥因子数据长度：00、08或16
     */
    private String sessionDataLen;

    public Concrete_RK(String nodeApp, String nodeID, String algFlag, String dvfAlgFlag, String dvfNum, String dvfData,
                       String sessionDvfNum, String sessionData, String macFlag, String IV,
                       String macDataLen, String macData) throws Exception {
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!algFlag.equals("1")) && (!algFlag.equals("2"))) {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;
        if (null == dvfAlgFlag) {
            throw new Exception("dvfAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // Any value other than "1" skips all later validation, including macFlag and the node
        // checks, and throws from the final else branch.
        if (dvfAlgFlag.equals("1")) {
            this.dvfAlgFlag = dvfAlgFlag;
            if (null == dvfNum) {
                throw new Exception("dvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            }
            if (!(dvfNum.equals("0") || dvfNum.equals("1") || dvfNum.equals("2") || dvfNum.equals("3"))) {
                throw new Exception("dvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + dvfNum);
            }
            this.dvfNum = dvfNum;
            // Hex length shared by the session data and the IV: algFlag "1" gives 16 characters (8
            // bytes), and "2" gives 32 characters (16 bytes).
            int dataLen = Integer.valueOf(algFlag) * 16;
            // With dvfNum "0", dvfData, sessionDvfNum and sessionData are neither checked nor
            // stored; this matches both builders, which skip that block in the same case.
            if (!dvfNum.equals("0")) {
                // Each card factor is 16 hex characters, so dvfNum "3" requires dvfData of exactly
                // 48 characters.
                int strLen = Integer.valueOf(dvfNum) * 16;
                CommandUtil.CheckHexStrLen("dvfData", dvfData, strLen);
                this.dvfData = dvfData;

                if (null == sessionDvfNum) {
                    throw new Exception("sessionDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
                }
                if ((!sessionDvfNum.equals("0")) && (!sessionDvfNum.equals("1"))) {
                    throw new Exception("sessionDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + sessionDvfNum);
                }
                this.sessionDvfNum = sessionDvfNum;

                if (sessionDvfNum.equals("1")) {
                    CommandUtil.CheckHexStrLen("sessionData", sessionData, dataLen);
                    this.sessionData = sessionData;

                    if (algFlag.equals("1")) {
                        sessionDataLen = "08";
                    } else {
                        sessionDataLen = "16";
                    }
                } else {
                    sessionDataLen = "00";
                }
            }

            if (null == macFlag) {
                throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            }
            if (macFlag.equals("4")) {
                this.macFlag = macFlag;
                CommandUtil.CheckHexStrLen("IV", IV, dataLen);
                // macDataLen is read as a decimal of 1 to 4 digits counting bytes, so macData must
                // have twice that many hex characters; for example, "0012" requires 24.
                CommandUtil.CheckDigit("macDataLen", macDataLen, 1, 4);
                CommandUtil.CheckHexStr("macData", macData);
                if (Integer.valueOf(macDataLen) > 2048) {
                    throw new Exception("macDataLen \u0221\u05b5\ufffd\ufffd\u03a7\u03aa1~2048");
                }
                if ((Integer.valueOf(macDataLen) * 2) != macData.length()) {
                    throw new Exception("macData \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aamacDataLen\ufffd\ufffd\u04e6\ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                }
                this.IV = IV;
                this.macDataLen = macDataLen;
                this.macData = macData;

            } else {
                throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + macFlag);
            }
        } else {
            throw new Exception("dvfAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + dvfAlgFlag);
        }

        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_RK(){}

    @Override
    public byte[] getCommand() {
        // classid follows algFlag, which also set the IV length, so a DES token comes with a
        // 16-character IV and an SM4 token with a 32-character IV.
        String classid = this.algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, "E", classid);
        return getCommandRK(keyToken);
    }
    private byte[] getCommandRK(byte[] keyToken){
        ByteBuffer buffer = ByteBuffer.allocate(9704);
        buffer.put("RK".getBytes());                    //commandID
        buffer.put(CommandUtil.getKeyTypeCode(this.keyType));       //keyTypeCode
        buffer.put((byte)0);                                  //delimter
        buffer.put(keyToken);                                    //keyToken
        buffer.put(this.dvfNum.getBytes());                 //dvfNum
        // Order inside the optional block: dvfAlgFlag, the factors, the two-digit session length,
        // and then "3" plus the session data only when a session factor was given.
        if( !this.dvfNum.equals("0") ) {
            buffer.put( this.dvfAlgFlag.getBytes() );                 //dvfAlgFlag
            buffer.put( this.dvfData.getBytes() );                 //dvfData
            buffer.put( this.sessionDataLen.getBytes() );
            if( !this.sessionDvfNum.equals("0") ) {
                buffer.put("3".getBytes());
                buffer.put( this.sessionData.getBytes() );
            }
        }
        buffer.put(this.macFlag.getBytes());                     //macFlag
        buffer.put(this.IV.getBytes());                               //IV
        buffer.put("2".getBytes());                                  //dataFormat
        // macDataLen goes through paddingToByteArray with width 4. getCommand2 decodes those same
        // bytes with the platform charset and encodes them again, so both paths send the same
        // length field.
        buffer.put(paddingToByteArray(this.macDataLen, 4));   //length
        buffer.put(this.macData.getBytes());

        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }
    @Override
    public byte[] getAuth() {
        // the auth name is limited to 20 characters
        String authName = "GenMACBySessionKey";
        // "GenMACBySessionKey" has 18 characters, so the 20-character cut does not apply and the
        // name is passed whole; the cut matters only if a longer name is placed here.
        return getAuth(nodeApp, authName.length() > 20 ? authName.substring(0, 20) : authName);
    }

    @Override
    public byte[] getCommand1() {
        // Returns "RK" plus the key type code, which are the bytes getCommandRK writes before the
        // 0 delimiter.
        StringBuilder sb = new StringBuilder();
        sb.append("RK");
        sb.append(new String(CommandUtil.getKeyTypeCode(this.keyType)));
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = this.algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.nodeApp, this.nodeID, "E", classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        // Matches getCommandRK field by field after the key token; for example, dvfNum "0" gives
        // "0" + "4" + IV + "2" + four-character length + macData.
        StringBuilder sb = new StringBuilder();
        sb.append(this.dvfNum);
        if( !this.dvfNum.equals("0") ) {
            sb.append(this.dvfAlgFlag);
            sb.append(this.dvfData);
            sb.append(this.sessionDataLen);
            if( !this.sessionDvfNum.equals("0") ) {
                sb.append("3");
                sb.append(this.sessionData);
            }
        }
        sb.append(this.macFlag);
        sb.append(this.IV);
        sb.append("2");
        sb.append(new String(paddingToByteArray(this.macDataLen, 4)));
        sb.append(this.macData);
        return sb.toString().getBytes();
    }

}
