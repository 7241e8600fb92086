/*
 * Builds the UC command from two stored keys, one chosen by the cmk fields and one by the pro
 * fields, each with up to three 16-hex-character diversification factors. The constructor requires
 * both keys to use the same algorithm as algFlag and each factor string to match its count.
 * getCommand reads both key tokens and emits auth followed by three length-prefixed parts built
 * from getCommand1, getCommand2 and getCommand3. The first token follows part one's header and the
 * second follows part two's data.
 */
package com.brineza.pboc.command;

public class Concrete_UC extends HSMCommandIC
{

	/**
    * @param algFlag 算法标志         1表示des，2表示sm4
    * @param cmkNodeApp 应用ID
    * @param cmkNodeID 密钥节点字段
    * @param cmkAlgFlag 算法标识
    * @param cmkDvfNum 保护密钥应用级密钥分散因子个数
    * @param cmkDvfFactor 保护密钥应用级密钥分散因子 组
    * @param proNodeApp 应用ID
    * @param proNodeID 密钥节点字段
    * @param pkDvfNum 保护密钥应用级密钥分散因子个数
    * @param proFactor 保护密钥应用级密钥分散因子 组
    * @param proAlgFlag 算法标识
	*/
    public Concrete_UC( String algFlag, String cmkNodeApp, String cmkNodeID, 
            String cmkKeyType, String cmkAlgFlag, String cmkDvfNum, 
            String cmkDvfFactor, String proNodeApp, String proNodeID, 
            String proKeyType, String proAlgFlag, String pkDvfNum, String proFactor  ) throws Exception
    {
        super();

        if (null == algFlag)  // 数据有效性检查：相应参数非空
        {
            throw new Exception ("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        if (!algFlag.equals("1") && !algFlag.equals("2"))
        {
            throw new Exception ("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag) ;
        }
        this.algFlag = algFlag;
        
        // 检查 cmkKeyType 是否为空， 检查 cmkKeyType 数据有效性
        if (null == cmkKeyType) // 数据有效性检查：相应参数非空
        {
            throw new Exception ("cmkKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        // A key type must be a single character, because getKeyTypeCode turns it into the
        // three-character code written into the command.
        if(cmkKeyType.length()!=1)
        {
            throw new Exception ("cmkKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + cmkKeyType) ;
        }
        // cmkKeyType 必须为1位
        this.cmkKeyType = cmkKeyType;
        
        // 检查 cmkAlgFlag 是否为空， 检查 cmkAlgFlag 数据有效性
        if (null == cmkAlgFlag) // 数据有效性检查：相应参数非空
        {
            throw new Exception ("cmkAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        if(  !cmkAlgFlag.equals("1") && !cmkAlgFlag.equals("2"))
        {
            throw new Exception ("cmkAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + cmkAlgFlag) ;
        }
        // Both key algorithms must equal algFlag; these checks reject a DES key under SM4 and the
        // reverse, so only matching pairs pass.
        if( algFlag.equals("2") && cmkAlgFlag.equals("1"))
        {
            throw new Exception ("algFlag\u03aa2\u02b1\ufffd\ufffdcmkAlgFlag\u05bb\ufffd\ufffd\u03aa2" ) ;
        }
        if( algFlag.equals("1") && cmkAlgFlag.equals("2"))
        {
            throw new Exception ("algFlag\u03aa1\u02b1\ufffd\ufffdcmkAlgFlag\u05bb\ufffd\ufffd\u03aa1" ) ;
        }
        this.cmkAlgFlag =  cmkAlgFlag ;

        // 检查 proKeyType 是否为空， 检查 proKeyType 数据有效性
        if (null == proKeyType) // 数据有效性检查：相应参数非空
        {
            throw new Exception ("proKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        if(proKeyType.length()!=1)
        {
            throw new Exception ("proKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + proKeyType) ;
        }
        // proKeyType 必须为1位
        this.proKeyType = proKeyType;
        
        // 检查 proAlgFlag 是否为空， 检查 proAlgFlag 数据有效性
        if (null == proAlgFlag) // 数据有效性检查：相应参数非空
        {
            throw new Exception ("proAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        if( !proAlgFlag.equals("1") && !proAlgFlag.equals("2"))
        {
            throw new Exception ("proAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + proAlgFlag) ;
        }
        if( algFlag.equals("2") && proAlgFlag.equals("1"))
        {
            throw new Exception ("algFlag\u03aa2\u02b1\ufffd\ufffdproAlgFlag\u05bb\ufffd\ufffd\u03aa2" ) ;
        }
        if( algFlag.equals("1") && proAlgFlag.equals("2"))
        {
            throw new Exception ("algFlag\u03aa1\u02b1\ufffd\ufffdproAlgFlag\u05bb\ufffd\ufffd\u03aa1" ) ;
        }
        this.proAlgFlag =  proAlgFlag ;

        // cmkDvfNum 检查
        if (null == cmkDvfNum)  // 非空
        {
            throw new Exception ("cmkDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        // Counts are limited to the single characters "0" to "3", and getCommand2 and getCommand3
        // write them as one character.
        if( !cmkDvfNum.equals("0") && !cmkDvfNum.equals("1") && !cmkDvfNum.equals("2") && !cmkDvfNum.equals("3"))
        {
            throw new Exception ("cmkDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + cmkDvfNum) ;
        }
        this.cmkDvfNum = cmkDvfNum;

        // pkDvfNum 检查
        if (null == pkDvfNum)  // 非空
        {
            throw new Exception ("pkDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd") ;
        }
        if( !pkDvfNum.equals("0") && !pkDvfNum.equals("1") && !pkDvfNum.equals("2") && !pkDvfNum.equals("3"))
        {
            throw new Exception ("pkDvfNum \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + pkDvfNum) ;
        }
        this.pkDvfNum = pkDvfNum;

        // 满足条件：当cmkDvfNum非0的时候,cmkDvfFactor的长度有限制
        if(!cmkDvfNum.equals("0"))   // 不为0的时候is 16*n
        {
            // Each factor is 16 hex characters, so a count of "2" needs exactly 32. With "0" the
            // factor field stays null and is not read later.
            int len = 16;

            int needlen = len*Integer.valueOf(cmkDvfNum) ;
            CommandUtil.CheckHexStrLen("cmkDvfFactor",cmkDvfFactor,needlen) ;
            this.cmkDvfFactor = cmkDvfFactor ;
        }

        // 满足条件：当pkDvfNum非0的时候,proFactor的长度有限制
        if(!pkDvfNum.equals("0"))     // 不为0的时候is 16*n
        {
            int len = 16;

            int needlen = len*Integer.valueOf(pkDvfNum) ;
            CommandUtil.CheckHexStrLen("proFactor",proFactor,needlen) ;
            this.proFactor = proFactor ;
        }

        // 数据有效性检查：密钥节点字段非空

        this.checkNotNull("cmkNodeApp",cmkNodeApp);
        this.checkNotNull("cmkNodeID",cmkNodeID);
        this.checkNotNull("proNodeApp",proNodeApp);
        this.checkNotNull("proNodeID",proNodeID);

        this.cmkNodeApp = cmkNodeApp;
        this.cmkNodeID = cmkNodeID;
        this.proNodeApp = proNodeApp;
        this.proNodeID = proNodeID;
    }

    public Concrete_UC()
    {
    }

    @Override
    public byte[] getCommand()
    {
        // A flag of "1" selects the DES key class; anything else selects SM4.
        String cmkClassid = cmkAlgFlag.equals("1") ? "DES" : "SM4";
        String proClassid = proAlgFlag.equals("1") ? "DES" : "SM4";

        byte[] keyToken = CommandUtil.readKeyToken(cmkNodeApp, cmkNodeID, cmkKeyType, cmkClassid);
        byte[] keyToken2 = CommandUtil.readKeyToken(proNodeApp, proNodeID, proKeyType, proClassid);

        // All pieces are computed before sizing the output. getCommand1 also rewrites algFlag "2"
        // to "7", which repeated calls leave unchanged.
        byte[] auth = getAuth();
        byte[] command1 = getCommand1();
        byte[] command2 = getCommand2();
        byte[] command3 = getCommand3();

        // 拟加外层
        byte[] command = new byte[HEAD.length()+auth.length+command1.length+keyToken.length+command2.length+keyToken2.length+command3.length+END.length()+6] ;

        // The 6 extra bytes in command are the three 2-byte length prefixes. Part one's prefix
        // counts HEAD plus command1 but not the key token appended after them.
        byte[] headPart1len = new byte[2] ;
        headPart1len = getCommandLength(HEAD.length()+command1.length);
        byte[] commandPart1 = new byte[HEAD.length()+2+command1.length+keyToken.length];
        System.arraycopy(headPart1len,0,commandPart1,0,2);
        System.arraycopy(HEAD.getBytes(),0,commandPart1,2,HEAD.length());
        System.arraycopy(command1,0,commandPart1,2+HEAD.length(),command1.length);
        System.arraycopy(keyToken,0,commandPart1,2+HEAD.length()+command1.length,keyToken.length);
        
        byte[] headPart2len = new byte[2] ;
        // Part two's prefix covers command2 only; keyToken2 is appended after it without being
        // counted.
        headPart2len = getCommandLength(command2.length);
        byte[] commandPart2 = new byte[2+command2.length+keyToken2.length];
        System.arraycopy(headPart2len, 0, commandPart2, 0, 2);
        System.arraycopy(command2,0,commandPart2,2,command2.length);
        System.arraycopy(keyToken2,0,commandPart2,2+command2.length,keyToken2.length);

        byte[] headPart3len = new byte[2] ;
        // Part three counts command3 plus END. END goes after command3 and is copied only when
        // non-empty.
        headPart3len = getCommandLength(END.length()+command3.length);
        byte[] commandPart3 = new byte[END.length()+2+command3.length];
        System.arraycopy(headPart3len, 0, commandPart3, 0, 2);
        System.arraycopy(command3,0,commandPart3,2,command3.length);

        if(END.length()!=0)
            System.arraycopy(END.getBytes(),0,commandPart3,command3.length+2,END.length());

        // 生成最终命令
        System.arraycopy(auth,0,command,0,auth.length);
        // Final order: auth, part one, part two, part three, each placed directly after the
        // previous one.
        System.arraycopy(commandPart1,0,command,auth.length,commandPart1.length);
        System.arraycopy(commandPart2,0,command,auth.length+commandPart1.length,commandPart2.length);
		System.arraycopy(commandPart3,0,command,auth.length+commandPart1.length+commandPart2.length,commandPart3.length);
        return command;
    }

    @Override
    public byte[] getAuth()
    {
        return getAuth(cmkNodeApp,proNodeApp, "GenDvsKey");
    }

    @Override
    public byte[] getCommand1()
    {
        // Six bytes: "UC", one algorithm character, and the three-character code of the cmk key
        // type.
        byte[] command = new byte[6] ;
        System.arraycopy("UC".getBytes(), 0, command, 0, 2) ;
        // The field itself is rewritten, so after the first call algFlag holds "7" for every later
        // use.
        if (algFlag.equals("2"))
        {
            algFlag = "7";
        }
        System.arraycopy(algFlag.getBytes(), 0, command, 2, 1) ; // 算法类型
        System.arraycopy(CommandUtil.getKeyTypeCode(cmkKeyType), 0, command, 3, 3) ; //cmkKeyType 转换为3位的keyType_ID
        return command;
    }

    @Override
    public byte[] getToken(){
        return new byte[]{};
    };

    @Override
    public byte[] getCommand2()
    {
        // Example: cmkDvfNum "1" gives "1", then "1", the 16 factor characters and the 3-character
        // pro key type code, 21 bytes in all.
        StringBuilder sb = new StringBuilder();
        sb.append(cmkDvfNum);
        if(!cmkDvfNum.equals("0"))
        {
            sb.append("1");
            sb.append(cmkDvfFactor);
        }
        sb.append(new String(CommandUtil.getKeyTypeCode(proKeyType)));
        return sb.toString().getBytes();
    }

    public byte[] getCommand3()
    {
        StringBuilder sb = new StringBuilder();
        // Same shape as the cmk part but without a key type code; a count of "0" yields the single
        // byte "0".
        sb.append(pkDvfNum);
        if(!pkDvfNum.equals("0"))
        {
            sb.append("1");
            sb.append(proFactor);
        }
        return  sb.toString().getBytes();
    }

    // 成员变量
    private String algFlag;
    private String cmkDvfNum;
    private String cmkDvfFactor;
    private String pkDvfNum;
    private String proFactor;
    private String cmkNodeApp;
    private String cmkNodeID;
    /**
     * These defaults apply only after the no-argument constructor; the other constructor
     * overwrites both.
     */
    private String cmkKeyType = "9";
    private String cmkAlgFlag;
    private String proNodeApp;
    private String proNodeID;
    private String proKeyType = "9";
    private String proAlgFlag;
}
