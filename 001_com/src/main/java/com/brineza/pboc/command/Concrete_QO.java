/*
 * Builds a "QO" request holding two length-prefixed byte blocks, context and then data, and frames
 * it through getCommandNotToken. getAuth uses nodeApp with "GenHMAC", and the split-piece methods
 * return empty arrays.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 说明： 计算HMAC码
 * 输入参数：
 * 🌸 context:
 * 🌸 data:
 * 🌸 nodeApp	:鉴权节点的类型
 * 🌸 nodeID:节点 ID
 */
public class Concrete_QO extends HSMCommandIC {
    private byte[] context;
    private byte[] data;
    private String nodeApp;
    private String nodeID;

    public Concrete_QO(byte[] context, byte[] data, String nodeApp, String nodeID) {
        this.context = context;
        this.data = data;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    @Override
    public byte[] getCommand() {
        // The head, both length fields, context and data must fit in 2408 bytes, otherwise put
        // throws BufferOverflowException.
        ByteBuffer command = ByteBuffer.allocate(2408);
        command.put("QO".getBytes());
        // The length field carries half the array size, so 32 bytes of context give 16, and an odd
        // size rounds down.
        command.put(paddingToByteArray(context.length/2, 4));
        // Echoes the block contents to standard output as text.
        System.out.println("context=["+new String(context)+"]");
        command.put(context);
        System.out.println("data=["+new String(data)+"]");
        command.put(paddingToByteArray(data.length/2, 4));
        command.put(data);
        command.flip();

        byte[] bytes = new byte[command.limit()];
        command.get(bytes);
        command.clear();

        return getCommandNotToken(bytes);
    }

    @Override
    public byte[] getCommand1() {
        return new byte[0];
    }

    @Override
    public byte[] getToken() {
        return new byte[0];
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
