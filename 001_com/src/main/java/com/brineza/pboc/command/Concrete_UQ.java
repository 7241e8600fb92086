/*
 * Prepares an asymmetric-key request over hex data, where the key is chosen either by a stored
 * index or by node identifiers. The constructors check the data against the hash flag and the user
 * flag. getCommand frames the getCommand1 body behind the authorization bytes, and getToken reads
 * the key token for the node pair. getCommand2 carries the optional user flag and then the data,
 * each preceded by a four-byte count of decoded bytes. getCommand1 overwrites keyIndex with its
 * padded form, so later calls see the padded value.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_UQ extends HSMCommandIC{

    private String keyPwd;
    private String keyIndex;
    private String nodeApp;
    private String nodeID;
    private String data;
    private String userFlag;
    private String hashFlag;


    public Concrete_UQ(String nodeApp , String nodeID , String data , String userFlag , String hashFlag) throws Exception {
        // On the first hash-flag branch, data must decode to 32 bytes. Integer division truncates,
        // so 64 or 65 characters pass and 62 fails. Otherwise a non-empty user flag is required.
        if (hashFlag.equals("")) {
            if (data.length() / 2 != 32) {
                throw new Exception("");
            }
        } else  if (null == userFlag||"".equals(userFlag)){
            throw new Exception("");
        }
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        this.data = data;
        this.userFlag = userFlag;
        this.hashFlag = hashFlag;
    }
    /**
     * Unlike the five-argument form, this constructor rejects null node identifiers and null data,
     * and it checks that data is hex before storing the key index.
     */
    public Concrete_UQ(String keyIndex , String nodeApp , String nodeID , String data , String userFlag , String hashFlag) throws Exception {

        if (null == nodeApp)
            throw new Exception("");
        if (null == nodeID)
            throw new Exception("");
        if (null == data)
            throw new Exception("");
        if (hashFlag.equals("")) {
            if (data.length() / 2 != 32) {
                throw new Exception("");
            }
        } else  if (null == userFlag||"".equals(userFlag)){
            throw new Exception("");
        }
        CommandUtil.CheckHexStr("" ,data );

        this.keyIndex = keyIndex;
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
        this.data = data;
        this.userFlag = userFlag;
        this.hashFlag = hashFlag;

    }

    public Concrete_UQ(){}
    @Override
    public byte[] getCommand() {
        byte[] command = getCommand1();
        byte[] auth = getAuth();
        byte[] headPart1Len = new byte[2];
        // The prefix covers HEAD and the getCommand1 body, not END.
        headPart1Len = getCommandLength(HEAD.length() + command.length);

        byte[] commandPart1 = new byte[HEAD.length() + 2 + command.length + END.length()];
        System.arraycopy(headPart1Len, 0, commandPart1, 0, 2);
        System.arraycopy(HEAD.getBytes(), 0, commandPart1, 2, HEAD.length());
        System.arraycopy(command, 0, commandPart1, 2 + HEAD.length(), command.length);
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, commandPart1, HEAD.length() + 2 + command.length, END.length());
        }
        // The result is the authorization bytes, then the length, HEAD, the body and END.
        byte[] command1 = new byte[auth.length  + commandPart1.length];
        System.arraycopy(auth,0, command1,0, auth.length);
        System.arraycopy(commandPart1,0, command1, auth.length, commandPart1.length);

        return command1;
    }

    @Override
    public byte[] getCommand1() {
        ByteBuffer buffer = ByteBuffer.allocate(2408);
        buffer.put("".getBytes());
        // A null keyIndex selects the node-identifier path. Otherwise the padded index is stored
        // back into the field and followed by keyPwd.
        if (null == keyIndex)
        {
            buffer.put("".getBytes());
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
        // The hash flag selects one of two markers. Only on the first branch does a non-empty user
        // flag add its decoded length and bytes, so an eight-character userFlag adds length 4 and
        // then four bytes.
        if (hashFlag.equals(""))
        {
            buffer.put("".getBytes());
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
        // Data always comes last, as a four-byte decoded length followed by the bytes: 64 hex
        // characters give length 32.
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
