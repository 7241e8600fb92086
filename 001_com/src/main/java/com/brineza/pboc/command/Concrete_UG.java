/*
 * Builds the UG command from a stored key, a card factor, a session factor and hex data. The
 * constructor validates every field. getCommand reads the key token and emits either a "VK"-coded
 * request for DES or a "40"-coded one for SM4. getCommand1, getToken and getCommand2 give the same
 * content split around the token. getCommand1 changes algFlag from "2" to "7", and the "1" tests
 * then still choose the SM4 forms.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
* UG 生成IC卡的MAC
*/
public class Concrete_UG extends HSMCommandIC
{
	/**
    * @param nodeApp 应用ID
    * @param nodeID 密钥节点字段
    * @param keyType 密钥类型
    * @param algFlag 算法标志  1 des   2 sm4
    * @param icCardType IC卡类型 1 或 2
    * @param cardFactor 卡分散因子 为16位十六进制字符
    * @param sessionFactor 过程密钥分散因子 为4位十六进制字符
    * @param dataLen 数据长度（字节数） 十进制
    * @param data 数据 十六进制字符串
	*/
    public Concrete_UG( String nodeApp, String nodeID, String keyType  ,
                        String algFlag, String icCardType, String cardFactor,
                        String sessionFactor, String dataLen, String data
    )  throws Exception
    {
        super();

        if (null == algFlag)
        {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!algFlag.equals("1") && !algFlag.equals("2"))
        {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;

        if (null == icCardType)
        {
            throw new Exception("icCardType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (!icCardType.equals("1") && !icCardType.equals("2"))
        {
            throw new Exception("icCardType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + icCardType);
        }
        this.icCardType = icCardType;
          
        // SM4 is allowed only with card type "1"; DES accepts "1" or "2".
        if( algFlag.equals("2") && !icCardType.equals("1") )
		{
			   throw new Exception("algFlag \u05b5\u03aa2\u02b1\ufffd\ufffdicCardType \u05b5\u05bb\ufffd\ufffd\u03aa1") ;
		}

        // 检查 keyType 是否为空
        if(null == keyType)
        {
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // A single character is required, and a type whose code comes back as "FFF" is rejected.
        if(keyType.length()==1 )
        {
            byte[] typeCode = CommandUtil.getKeyTypeCode(keyType);

            if (new String(typeCode).equals("FFF"))
            {
                throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
            }
            this.keyType = keyType ;
        }
        else
        {
            throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
        }
        
        // cardFactor must be 16 hex characters and sessionFactor 4.
        CommandUtil.CheckHexStrLen ("cardFactor", cardFactor, 16);
        CommandUtil.CheckHexStrLen ("sessionFactor", sessionFactor,4);
        CommandUtil.CheckDigit ("dataLen", dataLen, 1,4);
        CommandUtil.CheckHexStr ("data",data) ;

        // dataLen counts bytes while data is hex, so dataLen "8" needs exactly 16 hex characters.
        if(Integer.valueOf(dataLen)*2 != data.length() )
		{
            throw new Exception("data \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aadataLen\ufffd\ufffd\u04e6\ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd") ;
		}

        this.icCardType = icCardType;
        this.cardFactor = cardFactor;
        this.sessionFactor = sessionFactor;
        this.dataLen = dataLen;
        this.data = data;

        this.checkNotNull("nodeApp",nodeApp);
        this.checkNotNull("nodeID",nodeID);

        this.nodeApp = nodeApp;
        this.nodeID = nodeID;

    }
                        
    public Concrete_UG()
    {
    }

    @Override
    public byte[] getCommand()
    {
        String classid = (algFlag.equals("1")) ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);

        // DES requests start with "VK" and SM4 ones with "40"; a "7" left by getCommand1 also goes
        // to the SM4 form.
        if(algFlag.equals("1"))
            return getCommandVK(keyToken);
        else
            return getCommand40(keyToken);
    }

    //VK
    public byte[] getCommandVK(byte[] keyToken)
    {
        // 数据域
        ByteBuffer buffer = ByteBuffer.allocate(9704) ;

        // Layout: two-character code, card type, three-character key type code, one zero byte, key
        // token, card factor, session factor, dataLen padded to four characters by
        // paddingToByteArray, then the hex data.
        buffer.put("VK".getBytes()) ;
        buffer.put(icCardType.getBytes());
        buffer.put(CommandUtil.getKeyTypeCode(keyType));
        buffer.put((byte) 0) ;// 占位
        buffer.put(keyToken) ;
        buffer.put(cardFactor.getBytes());
        buffer.put(sessionFactor.getBytes());
        buffer.put(paddingToByteArray(dataLen, 4));
        buffer.put(data.getBytes()) ;
        // 取出指令，需flip
        buffer.flip() ;
        // After flip, limit equals the number of bytes written, so the copy holds no unused buffer
        // space.
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    //40
    public byte[] getCommand40(byte[] keyToken)
    {
        // 数据域
        ByteBuffer buffer = ByteBuffer.allocate(9704) ;

        // Differs from getCommandVK only in the leading "40".
        buffer.put("40".getBytes()) ;
        buffer.put(icCardType.getBytes());
        buffer.put(CommandUtil.getKeyTypeCode(keyType));
        buffer.put((byte) 0) ;// 占位
        buffer.put(keyToken) ;
        buffer.put(cardFactor.getBytes());
        buffer.put(sessionFactor.getBytes());
        buffer.put(paddingToByteArray(dataLen, 4));
        buffer.put( data.getBytes() ) ;
        // 取出指令，需flip
        buffer.flip() ;
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth()
    {
        return getAuth(nodeApp, "GenICardMAC");
    }

    @Override
    public byte[] getCommand1()
    {
        // The flag is rewritten in place, so getCommand and getToken called afterwards still see a
        // value other than "1" and keep choosing SM4.
        if (algFlag.equals("2")) {
            algFlag = "7";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("UG");
        sb.append(algFlag);
        sb.append(icCardType) ;
        sb.append(new String(CommandUtil.getKeyTypeCode(keyType)));
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken()
    {
        String classid = (algFlag.equals("1")) ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2()
    {
        // Both algorithms use the same layout: card factor, session factor, four-character
        // dataLen, then data. The token placed between getCommand1 and this part comes from
        // getToken.
        if(algFlag.equals("1"))
        {

            StringBuilder sb = new StringBuilder();

            sb.append(cardFactor);
            sb.append(sessionFactor);
            sb.append(new String(paddingToByteArray(dataLen, 4)));

            sb.append(data) ;

            return sb.toString().getBytes();
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            sb.append(cardFactor);
            sb.append(sessionFactor);
            sb.append(new String(paddingToByteArray(dataLen, 4)));
            sb.append(data);

            return sb.toString().getBytes();
        }
    }

    // 成员变量
    private String algFlag;
    private String icCardType;
    private String cardFactor;
    private String sessionFactor;
    private String dataLen;
    private String data;
    private String nodeApp;
    private String nodeID;
    private String keyType;

}
