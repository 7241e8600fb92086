/*
 * Assembles a MAC-generation request as raw bytes. The constructor validates the flags, the IV and
 * the MAC data. getCommand then writes a two-letter head chosen by algFlag, the mode fields, a key
 * token fetched through CommandUtil, an optional IV, a four-character length and the converted
 * data. getCommand1, getToken and getCommand2 return the same material split into header, token
 * and tail, but leave out the single 0x00 byte that getCommand places before the token. The
 * no-argument constructor leaves every field null, so the builders need the full constructor to
 * have run first.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_MS extends HSMCommandIC {
    private String dataBlock;
    private String nodeApp;
    private String nodeID;
    private String algFlag;
    private String macFlag;
    private final String keyType = "3";
    private String iv;
    private String macdata;

    public Concrete_MS(String dataBlock, String nodeApp, String nodeID, String algFlag,
                       String macFlag, String iv, String macdatalen, String macdata,
                       String serialNum) throws Exception {
        super();
        this.dataBlock = dataBlock;
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!algFlag.equals("1") && !algFlag.equals("2")) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;

        if (null == macFlag) {
            throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!macFlag.equals("1") && !macFlag.equals("2")) {
            throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + macFlag);
        }
        this.macFlag = macFlag;

        // dataBlock is stored without a check, and a null value fails at this equals call. Any
        // value other than "1" needs an IV of 8 or 16 characters; with "1" the iv field stays null
        // and no IV is written.
        if (!dataBlock.equals("1")) {
            if (null == iv) {
                throw new Exception("iv \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            } else  if (iv.length() != 8 && iv.length() != 16) {
                throw new Exception("iv \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + iv);
            }
            this.iv = iv;
        }
        CommandUtil.CheckDigit("macdatalen", macdatalen, 1, 4);
        CommandUtil.CheckHexStr("macdata", macdata);
        // macdatalen counts bytes and macdata is hex, so "20" requires exactly 40 characters;
        // Integer.valueOf relies on the digit check above.
        if ((Integer.valueOf(macdatalen) * 2) != macdata.length()) {
            throw new Exception("macdatalen \u05b5\ufffd\ufffdmacdata \ufffd\ufffd\ufffd\u0232\ufffd\u04bb\ufffd\ufffd");
        }
        this.macdata = macdata;

        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        checkNotNull("serialNum", serialNum);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_MS() {
    }


    @Override
    public byte[] getCommand() {
        // The message is written into a buffer of 8192 bytes plus room for the converted MAC data,
        // then trimmed to what was actually written.
        ByteBuffer command = ByteBuffer.allocate(8192 + macdata.length());
        // algFlag "1" selects head "MS" with a DES token and "2" selects "3C" with an SM4 token;
        // macFlag "1" maps to mode "0" and "2" to mode "1".
        String commandHead = algFlag.equals("1") ? "MS" : "3C";
        String mode = macFlag.equals("1") ? "0" : "1";
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keytoken = CommandUtil.readKeyToken(nodeApp, nodeID, "3", classid);
        // macdata长度按半字节转为4个字符
        int datalen = macdata.length() / 2;
        // Each nibble of datalen is added to '0', and four nibbles cover the largest four-digit
        // length, 9999. For 20 (0x0014) the bytes are '0','0','1','4', while a nibble of 10 to 15
        // gives ':' to '?' rather than a letter.
        byte len1 = (byte) (((datalen >> 12) & 0xF) + 0x30);
        byte len2 = (byte) (((datalen >> 8) & 0xF) + 0x30);
        byte len3 = (byte) (((datalen >> 4) & 0xF) + 0x30);
        byte len4 = (byte) (((datalen >> 0) & 0xF) + 0x30);
        // String转换macdata
        byte[] macData = new byte[datalen * 2];
        DataConvert.hex2Str(macdata.getBytes(), datalen, macData);
        command.put(commandHead.getBytes());
        command.put(dataBlock.getBytes());
        command.put("1".getBytes());
        command.put(mode.getBytes());
        command.put("1".getBytes());
        // The single zero byte sits between the fixed header fields and the key token.
        command.put((byte) 0x00);
        command.put(keytoken);
        if (!dataBlock.equals("1")) {
            command.put(getByteData(iv, 16));
        }
        byte[] bytes = {len1, len2, len3, len4};
        command.put(bytes);
        command.put(macData);
        // flip sets the limit to the bytes written so far, so command1 receives only the used part
        // of the oversized buffer.
        command.flip();
        byte[] command1 = new byte[command.limit()];
        command.get(command1);
        command.clear();
        return command1;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(nodeApp, "GenMAC");
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder command = new StringBuilder();
        String mode = macFlag.equals("1") ? "0" : "1";
        String commandHead = algFlag.equals("1") ? "MS" : "3C";
        command.append(commandHead);
        command.append(dataBlock);
        command.append("1");
        command.append(mode);
        command.append("1");
        return command.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keytoken = CommandUtil.readKeyToken(nodeApp, nodeID, "3", classid);
        return keytoken;
    }

    @Override
    public byte[] getCommand2() {
        StringBuilder command = new StringBuilder();
        // macdata长度按半字节转为4个字符
        int datalen = macdata.length() / 2;
        byte len1 = (byte) (((datalen >> 12) & 0xF) + 0x30);
        byte len2 = (byte) (((datalen >> 8) & 0xF) + 0x30);
        byte len3 = (byte) (((datalen >> 4) & 0xF) + 0x30);
        byte len4 = (byte) (((datalen >> 0) & 0xF) + 0x30);
        // String转换macdata
        byte[] macData = new byte[datalen * 2];
        DataConvert.hex2Str(macdata.getBytes(), datalen, macData);
        // Mirrors the tail of getCommand: the optional IV, then the four length characters, then
        // the converted data, each passed through a String in the default charset.
        if (!dataBlock.equals("1")) {
            command.append(new String(getByteData(iv, 16)));
        }
        byte[] bytes = {len1, len2, len3, len4};
        command.append(new String(bytes));
        command.append(new String(macData));
        return command.toString().getBytes();

    }

}
