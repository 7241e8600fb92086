/*
 * Validates an import of a key encrypted under an SM2 public key, which the HSM turns into an
 * LMK-encrypted key, and builds its parts. getCommand1 carries the scheme letter and the key type
 * code. getToken is the read token of the SM2 private key. getCommand2 is binary: a four-byte
 * length, the ciphertext, then the check-value flag. encNodeApp, encNodeID and winOpt are never
 * stored, so they do not enter the command.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 3S 用 SM2 私钥解密 SM2 公钥加密的密钥, 转为 LMK 加密输出
 * 令牌: SM2 私钥读令牌; 命令: 数据长度(4) + 密文(二进制) + 校验标志(1 校验所给校验值, 0 未给校验值)[+ 校验值]
 * hasTarget 为 true 时导入目标(encNodeApp/encNodeID)必须给出
 * 响应: 方案(1) + keyByLMK(S/X 32, Y 48, 其他 16) + 校验值(S 32, 其他 16)
 */
public class Concrete_3S extends HSMCommandIC {
    private String sm2NodeApp;
    private String sm2NodeID;
    private String keyScheme;
    private String keyType;
    private byte[] cipher;
    private String checkValue;

    public Concrete_3S(String sm2NodeApp, String sm2NodeID, String encNodeApp, String encNodeID, String keyScheme,
                       String keyType, String cipherEnc, String checkValue, boolean hasTarget, String winOpt) throws Exception {
        checkNotNull("sm2NodeApp", sm2NodeApp);
        checkNotNull("sm2NodeID", sm2NodeID);
        if (null == keyScheme || keyScheme.length() != 1 || !"ZXUYTS".contains(keyScheme)) {
            throw new Exception("keyScheme error: " + keyScheme);
        }
        if (null == keyType || keyType.length() != 1 || new String(CommandUtil.getKeyTypeCode(keyType)).equals("FFF")) {
            throw new Exception("keyType error: " + keyType);
        }
        CommandUtil.CheckHexStr("cipherEnc", cipherEnc);
        if (hasTarget) {
            checkNotNull("encNodeApp", encNodeApp);
            checkNotNull("encNodeID", encNodeID);
        }
        // A null or empty checkValue means none is given. Otherwise scheme S needs 32 hex
        // characters and every other scheme 16.
        if (checkValue != null && checkValue.length() > 0) {
            CommandUtil.CheckHexStrLen("checkValue", checkValue, keyScheme.equals("S") ? 32 : 16);
        }
        this.sm2NodeApp = sm2NodeApp;
        this.sm2NodeID = sm2NodeID;
        this.keyScheme = keyScheme;
        this.keyType = keyType;
        // Kept as bytes, because the ciphertext goes into the command in binary, not as hex text.
        this.cipher = CommandUtil.hexString2Bytes(cipherEnc);
        this.checkValue = checkValue;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        return ("3S" + keyScheme + new String(CommandUtil.getKeyTypeCode(keyType))).getBytes();
    }

    @Override
    public byte[] getToken() {
        return CommandUtil.readAsymKeyToken(SM2, PRIVATEKEY, sm2NodeApp, sm2NodeID);
    }

    @Override
    public byte[] getCommand2() {
        // The 40 spare bytes cover the 4-byte length, the flag and a check value of up to 32
        // characters (37 at most). flip and the copy then return only the bytes written.
        ByteBuffer buffer = ByteBuffer.allocate(cipher.length + 40);
        buffer.put(paddingToByteArray(cipher.length, 4));
        buffer.put(cipher);
        buffer.put((checkValue != null && checkValue.length() > 0 ? "1" + checkValue : "0").getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAsymAuth(SM2, ConvertWorkKeyandImport);
    }
}
