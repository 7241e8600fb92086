/*
 * Builds a request that asks the security module for random data of a requested length between 1
 * and 256. The constructor validates the length. getCommand packs a short body into a frame made
 * of a two-byte length, HEAD, the body and END, and puts the bytes from getAuth in front of it.
 * getCommand1 returns the padded length without that framing, and getToken and getCommand2 return
 * empty arrays.
 */
package com.brineza.pboc.command;

public class Concrete_UI extends HSMCommandIC{

    private String ranLen;
    /**
     * 通用随机数生成
     *
     * @param ranLen 生成的随机数长度1-256
     */
    public Concrete_UI(String ranLen) throws Exception {
        CommandUtil.CheckDigit("" , ranLen ,1 ,3 );
        // The parsed value must lie in 1..256: for example, "300" fails the upper bound and "0"
        // fails the lower bound.
        if (Integer.valueOf(ranLen) < 1 || Integer.valueOf(ranLen) > 256 )
        {
            throw new Exception("");
        }else {
            this. ranLen = ranLen;
        }
    }
    public Concrete_UI(){}
    @Override
    public byte[] getCommand() {
        // The body has a fixed size of six bytes: two leading bytes, then ranLen padded by
        // paddingToByteArray into offsets 2 to 5.
        byte[] command = new byte[6];
        System.arraycopy("".getBytes(), 0, command, 0, 2);
        System.arraycopy(paddingToByteArray(ranLen,4),0, command, 2, 4);
        byte[] auth = getAuth();
        byte[] headPart1Len = new byte[2];
        // The length prefix counts HEAD plus the body, but not END or the two prefix bytes
        // themselves.
        headPart1Len = getCommandLength(HEAD.length() + command.length);

        byte[] commandPart1 = new byte[HEAD.length() + 2 + command.length + END.length()];
        System.arraycopy(headPart1Len, 0, commandPart1, 0, 2);
        System.arraycopy(HEAD.getBytes(), 0, commandPart1, 2, HEAD.length());
        System.arraycopy(command, 0, commandPart1, 2 + HEAD.length(), command.length);
        if (END.length() != 0) {
            // END is copied only when it is non-empty, because otherwise its slot has zero width.
            System.arraycopy(END.getBytes(), 0, commandPart1, HEAD.length() + 2 + command.length, END.length());
        }
        // The authorization bytes lead the result, so its length is auth.length plus the framed
        // command length.
        byte[] command1 = new byte[auth.length + commandPart1.length];
        System.arraycopy(auth,0, command1,0, auth.length);
        System.arraycopy(commandPart1,0, command1, auth.length, commandPart1.length);

        return command1;
    }

    @Override
    public byte[] getAuth() {
        return getAuth("GenRandomData");
    }

    @Override
    public byte[] getCommand1() {

        StringBuilder builder = new StringBuilder();
        builder.append("");
        builder.append(new String(paddingToByteArray(ranLen,4)));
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
}
