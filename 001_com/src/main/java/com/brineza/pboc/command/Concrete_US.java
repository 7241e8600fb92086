/*
 * Prepares an asymmetric-key request that carries signature bytes and hex data. The key is
 * supplied either as raw public-key bytes or located by index or by node identifiers. The
 * constructors validate their inputs to different degrees. getCommand puts two leading fields
 * before getCommand2 and wraps the result through getCommandNotToken, so it uses neither
 * getCommand1 nor getToken. getCommand2 emits the optional public key, the decoded signature, the
 * optional user flag with its length, and the data with its length.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_US extends HSMCommandIC{

    private String signData;      //签名数据
    private String data;
    private String nodeApp;       // publicKey = null时 传送
    private String nodeID;        // publicKey = null时 传送
    private String userFlag;
    private String hashFlag;
    private String keyIndex;
    private byte[]  publicKey;
    private String keyPwd;

    /**
     * The node identifiers may be null only when publicKey is given. Data and signature are always
     * required. The hash flag decides whether data must decode to 32 bytes or whether a user flag
     * must be present.
     */
    public Concrete_US(String keyIndex, String nodeApp , String nodeID , String data , String signData , String userFlag , String hashFlag , byte[] publicKey ) throws Exception {
        if (null == nodeApp && null == publicKey)
            throw new Exception("");
        if (null == nodeID && null == publicKey)
            throw new Exception("");
        if (null == data)
            throw new Exception("");
        if (null == signData)
            throw new Exception("");
        if (hashFlag.equals("")) {
            if (data.length() / 2 != 32) {
                throw new Exception("");
            }
        } else if (null == userFlag || "".equals(userFlag)) {
            throw new Exception("");
        }
        CommandUtil.CheckHexStr("" ,data );
        this.keyIndex = keyIndex;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        this.data = data;
        this.signData = signData;
        this.userFlag = userFlag;
        this.hashFlag = hashFlag;
        this.publicKey = publicKey;
    }


    /**
     * This form stores its arguments without any checks, so invalid or null values surface only
     * when the command is built.
     */
    public Concrete_US(String data , String signData , String userFlag , String hashFlag , byte[] publicKey)
    {
        this.data = data;
        this.signData = signData;
        this.userFlag = userFlag;
        this.hashFlag = hashFlag;
        this.publicKey = publicKey;

    }


    /**
     * This form requires data and a signature, but it accepts null node identifiers and key and
     * does not check that data is hex.
     */
    public Concrete_US(String nodeApp , String nodeID , String data , String signData , String userFlag , String hashFlag , byte[] publicKey) throws Exception {
        if (null == data)
            throw new Exception("");
        if (null == signData)
            throw new Exception("");
        if (hashFlag.equals("")) {
            if (data.length() / 2 != 32) {
                throw new Exception("");
            }
        } else if (null == userFlag || "".equals(userFlag)) {
            throw new Exception("");
        }
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        this.data = data;
        this.signData = signData;
        this.userFlag = userFlag;
        this.hashFlag = hashFlag;
        this.publicKey = publicKey;
    }

    public Concrete_US(){}
    @Override
    public byte[] getCommand() {

        // The 4816-byte buffer leaves room for the two leading fields plus the whole of
        // getCommand2, which is itself built in a 2408-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(4816);
        buffer.put("".getBytes());
        buffer.put("".getBytes());
        buffer.put(getCommand2());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return getCommandNotToken(command);
    }

    @Override
    public byte[] getCommand1() {
        ByteBuffer buffer = ByteBuffer.allocate(2408);
        buffer.put("".getBytes());
        // A null keyIndex writes a single placeholder field. Otherwise the index is padded, stored
        // back into the field, and followed by keyPwd.
        if (null == keyIndex)
        {
            buffer.put("".getBytes());
        }else
        {
            keyIndex = CommandUtil.paddingLeft(keyIndex,"",2);
            buffer.put(keyIndex.getBytes());
            buffer.put(keyPwd.getBytes());
        }
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getToken() {
        return CommandUtil.readAsymKeyToken("","", nodeApp,nodeID);
    }

    @Override
    public byte[] getCommand2() {

        ByteBuffer buffer = ByteBuffer.allocate(2408);
        // When publicKey is null, the decoded signature starts this part.
        if (null != publicKey)
        {
            buffer.put(publicKey);
        }
        // The signature is hex-decoded and written without a length prefix, so 128 hex characters
        // add 64 bytes.
        buffer.put(CommandUtil.hexString2Bytes(signData));
        if (hashFlag.equals(""))
        {
            buffer.put("".getBytes());
            // Only on the first hash-flag branch does a non-empty user flag add its decoded length
            // and bytes: eight characters add length 4 and then four bytes.
            if (!(null == userFlag||"".equals(userFlag)))
            {
                byte[] uf = new byte[userFlag.length() / 2];
                buffer.put(paddingToByteArray(userFlag.length() / 2 , 4));
                DataConvert.str2Hex(userFlag.getBytes(), userFlag.length(), uf);
                buffer.put(uf);
            }

        }else
        {
            buffer.put("".getBytes());
        }
        // Data always closes the part as a four-byte decoded length followed by the bytes, so 64
        // hex characters give length 32.
        byte[] out = new byte[data.length() / 2];

        buffer.put(paddingToByteArray(data.length() / 2 , 4));
        DataConvert.str2Hex(data.getBytes(), data.length(), out);
        buffer.put(out);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAsymAuth("","");
    }
}
