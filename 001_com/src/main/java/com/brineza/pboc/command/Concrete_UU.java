/*
 * Prepares an SM2 public-key encryption request. The key comes either as hex public-key bytes that
 * getCommand places inline, or from a stored index or node identifiers that getCommand1 and
 * getToken describe. getCommand2 carries the four-byte decoded length followed by the decoded
 * input. getCommand assembles its body and wraps it through getCommandNotToken.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * Description: SM2加密
 *
 */
public class Concrete_UU extends HSMCommandIC{

    private int inDataLen;     //加密长度
    private String inData;            //加密的数据
    private String keyIndex;
    private String keyPwd;
    private String nodeApp;
    private String nodeID;
    private String publicKey;

    public Concrete_UU(String inData, String publicKey) {
        // This form does no key checks. The stored length is the decoded byte count, so 32 hex
        // characters give 16.
        byte[] inDataByte = CommandUtil.hexString2Bytes(inData);
        CommandUtil.CheckHexStr("data" , inData);

        this.inData = inData;
        this.inDataLen = inDataByte.length;
        this.inData = inData;
        this.publicKey = publicKey;
    }


    public Concrete_UU(String keyIndex, String keyPwd, String nodeApp, String nodeID, String inData) throws Exception {

        // Without an index, both node identifiers are needed to locate the key, and the message
        // reports both values.
        if (null == keyIndex)
        {
            if (null == nodeApp || null == nodeID)
            {
                throw new Exception("公钥加密采用密码机内部存储密钥索引为空时，获取外部密钥失败：[ nodeAPP :"+nodeApp+"],[nodeID : "+nodeID+" ]");
            }
        }else
        {
            int keyIndexInt;
            try{
                // A non-numeric index is rethrown as an Exception carrying the parse message.
                keyIndexInt = Integer.parseInt(keyIndex);
            }catch (Exception e)
            {
                throw new Exception("公钥加密内部索引解析不正确："+e.getMessage());
            }

            // Index 99 skips the password and range checks. Any other index needs an
            // eight-character keyPwd and must lie in 0..19, so 5 passes and 20 fails.
            if (keyIndexInt != 99)
            {
                if (null == keyPwd)
                {
                    throw new Exception("密钥口令不能为空");
                }
                if (keyPwd.length() != 8)
                {
                    throw new Exception("公钥加密内部密钥索引口令长度不正确："+keyPwd.length());
                }
                this.keyPwd = keyPwd;
                if (keyIndexInt >= 20 ||  keyIndexInt < 0)
                {
                    throw new Exception("公钥加密内部密钥索引大小不正确："+keyIndexInt);
                }
            }
            this.keyIndex = keyIndex;
        }
        // Null identifiers leave the fields null, which is allowed when a key index was given.
        if (null != nodeApp)
        {
            this.nodeApp = nodeApp;
        }
        if (null != nodeID)
        {
            this.nodeID = nodeID;
        }
        byte[] inDataByte = CommandUtil.hexString2Bytes(inData);
        CommandUtil.CheckHexStr("data" , inData);
        this.inData = inData;
        this.inDataLen = inDataByte.length;

    }

    public Concrete_UU(){}
    @Override
    public byte[] getCommand() {

        ByteBuffer buffer = ByteBuffer.allocate(4816);
        buffer.put("UU".getBytes());
        // getCommand always sends index 99 followed by the decoded publicKey bytes, whatever
        // keyIndex holds.
        buffer.put("99".getBytes());
        buffer.put(CommandUtil.hexString2Bytes(publicKey));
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
        buffer.put("UU".getBytes());
        // A null keyIndex becomes 99. Otherwise CommandUtil.paddingLeft pads it to width 2 with
        // "0", and the result replaces the field.
        if (null == keyIndex)
        {
            buffer.put("99".getBytes());
        }else
        {
            keyIndex = CommandUtil.paddingLeft(keyIndex,"0",2);
            buffer.put(keyIndex.getBytes());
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
        // The length field and the decoded input share a 2048-byte buffer, so larger input makes
        // put throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(paddingToByteArray(inDataLen,4));
        byte[] out = new byte[inData.length() / 2];
        DataConvert.str2Hex(inData.getBytes(), inData.length(), out);
        buffer.put(out);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        // The second argument gives the SM2Encrypt operation label to the inherited getAsymAuth.
        return getAsymAuth("","SM2Encrypt");
    }
}
