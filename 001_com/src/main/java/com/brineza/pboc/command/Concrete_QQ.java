/*
 * Builds a "QQ" request with one block, context, preceded by half its length padded to width four.
 * It frames the request through getCommandNotToken; getAuth uses nodeApp with "GenHMAC", and the
 * other pieces are empty.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_QQ extends HSMCommandIC {

    private byte[] context;
    private String nodeApp;
    private String nodeID;

    public Concrete_QQ(byte[] context, String nodeApp, String nodeID) {
        this.context = context;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    @Override
    public byte[] getCommand() {
        // The head, the length field and context must fit in 2408 bytes, otherwise put throws
        // BufferOverflowException.
        ByteBuffer command = ByteBuffer.allocate(2408);
        command.put("QQ".getBytes());
        command.put(paddingToByteArray(context.length/2, 4));
        command.put(context);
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
