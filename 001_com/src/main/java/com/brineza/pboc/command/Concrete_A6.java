/*
 * Validates an import of a ZMK-encrypted key, which the HSM re-encrypts under the LMK, and builds
 * its parts. The ZMK token is read with key type 2, in the class chosen by algFlag. getCommand1
 * holds the code, the algorithm digit and the key type code. getCommand2 holds the scheme from
 * CommandUtil.getKeyScheme, the key hex without its scheme letter, and the check value. wkNodeID,
 * storeFlag and winOpt are never stored.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * A6 将 ZMK 加密的密钥转为 LMK 加密
 * 令牌: ZMK; 响应: keyByLMK + 校验值(algFlag*16)
 */
public class Concrete_A6 extends HSMCommandIC {
    private String zmkNodeApp;
    private String zmkNodeID;
    private String wkNodeApp;
    private String keyType;
    private String keyByZmk;
    private String checkValue;
    private String algFlag;
    private final String zmkKeyType = "2";

    public Concrete_A6(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType,
                       String keyByZmk, String checkValue, String algFlag, String storeFlag, String winOpt) throws Exception {
        checkNotNull("zmkNodeApp", zmkNodeApp);
        checkNotNull("zmkNodeID", zmkNodeID);
        checkNotNull("wkNodeApp", wkNodeApp);
        checkNotNull("wkNodeID", wkNodeID);
        checkNotNull("storeFlag", storeFlag);
        Concrete_3G.checkAlgAndKeyType(algFlag, keyType);
        checkNotNull("keyByZmk", keyByZmk);
        // 带方案标识的密钥: 方案 + 16/32/48 位十六进制, 单倍长 DES 可不带方案
        String keyHex = keyByZmk.length() == 16 ? keyByZmk : keyByZmk.substring(1);
        CommandUtil.CheckHexStr("keyByZmk", keyHex);
        if (keyHex.length() != 16 && keyHex.length() != 32 && keyHex.length() != 48) {
            throw new Exception("keyByZmk length error: " + keyByZmk);
        }
        // The check value length follows algFlag: 16 hex characters for DES, 32 for SM4.
        CommandUtil.CheckHexStrLen("checkValue", checkValue, Integer.valueOf(algFlag) * 16);
        this.zmkNodeApp = zmkNodeApp;
        this.zmkNodeID = zmkNodeID;
        this.wkNodeApp = wkNodeApp;
        this.keyType = keyType;
        this.keyByZmk = keyByZmk;
        this.checkValue = checkValue;
        this.algFlag = algFlag;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("A6");
        sb.append(algFlag.equals("1") ? "1" : "7");
        sb.append(new String(CommandUtil.getKeyTypeCode(keyType)));
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? DES : SM4;
        return CommandUtil.readKeyToken(zmkNodeApp, zmkNodeID, zmkKeyType, classid);
    }

    @Override
    public byte[] getCommand2() {
        // The longest key and check value take 48 plus 32, so 80 bytes, which leaves 48 for the
        // scheme. flip and the copy return only what was written.
        ByteBuffer buffer = ByteBuffer.allocate(128);
        buffer.put(CommandUtil.getKeyScheme(algFlag, keyByZmk));
        buffer.put((keyByZmk.length() == 16 ? keyByZmk : keyByZmk.substring(1)).getBytes());
        buffer.put(checkValue.getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(zmkNodeApp, wkNodeApp, ImportSymKey);
    }
}
