/*
 * Prepares an RSA request with fixed flags for mode 0, message type 0 and key format 2. The
 * constructor keeps the node identifiers only when they are non-null, checks that the input is
 * hex, and records its decoded byte length. getCommand1 yields the flag bytes, getToken yields the
 * RSA key token for the node pair, and getCommand2 yields the four-byte length plus the decoded
 * input. getCommand returns null.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_UM extends HSMCommandIC{
    private int inDataLen;
    private String inData;
    private String mode = "0";
    private String paddingMode;
    private String messageType = "0";
    private String pkFormat = "2";
    private String nodeApp;
    private String nodeID;

    public Concrete_UM(String paddingMode, String nodeApp, String nodeID, String inData) throws Exception {

        // A null node identifier leaves the field at its default null instead of failing
        // construction.
        if (null != nodeApp)
        {
            this.nodeApp = nodeApp;
        }
        if (null != nodeID)
        {
            this.nodeID = nodeID;
        }
        // The decoded length is what getCommand2 writes as its prefix: 256 hex characters give
        // 128.
        int inDataByteLen = CommandUtil.hexString2Bytes(inData).length;
        CommandUtil.CheckHexStr("data" , inData);

        this.inDataLen = inDataByteLen;
        this.inData = inData;
        this.paddingMode = paddingMode;
    }
    public Concrete_UM(){}
    @Override
    public byte[] getCommand() { return null; }

    @Override
    public byte[] getCommand1() {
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
        // The length field and the decoded input must fit in 2408 bytes, or put throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(2408);
        buffer.put(paddingToByteArray(inDataLen , 4));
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
        return getAsymAuth("RSA", "RSA");
    }
}
