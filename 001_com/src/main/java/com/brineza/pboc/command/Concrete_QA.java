/*
 * Builds a PIN request headed "QA". The constructor turns encDecFlag into "0" or "1" and validates
 * the account number and PIN. getCommand writes the head, the flag and the two length-prefixed
 * values, wraps them in the parent's HEAD and END with a two-byte length, and puts the auth block
 * in front. getCommand2 lays out a separate block from the inPin and outPin fields and the two
 * 12-byte pan arrays, and getToken returns an empty array.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_QA extends HSMCommandIC {
    private String encDecFlag;
    private String inAlgFlag;
    private String outAlgFlag;
    private String inAccNum;
    private String pin;
    private String inKeyNodeApp;
    private String inPinFormat;
    private String outPinFormat;
    private byte[] pan1 = new byte[12];
    private byte[] pan2 = new byte[12];
    private String inPinBlockLen;
    private String inPinBlock;

    public Concrete_QA(String encDecFlag, String inAccNum, String pin) throws Exception {
        super();
        if (null == encDecFlag) {
            throw new Exception("encDecFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!encDecFlag.equals("1") && !encDecFlag.equals("2")) {
            throw new Exception("encDecFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + encDecFlag);
        }
        // Input "1" is stored as "0" and "2" as "1". The raw flag then picks the PIN rule: 4 to 12
        // digits for "1", exactly 16 hex characters for "2".
        this.encDecFlag = encDecFlag.equals("1") ? "0" : "1";

        CommandUtil.CheckDigit("inAccNum", inAccNum, 13, 19);

        if (encDecFlag.equals("1")) {
            CommandUtil.CheckDigit("pin", pin, 4, 12);
        } else {
            CommandUtil.CheckHexStrLen("pin", pin, 16);
        }

        this.inAccNum = inAccNum;
        this.pin = pin;
    }

    public Concrete_QA() {
    }


    @Override
    public byte[] getCommand() {
        // There are seven fixed bytes: "QA" (2), the flag (1), the account length (2) and the PIN
        // length (2). A 16-digit account and a 6-digit PIN give 29 bytes.
        byte[] command = new byte[7 + inAccNum.length() + pin.length()];
        // The account check keeps the length between 13 and 19, so accLen is always two
        // characters.
        String accLen = inAccNum.length() + "";
        String pinLen = pin.length() + "";
        int offset = 0;
        // Pads a one-digit length, so 6 becomes "06" while 16 stays "16".
        if (pin.length() < 10) {
            pinLen = "0" + pinLen;
        }
        System.arraycopy("QA".getBytes(), 0, command, offset, 2);
        offset += 2;
        System.arraycopy(encDecFlag.getBytes(), 0, command, offset, 1);
        offset += 1;
        System.arraycopy(accLen.getBytes(), 0, command, offset, 2);
        offset += 2;
        System.arraycopy(inAccNum.getBytes(), 0, command, offset, inAccNum.length());
        offset += inAccNum.length();
        System.arraycopy(pinLen.getBytes(), 0, command, offset, 2);
        offset += 2;
        System.arraycopy(pin.getBytes(), 0, command, offset, pin.length());

        // 设置 head、end
        byte[] auth = getAuth();
        byte[] headPart1len = new byte[2];
        // The two-byte length covers HEAD and the command body, but not itself or END.
        headPart1len = getCommandLength(HEAD.length() + command.length);
        byte[] commandPart1 = new byte[HEAD.length() + 2 + command.length + END.length()];
        int offsets = 0;
        System.arraycopy(headPart1len, 0, commandPart1, offsets, 2);
        offsets += 2;
        System.arraycopy(HEAD.getBytes(), 0, commandPart1, offsets, HEAD.length());
        offsets += HEAD.length();
        System.arraycopy(command, 0, commandPart1, offsets, command.length);
        offsets += command.length;
        // commandPart1 already reserves END.length() bytes, so an empty END simply adds nothing.
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, commandPart1, offsets, END.length());
        }
        byte[] command1 = new byte[auth.length + commandPart1.length];
        offsets = 0;
        System.arraycopy(auth, 0, command1, offsets, auth.length);
        offsets += auth.length;
        // 命令体
        System.arraycopy(commandPart1, 0, command1, offsets, commandPart1.length);
        return command1;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(inKeyNodeApp, "SoftConvertPIN");
    }

    @Override
    public byte[] getCommand1() {
        return "QA".getBytes();
    }

    @Override
    public byte[] getToken() {
        return new byte[0];
    }

    @Override
    public byte[] getCommand2() {
        ByteBuffer command = ByteBuffer.allocate(2048);
        // Field order is the block length padded to width two, the input format, the input block,
        // the first 12-byte pan, the output format and the second 12-byte pan.
        command.put(paddingToByteArray(inPinBlockLen, 2));
        command.put(inPinFormat.getBytes());
        command.put(inPinBlock.getBytes());
        command.put(pan1);
        command.put(outPinFormat.getBytes());
        command.put(pan2);
        command.flip();
        byte[] command1 = new byte[command.limit()];
        command.get(command1);
        command.clear();
        return command1;
    }
}
