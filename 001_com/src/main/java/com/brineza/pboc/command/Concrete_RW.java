/*
 * Builds the RW command bytes carrying a PIN, its declared length and an account-derived field,
 * plus a key token read by application and node id. The constructor validates and normalises the
 * inputs, turning algFlag "2" into "7" and pinfmt "07" into "00", so the methods below read only
 * the normalised fields. getCommand returns the whole request in one array. getCommand1, getToken
 * and getCommand2 return the same content split around the key token, and getAuth supplies the
 * authorisation block.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_RW extends HSMCommandIC
{
    /**
     * @param appID    应用ID
     * @param nodeID    密钥节点字段
     * @param algFlag    算法标志
     * @param pinfmt    pin模式
     * @param pinlen    pin长度
     * @param PIN    密码
     * @param accnum    帐号
     * @param weakPinCheckFlag   弱密码校验标志
     * 该指令对应终端命令为：RW
     */
    public Concrete_RW(
            String appID,
            String nodeID,
            String algFlag,
            String pinfmt,
            String pinlen,
            String PIN,
            String accnum,
            String weakPinCheckFlag
    ) throws Exception
    {
        super();
        this.checkNotNull("appID", appID);        //数据有效性检查：相应参数非空
        this.checkNotNull("nodeID", nodeID);    //数据有效性检查：相应参数非空

        this.appID = appID;
        this.nodeID = nodeID;

        // 检查 algFlag 是否为空
        if (null == algFlag)
        {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!algFlag.equals("1") && !algFlag.equals("2"))
        {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        // Only "1" or "2" reach this line; null or any other value has already thrown.
        this.algFlag = algFlag;

        // 检查pinfmt是否合法
        if (pinfmt == null)
        {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!pinfmt.equals("01") && !pinfmt.equals("06") && !pinfmt.equals("07"))
        {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + pinfmt);
        }
        // The format must fit the algorithm: "1" allows 01 or 06 and keeps it, while "2" allows
        // only 07 and stores "00" instead, so getCommand later emits "0" as the format digit.
        if (algFlag.equals("1"))
        {
            if (!pinfmt.equals("01") && !pinfmt.equals("06"))
            {
                throw new Exception("algFlag \u03aa1\u02b1\ufffd\ufffdpinfmt\u05bb\ufffd\ufffd\u03aa01 06");
            }
            this.pinfmt = pinfmt;
        } else
        {
            if (!pinfmt.equals("07"))
            {
                throw new Exception("algFlag \u03aa2\u02b1\ufffd\ufffdpinfmt\u05bb\ufffd\ufffd\u03aa07");
            }
            this.pinfmt = "00";
        }
        // This runs after the pinfmt check because that check still compares against "2". From
        // here the field holds "7", and the getters pick SM4 for any value other than "1".
        if (algFlag.equals("2"))
        {
            this.algFlag = "7";
        }

        // 检查pinlen
        CommandUtil.CheckDigit("pinlen", pinlen, 2);
        this.pinlen = pinlen;

        // 检查 accnum
        if (pinfmt.equals("06"))
        {
            // With format 06 the caller's account is neither checked nor kept; the field is
            // replaced by the 12-byte padding result.
            accnum = new String(paddingToByteArray("0", 12)); // pinfmt= 06 的话，参与加密的账号部分就可以填0
        } else
        {
            CommandUtil.CheckDigit("accnum", accnum, 12, 19);
        }
        this.accnum = accnum;

        // 检查PIN
        CommandUtil.CheckDigit("PIN", PIN, 4, 12);
        this.PIN = PIN;
        // The declared length must equal the PIN's digit count, for example pinlen "06" needs a
        // 6-digit PIN; the Integer is unboxed, so this is a numeric comparison.
        if (Integer.valueOf(pinlen) != PIN.length())
        {
            throw new Exception("pinlen \u05b5\ufffd\ufffdPIN \ufffd\ufffd\ufffd\u0232\ufffd\u04bb\ufffd\ufffd");
        }

        if (null == weakPinCheckFlag)
        {
            throw new Exception("weakPinCheckFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!weakPinCheckFlag.equals("0") && !weakPinCheckFlag.equals("1"))
        {
            throw new Exception("weakPinCheckFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + weakPinCheckFlag);
        }
    }

    public Concrete_RW()
    { 
    }

    @Override
    public byte[] getCommand()
    {
        // 数据域
        ByteBuffer buffer = ByteBuffer.allocate(2048);

        // Example: accnum "1234567890123456" starts the copy at index 3 and gives PAN
        // "456789012345". A 12-digit "123456789012" is first padded to "0123456789012" and yields
        // "012345678901".
        byte[] PAN = new byte[12];
        String acct = (accnum.length() < 13) ? "0" + accnum : accnum; // 不足13位时左补0
        System.arraycopy(acct.getBytes(), acct.length() - 13, PAN, 0, 12); // 取最右13位的最左12位作为PAN值

        String classid = (algFlag.equals("1")) ? "DES" : "SM4";
        // The fixed key type "4" plus the algorithm name select which stored key token is
        // embedded.
        byte[] keyToken = CommandUtil.readKeyToken(appID, nodeID, keyType, classid);

        // Layout: "RW", algorithm flag, "001", one zero byte, key token, one format digit,
        // two-digit PIN length, PIN digits, then the 12-byte PAN. If the total passes 2048 bytes,
        // put throws BufferOverflowException.
        buffer.put("RW".getBytes());
        buffer.put(algFlag.getBytes());
        buffer.put("001".getBytes());
        buffer.put((byte) 0);
        buffer.put(keyToken);
        buffer.put(pinfmt.substring(1).getBytes()); // 去除第一字符
        buffer.put(pinlen.getBytes());
        buffer.put(PIN.getBytes());
        buffer.put(PAN);
        // 取出指令，需flip
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth()
    {
        return getAuth("EncryptPIN");
    }

    @Override
    public byte[] getCommand1()
    {
        // First segment of the split request; it matches the bytes getCommand writes before the
        // zero separator.
        StringBuilder sb = new StringBuilder();
        sb.append("RW");
        sb.append(algFlag);
        sb.append("001");
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken()
    {
        String classid = (algFlag.equals("1")) ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(appID, nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2()
    {
        // Segment after the key token; unlike getCommand, it appends accnum as stored rather than
        // the 12-byte PAN extract.
        StringBuilder sb = new StringBuilder();
        sb.append(pinfmt.substring(1));
        sb.append(pinlen);
        sb.append(PIN);
        sb.append(accnum);
        return sb.toString().getBytes();
    }

    // 成员变量
    private String algFlag;
    private String pinfmt;
    private String appID;
    private String nodeID;
    private String PIN;
    private String pinlen;
    private final String keyType = "4"; // 与密码加密相对应的秘钥代码
    private String accnum;
}
