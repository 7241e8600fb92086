/*
 * Validates a request to generate a working key that comes back under both the LMK and a ZMK, and
 * builds its parts. The ZMK token is read by zmkNodeApp/zmkNodeID with key type 2, in the class
 * chosen by algFlag. getCommand1 holds the code, the algorithm digit (1 DES, 7 SM4), keyLen and
 * the three-character key type code. getCommand2 is empty. wkNodeID and storeFlag are only checked
 * for null, while wkNodeApp also goes into getAuth.
 */
package com.brineza.pboc.command;

/**
 * 3G 生成工作密钥, 以 LMK 和 ZMK 加密输出
 * 响应: keyByLMK(16*keyLen+1) + keyByZMK(16*keyLen+1) + 校验值
 */
public class Concrete_3G extends HSMCommandIC {
    private String zmkNodeApp;
    private String zmkNodeID;
    private String wkNodeApp;
    private String keyType;
    private String keyLen;
    private String algFlag;
    private final String zmkKeyType = "2";

    public Concrete_3G(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID, String keyType,
                       String keyLen, String storeFlag, String algFlag, String winOpt) throws Exception {
        checkNotNull("zmkNodeApp", zmkNodeApp);
        checkNotNull("zmkNodeID", zmkNodeID);
        checkNotNull("wkNodeApp", wkNodeApp);
        checkNotNull("wkNodeID", wkNodeID);
        checkNotNull("storeFlag", storeFlag);
        // Runs before keyLen is checked. A bad algFlag is reported first, and below this point
        // algFlag is known to be 1 or 2.
        checkAlgAndKeyType(algFlag, keyType);
        if (null == keyLen) {
            throw new Exception("keyLen is null");
        } else if (!keyLen.equals("1") && !keyLen.equals("2") && !keyLen.equals("3")) {
            throw new Exception("keyLen error: " + keyLen);
        }
        // SM4 密钥只有双倍长
        if (algFlag.equals("2") && !keyLen.equals("2")) {
            throw new Exception("algFlag 2 needs keyLen 2");
        }
        this.zmkNodeApp = zmkNodeApp;
        this.zmkNodeID = zmkNodeID;
        this.wkNodeApp = wkNodeApp;
        this.keyType = keyType;
        this.keyLen = keyLen;
        this.algFlag = algFlag;
    }

    /** algFlag 1 (DES) or 2 (SM4), keyType one of CommandUtil.getKeyTypeCode's codes */
    static void checkAlgAndKeyType(String algFlag, String keyType) throws Exception {
        if (null == algFlag || (!algFlag.equals("1") && !algFlag.equals("2"))) {
            throw new Exception("algFlag error: " + algFlag);
        }
        if (null == keyType || keyType.length() != 1 || new String(CommandUtil.getKeyTypeCode(keyType)).equals("FFF")) {
            throw new Exception("keyType error: " + keyType);
        }
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("3G");
        sb.append(algFlag.equals("1") ? "1" : "7");
        // Always 1, 2 or 3 here, and always 2 when algFlag is SM4.
        sb.append(keyLen);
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
        return new byte[0];
    }

    @Override
    public byte[] getAuth() {
        return getAuth(zmkNodeApp, wkNodeApp, GenSymKey);
    }
}
