/*
 * Builds the PIN pad key generation request under the GS head from RSA and protection parameters.
 * getCommand and getCommand1 produce the same field sequence, one through a ByteBuffer and one
 * through a StringBuilder. getToken and getCommand2 return empty arrays. The constructor turns the
 * caller's "1"/"2" choices for protection mode and padding mode into the "0"/"1" codes written to
 * the frame. Lengths, keys and the IV are stored without checks.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * GS：生成 PIN PAD 密钥命令
 */
public class Concrete_GS extends HSMCommandIC {

    private String rsaPriKeyLen;
    private String proAlgMode;

    private String rsaPadMode;
    private String rsaPriKey;
    private String proKeyLen;
    private String proKeyByRsa;
    private String keyLen;
    /**
     * Constant key index, written right after the padding mode in both builders.
     */
    private final String keyIndex = "99";
    private String IV;


    public Concrete_GS(String rsaPriKeyLen, String rsaPriKey, String rsaPadMode, String proKeyLen, String proKeyByRsa, String nodeApp, String nodeID, String algFlag, String keyLen, String proAlgMode, String IV) throws Exception {
        this.rsaPriKeyLen = rsaPriKeyLen;
        if (null == proAlgMode) {
            throw new Exception("proAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!proAlgMode.equals("1") && !proAlgMode.equals("2")) {
            throw new Exception("proAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + proAlgMode);
        }
        // Input "1" becomes "0" and "2" becomes "1"; the builders test the mapped value, so the IV
        // is written only when the caller passed "2".
        this.proAlgMode = proAlgMode.equals("1") ? "0" : "1";



        if (null == rsaPadMode) {
            throw new Exception("rsaPadMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }

        if (!rsaPadMode.equals("1") && !rsaPadMode.equals("2")) {
            throw new Exception("rsaPadMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + rsaPadMode);
        }
        // Padding mode uses the same mapping: "1" is sent as "0" and "2" as "1".
        this.rsaPadMode = rsaPadMode.equals("1") ? "0" : "1";


        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!algFlag.equals("1") && !algFlag.equals("2")) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }


        this.keyLen = keyLen;
        this.rsaPriKey = rsaPriKey;
        this.proKeyLen = proKeyLen;
        this.proKeyByRsa = proKeyByRsa;
        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeApp);
        this.IV = IV;
    }

    public Concrete_GS() {
    }

    @Override
    public byte[] getCommand() {
        // Field order is GS, padding mode, key index, key length, protection mode, the IV for mode
        // "1" only, private key length, private key, protected key length and protected key. A
        // frame over 2048 bytes raises BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put("GS".getBytes());
        buffer.put(rsaPadMode.getBytes());

        buffer.put(keyIndex.getBytes());
        buffer.put(keyLen.getBytes());
        buffer.put(proAlgMode.getBytes());
        // With mode "1" and a null IV, IV.getBytes throws NullPointerException.
        if (proAlgMode.equals("1")) {
            buffer.put(IV.getBytes());
        }
        buffer.put(rsaPriKeyLen.getBytes());
        buffer.put(rsaPriKey.getBytes());
        buffer.put(proKeyLen.getBytes());
        buffer.put(proKeyByRsa.getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth("CSSS_GenPINPADKey");
    }


    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("GS");
        sb.append(rsaPadMode);
        sb.append(keyIndex);
        sb.append(keyLen);
        sb.append(proAlgMode);
        // For non-null fields the two builders give the same bytes only while this condition
        // matches the one in getCommand.
        if (proAlgMode.equals("1")) {
            sb.append(IV);
        }
        sb.append(rsaPriKeyLen);
        sb.append(rsaPriKey);
        sb.append(proKeyLen);
        sb.append(proKeyByRsa);


        return sb.toString().getBytes();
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
