/*
 * Prepares an RSA public-key encryption request. The constructor stores the padding mode, the node
 * pair that names the key, and the hex input together with its decoded byte count. getCommand1
 * emits the fixed mode, padding, message-type and key-format flags. getToken reads the RSA key
 * token for the node pair, and getCommand2 emits a four-byte length followed by the decoded input.
 * getCommand returns null.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_UK extends HSMCommandIC{

    private int inDataLen;
    private String inData;
    private String mode = "1";
    private String paddingMode;
    private String messageType = "0";
    private String pkFormat = "1";
    private String nodeApp;
    private String nodeID;

    /**
     * 公钥加密运算
     * @param paddingMode             填充方式
     */
    public Concrete_UK(String  paddingMode , String nodeApp , String nodeID , String inData) throws Exception
    {
        this.paddingMode = paddingMode;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        // The count comes from hex decoding, so "0A0B" gives 2, and getCommand2 sends this count
        // as its length field.
        int inDataByteLen = CommandUtil.hexString2Bytes(inData).length;
        if (null == inData)
        {
            throw new Exception("加密数据不能为空");
        }
        CommandUtil.CheckHexStr("data" , inData);
        this.inDataLen = inDataByteLen;
        this.inData = inData;

    }

    public Concrete_UK(){}
    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        // Each flag is a one-character string, so each adds a single byte. flip then limits the
        // copy to the bytes actually written into the 2048-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put("".getBytes());
        buffer.put(mode.getBytes());
        buffer.put(paddingMode.getBytes());
        buffer.put(messageType.getBytes());
        buffer.put(pkFormat.getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getToken() {

        byte keyHeadLen = 0x04;
        byte keyFromate = 0x00;
        return CommandUtil.readAsymKeyToken2("RSA" , "" , nodeApp , nodeID , keyHeadLen , keyFromate);
    }

    @Override
    public byte[] getCommand2() {

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(paddingToByteArray(inDataLen , 4));
        // A hex string of n characters decodes into n/2 bytes, so "A1B2" becomes two bytes, which
        // matches the inDataLen written just before.
        byte[] out = new byte[inData.length() / 2];
        DataConvert.str2Hex(inData.getBytes(), inData.length(), out);
        buffer.put(out);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;

    }

    @Override
    public byte[] getAuth() {
        // Authorization passes the RSA label as both arguments of the inherited getAsymAuth.
        return getAsymAuth("RSA", "RSA");
    }
}
