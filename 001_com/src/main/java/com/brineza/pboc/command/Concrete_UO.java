/*
 * Builds a fixed request that takes no constructor input. getCommand1 concatenates constant
 * fields, and getCommand wraps them through getCommandNotToken.
 */
package com.brineza.pboc.command;

public class Concrete_UO extends HSMCommandIC{

    public Concrete_UO()
    {

    }

    @Override
    public byte[] getCommand() {
        return getCommandNotToken(getCommand1());
    }

    @Override
    public byte[] getCommand1() {
        // Every field is a constant, so every call returns the same bytes.
        StringBuilder builder = new StringBuilder();
        builder.append("");
        builder.append("0256");
        builder.append("3");
        builder.append("99");
        return builder.toString().getBytes();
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
        return getAuth("");
    }


}
