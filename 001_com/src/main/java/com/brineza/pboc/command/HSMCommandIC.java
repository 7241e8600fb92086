/*
 * Builds binary request packets for a remote UCSS service and sends them over either a fresh
 * socket per call or a pooled long-lived socket, wrapping each reply in HSMResponseData.
 * Subclasses supply the pieces (auth header, command, command extension, key token) through the
 * abstract getters, and the parseSendCommand variants join them with two-byte big-endian lengths
 * and the HEAD/END filler strings. Connection settings, HEAD/END, auth fields and key/token sizes
 * are static, so every instance shares them; initConfig fills them once from a properties file and
 * should run before any request. Otherwise HEAD, END and systemIp stay empty and the port and
 * timeouts stay zero. Failed sends are retried up to sendRedo extra times before the last
 * exception is rethrown.
 */
package com.brineza.pboc.command;

import com.brineza.pboc.socket.ClientThreadPool;
import com.brineza.pboc.socket.SecSocket;
import com.brineza.pboc.socket.SecSocketClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** 
 * @Description: TODO(银联80加密机密钥机制命令组包基类) 
 *  
 */
public abstract class HSMCommandIC {

	/**
	 * Created per instance but bound to the HSMCommandIC category, so messages from every subclass
	 * are logged under the base class.
	 */
	private final Logger logger = Logger.getLogger(HSMCommandIC.class);

    /**
     * Default configuration path, relative to the working directory; initConfig falls back to it
     * when given null or an empty name.
     */
    private static final String initFileName = "ini" + File.separatorChar + "csmpapi.ini";

    /**
     * Default log4j properties path, used by initLogConfig when its argument is null or empty.
     */
    private static final String logFileName = "ini" + File.separatorChar + "csmplog4j.properties";

    // 密钥功能调用命令(行内)
    protected static final String GenSymKey = "GenSymKey"; // 密钥生成/派生
    protected static final String SMAPITransPIN = "SMAPITransPIN";
    protected static final String ImportSymKey = "ImportSymKey"; // 输入密钥分量生成密钥
    /**
     * Holds the same string value as GenSymKey, so the two constants cannot be told apart once
     * sent or compared.
     */
    protected static final String ExportSymKey = "GenSymKey"; // 生成密钥并输出密钥分量
    protected static final String SM4DESKeyConvent = "SM4DESKeyConvent"; // SM4对des密钥加密转换
    protected static final String GenMAC = "GenMAC"; // 生成MAC
    protected static final String GenHmac = "GenHMAC";// 生成HMAC
    protected static final String VerifyMAC = "VerifyMAC"; // 验证MAC
    protected static final String ConvertPINHash = "ConvertPINHash"; // 别名转换
    protected static final String GenPIN = "GenPIN"; // 生成PIN
    protected static final String EncryptPIN = "EncryptPIN"; // 加密PIN
    protected static final String DecryptPIN = "DecryptPIN"; // 解密PIN
    protected static final String ConvertPIN = "ConvertPIN"; // 转换PIN
    protected static final String SoftConvertPIN = "SoftConvertPIN"; // 软转换PIN
    protected static final String VerifyPIN = "VerifyPIN"; // 校验PIN
    protected static final String GenCVN = "GenCVN"; // 产生卡片验证码
    protected static final String VerifyCVN = "VerifyCVN"; // 校验卡片验证码
    protected static final String GenDvsKey = "GenDvsKey"; // 生成磁条卡密钥
    protected static final String GenARPC = "GenARPC"; // 生成ARPC
    protected static final String VerifyARQC = "VerifyARQC"; // 验证ARQC
    protected static final String GenICardMAC = "GenICardMAC"; // 产生卡合法性MAC
    protected static final String EncryptDecryptICard = "EncryptDecryptICard"; // 用卡密钥加、解卡数
    protected static final String EncryptDecryptData = "EncryptDecryptData"; // 加解密数据
    protected static final String EncryptConvertData = "EncryptConvertData"; // 转、解密数据
    protected static final String GenRandomData = "GenRandomData"; // 产生随机数
    protected static final String GenSessionKey = "GenSessionKey"; // 产生数据加密会话密钥
    protected static final String GenMACBySessionKey = "GenMACBySessionKey"; // 用会话密钥MAC数据或数据MAC
    protected static final String KMCUpdate = "KMCUpdate";// 主控数据管理
    protected static final String SaveKey = "SaveKeyToDatabase"; // 密钥保存
    protected static final String saveAsymKey = "SM2writeDB_Asy"; // 保存国密非对称密钥
    protected static final String GenSM3Hash = "GenSM3Hash"; // 产生SM3 HASH MAC
    protected static final String CheckPIN = "CheckPIN"; // 校验PIN 不用转换为块PIN密钥
    protected static final String Sm2PriKeyDecrypt = "SM2PriKeyDecrypt"; // SM2私钥解密
    protected static final String Sm2PublicKeyEncrypt = "SM2Encrypt"; // SM2公钥加密
    protected static final String ConvertWorkKeyandImport = "SM2ConvertWorkKeyandImpor"; // SM2转换密钥并导入数据库
    protected static final String SM2ReadDBAsy = "SM2readDB_Asy"; // SM2读取数据库非对称密钥
    protected static final String GenSm2KeyPairs = "GenSm2KeyPairs";// 产生非对称密钥

    /**
     * Mask that keeps one byte when getCommandLength splits a length into high and low bytes.
     */
    private static final int DIGIT_HEX_FF = 0Xff;

    /**
     * The text after "algFlag" is the same character sequence that checkNotNull appends to its
     * field description.
     */
    public static final String ALGFLAG_NOTNULL = "algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd";

    protected static final String SERIALNUM = "serialNum";// 包序列号
    protected static final String SM4 = "SM4"; // 密钥加密方案 SM4
    protected static final String DES = "DES"; // 密钥加密方案 DES

    /**
     * sysLabel and authCode are copied into fixed slots of the header built by getAuth(String,
     * String, String).
     */
    private static String sysLabel = ""; // 系统标志(认证码上送)
    private static String authCode = ""; // 认证码
    /**
     * Kept as strings because initConfig reads them straight from the "HEAD" and "TAIL" keys and
     * parses them to build HEAD and END; the defaults here do not affect HEAD or END, which stay
     * empty until initConfig succeeds.
     */
    private static String HEAD_LENGTH = "8"; // 包头长度
    private static String END_LENGTH = "0"; // 包尾长度

    /**
     * Runs of 'B' whose lengths come from the configuration; every packet builder places HEAD
     * before the command and END after it, and uses String.length() as the byte count, which holds
     * because the content is ASCII.
     */
    protected static String HEAD = "";
    protected static String END = "";
    /**
     * Primary and secondary hosts are always passed together to the socket factories; switchUCSSIP
     * swaps their roles for every instance at once.
     */
    private static String mainUCSSIP = "";
    private static String backUCSSIP = "";
    private static int csmpPort;
    /**
     * Pool size handed to ClientThreadPool for long links; the LINKCOUNT key overrides the default
     * of 10.
     */
    private static int linkCount = 10;
    /**
     * Both timeouts remain 0 unless RECVTIMEOUT or CONNECTTIMEOUT is configured, and are passed
     * unchanged to the socket clients.
     */
    private static int recvTimeout;
    private static int connTimeout;
    /**
     * Comes from CLNT, or from the local host address when that key is missing; it fills the first
     * slot of every auth header.
     */
    private static String systemIp = ""; // 接入方IP

    /**
     * Number of extra attempts after the first: with sendRedo = 2 a request is tried up to three
     * times.
     */
    private static int sendRedo;

    // DESKEY 长度 DES_TOKEN 密钥令牌长度
    public static final int KEYSIZE = 49, TOKENSIZE = 248, ASYM_TOKEN_SIZE=3572;
    
    //指定支持AES模式下的尺寸
    public static final int KEYSIZE_AES = 65, TOKENSIZE_AES = 280;
    /**
     * Start at the non-AES sizes; initConfig switches both to the AES sizes when SUPPORTAES is
     * "1".
     */
    private static int keySize = KEYSIZE;
    private static int tokenSize = TOKENSIZE;
    // 国密算法密钥标识
    protected static final String RSA = "RSA";
    protected static final String SM2 = "SM2";
    protected static final String PUBLICKEY = "PUB";
    protected static final String PRIVATEKEY = "PRI";
    protected static final String SM2Sign = "SM2Sign";
    protected static final String SM2Verify = "SM2Verify";

    /** 是否需要读取初始化文件 */
    private static boolean bLoadIniCfg = true;
    /**
     * Both load flags are cleared after the first attempt even if loading failed, so later calls
     * never reread their files.
     */
    private static boolean bLoadLogCfg = true;
    
    /**
     * Selects handLongLinkData instead of handShortLinkData; initConfig can only set it to true,
     * when LONGLINK is "1".
     */
    private static boolean longLink = false;	

    /**
     * 
     * @Title: getCommand @Description: TODO(组织发送命令数据包) @param @return
     *         请求包 @return byte[] 返回类型 @throws
     */
    public abstract byte[] getCommand();
    
    /**
     * 
     * @Title: getCommand1 @Description: TODO(组织发送命令数据包) @param @return
     *         请求包 @return byte[] 返回类型 @throws
     */
    public abstract byte[] getCommand1();

    /**
     * 
     * @Title: getToken @Description: TODO(组织token数据) @param @return
     *         token @return byte[] 返回类型 @throws
     */
    public abstract byte[] getToken();
    
    /**
     * Command extension; when parseSendCommand gets an empty array, it leaves out the whole second
     * section and its length bytes.
     */
    public abstract byte[] getCommand2();

    /**
     * The header bytes placed right after the outer length in every token-bearing or EX packet,
     * and first in getCommandNotToken.
     */
    public abstract byte[] getAuth();

    /**
     * Lays out a 70-byte header: IP at offset 0 (17-byte slot), keyType at 17 (5 bytes), an unused
     * 17-byte app slot, then funcName from 39; values are copied without padding, so unfilled
     * bytes stay 0, and each value must be single-byte text because its char count is used as its
     * byte count.
     */
    protected byte[] getAsymAuth(String keyType, String funcName) {

        byte[] auth = new byte[16 + 5 + 17 + 32]; // ip+keyType+appid+funcName,AppID不使用
                                                  // 长度直接补空格
        int offset = 0;

        // 接入方IP
        System.arraycopy(systemIp.getBytes(), 0, auth, offset, systemIp.length());
        offset += 17;

        // 密钥标识
        System.arraycopy(keyType.getBytes(), 0, auth, offset, keyType.length());
        offset += 5;

        // 应用标识,不使用
        offset += 17;

        // 验证权限的功能号
        System.arraycopy(funcName.getBytes(), 0, auth, offset, funcName.length());

        return auth;
    }

    /**
     * 
     * @Title: getCommandNotToken @Description: TODO(组织无密钥令牌的命令数据包) @param @return
     *         请求包 @return byte[] 返回类型 @throws
     */
    protected byte[] getCommandNotToken(byte[] command) {

        // 头信息
        byte[] auth = getAuth();

        // 头部信息部分1
        byte[] headPart1len = getCommandLength(HEAD.length() + command.length); // 求报文长度
        // Layout is length(HEAD + command) | HEAD | command | END, with no outer length and END
        // left out of the length; e.g. HEAD 8 and command 20 give 0x00,0x1C then 28 payload bytes.
        byte[] commandPart1 = new byte[HEAD.length() + 2 + command.length + END.length()];
        System.arraycopy(headPart1len, 0, commandPart1, 0, 2);
        System.arraycopy(HEAD.getBytes(), 0, commandPart1, 2, HEAD.length());
        System.arraycopy(command, 0, commandPart1, 2 + HEAD.length(), command.length);
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, commandPart1, HEAD.length() + 2 + command.length, END.length());
        }
        // The auth header is placed in front of the length-prefixed part, so the result starts
        // with the header, not with a length.
        byte[] command1 = new byte[auth.length + commandPart1.length];
        System.arraycopy(auth, 0, command1, 0, auth.length);
        System.arraycopy(commandPart1, 0, command1, auth.length, commandPart1.length);

        return command1;
    }

    /**
     * 
     * @Title: parseSendCommand @Description: TODO(组织发送的数据包) @param @return
     *         设定文件 @return byte[] 返回类型 @throws
     */
    private byte[] parseSendCommand() {

        // 头信息
        byte[] auth = getAuth();
        // 指令
        byte[] command1 = getCommand1();
        // 指令扩展
        byte[] command2 = getCommand2();
        // 密钥令牌
        byte[] keyToken = getToken();

        // Four length bytes cover the outer and first-section lengths; two more are added only
        // when a second section with its own length follows.
        byte[] command = null;
        if (0 == command2.length) {
            command = new byte[HEAD.length() + auth.length + command1.length + keyToken.length + command2.length
                    + END.length() + 4];
        } else {
            command = new byte[HEAD.length() + auth.length + command1.length + keyToken.length + command2.length
                    + END.length() + 6];
        }
        // 头部信息部分1
        byte[] headPart1len = getCommandLength(HEAD.length() + command1.length); // 求报文长度
        byte[] commandPart1 = new byte[HEAD.length() + 2 + command1.length + keyToken.length];
        System.arraycopy(headPart1len, 0, commandPart1, 0, 2);
        System.arraycopy(HEAD.getBytes(), 0, commandPart1, 2, HEAD.length());
        System.arraycopy(command1, 0, commandPart1, 2 + HEAD.length(), command1.length);
        System.arraycopy(keyToken, 0, commandPart1, 2 + HEAD.length() + command1.length, keyToken.length);

        // 头部信息部分2
        byte[] headPart2len = getCommandLength(END.length() + command2.length); // 求报文长度
        byte[] commandPart2 = new byte[END.length() + 2 + command2.length];
        System.arraycopy(headPart2len, 0, commandPart2, 0, 2);
        System.arraycopy(command2, 0, commandPart2, 2, command2.length);
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, commandPart2, 2 + command2.length, END.length());
        }

        // Outer length is everything after its own two bytes; e.g. HEAD 8, auth 70, command1 10,
        // token 248, command2 6, END 0 gives 348 bytes and a prefix of 346 = 0x01,0x5A.
        byte[] headlen = getCommandLength(command.length - 2); // 求报文长度
        System.arraycopy(headlen, 0, command, 0, headlen.length);
        System.arraycopy(auth, 0, command, headlen.length, auth.length);
        System.arraycopy(commandPart1, 0, command, headlen.length + auth.length, commandPart1.length);
        if (0 != command2.length) {
            System.arraycopy(commandPart2, 0, command, headlen.length + auth.length + commandPart1.length,
                    commandPart2.length);
        }
        return command;
    }

    /**
     * 
     * @Title: parseSendCommand1 @Description: TODO(组织发送的数据包) @param @return
     *         设定文件 @return byte[] 返回类型 @throws
     */
    private byte[] parseSendCommand1() {

        // 指令及指令扩展
        byte[] command = getCommand();

        // 组织发送数据包的bit[]大小 2 + command.length
        byte[] headLen = new byte[2];
        // The prefix counts only the command: a 300-byte command gives len 302 and header
        // 0x01,0x2C. No auth, HEAD or END is added.
        int len = headLen.length + command.length;
        headLen[0] = (byte) (((len - 2) >> 8) & 0xff);
        headLen[1] = (byte) ((len - 2) & 0xff);
        byte[] command2 = new byte[len];
        // 头长度--包头包尾
        System.arraycopy(headLen, 0, command2, 0, headLen.length);
        System.arraycopy(command, 0, command2, headLen.length, command.length);
        return command2;
    }

    /**
     * @Title: getResponseData @Description:
     *         TODO(与加密机交互，接收返回的数据、并封装到HSMResponseData对象中) @param @return
     *         返回对象 @return HSMResponseData 返回类型 @throws
     */
    public HSMResponseData getResponseData() throws Exception {
        // Defaults to the token-bearing layout of parseSendCommand.
        return getResponseData(true);
    }

	/**
	 * hasToken picks between the sectioned layout (with auth, HEAD and token) and the bare
	 * length-prefixed command; longLink then picks the transport.
	 */
	public HSMResponseData getResponseData(boolean hasToken) throws Exception {
		byte[] command = null;
		if (hasToken) {
			command = parseSendCommand();
		} else {
			command = parseSendCommand1();
		}
		if (!longLink) {
			return handShortLinkData(command);
		} else {
			return handLongLinkData(command);
		}
	}
	
	/**
	 * Same transport choice as getResponseData, but with the flat layouts of parseSendCommand3 and
	 * parseSendCommand2, which carry a single inner length; the empty starting array is always
	 * replaced.
	 */
	public HSMResponseData getResponseDataEX(boolean hasToken) throws Exception {
		byte[] command = new byte[0];
		if (hasToken) {
			command = parseSendCommand3();

		} else {
			command = parseSendCommand2();
		}
		
		if (!longLink) {
			return handShortLinkData(command);
		} else {
			return handLongLinkData(command);
		}
	}

	/**
	 * Layout is outer length | auth | length(HEAD + command1) | HEAD | command1 | keyToken |
	 * command2 | END, with the 4 extra bytes holding the two lengths.
	 */
	private byte[] parseSendCommand3() {
		// 头信息
		byte[] auth = getAuth();
		// 指令
		byte[] command1 = getCommand1();
		// 指令扩展
		byte[] command2 = getCommand2();
		// 密钥令牌
		byte[] keyToken = getToken();

		byte[] command = new byte[HEAD.length() + auth.length + command1.length + keyToken.length + command2.length
				+ END.length() + 4];
		
		byte[] headlen = getCommandLength(command.length - 2); // 求报文长度
		System.arraycopy(headlen, 0, command, 0, headlen.length);
		System.arraycopy(auth, 0, command, headlen.length, auth.length);
		
		byte[] commandLen = getCommandLength(HEAD.length() + command1.length); // 求指令数据区长度
		System.arraycopy(commandLen, 0, command, headlen.length + auth.length, commandLen.length);
        System.arraycopy(HEAD.getBytes(), 0, command, headlen.length + auth.length + commandLen.length, HEAD.length());
        System.arraycopy(command1, 0, command, headlen.length + auth.length + commandLen.length + HEAD.length(), command1.length);
        System.arraycopy(keyToken, 0, command, headlen.length + auth.length + commandLen.length + HEAD.length() + command1.length, keyToken.length);
        // The offset sums keyToken before command1, which totals the same, so command2 lands
        // directly after the token.
        System.arraycopy(command2, 0, command, headlen.length + auth.length + commandLen.length + HEAD.length() + keyToken.length + command1.length, command2.length);
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, command, headlen.length + auth.length + commandLen.length + HEAD.length() + keyToken.length + command1.length + command2.length, END.length());
        }
		return command;
	}

	/**
	 * Token-free flat layout: outer length | auth | inner length | HEAD | command1 | command2 |
	 * END.
	 */
	private byte[] parseSendCommand2() {
		// 头信息
		byte[] auth = getAuth();
		// 指令
		byte[] command1 = getCommand1();
		// 指令扩展
		byte[] command2 = getCommand2();

		byte[] command = new byte[HEAD.length() + auth.length + command1.length + command2.length
				+ END.length() + 4];
		
		byte[] headlen = getCommandLength(command.length - 2); // 求报文长度
		System.arraycopy(headlen, 0, command, 0, headlen.length);
		System.arraycopy(auth, 0, command, headlen.length, auth.length);
		
		// Unlike parseSendCommand3, this inner length covers everything after it, END included.
		byte[] commandLen = getCommandLength(HEAD.length() + command1.length + command2.length + END.length()); // 求指令数据区长度
		System.arraycopy(commandLen, 0, command, headlen.length + auth.length, commandLen.length);
		
        System.arraycopy(HEAD.getBytes(), 0, command, headlen.length + auth.length + commandLen.length, HEAD.length());
        System.arraycopy(command1, 0, command, headlen.length + auth.length + commandLen.length + HEAD.length(), command1.length);
        System.arraycopy(command2, 0, command, headlen.length + auth.length + commandLen.length + HEAD.length() + command1.length, command2.length);
        if (END.length() != 0) {
            System.arraycopy(END.getBytes(), 0, command, headlen.length + auth.length + commandLen.length + HEAD.length() + command1.length + command2.length, END.length());
        }
		return command;
	}

    /**
     * 使用短链接方式
     * @Title: handShortLinkData 
     * @Description: TODO(使用短链接处理与UCSS交互的数据) 
     * @param @param command 发送包加工后给Socket的数据包
     * @param @return 返回响应数据包
     * @param @throws Exception 设定文件 
     * @return HSMResponseData 返回类型 
     * @throws
     */
	public HSMResponseData handShortLinkData(byte[] command) throws Exception {
		// Each attempt opens a new socket from the client and closes it in finally, so no
		// connection outlives the call.
		HSMResponseData data = null;
		byte[] hexCommand = new byte[command.length * 2];
		DataConvert.hex2Str(command, command.length, hexCommand);
		// 1.new SecClient!
		SecSocketClient client = new SecSocketClient(recvTimeout, connTimeout);
		// 2.access Socket
		SecSocket socket = null;
		// The loop ends either by break on success or by rethrowing once a failure happens with
		// trytimes at or above sendRedo; with sendRedo = 1, attempts 0 and 1 run and the second
		// failure is thrown.
		int trytimes = 0;

		do {
			try {
				// 3.Access SocketFactory. get socket
				socket = client.getSocket(mainUCSSIP, backUCSSIP, csmpPort);
				// 4.Communication with UCSS
				logger.debug("\ufffd\ufffd\ufffd\u0375\ufffdUCSS\ufffd\ufffd\ufffd\u0123\ufffd\n" + CommandUtil.binary2hex(command));
				// The request is logged as hex before sending; the reply is logged only when it is
				// non-null.
				byte[] receiveData = socket.receiveResult(command);
				if (receiveData != null) {
					logger.debug("UCSS\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0763\ufffd\n" + CommandUtil.binary2hex(receiveData));
				}
				data = new HSMResponseData(receiveData, true);
				break;
			} catch (Exception e) {
				logger.error("connect ip = [" + mainUCSSIP + "], port = [" + csmpPort + "], recvTimeout = ["+ recvTimeout +"], connectTimeout = ["+connTimeout+"]");
				logger.error("\ufffd\ufffd" + (trytimes + 1) + "\ufffd\u03b5\ufffd\ufffd\ufffdUCSS\ufffd\ufffd\ufffd\ufffd!", e);
				if (trytimes >= sendRedo) {
					throw e;
				}
			} finally {
				// 5.release socket
				try {
					// Close errors are printed and swallowed so they cannot replace the response
					// or the exception being thrown.
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			trytimes++;
		} while (trytimes <= sendRedo);

		return data;
	}

	/**
	 * 使用长链接方式
	 * @Title: handLongLinkData 
	 * @Description: TODO(使用长链接处理数据) 
	 * @param @param command 发送包加工后给Socket的数据包
	 * @param @return 返回响应数据包
	 * @param @throws Exception 设定文件 
	 * @return HSMResponseData 返回类型 
	 * @throws
	 */
	public HSMResponseData handLongLinkData(byte[] command) throws Exception{
		// Uses the shared pool from ClientThreadPool.getInstance; sockets are borrowed per attempt
		// and always handed back in finally.
		HSMResponseData data = null;

		// 1.new ClientThreadPool!
		ClientThreadPool client = ClientThreadPool.getInstance(recvTimeout, connTimeout, linkCount);

		// 2.access Socket
		SecSocket socket = null;
		int trytimes = 0;
		
		do {
			String poolIp = mainUCSSIP; // a failover swaps mainUCSSIP; the socket belongs to the pool it came from
			// Reset each pass so that, if getClient throws, finally releases null rather than the
			// socket already returned on the previous attempt.
			socket = null;
			try {
				socket = client.getClient(poolIp, backUCSSIP, csmpPort);
				// 3.Communication with UCSS
				logger.debug("\ufffd\ufffd\ufffd\u0375\ufffdUCSS\ufffd\ufffd\ufffd\u0123\ufffd\n" + new String(command));
				byte[] receiveData = socket.receiveLongLinkResult(command);
				if (receiveData != null) {
					logger.debug("UCSS\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0763\ufffd\n" + new String(receiveData));
				}
				data = new HSMResponseData(receiveData, true);
				break;
			} catch (Exception e) {
				logger.error("connect ip = [" + mainUCSSIP + "], port = [" + csmpPort+ "], linkCount = [" + linkCount +"], recvTimeout = ["+ recvTimeout +"], connectTimeout = ["+connTimeout+"]");
				logger.error("\ufffd\ufffd" + (trytimes + 1) + "\ufffd\u03b5\ufffd\ufffd\ufffdUCSS\ufffd\ufffd\ufffd\ufffd!", e);
				// Same retry rule as the short-link path: sendRedo extra attempts, after which the
				// last exception is thrown.
				if (trytimes >= sendRedo) {
					throw e;
				}
			}finally {
				// 4.release socket
				client.release(poolIp, socket);
			}
			trytimes++;
		} while (trytimes <= sendRedo);
		
		return data;
		
	}
	
    /**
     * 
     * @Title: paddingToByteArray @Description: TODO(填充长度or密钥校验值) @param @param
     *         length 要填充的长度 @param @return 填充后的字节数组
     * @return byte[] 返回类型 @throws
     */
    public byte[] paddingToByteArray(int src, int length) {

        // Left-pads the decimal form of src with '0' up to length and never truncates: src = 35,
        // length = 4 gives "0035", and a value already at least length digits long is returned as
        // is.
        String head;
        byte[] dest;
        int len = String.valueOf(src).length();
        if (len < length) {
            head = "";
            for (int j = len; j < length; j++) {
                head += "0";
            }
            dest = (head + src).getBytes();
        } else {
            dest = String.valueOf(src).getBytes();
        }
        return dest;
    }

    /**
     * 
     * @Title: paddingToByteArray @Description: TODO(填充长度or密钥校验值) @param @param
     *         length 要填充的长度 @param @return 填充后的字节数组
     * @return byte[] 返回类型 @throws
     */
    public static byte[] paddingToByteArray(String dataLen, int length) {

        // Same left zero-padding for text: "12" with length 4 gives "0012"; longer input is
        // returned unchanged.
        String head;
        byte[] dest;
        int len = dataLen.length();
        if (len < length) {
            head = "";
            for (int j = len; j < length; j++) {
                head += "0";
            }
            dest = (head + dataLen).getBytes();
        } else {
            dest = dataLen.getBytes();
        }

        return dest;
    }

    /**
     * 
     * @Title: paddingToByteArray @Description: TODO(填充数组) @param @param
     *         length 要填充的长度 @param @return 填充后的字节数组
     * @return byte[] 返回类型 @throws
     */
    public static byte[] paddingToByteArray(String dataLen, int length, String padding) {

        // Pads on the right by repeating padding (length - len) times, so a multi-character
        // padding gives a longer result: "AB", 4, " " gives "AB  ".
        String head;
        byte[] dest;
        int len = dataLen.length();
        if (len < length) {
            head = "";
            for (int j = len; j < length; j++) {
                head += padding;
            }
            dest = (dataLen + head).getBytes();
        } else {
            dest = dataLen.getBytes();
        }

        return dest;
    }

    /**
     * @Description:检查是否是合法数字
     * @param desc
     *            字段描述
     * @param digit
     *            需要判断的字段
     * @param len
     *            长度
     */
    public static void CheckDigit(String desc, String digit, int len) throws Exception {

        // Checks in order: null, then an exact length match, then each byte in 0x30..0x39; "12a4"
        // with len 4 fails at index 2.
        if (digit == null) {
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        } else if (len != digit.length()) {
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\u0232\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + digit);
        }

        byte[] data = digit.getBytes();
        for (int i = 0; i < len; i++) {

            if ((data[i] > 0x39) || (data[i] < 0x30)) {
                throw new Exception(desc + " \u03aa\ufffd\u01f7\ufffd\ufffd\ufffd\u05b5\ufffd\u05b7\ufffd \ufffd\ufffd" + digit);
            }
        }
    }

    /**
     * 
     * @Title: getCommandHead @Description:
     *         TODO(得到HEAD或END指令位数,)@param @param
     *         headLen HEAD或END位长度 @return String 生成headLen长度的B @throws
     */
    public static String getCommandHead(int headLen) {

        // Returns headLen copies of 'B': 3 gives "BBB", and 0 or a negative count gives "".
        StringBuffer headBuff = new StringBuffer();
        for (int i = 0; i < headLen; i++) {
            headBuff.append("B");
        }

        return headBuff.toString();

    }

    public static void switchUCSSIP(String mainIp, String backIp) {

        // Called with the current main and backup, it swaps their roles for every instance, so
        // later connections try the former backup first.
        mainUCSSIP = backIp;
        backUCSSIP = mainIp;
    }

    public static void setUCSSIP(String mainIp, String backIp) {

        mainUCSSIP = mainIp;
        backUCSSIP = backIp;
    }
    
    public static String getMainIP(){
    	
    	return mainUCSSIP;
    }
    
    public static String getBackIP(){
    	
    	return backUCSSIP;
    }

    public static void setUCSSPORT(int port) {

        csmpPort = port;
    }

    public static int getUCSSPORT() {

        return csmpPort;
    }
    
    public static int getLinkCount(){
    	
    	return linkCount;
    }

    public static int getRecvTimeout() {
		return recvTimeout;
	}

	public static int getConnTimeout() {
		return connTimeout;
	}

	/**
     * 
     * @Title: initLogConfig @Description:
     *         TODO(初始化Log信息) @param @param logFileName log配置文件存放路径 @param
     * @return void 返回类型 @throws
     */
    public static void initLogConfig(String logFileName) {

        // Runs only on the first call; a missing file is silently skipped and the flag is still
        // cleared.
        if (bLoadLogCfg) {

            String fileName = logFileName;
            if (null == logFileName || logFileName.length() == 0) {
                fileName = HSMCommandIC.logFileName;
            }
            if (new File(fileName).exists()) {
                PropertyConfigurator.configure(fileName);
            }

            bLoadLogCfg = false;
        }
    }

    /**
     * 
     * @Title: initConfig @Description:
     *         TODO(初始化配置文件信息) @param @param initFileName 初始化文件配置信息 @param
     * @return void 返回类型 @throws
     */
    public static void initConfig(String initFileName) {

        // Any exception while loading (missing file, a required key absent, a bad number) is
        // printed and swallowed: fields assigned before the failure keep their new values, the
        // rest keep their defaults, and the flag is still cleared.
        if (bLoadIniCfg) {

            String fileName = initFileName;
            if (null == initFileName || initFileName.length() == 0) {
                fileName = HSMCommandIC.initFileName;
            }
            Properties props = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(fileName);

                props.load(in);
                // SYSLABEL, HEAD, TAIL, PORT and SENDREDO are required: a missing one fails at
                // trim() or parse and ends the load; AUTHCODE is read without trimming.
                sysLabel = props.getProperty("SYSLABEL").trim();
                authCode = props.getProperty("AUTHCODE");

                HEAD_LENGTH = props.getProperty("HEAD");
                END_LENGTH = props.getProperty("TAIL");
                HEAD = HSMCommandIC.getCommandHead(Integer.parseInt(HEAD_LENGTH));
                END = HSMCommandIC.getCommandHead(Integer.parseInt(END_LENGTH));

                mainUCSSIP = props.getProperty("UCSSIP1");
                backUCSSIP = props.getProperty("UCSSIP2");
                csmpPort = Integer.valueOf(props.getProperty("PORT").trim());
                // LINKCOUNT, LONGLINK, RECVTIMEOUT, CONNECTTIMEOUT, CLNT and SUPPORTAES are
                // optional and leave the defaults when absent.
                if(props.getProperty("LINKCOUNT") != null){
                	linkCount = Integer.valueOf(props.getProperty("LINKCOUNT").trim());
                }
                
                if(props.getProperty("LONGLINK") != null && props.getProperty("LONGLINK").trim().equals("1")){
                	longLink = true;
                }
                
                if(props.getProperty("RECVTIMEOUT") != null){
                	recvTimeout = Integer.valueOf(props.getProperty("RECVTIMEOUT").trim());
                }
                if(props.getProperty("CONNECTTIMEOUT") != null){
                	connTimeout = Integer.valueOf(props.getProperty("CONNECTTIMEOUT").trim());
                }

                sendRedo = Integer.valueOf(props.getProperty("SENDREDO").trim());
                systemIp = props.getProperty("CLNT"); // 接入方IP

                // 如果配置文件中接入方IP为空则尝试取本机IP
                if (systemIp == null) {
                    // Used only when CLNT is missing; an empty CLNT value is kept as is.
                    systemIp = InetAddress.getLocalHost().getHostAddress();
                }
                //是否指定AES,用于区别AES和3DES密钥所产生的密钥令牌大小
                if(props.getProperty("SUPPORTAES") != null && props.getProperty("SUPPORTAES").trim().equals("1")){
                    // Changes the sizes for the whole process, since keySize and tokenSize are
                    // static.
                    HSMCommandIC.setKeySize(KEYSIZE_AES);
                    HSMCommandIC.setTokenSize(TOKENSIZE_AES);                            
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            bLoadIniCfg = false;

        }
    }

    /**
     * 
     * @Title: getAuth @Description: TODO(认证头信息) @param @param
     *         funcName 功能号 @param @return 头信息报文
     * @return byte[] 返回类型 @throws
     */
    protected byte[] getAuth(String funcName) {

        // Both app ids are passed as empty strings, which the three-argument form ignores anyway.
        return getAuth("", "", funcName);
    }

    protected byte[] getAuth(String appId, String funcName) {

        return getAuth(appId, "", funcName);
    }

    // appid1、appid2 不参与组包
    protected byte[] getAuth(String appid1, String appid2, String funcName) {

        // Slots: IP at 0 (17 bytes), sysLabel at 17 (5 bytes), authCode at 22 (17 bytes), funcName
        // from 39 to the end of the 70-byte array; unfilled bytes stay 0 and values must be
        // single-byte text.
        byte[] auth = new byte[16 + 5 + 17 + 32]; // ip+sysLabel+authCode+funcName
        int offset = 0;

        // 接入方IP
        System.arraycopy(systemIp.getBytes(), 0, auth, offset, systemIp.length());
        offset += 17;

        // 系统标识
        System.arraycopy(sysLabel.getBytes(), 0, auth, offset, sysLabel.length());
        offset += 5;

        // 授权码
        System.arraycopy(authCode.getBytes(), 0, auth, offset, authCode.length());
        offset += 17;

        // 验证权限的功能号
        System.arraycopy(funcName.getBytes(), 0, auth, offset, funcName.length());

        return auth;
    }

    /**
     * 
     * @Title: checkNotNull @Description: TODO(验证数据否为空) @param @param
     *         value @return void 返回类型 @throws
     */
    public void checkNotNull(String desc, String value) {
        // Throws an unchecked IllegalArgumentException, unlike CheckDigit, which throws a checked
        // Exception.
        if (null == value || value.length() == 0) {
            throw new IllegalArgumentException(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        return;
    }

    /**
     * 
     * @Title: getByteData @Description:
     *         TODO(截取长度超过字节的copy,长度不足字节则全部copy) @param @param
     *         data 要copy的数据 @param @param len 要copy的数据长度 @param @return
     * @return byte[] 返回类型 @throws
     */
    public byte[] getByteData(String data, int len) {

        // Always returns exactly len bytes: "ABCDE" with 3 gives "ABC", and "AB" with 4 gives
        // 'A','B',0,0; the copy length uses the char count, so data must be single-byte text.
        byte[] byteData = new byte[len];

        int copyLen = data.length() > len ? len : data.length();
        System.arraycopy(data.getBytes(), 0, byteData, 0, copyLen);

        return byteData;

    }

    public static String getHEAD() {

        return HEAD;
    }

    /**
     * 
     * @Title: getCommandLength @Description: TODO(计算数据数据长度) @param @param
     *         dataLen 要计算的长度 @param @return 返回计算的长度
     * @return byte[] 返回类型 @throws
     */
    public byte[] getCommandLength(int dataLen) {

        // Big-endian two-byte length; values above 65535 keep only their low 16 bits, e.g. 70000
        // (0x11170) gives 0x11,0x70.
        byte[] headLen = new byte[2];
        headLen[0] = (byte) ((dataLen >> 8) & DIGIT_HEX_FF);
        headLen[1] = (byte) (dataLen & DIGIT_HEX_FF);

        return headLen;
    }

    public static int getKeySize() {
        return keySize;
    }

    /**
     * Static, so a change applies to all instances and threads.
     */
    public static void setKeySize(int keySize) {
        HSMCommandIC.keySize = keySize;
    }

    public static int getTokenSize() {
        return tokenSize;
    }

    /**
     * Static like keySize; initConfig sets it only when SUPPORTAES is "1".
     */
    public static void setTokenSize(int tokenSize) {
        HSMCommandIC.tokenSize = tokenSize;
    }

}
