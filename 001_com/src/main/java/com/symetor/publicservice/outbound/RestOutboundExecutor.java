/*
 * Sends signed and optionally encrypted POST requests to a remote service, then unwraps the
 * replies. Each callService overload follows the same path: it checks the required identifiers,
 * merges any JSON custom header into the header map, and signs the body through checkSign when
 * secretParam has the SGN switch. It then encrypts the body with SM4 or AES when the ECRP switch
 * is set, posts it through HttpUtil or HttpsUtil, decrypts the reply the same way and stamps the
 * businessId on it. checkSign needs a dynamic password in the request header, and getDynamicWord
 * and getTransKey are the calls here that fetch one. test() loads the static proxyIp and proxyPort
 * from a properties file, and every send receives them.
 */
package com.symetor.publicservice.outbound;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.publicservice.outbound.enumeration.ProtocolEnum;
import com.symetor.publicservice.outbound.enumeration.RequestHeaderEnum;
import com.symetor.publicservice.outbound.enumeration.SecurityEnum;
import com.symetor.publicservice.outbound.enumeration.SignatureEnum;
import com.symetor.publicservice.outbound.enumeration.SwitchEnum;
import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.symetor.publicservice.outbound.pojo.MultipartPojo;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;
import com.symetor.publicservice.outbound.pojo.TransKey;
import com.symetor.publicservice.outbound.pojo.WorkKeyNegoCpa;
import com.symetor.publicservice.outbound.util.AESUtil;
import com.symetor.publicservice.outbound.util.HttpMultipartUtil;
import com.symetor.publicservice.outbound.util.HttpUtil;
import com.symetor.publicservice.outbound.util.HttpsUtil;
import com.symetor.publicservice.outbound.util.SecurityUtil;
import com.symetor.publicservice.outbound.util.SignatureUtil;
import com.zenvora.ccbft.es.DCSAPPClientAPI;
import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.entity.RetCipherKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestOutboundExecutor {

	private static Logger log = LoggerFactory.getLogger(RestOutboundExecutor.class);

	/**
	 * Shared by every outgoing call in this class. They stay null until test() sets them, and
	 * because they are static, one load applies to all callers in the JVM.
	 */
	public static String proxyIp;
	public static String proxyPort;
	private static final String Config_Prop = "config.properties";//配置文件名


	/**
	 * Reads proxyIp and proxyPort from config.properties in the JVM working directory (user.dir)
	 * into the static fields. It has to run before any call that is meant to go through the proxy.
	 * Any failure, such as a missing file, is logged and swallowed, so the fields keep their
	 * previous values.
	 */
	public void test(){
		InputStream propsIs = null;
		Properties pps = new Properties();
		try {
			File propertiesFile = new File(System.getProperty("user.dir") + File.separator + Config_Prop);
			FileInputStream in = new FileInputStream(propertiesFile);
			pps.load(in);
			in.close();
			proxyIp = pps.getProperty("proxyIp");
			proxyPort = pps.getProperty("proxyPort");
			StringBuilder logSb = new StringBuilder();
			logSb.append("获取到的代理ip：");
			logSb.append(proxyIp);
			logSb.append(",代理port：");
			logSb.append(proxyPort);
			// Logged at error level even on success, so a normal load still shows up in error
			// logs.
			log.error(logSb.toString());
		} catch (Throwable t) {
			StringBuilder logSb = new StringBuilder();
			logSb.append("解析代理配置文件发生异常，异常信息为:");
			logSb.append(t.getMessage());
			log.error(logSb.toString());
		} finally{
			if(null != propsIs){
				try {
					propsIs.close();
				} catch (Throwable t) {
					StringBuilder errorSb = new StringBuilder();
					errorSb.append("关闭代理config配置文件时发生异常，异常信息为:");
					errorSb.append(t.getMessage());
					log.error(errorSb.toString());
				}
			}
		}
	}


	/**
	 * HTTP协议调用服务
	 *
	 * @param address
	 *            服务提供方，服务提供域名
	 * @param uri
	 *            服务路径，例：/mb/buscd01
	 * @param appId
	 *            APP 标识
	 * @param userId
	 *            操作员号
	 * @param appSecret
	 *            ADS分配密钥
	 * @param businessId
	 *            流水号
	 * @param pbe
	 *            密钥的口令
	 * @param keyFactor
	 *            密钥的base64编码字符串
	 * @param secretParam
	 *            加密控制参数
	 * @param requestHeader
	 *            请求定制的请求头
	 * @param requestParam
	 *            查询参数
	 * @param requestBody
	 *            服务请求的数据
	 * @return ResponseMessage
	 */
	public static ResponseMessage callService(String address, String uri,
											  String appId, String userId, String appSecret, String businessId, String pbe,
											  String keyFactor, Map<String, String> secretParam,
											  Map<String, String> requestParam, Map<String, String> requestHeader, Object requestBody) {

		// Fails fast with ServiceInvokeException if address, uri, appId, appSecret or businessId
		// is blank. userId is not checked.
		checkParams(address, uri, appId, appSecret, businessId);

		// The caller's map is mutated in place, first by the custom-header merge and later by the
		// signature entry added before sending.
		requestHeader = checkRequestHeader(requestHeader);

		log.info("Request Header = [{}]" + requestHeader.toString());

		// The body is serialized once, and this exact string is both signed and, if ECRP is set,
		// encrypted. The signature therefore covers the plaintext JSON, not the cipher text that
		// goes on the wire.
		String requestBodyJsonString = JSON.toJSONString(requestBody);
		log.info("Request = [{}]" + requestBodyJsonString);

		String signStr = checkSign(uri, appSecret, businessId, requestBodyJsonString, secretParam, requestHeader);


		boolean isNeedEncrypt = false;
		String requestBodyJsonStringCipher = null;
		// In this overload the ECRP switch accepts only SM4 and needs both pbe and keyFactor. Any
		// other value, or a blank key input, throws before anything is sent.
		if(secretParam.containsKey(SwitchEnum.ECRP.getCode())){
			if(!SecurityEnum.SM4.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode()))
					|| !StringUtils.isNotBlank(pbe) || !StringUtils.isNotBlank(keyFactor)){
				throw new ServiceInvokeException("Security Encrypt [fail] by wrong input params: ecrp = " + secretParam.get(SwitchEnum.ECRP.getCode()));
			}
			try {
				requestBodyJsonStringCipher = SecurityUtil.encryptDataBySte(userId, pbe, keyFactor, requestBodyJsonString);
				isNeedEncrypt = true;
			} catch (Exception e) {
				log.error("Security Encrypt [fail]. Error Message = " + e.getMessage());
				throw new ServiceInvokeException("Security Encrypt [fail]. Error Message = " + e.getMessage());
			}
		} else {
			log.warn("Encode [ignore]. secretParam.ecrp = {}" + secretParam.get(SwitchEnum.ECRP.getCode()));
		}

		// Query parameters are appended without URL encoding. For example, uri "/x" with params
		// {a=1} gives address + "/x?a=1".
		String url = address + uri;
		String requestParamUri = checkRequestParam(requestParam);
		if(StringUtils.isNotBlank(requestParamUri)){
			url = url + requestParamUri;
		}
		String body = isNeedEncrypt ? requestBodyJsonStringCipher : requestBodyJsonString;
		// signStr is null here when checkSign skipped signing, and it is still put under the
		// signature key.
		requestHeader.put(RequestHeaderEnum.SIGNATURE.getCode(), signStr);
		Map<String,String> options = new HashMap<>();
		// Fixed timeout values, and always plain HttpUtil.sendPost: this overload offers no
		// protocol choice.
		options.put("connectTimeout", String.valueOf(30000));
		options.put("readTimeout", String.valueOf(50000));
		ResponseMessage responseMessage = HttpUtil.sendPost(url, body, requestHeader, options, proxyIp, proxyPort);
		log.info("Response = " + responseMessage);

		// When the body was encrypted, the reply body is decrypted with the same pbe and
		// keyFactor.
		return instanceResponseMessage(businessId, responseMessage, isNeedEncrypt, pbe, keyFactor);
	}



	/**
	 * Same pipeline as the overload above, but the caller supplies options. A "protocol" entry
	 * equal to the HTTPS code routes through HttpsUtil, the HTTP code through
	 * HttpUtil.sendPostNoBytes, and no entry through HttpUtil.sendPost. A protocol value that
	 * matches neither code leaves responseMessage null when it reaches instanceResponseMessage. No
	 * timeouts are added here.
	 */
	public static ResponseMessage callService(String address, String uri,
											  String appId, String userId, String appSecret, String businessId, String pbe,
											  String keyFactor, Map<String, String> secretParam,
											  Map<String, String> requestParam, Map<String, String> requestHeader, Map<String,String> options, Object requestBody) {

		checkParams(address, uri, appId, appSecret, businessId);

		requestHeader = checkRequestHeader(requestHeader);


		String requestBodyJsonString = JSON.toJSONString(requestBody);
		String signStr = checkSign(uri, appSecret, businessId, requestBodyJsonString, secretParam, requestHeader);


		boolean isNeedEncrypt = false;
		String requestBodyJsonStringCipher = null;
		if(secretParam.containsKey(SwitchEnum.ECRP.getCode())){
			if(!SecurityEnum.SM4.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode()))
					|| !StringUtils.isNotBlank(pbe) || !StringUtils.isNotBlank(keyFactor)){
				throw new ServiceInvokeException("Security Encrypt [fail] by wrong input params: ecrp = " + secretParam.get(SwitchEnum.ECRP.getCode()));
			}
			try {
				requestBodyJsonStringCipher = SecurityUtil.encryptDataBySte(userId, pbe, keyFactor, requestBodyJsonString);
				isNeedEncrypt = true;
			} catch (Exception e) {
				log.error("Security Encrypt [fail]. Error Message = " + e.getMessage());
				throw new ServiceInvokeException("Security Encrypt [fail]. Error Message = " + e.getMessage());
			}
		}
		String url = address + uri;
		String requestParamUri = checkRequestParam(requestParam);
		if(StringUtils.isNotBlank(requestParamUri)){
			url = url + requestParamUri;
		}
		String body = isNeedEncrypt ? requestBodyJsonStringCipher : requestBodyJsonString;
		requestHeader.put(RequestHeaderEnum.SIGNATURE.getCode(), signStr);

		ResponseMessage responseMessage = null;
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, body, requestHeader, options, proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPostNoBytes(url, body, requestHeader, options, proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, body, requestHeader, options, proxyIp, proxyPort);
		}
		return instanceResponseMessage(businessId, responseMessage, isNeedEncrypt, pbe, keyFactor);
	}

	/**
	 * 获取动态口令 非规范地址 公共服务提供接口，APP运行生成的
	 * appSecret送至OAUTH获取动态密码 请求动态口令是先要请求ADS加密密钥，在使用加密密钥请求动态口令
	 * 请求路径固定为 /psp/getDynamicPassword
	 *
	 * @param address
	 *            地址
	 * @param appId
	 *            APP 标识
	 * @param appSecret
	 *            APPsecret
	 * @param businessId
	 *            流水号
	 * @return 动态口令（JSON字符串）
	 */
	public static String getDynamicWord(String address, String appId, String appSecret, String businessId,
										Map<String,String> options) {
		// Requires address, appId and appSecret. businessId is sent as a header without any check.
		if (null == address || "".equals(address)) {
			throw new ServiceInvokeException("address不能为空！");
		}
		if (null == appId || "".equals(appId)) {
			throw new ServiceInvokeException("appId不能为空！");
		}
		if (null == appSecret || "".equals(appSecret)) {
			throw new ServiceInvokeException("appSecret不能为空！");
		}

		// The headers are built fresh, so no custom-header merge or signature applies to this
		// request.
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("C-App-Id", appId);
		requestHeader.put("C-Business-Id", businessId);
		requestHeader.put("Content-Type", "application/json");
		ResponseMessage responseMessage =null;

		// The path is fixed here; the other overload takes it from dynamicUri.
		String url = address + "/psp/getDynamicPassword";
		Map<String, String> requestParam = new HashMap<>();
		requestParam.put("appSecret", appSecret);

		// The body is the JSON object {"appSecret": ...}, sent as bytes in the platform default
		// charset.
		String body = JSON.toJSONString(requestParam);
		// The protocol choice follows the same rule as the callService overloads that take
		// options.
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, body.getBytes(), requestHeader,options, proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPostNoBytes(url, body.getBytes(), requestHeader,options, proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, body.getBytes(), requestHeader, options,proxyIp, proxyPort);
		}

		try {
			// The reply must be a JSON object, and the value under "C-Response-Body" is returned
			// after a cast to String. A missing key yields null. A parse error or a non-string
			// value ends in the catch, which rethrows with the raw reply body.
			String responbody = responseMessage.getResponseBody();
			Map map = JSON.parseObject(responbody, Map.class);
			String dynamicPassword = (String) map.get("C-Response-Body");
			return dynamicPassword;
		} catch (Exception e) {
			log.error("获取动态口令失败", e);
			throw new ServiceInvokeException("获取动态口令失败：" + responseMessage.getResponseBody());
		}

	}

	/**
	 * 获取动态口令 规范地址 公共服务提供接口，APP运行生成的 appSecret送至OAUTH获取动态密码
	 * 请求动态口令是先要请求ADS加密密钥，在使用加密密钥请求动态口令
	 *
	 * @param address
	 *            地址
	 * @param dynamicUri
	 *            规范地址，例：/dynamicPassword
	 * @param appId
	 *            APP 标识
	 * @param appSecret
	 *            APPsecret
	 * @param businessId
	 *            流水号
	 * @return 动态口令（JSON字符串）
	 */
	public static String getDynamicWord(String address, String dynamicUri, String appId, String appSecret, String businessId,
										Map<String,String> options) {

		// Same as the fixed-path overload, except the path is address + dynamicUri and the HTTP
		// protocol code routes to HttpUtil.sendPost instead of sendPostNoBytes. dynamicUri is not
		// validated.
		if (null == address || "".equals(address)) {
			throw new ServiceInvokeException("address不能为空！");
		}
		if (null == appId || "".equals(appId)) {
			throw new ServiceInvokeException("appId不能为空！");
		}
		if (null == appSecret || "".equals(appSecret)) {
			throw new ServiceInvokeException("appSecret不能为空！");
		}

		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("C-App-Id", appId);
		requestHeader.put("C-Business-Id", businessId);
		requestHeader.put("Content-Type", "application/json");
		ResponseMessage responseMessage =null;

		String url = address + dynamicUri;
		Map<String, String> requestParam = new HashMap<>();
		requestParam.put("appSecret", appSecret);

		String body = JSON.toJSONString(requestParam);
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, body.getBytes(), requestHeader, options,proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPost(url, body.getBytes(), requestHeader, options,proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, body.getBytes(), requestHeader,options, proxyIp, proxyPort);
		}


		try {
			String responbody = responseMessage.getResponseBody();
			Map map = JSON.parseObject(responbody, Map.class);
			String dynamicPassword = (String) map.get("C-Response-Body");
			return dynamicPassword;
		} catch (Exception e) {
			log.error("获取动态口令失败", e);
			throw new ServiceInvokeException("获取动态口令失败：" + responseMessage.getResponseBody());
		}

	}

	/**
	 * StringUtils.isBlank treats null, empty and whitespace-only strings as missing. One generic
	 * message covers all five inputs, so the exception does not say which one failed.
	 */
	private static void checkParams(String address, String uri, String appId, String appSecret, String businessId){

		if(StringUtils.isBlank(address) || StringUtils.isBlank(uri) || StringUtils.isBlank(appId)
				|| StringUtils.isBlank(appSecret) || StringUtils.isBlank(businessId)){
			throw new ServiceInvokeException("Invalid [input params].");
		}
	}

	/**
	 * Parses the JSON object stored under the CUSTOM_HEADER key and copies its entries into the
	 * same map, overwriting any header of the same name. For example, {"X-A":"1"} adds X-A=1. The
	 * CUSTOM_HEADER entry itself stays in the map. The map must not be null, since containsKey is
	 * called on it directly.
	 */
	private static Map<String, String> checkRequestHeader(Map<String, String> requestHeader){

		if(requestHeader.containsKey(RequestHeaderEnum.CUSTOM_HEADER.getCode())){
			Map<String, String> customerHeader = (Map)JSON.parse(requestHeader.get(RequestHeaderEnum.CUSTOM_HEADER.getCode()));
			requestHeader.putAll(customerHeader);
		}

		return requestHeader;
	}



	/**
	 * Appends key=value& for each entry, then deletes the final '&'. For example, {a=1, b=2} gives
	 * "?a=1&b=2" in the map's iteration order. Values are not encoded. A null or empty map returns
	 * null, which callers skip.
	 */
	private static String checkRequestParam(Map<String, String> requestParam){

		if(requestParam != null && !requestParam.isEmpty()){
			StringBuffer sb = new StringBuffer("?");
			for(String key : requestParam.keySet()){
				sb.append(key).append("=").append(requestParam.get(key)).append("&");
			}
			return sb.deleteCharAt(sb.length() - 1).toString();
		}

		return null;
	}


	/**
	 * Signing runs whenever secretParam contains the SGN key, whatever its value. The HMAC_SHA1
	 * comparison is reached only when the key is absent. Signing then needs a non-blank dynamic
	 * password in the DYNAMIC_PASSWORD header, or it throws. Returns null when signing is skipped.
	 * secretParam must be non-null, because this method reads it before any caller tests it.
	 */
	private static String checkSign(String uri, String appSecret, String businessId, String requestBodyJsonString, Map<String, String> secretParam, Map<String, String> requestHeader) throws ServiceInvokeException{

		String signStr = null;
		if(secretParam.containsKey(SwitchEnum.SGN.getCode())
				|| SignatureEnum.HMAC_SHA1.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.SGN.getCode()))){
			String dynamicPwd = requestHeader.get(RequestHeaderEnum.DYNAMIC_PASSWORD.getCode());
			if(StringUtils.isBlank(dynamicPwd)){
				throw new ServiceInvokeException("Dynamic password is [empty], no value from request header - " + RequestHeaderEnum.DYNAMIC_PASSWORD.getCode());
			}
			try {
				// The whole header map goes to SignatureUtil along with the uri, appSecret,
				// businessId and body. Any SignatureUtil error is rethrown as
				// ServiceInvokeException.
				signStr = SignatureUtil.signature(uri, appSecret, businessId, requestBodyJsonString, dynamicPwd, requestHeader);
			} catch (Exception e) {
				log.error("Signature [fail]. Error Message = " + e.getMessage());
				throw new ServiceInvokeException("Signature [fail]. Error Message = " + e.getMessage());
			}
			log.info("Signature [success].");
		} else{
			log.warn("Signature [ignore]. secretParam.sgn = " + secretParam.get(SwitchEnum.SGN.getCode()));
		}

		return signStr;
	}


	/**
	 * Byte-array twin of the method above, used for multipart bodies so that the signature is
	 * taken over the bytes built by HttpMultipartUtil.
	 */
	private static String checkSign(String uri, String appSecret, String businessId, byte[] bodyByte, Map<String, String> secretParam, Map<String, String> requestHeader) throws ServiceInvokeException{

		String signStr = null;
		if(secretParam.containsKey(SwitchEnum.SGN.getCode())
				|| SignatureEnum.HMAC_SHA1.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.SGN.getCode()))){
			String dynamicPwd = requestHeader.get(RequestHeaderEnum.DYNAMIC_PASSWORD.getCode());
			if(StringUtils.isBlank(dynamicPwd)){
				throw new ServiceInvokeException("Dynamic password is [empty], no value from request header - " + RequestHeaderEnum.DYNAMIC_PASSWORD.getCode());
			}
			try {
				signStr = SignatureUtil.signature(uri, appSecret, businessId, bodyByte, dynamicPwd, requestHeader);
			} catch (Exception e) {
				log.error("Signature [fail]. Error Message = " + e.getMessage());
				throw new ServiceInvokeException("Signature [fail]. Error Message = " + e.getMessage());
			}
			log.info("Signature [success].");
		} else{
			log.warn("Signature [ignore]. secretParam.sgn = " + secretParam.get(SwitchEnum.SGN.getCode()));
		}

		return signStr;
	}


	/**
	 * Sets businessId on the reply. When the request body was SM4-encrypted, it replaces the
	 * response body with its decryption, using a null userId and the caller's pbe and keyFactor;
	 * otherwise the body stays as received. The same ResponseMessage is mutated and returned.
	 */
	private static ResponseMessage instanceResponseMessage(String businessId, ResponseMessage responseMessage, boolean isNeedEncrypt, String pbe, String keyFactor){

		responseMessage.setBusinessId(businessId);
		String plain = null;
		if(isNeedEncrypt){
			try {
				String responseBody = responseMessage.getResponseBody();
				plain = SecurityUtil.decryptDataBySte(null, pbe, keyFactor, responseBody);
			} catch (DCSSecException e) {
				log.error("sm4数据解密失败， Error Message = " + e.getMessage());
				throw new ServiceInvokeException("sm4数据解密失败，Error Message = " + e.getMessage());
			}
		} else{
			plain = responseMessage.getResponseBody();
		}
		responseMessage.setResponseBody(plain);
		return responseMessage;
	}






	/**
	 * <p>
	 * 协商工作密钥并获取动态口令
	 * </p>
	 *
	 * @param url
	 *            访问地址
	 * @param userId
	 *            完全随机密钥
	 * @param pbe
	 *            密钥的口令
	 * @param pubkey
	 *            SM2密钥（公钥），由app保存
	 * @param transKey
	 *            需要加密的敏感数据
	 * @return 工作密钥密文及动态口令
	 * @throws DCSSecException
	 */
	public static WorkKeyNegoCpa getTransKey(String url, String userId, String pbe, String pubkey, TransKey transKey)
			throws DCSSecException {
		// Serializes transKey to JSON, has SecurityUtil negotiate a work key and encrypt that
		// JSON, and posts the SM2 cipher bytes from the result to url. The reply bytes are
		// decrypted with userId, pbe and the negotiated key cipher, then unwrapped twice: the
		// outer JSON's "C-Response-Body" string is parsed again and its "dynamicPassword" field is
		// taken. Any failure during unwrapping becomes a ServiceInvokeException carrying the raw
		// reply body.
		if (transKey == null) {
			throw new ServiceInvokeException("需要加密的敏感数据不能为空！");
		}
		String plain = JSON.toJSONString(transKey);

		// A DCSSecException from key negotiation propagates straight to the caller, unlike
		// failures in the unwrapping below.
		RetCipherKey e_retCipherKey = SecurityUtil.workkey_nego_and_data_encrypt_cpa(userId, pbe, pubkey, plain);


		Map<String,String> options = new HashMap<>();
		options.put("connectTimeout", String.valueOf(30000));
		options.put("readTimeout", String.valueOf(50000));

		// This send carries no header map and uses the same fixed timeout values as the first
		// callService.
		ResponseMessage responseMessage = HttpUtil.sendPost(url, e_retCipherKey.getKeySM2Cipher(), options,proxyIp, proxyPort);
		byte[] responseByte = null;
		String dynamicPassword = new String();
		try {

			responseByte = responseMessage.getResponseBytes();
			byte[] decryptByte = DCSAPPClientAPI.data_decrypt_cpa(userId.getBytes(), pbe.getBytes(), e_retCipherKey.getKeyCipher(), responseByte);
			String responbody = new String(decryptByte);
			Map map = JSON.parseObject(responbody, Map.class);
			responbody = (String) map.get("C-Response-Body");
			log.info("Response = " + responseMessage);
			Map dynamicPasswordMap = JSONObject.parseObject(responbody, Map.class);
			dynamicPassword = (String) dynamicPasswordMap.get("dynamicPassword");
		} catch (Exception e) {
			throw new ServiceInvokeException("获取动态口令失败：" + responseMessage.getResponseBody());
		}

		WorkKeyNegoCpa workKeyNegoCpa = new WorkKeyNegoCpa();
		// The key cipher bytes are turned into a String with the platform default charset and
		// returned together with the password.
		workKeyNegoCpa.setCipherKey(new String(e_retCipherKey.getKeyCipher()));
		workKeyNegoCpa.setDynamicPassword(dynamicPassword);
		return workKeyNegoCpa;
	}

	/**
	 * Same as the overload above, except that the caller's options choose HttpsUtil or HttpUtil
	 * through the "protocol" entry and supply any timeouts.
	 */
	public static WorkKeyNegoCpa getTransKey(String url, String userId, String pbe, String pubkey, TransKey transKey, Map<String,String> options)
			throws DCSSecException {
		if (transKey == null) {
			throw new ServiceInvokeException("需要加密的敏感数据不能为空！");
		}
		String plain = JSON.toJSONString(transKey);

		RetCipherKey e_retCipherKey = SecurityUtil.workkey_nego_and_data_encrypt_cpa(userId, pbe, pubkey, plain);

		byte[] keySM2Cipher = e_retCipherKey.getKeySM2Cipher();
		ResponseMessage responseMessage=null;
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, keySM2Cipher, options, proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPost(url, keySM2Cipher, options, proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, keySM2Cipher, options, proxyIp, proxyPort);
		}
		byte[] responseBytes = null;
		String dynamicPassword = new String();
		try {

			responseBytes = responseMessage.getResponseBytes();
			byte[] decryptByte = DCSAPPClientAPI.data_decrypt_cpa(userId.getBytes(), pbe.getBytes(), e_retCipherKey.getKeyCipher(), responseBytes);
			String responbody = new String(decryptByte);
			Map map = JSON.parseObject(responbody, Map.class);
			responbody = (String) map.get("C-Response-Body");
			log.info("Response = " + responseMessage);
			Map dynamicPasswordMap = JSONObject.parseObject(responbody, Map.class);
			dynamicPassword = (String) dynamicPasswordMap.get("dynamicPassword");
		} catch (Exception e) {
			throw new ServiceInvokeException("获取动态口令失败：" + responseMessage.getResponseBody());
		}

		WorkKeyNegoCpa workKeyNegoCpa = new WorkKeyNegoCpa();
		workKeyNegoCpa.setCipherKey(new String(e_retCipherKey.getKeyCipher()));
		workKeyNegoCpa.setDynamicPassword(dynamicPassword);
		return workKeyNegoCpa;
	}


	public static ResponseMessage callService(String address, String uri,
											  String appId, String appSecret, String businessId, String pbe,
											  String keyFactor, Map<String, String> secretParam,
											  Map<String, String> requestParam, Map<String, String> requestHeader,
											  Map<String, String> fileMap, Object requestBody) {

		// Byte-body variant. When fileMap has entries, the body is a multipart form built from
		// fileMap plus requestParam and signed as bytes. Otherwise requestBody is serialized to
		// JSON and signed as a string, and requestParam goes into the URL query. Signing happens
		// before encryption, so the signature covers the unencrypted content.
		checkParams(address, uri, appId, appSecret, businessId);

		requestHeader = checkRequestHeader(requestHeader);

		log.info("Request Header = [{}]" + requestHeader.toString());


		String url = address + uri;
		StringBuilder addrSb = new StringBuilder();
		addrSb.append(url);

		byte[] bodyByte = null;
		String signStr = "";

		if (null != fileMap  && fileMap.size() > 0) {
			// Content-Type announces this fixed boundary. The body itself is built by
			// HttpMultipartUtil, which receives no boundary argument.
			String BOUNDARY = "-------45962402127348";
			String FILE_ENCTYPE = "multipart/form-data";
			requestHeader.put("Content-Type", FILE_ENCTYPE + "; boundary=" + BOUNDARY);
			bodyByte = HttpMultipartUtil.getMultipartByte(fileMap, requestParam);
			signStr = checkSign(uri, appSecret, businessId, bodyByte, secretParam, requestHeader);
		} else {

			String requestBodyJsonString = JSON.toJSONString(requestBody);
			// The bytes sent use the platform default charset, while the signature is computed
			// over the String. Both come from the same JSON text.
			bodyByte = requestBodyJsonString.getBytes();
			signStr = checkSign(uri, appSecret, businessId, requestBodyJsonString, secretParam, requestHeader);

			log.info("Request = [{}]" + requestBodyJsonString);
			// The query is built inline, with '&' only between entries: {a=1, b=2} gives uri +
			// "?a=1&b=2". A non-null empty map leaves url equal to address + uri.
			if (null != requestParam) {
				if (requestParam.size() > 0) {
					addrSb.append("?");
					int entrySize = 0;
					for (Map.Entry<String, String> paramEntry : requestParam.entrySet()) {
						if(entrySize != 0){
							addrSb.append("&");
						}
						addrSb.append(paramEntry.getKey());
						addrSb.append("=");
						addrSb.append(paramEntry.getValue());
						entrySize++;
					}

				}
				url = addrSb.toString();
			}
		}

		// Unlike the String-body overloads, the signature header is added only when signing
		// produced a non-blank value.
		if(StringUtils.isNotBlank(signStr)){
			requestHeader.put(RequestHeaderEnum.SIGNATURE.getCode(), signStr);
		}
		String ecrp = "";
		// Here ECRP accepts SM4, which needs pbe and keyFactor and encrypts with an empty userId,
		// or AES, which needs keyFactor. Any other value throws. ecrp records which cipher was
		// applied so the reply step can reverse it.
		if(null != secretParam && secretParam.containsKey(SwitchEnum.ECRP.getCode())){
			if(SecurityEnum.SM4.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(pbe) && StringUtils.isNotBlank(keyFactor)){
				try {
					bodyByte = SecurityUtil.encryptDataToByte("", pbe, keyFactor, bodyByte);
					ecrp = SecurityEnum.SM4.getCode();
				} catch (Exception e) {
					log.error("Security Encrypt [fail]. Error Message = " + e.getMessage());
					throw new ServiceInvokeException("Security Encrypt [fail]. Error Message = " + e.getMessage());
				}
			} else if(SecurityEnum.AES.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(keyFactor)){
				bodyByte = AESUtil.encryptWithByte(bodyByte, keyFactor);
				ecrp = SecurityEnum.AES.getCode();
			} else{
				throw new ServiceInvokeException("Security Encrypt [fail] by wrong input params: ecrp = " + secretParam.get(SwitchEnum.ECRP.getCode()));

			}
		}
		Map<String,String> options = new HashMap<>();
		options.put("connectTimeout", String.valueOf(30000));
		options.put("readTimeout", String.valueOf(50000));
		// Fixed timeouts and HttpUtil.sendPostNoBytes: this overload offers no protocol choice.
		ResponseMessage responseMessage = HttpUtil.sendPostNoBytes(url, bodyByte, requestHeader, options,proxyIp, proxyPort);

		byte[] decryptByte = null;
		String decryptString = "";
		// Reply handling is keyed on the literals "ps2" and "sm4" compared with ecrp, which was
		// set from SecurityEnum codes above. The first branch Base64-decodes the response body
		// string and AES-decrypts it with keyFactor, and the second SM4-decrypts the body. An
		// empty ecrp passes body and bytes through unchanged.
		if ("ps2".equals(ecrp)) {
			byte[] responseBytes = Base64.decodeBase64(responseMessage.getResponseBody());
			decryptByte = AESUtil.decryptWithByte(responseBytes, keyFactor);
			decryptString = new String(decryptByte);
		} else if("sm4".equals(ecrp)){
			try {
				decryptString = SecurityUtil.decryptDataBySte(null, pbe, keyFactor, responseMessage.getResponseBody());
				decryptByte = decryptString.getBytes();
			} catch (DCSSecException e) {
				log.error("sm4数据解密失败， Error Message = " + e.getMessage());
				throw new ServiceInvokeException("sm4数据解密失败，Error Message = " + e.getMessage());
			}
		} else{
			decryptByte = responseMessage.getResponseBytes();
			decryptString = responseMessage.getResponseBody();
		}
		// Body and bytes are both overwritten so that they hold the same decrypted content.
		responseMessage.setBusinessId(businessId);
		responseMessage.setResponseBody(decryptString);
		responseMessage.setResponseBytes(decryptByte);
		log.info("ResponseMessage = " + responseMessage.toString());
		return responseMessage;
	}

	public static ResponseMessage callService(String address, String uri,
											  String appId, String appSecret, String businessId, String pbe,
											  String keyFactor, Map<String, String> secretParam,
											  Map<String, String> requestParam, Map<String, String> requestHeader,
											  Map<String, String> fileMap, Map<String,String> options, Object requestBody) {

		// Like the fileMap overload above, but caller options choose the transport. Multipart is
		// chosen whenever fileMap is non-null, even if it is empty. The JSON branch sets
		// Content-Type to application/octet-stream;charset=UTF-8.
		checkParams(address, uri, appId, appSecret, businessId);

		requestHeader = checkRequestHeader(requestHeader);

		log.info("Request Header = [{}]" + requestHeader.toString());

		String url = address + uri;
		StringBuilder addrSb = new StringBuilder();
		addrSb.append(url);

		byte[] bodyByte = null;
		String signStr = "";
		if (null != fileMap) {
			String BOUNDARY = "-------45962402127348";
			String FILE_ENCTYPE = "multipart/form-data";
			requestHeader.put("Content-Type", FILE_ENCTYPE + "; boundary=" + BOUNDARY);
			bodyByte = HttpMultipartUtil.getMultipartByte(fileMap, requestParam);
			signStr = checkSign(uri, appSecret, businessId, bodyByte, secretParam, requestHeader);
		} else {
			requestHeader.put("Content-Type", "application/octet-stream;charset=UTF-8");
			String requestBodyJsonString = JSON.toJSONString(requestBody);
			bodyByte = requestBodyJsonString.getBytes();
			signStr = checkSign(uri, appSecret, businessId, requestBodyJsonString, secretParam, requestHeader);

			log.info("Request = [{}]" + requestBodyJsonString);
			if (null != requestParam) {
				if (requestParam.size() > 0) {
					addrSb.append("?");
					int entrySize = 0;
					for (Map.Entry<String, String> paramEntry : requestParam.entrySet()) {
						if(entrySize != 0){
							addrSb.append("&");
						}
						addrSb.append(paramEntry.getKey());
						addrSb.append("=");
						addrSb.append(paramEntry.getValue());
						entrySize++;
					}
				}
				url = addrSb.toString();
			}
		}

		if(StringUtils.isNotBlank(signStr)){
			requestHeader.put(RequestHeaderEnum.SIGNATURE.getCode(), signStr);
		}

		String ecrp = "";
		// An ECRP value that is neither SM4 nor AES, or lacks its keys, throws in this variant.
		if(null != secretParam && secretParam.containsKey(SwitchEnum.ECRP.getCode())){
			if(SecurityEnum.SM4.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(pbe) && StringUtils.isNotBlank(keyFactor)){
				try {
					bodyByte = SecurityUtil.encryptDataToByte("", pbe, keyFactor, bodyByte);
					ecrp = SecurityEnum.SM4.getCode();
				} catch (Exception e) {
					log.error("Security Encrypt [fail]. Error Message = " + e.getMessage());
					throw new ServiceInvokeException("Security Encrypt [fail]. Error Message = " + e.getMessage());
				}
			} else if(SecurityEnum.AES.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(keyFactor)){
				bodyByte = AESUtil.encryptWithByte(bodyByte, keyFactor);
				ecrp = SecurityEnum.AES.getCode();
			} else{
				throw new ServiceInvokeException("Security Encrypt [fail] by wrong input params: ecrp = " + secretParam.get(SwitchEnum.ECRP.getCode()));
			}
		}

		ResponseMessage responseMessage = null;
		// The protocol choice follows the same rule as the other overloads that take options.
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, bodyByte, requestHeader, options, proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPost(url, bodyByte, requestHeader, options, proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, bodyByte, requestHeader,options, proxyIp, proxyPort);
		}

		byte[] decryptByte = null;
		String decryptString = "";
		if ("ps2".equals(ecrp)) {
			// This overload Base64-decodes the raw response bytes rather than the body string
			// before AES decryption.
			byte[] responseBytes = Base64.decodeBase64(responseMessage.getResponseBytes());
			decryptByte = AESUtil.decryptWithByte(responseBytes, keyFactor);
			decryptString = new String(decryptByte);
		} else if("sm4".equals(ecrp)){
			try {
				decryptString = SecurityUtil.decryptDataBySte(null, pbe, keyFactor, responseMessage.getResponseBody());
				decryptByte = decryptString.getBytes();
			} catch (DCSSecException e) {
				log.error("sm4数据解密失败， Error Message = " + e.getMessage());
				throw new ServiceInvokeException("sm4数据解密失败，Error Message = " + e.getMessage());
			}
		} else{
			decryptByte = responseMessage.getResponseBytes();
			decryptString = responseMessage.getResponseBody();
		}
		responseMessage.setBusinessId(businessId);
		responseMessage.setResponseBody(decryptString);
		responseMessage.setResponseBytes(decryptByte);

		log.info("ResponseMessage = " + responseMessage.toString());
		return responseMessage;
	}

	public static ResponseMessage callService(String address, String uri,
											  String appId, String appSecret, String businessId, String pbe,
											  String keyFactor, Map<String, String> secretParam,
											  final Map<String, String> requestParam, Map<String, String> requestHeader,
											  List<MultipartPojo> list, Map<String,String> options) {

		// Multipart variant driven by a list of MultipartPojo parts, with no separate request
		// body. With a non-empty list, the parts and requestParam form a multipart body. With a
		// null or empty list, requestParam itself is serialized to JSON as the body and never goes
		// into the URL. Signing, encryption, transport choice and reply decryption then follow the
		// fileMap overload that takes options.
		checkParams(address, uri, appId, appSecret, businessId);

		requestHeader = checkRequestHeader(requestHeader);

		log.info("Request Header = [{}]" + requestHeader.toString());

		String url = address + uri;
		StringBuilder addrSb = new StringBuilder();
		addrSb.append(url);

		byte[] bodyByte = null;
		String signStr = "";

		if (null != list && list.size() > 0) {
			String BOUNDARY = "-------45962402127348";
			String FILE_ENCTYPE = "multipart/form-data";
			requestHeader.put("Content-Type", FILE_ENCTYPE + "; boundary=" + BOUNDARY);
			bodyByte = HttpMultipartUtil.getMultipartByte(list, requestParam);
			signStr = checkSign(uri, appSecret, businessId, bodyByte, secretParam, requestHeader);
		} else {
			requestHeader.put("Content-Type", "application/octet-stream;charset=UTF-8");
			// requestParam becomes the whole body here, so its entries are what checkSign signs.
			String requestBodyJsonString = JSON.toJSONString(requestParam);
			bodyByte = requestBodyJsonString.getBytes();
			signStr = checkSign(uri, appSecret, businessId, requestBodyJsonString, secretParam, requestHeader);
		}

		if(StringUtils.isNotBlank(signStr)){
			requestHeader.put(RequestHeaderEnum.SIGNATURE.getCode(), signStr);
		}

		String ecrp = "";
		if(null != secretParam && secretParam.containsKey(SwitchEnum.ECRP.getCode())){
			if(SecurityEnum.SM4.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(pbe) && StringUtils.isNotBlank(keyFactor)){
				try {
					bodyByte = SecurityUtil.encryptDataToByte("", pbe, keyFactor, bodyByte);
					ecrp = SecurityEnum.SM4.getCode();
				} catch (Exception e) {
					log.error("Security Encrypt [fail]. Error Message = " + e.getMessage());
					throw new ServiceInvokeException("Security Encrypt [fail]. Error Message = " + e.getMessage());
				}
			} else if(SecurityEnum.AES.getCode().equalsIgnoreCase(secretParam.get(SwitchEnum.ECRP.getCode())) && StringUtils.isNotBlank(keyFactor)){
				bodyByte = AESUtil.encryptWithByte(bodyByte, keyFactor);
				ecrp = SecurityEnum.AES.getCode();
			} else{
				throw new ServiceInvokeException("Security Encrypt [fail] by wrong input params: ecrp = " + secretParam.get(SwitchEnum.ECRP.getCode()));
			}
		}

		ResponseMessage responseMessage = null;
		if(null != options && options.containsKey("protocol")){
			String protocol = options.get("protocol");
			if(ProtocolEnum.HTTPS.getCode().equals(protocol)){
				responseMessage = HttpsUtil.sendPost(url, bodyByte, requestHeader, options, proxyIp, proxyPort);
			}
			if(ProtocolEnum.HTTP.getCode().equals(protocol)){
				responseMessage = HttpUtil.sendPost(url, bodyByte, requestHeader, options, proxyIp, proxyPort);
			}
		} else{
			responseMessage = HttpUtil.sendPost(url, bodyByte, requestHeader,options, proxyIp, proxyPort);
		}

		byte[] decryptByte;
		String protocol = null;
		String decryptString = "";
		if ("ps2".equals(ecrp)) {
			// Like the previous overload, this decodes the raw response bytes before AES
			// decryption.
			byte[] responseBytes = Base64.decodeBase64(responseMessage.getResponseBytes());
			decryptByte = AESUtil.decryptWithByte(responseBytes, keyFactor);
			decryptString = new String(decryptByte);
		} else if("sm4".equals(ecrp)){
			try {
				decryptString = SecurityUtil.decryptDataBySte(null, pbe, keyFactor, responseMessage.getResponseBody());
				decryptByte = decryptString.getBytes();
			} catch (DCSSecException e) {
				log.error("sm4数据解密失败， Error Message = " + e.getMessage());
				throw new ServiceInvokeException("sm4数据解密失败，Error Message = " + e.getMessage());
			}
		} else{
			decryptByte = responseMessage.getResponseBytes();
			decryptString = responseMessage.getResponseBody();
		}
		responseMessage.setBusinessId(businessId);
		responseMessage.setResponseBody(decryptString);
		responseMessage.setResponseBytes(decryptByte);

		log.info("ResponseMessage = " + responseMessage.toString());
		return responseMessage;
	}


}
