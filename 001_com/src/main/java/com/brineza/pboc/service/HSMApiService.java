package com.brineza.pboc.service;

import java.util.List;

/**
 * 描述：HSM密码机服务接口
 */
public interface HSMApiService {
	
	/**
	 * <p>
	 * Description:生成对称密钥
	 * <p>
	 */
	public List<String> HSM_GenSymKey(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_flag,String key_proto,String key_att) throws Exception;
	
	/**
	 * <p>
	 * Description:导入对称密钥
	 * <p>
	 */
	public List<String> HSM_ImportSymKey(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String ikey_index,String enc_flag,String key_proto,String key_att) throws Exception;
	
	/**
	 * <p>
	 * Description:导出对称密钥
	 * <p>
	 */
	public List<String> HSM_ExportSymKey(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String key_cipher) throws Exception;
	
	/**
	 * <p>
	 * Description:生成MAC
	 * <p>
	 */
	public List<String> HSM_GenMAC(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String key_cipher,String mac_data) throws Exception;
	
	/**
	 * <p>
	 * Description:验证MAC
	 * <p>
	 */
	public List<String> HSM_VerifyMAC(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String key_cipher,String mac_data,String mg_mac) throws Exception;
	
	/**
	 * <p>
	 * Description:加密保存的PIN
	 * <p>
	 */
	public List<String> HSM_EncryptPIN(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String key_cipher,String pin) throws Exception;
	
	/**
	 * <p>
	 * Description:PIN密钥交换
	 * <p>
	 */
	public List<String> HSM_ConvertPIN(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_oldkey,String enc_newkey,String enc_pin,String oldaccount,String newaccount,String n64BitsKey) throws Exception;
	
	/**
	 * <p>
	 * Description:PIN密钥交换
	 * <p>
	 */
	public List<String> HSM_SoftConvertPIN(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_newkey,String enc_pin,String oldpinblock, String newpinblock,String n64BitsKey) throws Exception;
	
	/**
	 * <p>
	 * Description:PINHash密钥交换
	 * <p>
	 */
	public List<String> HSM_ConvertPINHash(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_oldkey,String enc_newkey,String enc_pin_hash) throws Exception;
	
	/**
	 * <p>
	 * Description:生成CVN
	 * <p>
	 */
	public List<String> HSM_GenCVN(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd) throws Exception;
	
	/**
	 * <p>
	 * Description:验证CVN
	 * <p>
	 */
	public List<String> HSM_VerifyCVN(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String cvn) throws Exception;
	
	/**
	 * <p>
	 * Description:生成分散密钥
	 * <p>
	 *
	 */
	public List<String> HSM_GenDvsKey(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String EncMDK,String EncSessionKey,String TmkIndex,String Atc,String Pan,String PanSN,String CardSN) throws Exception;
	
	/**
	 * <p>
	 * Description:产生ARPC码
	 * <p>
	 */
	public List<String> HSM_GenARPC(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String ArpcOption,String Arqc,String CiperSessionKey,String AuthRespCode) throws Exception;
	
	/**
	 * <p>
	 * Description:验证ARQC码
	 * <p>
	 */
	public List<String> HSM_VerifyARQC(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String Arqc,String EncSessionKey,String Data) throws Exception;
	
	/**
	 * <p>
	 * Description:生成IC卡MAC
	 * <p>
	 */
	public List<String> HSM_GenICardMAC(String SvrIp,String BakIp,String svrPort,String group_index,String user_id,String user_passwd,String EncSessionKey,String Data,String Macoption) throws Exception;
	
	/**
	 * <p>
	 * Description:IC卡加密或解析数据
	 * <p>
	 */
	public List<String> HSM_EncryptDecryptICard(String kmdk_svrIp,String kmdk_bakIp,String kmdk_svrPort,String kmdk_group_index,String kmdk_user_id,String kmdk_user_passwd,String encsession,String sessionaccount,String opt_svrIp,String opt_bakIp,String opt_svrPort,String data) throws Exception;
	
	/**
	 * <p>
	 * Description:产生随机数
	 * <p>
	 * @return 
	 */
	public List<String> HSM_GenRandomData(String len_random) throws Exception;
	
	/**
	 * <p>
	 * Description:加密或解密数据
	 * <p>
	 */
	public List<String> HSM_EncryptDecryptData(String kmdk_svrIp,String kmdk_bakIp,String kmdk_svrPort,String kmdk_group_index,String kmdk_user_id,String kmdk_user_passwd,String encsession,String ens_flag,String data) throws Exception;
	
	/**
	 * <p>
	 * Description:加密转换或解密数据
	 * <p>
	 */
	public List<String> HSM_EncryptConvertData(String kmdk_svrIp,String kmdk_bakIp,String kmdk_svrPort,String kmdk_group_index,String kmdk_user_id,String kmdk_user_passwd,String encsession,String ens_flag,String data,String opt_svrIp,String opt_bakIp,String opt_svrPort,String oldaccount,String newaccount) throws Exception;
	
	/**
	 * <p>
	 * Description:产生偏移量
	 * <p>
	 * 
	 */
	public List<String> HSM_GenerateOffset(String svrIp,String bakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_key,String key_cipher_index) throws Exception;

	/**
	 * <p>
	  * Description:验证PIN
	 * <p>
	 */
	public List<String> HSM_VerifyPIN(String svrIp,String bakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_key,String pin_block_index,String ibm_offset) throws Exception;
	
	/**
	 * <p>
	  * Description:修改已存储明文PIN的加密密钥
	 * <p>
	 */
	public List<String> HSM_ChangePIN(String svrIp,String bakIp,String svrPort,String group_index,String user_id,String user_passwd,String enc_oldkey,String enc_newkey,String enc_pin_cipher,String accbuff) throws Exception;
	
	/**
	 * <p>
	  * Description:产生随机密码
	 * <p>
	 */
	public List<String> HSM_GenPIN(String svrIp,String bakIp,String svrPort,String group_index,String user_id,String user_passwd) throws Exception;
	
	/**
	 * <p>
	  * Description:离散解密
	 * <p>
	 */
	public List<String> HSM_DecryptPIN(String svrIp,String bakIp,String svrPort,String enc_pin,String enckey_index,String pinblocktype) throws Exception;
	
	/**
	 * <p>
	  * Description: 生成SM3哈希值
	 * <p>
	 */
	public List<String> HSM_GenSM3Hash(String encdata,String datalen) throws Exception;
	
	/**
	 * <p>
	  * 描述:验证PIN
	 * <p>
	 */
	public List<String> HSM_CheckPIN(String kd_svrIp, String kd_bakIp, String kd_svrPort, String kd_group_index, String kd_user_id, String kd_user_passwd, 
					String encsession, String accbuff, String enckeyrule, String checkrule, String checkval,String encpin_index, String encpin) throws Exception;
	
	/**
	  * 描述: 生成ECC密钥对
	 * @param encryptedKey
	 * @param enc_flag
	 * @param  keyaccess
	 * @return 公钥
	 * @throws Exception
	 */
	public String HSM_GenECCKey(String encryptedKey, String enc_flag, int keyaccess) throws Exception;
	
	/**
	 * <p>
	  * Description:  获取ECC密钥公钥
	 * <p>
	 */
	public String HSM_ExportECCPK(String keycipher_index, String encryptedKey, int pkformat) throws Exception;
	
	/**
	 * <p>
	  * Description: 导入对称密钥(椭圆)
	 * <p>
	 */
	public List<String> HSM_ImportKeyBySM2(String PKey_x,String PKey_y,String n64BitsEncryptedValue,String keyindex,String cipherkey_index,String enc_flag,String keysource,String key_proto,String keyaccess) throws Exception;
	
	/**
	 * <p>
	  * Description: 生成HMAC消息鉴别码(密钥索引)
	 * <p>
	 */
	public String HSM_GenHMAC(String keycipher_index,String encryptedKey,String enc_flag,String hashAlg,String dataLen,String data) throws Exception;
	
	/**
	 * <p>
	  * Description: SM2公钥加密数据
	 * <p>
	 */
	public String HSM_SM2PubKeyEncryptData(String PKey,String PlainText,String enc_flag) throws Exception;
	
	/**
	 * <p>
	  * Description: SM2公钥加密数据
	 * <p>
	 */
	public String HSM_SM2ExternalEncrypt(String HMAC,String PlainText) throws Exception;
	
	/**
	 * <p>
	  * Description: SM2私钥解密数据
	 * <p>
	 */
	public String HSM_SM2PriKeyDecryptData(String keycipher_index,String encryptedKey, String EncryptedData) throws Exception;
	
	/**
	 * <p>
	  * Description: ECC私钥签名
	 * <p>
	 */
	public String HSM_SM2Sign(String keycipher_index,String encryptedKey,int len,String signid,String plaintext) throws Exception;
	
	/**
	 * <p>
	  * Description: 验证ECC签名(返回true/false)
	 * <p>
	 */
	public boolean HSM_SM2Verify(String PKey,String signblockID,int signblocklen,String signblock,String userid,String plaintext) throws Exception;
	
	/**
	 * <p>
	  * Description: 验证ECC签名,返回true/false
	 * <p>
	 */
	public boolean SM2ExternalVerify(String PKey,int siglen,String signblockID,String userid,String signblock) throws Exception;

	/**
	 * <p>
	  * Description: RSA公钥加密数据
	 * <p>
	 */
	public String HSM_RSAPubKeyEncryptData(String PKey_Modulus, String PKey_Exponent, String Bits, String PlainText) throws Exception;

	/**
	 * <p>
	  * Description: RSA内部解密
	 * <p>
	 */
	public String HSM_RSAInternalDecrypt(String group_index, String Bits, String EncryptedData, String FullVerify) throws Exception;

	/**
	 * <p>
	  * Description: 生成SM4密钥
	 * <p>
	 */
	public String HSM_GenSm4Key() throws Exception;

	/**
	 * <p>
	  * Description: 用SM4密钥加密或解密数据
	 * <p>
	 */
	public String HSM_EncDecWithSm4Key(String kd_group_index, String encryptKey, String enc_flag, String sm4Len, String encryptData) throws Exception;

	/**
	 * <p>
	  * Description: 用SM4密钥加密或解密数据
	 * <p>
	 */
	public String HSM_EncDecDataWithKeyCipher(String kd_group_index, String encryptKey, String enc_flag, String sm4Len,
			String encryptData, String oldInit, String newInit, String padding) throws Exception;

	/**
	 * <p>
	  * Description: 用SM4密钥计算HMAC
	 * <p>
	 */
	public String HSM_GenHmacWithKeyCipher(String kd_group_index, String SessionKey, String enc_flag, String sm4Len, String encData) throws Exception;

}
