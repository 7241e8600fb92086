/*
 * Builds a "QM" request from a two-character HMAC code and a keyType padded to width three;
 * getCommand also appends the key text and frames the result through getCommandNotToken. The
 * constructor taking nodeApp and nodeID serves getToken's token lookup and getAuth. The
 * constructor taking key supplies the key that getCommand appends.
 */
package com.brineza.pboc.command;

/**
 * 说明： 产生HMAC
 * 输入参数：
 * 🌸 algFlag : "1" 读取 DES 密钥 Token，其他读取 SM4 密钥 Token
 * 🌸 hmacAlgFlag	: "1" 对应 "01"，其他对应 "02"
 * 🌸 nodeApp:节点类型
 * 🌸 nodeID:节点 ID
 * 🌸 keyType	:密钥类型
 * 🌸 key	:直接拼入报文的密钥
 */
public class Concrete_QM extends HSMCommandIC {
    private String algFlag;
    private String hmacAlgFlag;
    private String nodeApp;
    private String nodeID;
    private String keyType;
    private String key;

    public Concrete_QM(String algFlag, String hmacAlgFlag, String nodeApp, String nodeID, String keyType) {
        this.algFlag = algFlag;
        this.hmacAlgFlag = hmacAlgFlag;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        this.keyType = keyType;
    }

    public Concrete_QM(String algFlag, String hmacAlgFlag, String keyType, String key) {
        this.algFlag = algFlag;
        this.hmacAlgFlag = hmacAlgFlag;
        this.keyType = keyType;
        this.key = key;
    }

    @Override
    public byte[] getCommand() {
        StringBuilder command = new StringBuilder();
        command.append("QM");
        // Because the comparison starts from the literal, a null hmacAlgFlag yields "02" instead
        // of throwing.
        command.append("1".equals(hmacAlgFlag) ? "01" : "02");
        command.append(new String(paddingToByteArray(keyType, 3)));
        command.append(key);
        byte[] bytes = command.toString().getBytes();
        return getCommandNotToken(bytes);
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder command = new StringBuilder();
        command.append("QM");
        command.append("1".equals(hmacAlgFlag) ? "01" : "02");
        command.append(new String(paddingToByteArray(keyType, 3)));
        return command.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        // algFlag is dereferenced directly here, so it must not be null; "1" selects a DES token
        // and anything else an SM4 token.
        String classId = algFlag.equals("1")?"DES":"SM4";
        return CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classId);
    }

    @Override
    public byte[] getCommand2() {
        return new byte[0];
    }

    @Override
    public byte[] getAuth() {
        return getAuth(nodeApp, "GenHMAC");
    }

}
