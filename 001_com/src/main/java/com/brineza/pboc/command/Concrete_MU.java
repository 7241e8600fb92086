/*
 * Builds a MAC request whose format depends on algFlag: "1" produces an "MU" message and "2" an
 * "MM" message. The constructor rewrites dataBlock and macFlag into the codes each message
 * expects. getCommand reads the key token for keyType and the DES or SM4 class, then hands it to
 * getCommandMU or getCommand3C. Both lay out header, zero byte, token, IV, padded length and hex
 * data in the same order. getCommand1, getToken and getCommand2 supply those pieces separately,
 * and getAuth uses nodeApp with "GenMAC".
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_MU extends HSMCommandIC {
    private String dataBlock;
    private String nodeApp;
    private String nodeID;
    private String algFlag;
    private String macFlag;
    private String keyType = "3";
    private String iv;
    private String macDataLen;
    private String macdata;


    public Concrete_MU(String dataBlock, String nodeApp, String nodeID, String algFlag,
                       String macFlag, String keyType, String iv, String macDataLen,
                       String macdata) throws Exception {
        super();

        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!algFlag.equals("1") && !algFlag.equals("2")) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;
        this.dataBlock = dataBlock;
        // Gives the IV length in hex characters, 16 for algFlag "1" and 32 for "2", which the
        // CheckHexStrLen call further down enforces.
        int strLen = Integer.valueOf(algFlag) * 16;

        if (algFlag.equals("1")) {
            // For "MU" the caller's dataBlock collapses to two codes: "0" or "3" become "2", and
            // every other value, including "1" and "2", becomes "1". A null dataBlock throws here.
            if (dataBlock.equals("3") || dataBlock.equals("0")) {
                this.dataBlock = "2";
            } else {
                this.dataBlock = "1";
            }
            if (null == macFlag) {
                throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            } else if (!macFlag.equals("1") && !macFlag.equals("2")) {
                throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + macFlag);
            }
            // macFlag "1" is stored as "0" and "2" as "1", the values that go straight into the
            // message.
            this.macFlag = macFlag.equals("1") ? "0" : "1";
        } else {
            if (null == macFlag) {
                throw new Exception("macFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            } else if (!macFlag.equals("3")) {
                throw new Exception("algFlag\u03aa2\u02b1\ufffd\ufffdmacFlag \u05b5\u05bb\ufffd\ufffd\u03aa3");
            }
            this.macFlag = macFlag;
        }

        if (null == keyType) {
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!keyType.equals("3") && !keyType.equals("4")) {
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
        }
        // keyType "3" or "4" serves both the token lookup and, in the "MM" message, the key code
        // "1" or "2".
        this.keyType = keyType;

        CommandUtil.CheckDigit("macDataLen", macDataLen, 1, 4);
        CommandUtil.CheckHexStr("macData", macdata);
        // macDataLen counts bytes of hex data, so "16" requires 32 characters in macdata.
        if ((Integer.valueOf(macDataLen) * 2) != macdata.length()) {
            throw new Exception("macdatalen \u05b5\ufffd\ufffdmacdata \ufffd\ufffd\ufffd\u0232\ufffd\u04bb\ufffd\ufffd");
        }
        CommandUtil.CheckHexStrLen("iv", iv, strLen);

        this.iv = iv;
        this.macDataLen = macDataLen;
        this.macdata = macdata;
        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_MU() {
    }

    @Override
    public byte[] getCommand() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
        if (algFlag.equals("1")) {
            return getCommandMU(keyToken);
        } else {
            return getCommand3C(keyToken);
        }
    }

    private byte[] getCommandMU(byte[] keytoken) {
        // The header, token, IV, length field and hex data must fit in 9704 bytes, otherwise put
        // throws BufferOverflowException.
        ByteBuffer command = ByteBuffer.allocate(9704);
        command.put("MU".getBytes());
        command.put(dataBlock.getBytes());
        command.put("1".getBytes());
        command.put(macFlag.getBytes());
        command.put("1".getBytes());
        command.put((byte) 0x00);
        command.put(keytoken);
        command.put(iv.getBytes());
        command.put(paddingToByteArray(macDataLen, 4));
        // macdata is written as its hex characters as given, with no conversion step.
        command.put(macdata.getBytes());
        command.flip();
        byte[] command1 = new byte[command.limit()];
        command.get(command1);
        command.clear();
        return command1;
    }

    private byte[] getCommand3C(byte[] keytoken) {
        ByteBuffer command = ByteBuffer.allocate(9704);
        command.put("MM".getBytes());
        command.put(dataBlock.getBytes());
        // Key type "3" is written as "1" and "4" as "2", and the next two fields are fixed at "0"
        // and "1".
        command.put((keyType.equals("3") ? "1" : "2").getBytes());
        command.put("0".getBytes());
        command.put("1".getBytes());
        command.put((byte) 0x00);
        command.put(keytoken);
        command.put(iv.getBytes());
        command.put(paddingToByteArray(macDataLen, 4));
        command.put(macdata.getBytes());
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
        if (algFlag.equals("1")) {
            StringBuilder command = new StringBuilder();
            command.append("MU");
            command.append(dataBlock);
            command.append("1");
            command.append(macFlag);
            command.append("1");
            return command.toString().getBytes();
        } else {
            StringBuilder command = new StringBuilder();
            command.append("MM");
            command.append(dataBlock);
            command.append(keyType.equals("3") ? "1" : "2");
            command.append("0");
            command.append("1");

            return command.toString().getBytes();
        }
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        if (algFlag.equals("1")) {
            StringBuilder command = new StringBuilder();
            command.append(iv);
            command.append(new String(paddingToByteArray(macDataLen, 4)));
            command.append(macdata);
            return command.toString().getBytes();
        } else {
            StringBuilder command = new StringBuilder();
            // For algFlag "2" the IV is included here only when dataBlock is "2" or "3".
            if (dataBlock.equals("2") || dataBlock.equals("3")) {
                command.append(iv);
            }
            command.append(new String(paddingToByteArray(macDataLen, 4)));
            command.append(macdata);
            return command.toString().getBytes();
        }
    }
}
