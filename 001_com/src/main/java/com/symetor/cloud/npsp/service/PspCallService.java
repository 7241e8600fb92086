/*
 * Sends authenticated and optionally encrypted REST calls to one remote service whose address,
 * credentials, algorithm and timeouts are read from configuration once, when the class loads.
 * getTransKey negotiates a work key and dynamic password and caches the result in StaticCacheUtil.
 * Each callServer overload resolves an auth flag and a security flag from its arguments or the
 * global defaults. When auth is on, it fetches that work key, encrypts the payload or marks it for
 * full encryption, and builds the C-* headers before handing everything to
 * RestOutboundExecutor.callService. getDynamicPassword fetches and caches a dynamic password
 * through a separate endpoint.
 */
package com.symetor.cloud.npsp.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.cloud.npsp.entity.ImageInfo;
import com.symetor.cloud.npsp.entity.Result;
import com.symetor.cloud.npsp.enums.SecEnum;
import com.symetor.cloud.npsp.unit.ConfigPropertiesUtil;
import com.symetor.cloud.npsp.unit.ImageUtil;
import com.symetor.cloud.npsp.unit.StaticCacheUtil;
import com.symetor.publicservice.outbound.RestOutboundExecutor;
import com.symetor.publicservice.outbound.enumeration.SecurityEnum;
import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.symetor.publicservice.outbound.pojo.MultipartPojo;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;
import com.symetor.publicservice.outbound.pojo.TransKey;
import com.symetor.publicservice.outbound.pojo.WorkKeyNegoCpa;
import com.symetor.publicservice.outbound.util.AESUtil;
import com.symetor.publicservice.outbound.util.SecurityUtil;
import com.zenvora.ccbft.es.entity.DCSSecException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PspCallService {
	private static Logger logger = LoggerFactory.getLogger(PspCallService.class);
	
	/**
	 * Keys into the shared StaticCacheUtil store, so every caller in the process reuses one
	 * negotiated key and one dynamic password until the cache entry expires.
	 */
	private static final String QUERY_TRANSKEY = "query.transKey";
    private static final String QUERY_DynamicPassword = "query.dynamicPassword";
    /**
     * 服务地址
     */
	private static String address = ConfigPropertiesUtil.getInstance().getValue("ADDRESS");
    /**
     * 远程调用租户id
     */
	private static String tenancyId = ConfigPropertiesUtil.getInstance().getValue("TENANCY_ID");
	/**
	 * 远程调用服务的appId
	 */
	private static String appId =ConfigPropertiesUtil.getInstance().getValue("APP_ID");
	/**
	 * Sent both inside the TransKey during negotiation and on every callService and getDynamicWord
	 * call.
	 */
	private static String appSecret = ConfigPropertiesUtil.getInstance().getValue("APP_SECRET");
	/**
	 * Picks the AES or SM4 branch in getTransKey and callServer; any other value leaves the cipher
	 * key empty and skips payload encryption under the key-only flag.
	 */
	private static String encAlg = ConfigPropertiesUtil.getInstance().getValue("ENC_ALG");
	/**
	 * Global fallbacks, consulted only when the per-call authFlag or secFlag is blank.
	 */
	private static String gobalSecFlag = ConfigPropertiesUtil.getInstance().getValue("SEC_FLAG");
	private static String gobalAuthFlag = ConfigPropertiesUtil.getInstance().getValue("AUTH_FLAG");
	
	private static String protocol = ConfigPropertiesUtil.getInstance().getValue("PROTOCOL");
	
	/**
	 * Used only in key negotiation, while pbe is also passed to SM4 encryption and to every
	 * callService call.
	 */
	private static String publicKey = ConfigPropertiesUtil.getInstance().getValue("PUB_KEY");
	private static String pbe = ConfigPropertiesUtil.getInstance().getValue("PBE");

	//加密关键字,采用AES加密方式时使用
	private static String keyFactor = ConfigPropertiesUtil.getInstance().getValue("KEYCIPHER");
	/**
	 * Kept as strings and copied unchanged into a fresh options map on each outbound call.
	 */
	private static String connectTimeout = ConfigPropertiesUtil.getInstance().getValue("connectTimeout");
	private static String readTimeout = ConfigPropertiesUtil.getInstance().getValue("readTimeout");
	//获取交易密钥缓存时间
	private static int tokenCacheExpire = Integer.parseInt(ConfigPropertiesUtil.getInstance().getValue("TOKEN_CACHE_EXPIRE"));
	//请求服务端获取动态口令URI
	private static String DYNAMICURI = ConfigPropertiesUtil.getInstance().getValue("DYNAMIC_URI");
	//获取交易密钥URI
	private static String TRANSKEYURI = ConfigPropertiesUtil.getInstance().getValue("TRANSKEY_URI");
	
	
	/**
	 * Returns the negotiated WorkKeyNegoCpa, from cache when present, otherwise from a remote
	 * exchange whose result is then cached as JSON.
	 */
	public static  WorkKeyNegoCpa getTransKey(String traceId) {
		long startTime = Instant.now().toEpochMilli();
		logger.info("开始与服务端协商密钥...全局跟踪号:"+traceId);
		WorkKeyNegoCpa workKeyNegoCpa = new WorkKeyNegoCpa();
		//如果缓存中有值，则不再重复调用
        String workKeyNegoCpaString = StaticCacheUtil.get(PspCallService.QUERY_TRANSKEY);
        // A cache hit returns immediately, so the timing log below is written only for real
        // negotiations.
        if (StringUtils.isNotBlank(workKeyNegoCpaString)) {
        	workKeyNegoCpa = JSON.parseObject(workKeyNegoCpaString,WorkKeyNegoCpa.class);
            return workKeyNegoCpa;
        }
		
		// Plain concatenation, so ADDRESS and TRANSKEY_URI must supply the joining slash between
		// them.
		String url = address+TRANSKEYURI;
        String userId = "default";
        TransKey transKey = new TransKey();
        transKey.setAppSecret(appSecret);
        transKey.setEncAlg(encAlg);
        // Only AES sends a client-side key; for SM4 the key comes back in the negotiation result
        // and is read later through getCipherKey.
        if(SecurityEnum.AES.getCode().equals(encAlg)) {
        	transKey.setCipherKey(keyFactor);
        }
        
        Map options = new HashMap();
        options.put("protocol", protocol);
        options.put("connectTimeout", connectTimeout);
        options.put("readTimeout", readTimeout);

        try {
            workKeyNegoCpa = RestOutboundExecutor.getTransKey(url, userId, pbe, publicKey, transKey, options);
            // tokenCacheExpire was parsed with Integer.parseInt when the class loaded, so a
            // missing or non-numeric TOKEN_CACHE_EXPIRE fails class initialization before this
            // line is ever reached.
            StaticCacheUtil.set(QUERY_TRANSKEY, JSONObject.toJSONString(workKeyNegoCpa), tokenCacheExpire);
        } catch (DCSSecException e) {
        	logger.error("获取动态口令失败!!!报错信息为:",e);
            throw new RuntimeException("获取动态口令失败!!!");
        }
        long endTime = Instant.now().toEpochMilli();
		logger.info("协商密钥结束，"+"总共耗时: "+(endTime - startTime)+"ms");	

		return workKeyNegoCpa;
	}
	
	/**
	 * The callServer overloads take their dynamic password from getTransKey's result, not from
	 * this cache entry.
	 */
	public static String getDynamicPassword(String traceId){
		long startTime = Instant.now().toEpochMilli();
		logger.info("开始获取动态口令,...全局跟踪号:"+traceId);
		//如果缓存中有值，则不再重复调用
        String dynamicPassword = StaticCacheUtil.get(PspCallService.QUERY_DynamicPassword);
        if (StringUtils.isBlank(dynamicPassword)) {
        	 Map options = new HashMap();
             options.put("protocol", protocol);
             options.put("connectTimeout", connectTimeout);
             options.put("readTimeout", readTimeout);
             // Unlike getTransKey, the base address and the URI go to the executor separately, and
             // appId and traceId are included.
             dynamicPassword = RestOutboundExecutor.getDynamicWord(address, DYNAMICURI, appId, appSecret, traceId,options);
             
             // Rejects null, blank and the literal text "null", which would otherwise be cached
             // and reused as a password.
             if (!StringUtils.isNotBlank(dynamicPassword) || "null".equals(dynamicPassword)) {
            	 logger.error("获取动态口令失败!!!..."+"全局跟踪号: "+traceId);
                 throw new RuntimeException("获取动态口令失败!!!");
             }
             // Uses a fixed expiry argument of 540 rather than the configured tokenCacheExpire.
             StaticCacheUtil.set(QUERY_DynamicPassword, dynamicPassword, 540);
		}
		long endTime = Instant.now().toEpochMilli();
		logger.info("协商密钥结束，!..."+"全局跟踪号: "+traceId+",总共耗时: "+(endTime - startTime)+"ms");	
		return dynamicPassword;
		
	}
	
	/**
	 * 远程方法调用，图片使用ImageInfo传入，返回类型为Result类型
	 */
	public static Result callServer(String uri,String traceId,Map requestParam,List<ImageInfo> list,String authFlag,String secFlag) {
		long startTime = Instant.now().toEpochMilli();
		List<MultipartPojo> fileLsit = new ArrayList<MultipartPojo>();
		// checkImage converts the ImageInfo list into fileLsit as a side effect and returns a
		// non-null Result only when the images fail its checks.
		Result result  = ImageUtil.checkImage(list,fileLsit);
		//图片检查失败直接返回
		if(result !=null) {
			result.setTraceId(traceId);
			return result;
		}
		String dynamicPassword = "";//动态口令
		String cipherkey = "";//加解密关键字
		Map sendParam = new HashMap();
		Map secretParam = new HashMap();//加密数据存放参数  {ecrp:"SM4"}
		String sendInfo = "";
		// A null or empty requestParam leaves sendInfo empty, which later disables key-only
		// encryption because that branch requires non-blank text.
		if(requestParam != null && requestParam.size() > 0) {
			sendInfo = JSONObject.toJSONString(requestParam);
		}
		// Example: authFlag null and AUTH_FLAG blank gives "0", while authFlag null and AUTH_FLAG
		// set gives the configured value; a caller-supplied flag always wins.
		if (StringUtils.isBlank(authFlag)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		// Without auth, dynamicPassword and cipherkey stay empty and secFlag is not defaulted, so
		// a blank secFlag reaches sendParam as passed in.
		if(SecEnum.SEC_AUTH.getCode().equals(authFlag)) {
			WorkKeyNegoCpa workKeyNegoCpa = getTransKey(traceId);
			dynamicPassword = workKeyNegoCpa.getDynamicPassword();
			if (StringUtils.isBlank(secFlag)) {
				if (StringUtils.isBlank(gobalSecFlag)) {
					secFlag = "0";
				}else {
					secFlag = gobalSecFlag;
				}
			}
			// A resolved secFlag of "0" skips all encryption, even though the work key was still
			// negotiated.
			if (StringUtils.isNotBlank(secFlag) && StringUtils.isNotBlank(encAlg)  && !"0".equals(secFlag)) {
				if (SecurityEnum.AES.getCode().equals(encAlg)) {
					cipherkey = keyFactor;
				}else if (SecurityEnum.SM4.getCode().equals(encAlg)) {
					cipherkey = workKeyNegoCpa.getCipherKey();
				}
				//全加密  
				if (SecEnum.SEC_ALL.getCode().equals(secFlag)) {
					// Full encryption leaves sendInfo and requestParam untouched and only tells
					// the executor which algorithm to use through secretParam.
					secretParam.put("ecrp", encAlg);
				}else if (SecEnum.SEC_KEY.getCode().equals(secFlag)) {
					// Key-only mode encrypts the JSON of requestParam here and replaces the
					// parameters with sendParam; an empty payload is sent unencrypted with the
					// original parameters.
					if(SecurityEnum.SM4.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						try {
							// The empty first argument is passed as-is, and the resulting bytes
							// become a String through the platform default charset.
							sendInfo = new String(SecurityUtil.encryptDataToByte("", pbe, cipherkey, sendInfo));
						} catch (Exception e) {
							logger.error("SM4加密关键字失败", e);
							throw new ServiceInvokeException("SM4加密关键字失败");
						}
						// sendParam is still empty at this point; it is filled below, and because
						// requestParam now refers to the same map, the executor receives sendInfo
						// and secFlag.
						requestParam = sendParam;
					}else if(SecurityEnum.AES.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						sendInfo = AESUtil.encryptWithString(sendInfo,cipherkey);
						requestParam = sendParam;
					}
				}
			}
			
		}
		// Always filled, but these entries reach the executor only when the key-only branch
		// swapped requestParam to this map.
		sendParam.put("sendInfo", sendInfo);
		sendParam.put("secFlag", secFlag);

		Map<String, String> httpReqHead = new HashMap<String, String>();
		httpReqHead.put("C-Business-Id", traceId);
		httpReqHead.put("C-App-Id", appId);
		httpReqHead.put("C-Tenancy-Id", tenancyId);
		// Without auth this header is sent as an empty string rather than left out.
		httpReqHead.put("C-Dynamic-Password", dynamicPassword);
		Map options = new HashMap();
		options.put("protocol", protocol);
		options.put("connectTimeout", connectTimeout);
		options.put("readTimeout", readTimeout);
		// The checked image parts travel as multipart files alongside the parameters.
		ResponseMessage responseMessage = RestOutboundExecutor.callService(address, uri, appId, appSecret, traceId,pbe,cipherkey,secretParam,requestParam,httpReqHead,fileLsit,options);
		long callServerEndTime = Instant.now().toEpochMilli();
		logger.info("远程服务已返回结果..."+"全局跟踪号: "+traceId+"总共耗时: "+(callServerEndTime - startTime)+"ms");
		// Status is compared as the string "200"; any other value, including null, takes the error
		// branch.
		if("200".equals(responseMessage.getResponseStatus())) {
			result = new Result(responseMessage);
		}else {
			// The error Result takes its trace id from the response's business id, not from the
			// caller's traceId.
			result = new Result();
			result.setTraceId(responseMessage.getBusinessId());
			result.setCode(responseMessage.getResponseStatus());
			result.setMessage(responseMessage.getResponseBody());
		}

		return result;
	}
	
	/**
	 * Uses the same flag and encryption rules as the image overload, but forwards a caller-built
	 * file map and a raw body, and returns the executor's response without converting it.
	 */
	public static ResponseMessage callServer(String uri,String traceId,Map requestParam,String authFlag,String secFlag,Object reqeustBody,Map filemap) {
		long startTime = Instant.now().toEpochMilli();
		
		String dynamicPassword = "";//动态口令
		String cipherkey = "";//加解密关键字
		Map sendParam = new HashMap();
		Map secretParam = new HashMap();//加密数据存放参数  {ecrp:"SM4"}
		String sendInfo = "";
		if(requestParam != null && requestParam.size() > 0) {
			sendInfo = JSONObject.toJSONString(requestParam);
		}
		if (StringUtils.isBlank(authFlag)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		if(SecEnum.SEC_AUTH.getCode().equals(authFlag)) {
			WorkKeyNegoCpa workKeyNegoCpa = getTransKey(traceId);
			dynamicPassword = workKeyNegoCpa.getDynamicPassword();
			if (StringUtils.isBlank(secFlag)) {
				if (StringUtils.isBlank(gobalSecFlag)) {
					secFlag = "0";
				}else {
					secFlag = gobalSecFlag;
				}
			}
			if (StringUtils.isNotBlank(secFlag) && StringUtils.isNotBlank(encAlg)  && !"0".equals(secFlag)) {
				if (SecurityEnum.AES.getCode().equals(encAlg)) {
					cipherkey = keyFactor;
				}else if (SecurityEnum.SM4.getCode().equals(encAlg)) {
					cipherkey = workKeyNegoCpa.getCipherKey();
				}
				//全加密  
				if (SecEnum.SEC_ALL.getCode().equals(secFlag)) {
					secretParam.put("ecrp", encAlg);
				}else if (SecEnum.SEC_KEY.getCode().equals(secFlag)) {
					if(SecurityEnum.SM4.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						try {
							sendInfo = new String(SecurityUtil.encryptDataToByte("", pbe, cipherkey, sendInfo));
						} catch (Exception e) {
							logger.error("SM4加密关键字失败", e);
							throw new ServiceInvokeException("SM4加密关键字失败");
						}
						requestParam = sendParam;
					}else if(SecurityEnum.AES.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						sendInfo = AESUtil.encryptWithString(sendInfo,cipherkey);
						requestParam = sendParam;
					}
				}
			}
			
		}
		sendParam.put("sendInfo", sendInfo);
		sendParam.put("secFlag", secFlag);

		Map<String, String> httpReqHead = new HashMap<String, String>();
		httpReqHead.put("C-Business-Id", traceId);
		httpReqHead.put("C-App-Id", appId);
		httpReqHead.put("C-Tenancy-Id", tenancyId);
		httpReqHead.put("C-Dynamic-Password", dynamicPassword);
		Map options = new HashMap();
		options.put("protocol", protocol);
		options.put("connectTimeout", connectTimeout);
		options.put("readTimeout", readTimeout);
		ResponseMessage responseMessage = RestOutboundExecutor.callService(address, uri, appId, appSecret, traceId,pbe,cipherkey,secretParam,requestParam,httpReqHead,filemap,options,reqeustBody);
		long callServerEndTime = Instant.now().toEpochMilli();
		logger.info("远程服务已返回结果..."+"全局跟踪号: "+traceId+"总共耗时: "+(callServerEndTime - startTime)+"ms");
		return responseMessage;
	}
	
	
	/**
	 * Same flag and encryption flow, without files, returning the executor's raw response.
	 */
	public static ResponseMessage callServer(String uri,String traceId,Map requestParam,Object requestBody,String authFlag,String secFlag) {
		
		
		String dynamicPassword = "";//动态口令
		String cipherkey = "";//加解密关键字
		Map sendParam = new HashMap();
		Map secretParam = new HashMap();//加密数据存放参数  {ecrp:"SM4"}
		Map options = new  HashMap();
		String sendInfo = "";
		if(requestParam != null && requestParam.size() > 0) {
			sendInfo = JSONObject.toJSONString(requestParam);
		}
		// When uri is blank, any caller-supplied authFlag is replaced by AUTH_FLAG, or by "0" when
		// that is blank.
		if (StringUtils.isBlank(uri)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		
		if (StringUtils.isBlank(authFlag)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		if(SecEnum.SEC_AUTH.getCode().equals(authFlag)) {
			WorkKeyNegoCpa workKeyNegoCpa = getTransKey(traceId);
			dynamicPassword = workKeyNegoCpa.getDynamicPassword();
			if (StringUtils.isBlank(secFlag)) {
				if (StringUtils.isBlank(gobalSecFlag)) {
					secFlag = "0";
				}else {
					secFlag = gobalSecFlag;
				}
			}
			if (StringUtils.isNotBlank(secFlag) && StringUtils.isNotBlank(encAlg)  && !"0".equals(secFlag)) {
				if (SecurityEnum.AES.getCode().equals(encAlg)) {
					cipherkey = keyFactor;
				}else if (SecurityEnum.SM4.getCode().equals(encAlg)) {
					cipherkey = workKeyNegoCpa.getCipherKey();
				}
				//全加密  
				if (SecEnum.SEC_ALL.getCode().equals(secFlag)) {
					secretParam.put("ecrp", encAlg);
				}else if (SecEnum.SEC_KEY.getCode().equals(secFlag)) {
					if(SecurityEnum.SM4.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						try {
							sendInfo = new String(SecurityUtil.encryptDataToByte("", pbe, cipherkey, sendInfo));
						} catch (Exception e) {
							logger.error("SM4加密关键字失败", e);
							throw new ServiceInvokeException("SM4加密关键字失败");
						}
						requestParam = sendParam;
					}else if(SecurityEnum.AES.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						sendInfo = AESUtil.encryptWithString(sendInfo,cipherkey);
						requestParam = sendParam;
					}
				}
			}
			
		}
		sendParam.put("sendInfo", sendInfo);
		sendParam.put("secFlag", secFlag);

		Map<String, String> httpReqHead = new HashMap<String, String>();
		httpReqHead.put("C-Business-Id", traceId);
		httpReqHead.put("C-App-Id", appId);
		httpReqHead.put("C-Tenancy-Id", tenancyId);
		httpReqHead.put("C-Dynamic-Password", dynamicPassword);
		// Fixes the request content type to JSON, unlike the two overloads above.
		httpReqHead.put("Content-Type", "application/json");
		options.put("protocol", protocol);
		options.put("connectTimeout", connectTimeout);
		options.put("readTimeout", readTimeout);
		// This executor overload receives an extra empty argument after appId and no file
		// collection.
		ResponseMessage responseMessage = RestOutboundExecutor.callService(address, uri, appId,"",appSecret, traceId,pbe,cipherkey,secretParam,requestParam,httpReqHead,options,requestBody);
		return responseMessage;
	}
	
	/**
	 * Same flow as the previous overload, but the caller may supply the header map.
	 */
	public static ResponseMessage callServer(Map<String,String> httpReqHead,String uri,String traceId,Map requestParam,Object requestBody,String authFlag,String secFlag) {
		
		
		String dynamicPassword = "";//动态口令
		String cipherkey = "";//加解密关键字
		Map sendParam = new HashMap();
		Map secretParam = new HashMap();//加密数据存放参数  {ecrp:"SM4"}
		Map options = new  HashMap();
		String sendInfo = "";
		if(requestParam != null && requestParam.size() > 0) {
			sendInfo = JSONObject.toJSONString(requestParam);
		}
		if (StringUtils.isBlank(uri)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		
		if (StringUtils.isBlank(authFlag)) {
			if (StringUtils.isBlank(gobalAuthFlag)) {
				authFlag = "0";
			}else {
				authFlag = gobalAuthFlag;
			}
		}
		if(SecEnum.SEC_AUTH.getCode().equals(authFlag)) {
			WorkKeyNegoCpa workKeyNegoCpa = getTransKey(traceId);
			dynamicPassword = workKeyNegoCpa.getDynamicPassword();
			if (StringUtils.isBlank(secFlag)) {
				if (StringUtils.isBlank(gobalSecFlag)) {
					secFlag = "0";
				}else {
					secFlag = gobalSecFlag;
				}
			}
			if (StringUtils.isNotBlank(secFlag) && StringUtils.isNotBlank(encAlg)  && !"0".equals(secFlag)) {
				if (SecurityEnum.AES.getCode().equals(encAlg)) {
					cipherkey = keyFactor;
				}else if (SecurityEnum.SM4.getCode().equals(encAlg)) {
					cipherkey = workKeyNegoCpa.getCipherKey();
				}
				//全加密  
				if (SecEnum.SEC_ALL.getCode().equals(secFlag)) {
					secretParam.put("ecrp", encAlg);
				}else if (SecEnum.SEC_KEY.getCode().equals(secFlag)) {
					if(SecurityEnum.SM4.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						try {
							sendInfo = new String(SecurityUtil.encryptDataToByte("", pbe, cipherkey, sendInfo));
						} catch (Exception e) {
							logger.error("SM4加密关键字失败", e);
							throw new ServiceInvokeException("SM4加密关键字失败");
						}
						requestParam = sendParam;
					}else if(SecurityEnum.AES.getCode().equals(encAlg) && StringUtils.isNotBlank(sendInfo)) {
						sendInfo = AESUtil.encryptWithString(sendInfo,cipherkey);
						requestParam = sendParam;
					}
				}
			}
			
		}
		sendParam.put("sendInfo", sendInfo);
		sendParam.put("secFlag", secFlag);
		// A non-null map is the caller's own and is modified in place, so its C-* and Content-Type
		// entries are overwritten by the values below.
		if(httpReqHead ==null) {
			httpReqHead = new HashMap<String, String>();
		}
		httpReqHead.put("C-Business-Id", traceId);
		httpReqHead.put("C-App-Id", appId);
		httpReqHead.put("C-Tenancy-Id", tenancyId);
		httpReqHead.put("C-Dynamic-Password", dynamicPassword);
		httpReqHead.put("Content-Type", "application/json");
		options.put("protocol", protocol);
		options.put("connectTimeout", connectTimeout);
		options.put("readTimeout", readTimeout);
		ResponseMessage responseMessage = RestOutboundExecutor.callService(address, uri, appId,"",appSecret, traceId,pbe,cipherkey,secretParam,requestParam,httpReqHead,options,requestBody);
		return responseMessage;
	}

}
