/*
 * Every override, from the full command to the split pieces, the token and the auth block, returns
 * a new zero-length byte array, so this command contributes no bytes.
 */
package com.brineza.pboc.command;

public class Concrete_QK extends HSMCommandIC {
    private String algType;
    private String keyType;
    private String data;

    @Override
    public byte[] getCommand() {
        return new byte[0];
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
        return new byte[0];
    }
}
