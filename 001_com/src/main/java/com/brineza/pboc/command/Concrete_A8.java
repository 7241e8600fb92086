/*
 * Validates an export of a working key from under the LMK to under a ZMK, and builds its parts.
 * Both tokens are read in the same DES or SM4 class: the working key by its own keyType and the
 * ZMK by key type 2. They are joined with two zero bytes. getCommand1 holds the code, the
 * algorithm digit, the key type code and the scheme letter. getCommand2 is empty, and fields are
 * only read after the constructor.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * A8 将 LMK 下的工作密钥转为 ZMK 加密输出
 * 令牌: 工作密钥令牌 + 2字节0 + ZMK令牌(同 EA); 响应: keyByZMK + 校验值(algFlag*16)
 */
public class Concrete_A8 extends HSMCommandIC {
    private String zmkNodeApp;
    private String zmkNodeID;
    private String wkNodeApp;
    private String wkNodeID;
    private String keyType;
    private String algFlag;
    private String keyScheme;
    private final String zmkKeyType = "2";

    public Concrete_A8(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType,
                       String algFlag, String keyScheme) throws Exception {
        checkNotNull("zmkNodeApp", zmkNodeApp);
        checkNotNull("zmkNodeID", zmkNodeID);
        checkNotNull("wkNodeApp", wkNodeApp);
        checkNotNull("wkNodeID", wkNodeID);
        Concrete_3G.checkAlgAndKeyType(algFlag, keyType);
        // The length test is needed although it comes last. contains also accepts an empty string
        // or a run such as XU, and only the single-character rule refuses those. The null test
        // must stay first.
        if (null == keyScheme || !"ZXUYTS".contains(keyScheme) || keyScheme.length() != 1) {
            throw new Exception("keyScheme error: " + keyScheme);
        }
        this.zmkNodeApp = zmkNodeApp;
        this.zmkNodeID = zmkNodeID;
        this.wkNodeApp = wkNodeApp;
        this.wkNodeID = wkNodeID;
        this.keyType = keyType;
        this.algFlag = algFlag;
        this.keyScheme = keyScheme;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("A8");
        sb.append(algFlag.equals("1") ? "1" : "7");
        sb.append(new String(CommandUtil.getKeyTypeCode(keyType)));
        sb.append(keyScheme);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? DES : SM4;
        byte[] wkToken = CommandUtil.readKeyToken(wkNodeApp, wkNodeID, keyType, classid);
        byte[] zmkToken = CommandUtil.readKeyToken(zmkNodeApp, zmkNodeID, zmkKeyType, classid);
        // Exact size, so array() holds only wkToken, 0x00 0x00 and zmkToken.
        ByteBuffer buffer = ByteBuffer.allocate(wkToken.length + 2 + zmkToken.length);
        buffer.put(wkToken);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(zmkToken);
        return buffer.array();
    }

    @Override
    public byte[] getCommand2() {
        return new byte[0];
    }

    @Override
    public byte[] getAuth() {
        return getAuth(zmkNodeApp, wkNodeApp, ExportSymKey);
    }
}
