/*
 * Gives callers one shared entry point to the remote service: each commonApi overload fills in a
 * missing trace id and service URI, then hands the request to PspCallService.callServer. Fallback
 * URI, authentication and encryption flags are read once from ConfigPropertiesUtil when the class
 * loads. The image-list overload returns a JSON string. Its failures are shaped as a head of
 * traceId, code and message with an empty body. The other three overloads return a ResponseMessage
 * and build failures with failResponse.
 */
package com.symetor.cloud.npsp;

import com.alibaba.fastjson.JSONObject;
import com.symetor.cloud.npsp.entity.ImageInfo;
import com.symetor.cloud.npsp.entity.Result;
import com.symetor.cloud.npsp.enums.ErrorMsgEnum;
import com.symetor.cloud.npsp.service.PspCallService;
import com.symetor.cloud.npsp.unit.ConfigPropertiesUtil;
import com.symetor.cloud.npsp.unit.OrderedUUIDPKGeneratorUtil;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NPSPApplication {

    private final static Logger logger = LoggerFactory.getLogger(NPSPApplication.class);

    /**
     * Created eagerly when the class loads, and getInstance hands back this same object on every
     * call.
     */
    private static NPSPApplication npspApplication = new NPSPApplication();

    public static NPSPApplication getInstance(){
        return npspApplication;
    }

    /**
     * Fallback service URI, used by every overload when the caller passes null or an empty string.
     */
    private static String COMMONURI = ConfigPropertiesUtil.getInstance().getValue("COMMON_URI");

    /**
     * Fallback authentication flag, applied only by the image-list overload.
     */
    private static String PSPAUTHFLAG = ConfigPropertiesUtil.getInstance().getValue("PSP_AUTH_FLAG");

    /**
     * Fallback encryption flag, applied only by the image-list overload.
     */
    private static String PSPSECFLAG = ConfigPropertiesUtil.getInstance().getValue("PSP_SEC_FLAG");

    /**
     * 通用的功能的调用服务接口
     *
     * @param list        图片信息原始数据
     * @param traceId     申请ID 可使用UUID.randomUUID().toString() 生成
     * @param requestParam 服务请求参数
     * @param commonUri   服务接口功能标识,输入参数为空时，发送默认值
     * @param authFlag    是否进行认证：0：不进行认证，1：进行认证
     * @param secFlag     是否进行数据加密：0：不加密，1：全报文加密，2：关键字段加密
     * @return String  解析后的业务结果报文信息
     */
    public String commonApi(List<ImageInfo> list, String traceId, Map requestParam, String commonUri, String authFlag, String secFlag) {

        // Read only in the exception branch, where the elapsed milliseconds are logged.
        long startTime = Instant.now().toEpochMilli();
        // 判断传入的必要参数,如若不存在，默认值
        if (StringUtils.isEmpty(traceId)) {
            // StringUtils.isEmpty is true only for null or "", so a value such as " " is kept and
            // sent unchanged.
            traceId = OrderedUUIDPKGeneratorUtil.generate();
        }
        if (StringUtils.isEmpty(commonUri)) {
            commonUri = COMMONURI;
        }
        if (StringUtils.isEmpty(authFlag)) {
            authFlag = PSPAUTHFLAG;
        }
        if (StringUtils.isEmpty(secFlag)) {
            secFlag = PSPSECFLAG;
        }

        // Holds the head/body error reply. On success the service's Result is serialized instead,
        // so the two reply shapes differ.
        Map resutlMap = new HashMap();
        Map head = new HashMap();
        Result result = new Result();
        // 判断上传的字节流不能为空
        if (list != null && list.size() != 0) {
            try {
                // 调用服务
                result = PspCallService.callServer(commonUri, traceId, requestParam, list, authFlag, secFlag);
                logger.info(commonUri + "服务返回信息：" + JSONObject.toJSONString(result));
                // Success means the code is exactly the string "200". Any other code, say "500",
                // is copied with its message into head, giving
                // {"head":{"traceId":…,"code":"500",…},"body":""}.
                if (!"200".equals(result.getCode())) {
                    head.put("traceId", traceId);
                    head.put("code", result.getCode());
                    head.put("message", result.getMessage());
                    resutlMap.put("head", head);
                    resutlMap.put("body", "");
                    return JSONObject.toJSONString(resutlMap);
                } else {
                    return JSONObject.toJSONString(result);
                }
            } catch (Exception e) {
                // Any exception from the call lands here and is answered with
                // ErrorMsgEnum.ICR_SERVICE_EXEPTION's code.
                logger.error(commonUri + "服务调用异常" + traceId, e);
                head.put("traceId", traceId);
                head.put("code", ErrorMsgEnum.ICR_SERVICE_EXEPTION.getCode());
                head.put("message", commonUri + "服务调用异常");
                resutlMap.put("head", head);
                resutlMap.put("body", "");
                long endTime = Instant.now().toEpochMilli();
                logger.info(commonUri + "总共耗时: " + (endTime - startTime) + "ms");
                return JSONObject.toJSONString(resutlMap);
            }
        } else {
            head.put("traceId", traceId);
            head.put("code", "YA1000000001");
            head.put("message", "上传的图片对象不能为空！");
            resutlMap.put("head", head);
            resutlMap.put("body", "");
            return JSONObject.toJSONString(resutlMap);
        }
    }

    /**
     * 通用的功能的调用服务接口
     *
     * @param traceId
     * @param requestParam
     * @param commonUri
     * @param authFlag
     * @param secFlag
     * @return
     */
    public ResponseMessage commonApi(String traceId, Map requestParam, String commonUri, String authFlag, String secFlag, Object reqeustBody, Map fileMap) {
        // The check runs before the trace id is defaulted, so this failure carries the caller's
        // traceId as given, which may be null.
        if(fileMap == null || fileMap.size()==0){
            return failResponse("上传的图片对象不能为空！", traceId);
        }else{
            // 判断传入的必要参数,如若不存在，默认值
            if (StringUtils.isEmpty(traceId)) {
                traceId = OrderedUUIDPKGeneratorUtil.generate();
            }
            if (StringUtils.isEmpty(commonUri)) {
                commonUri = COMMONURI;
            }
            // Unlike the image-list overload, authFlag and secFlag are forwarded without a
            // configuration fallback.
            try {
                // 调用服务
                ResponseMessage responseMessage = PspCallService.callServer(commonUri, traceId, requestParam,  authFlag, secFlag,reqeustBody,fileMap);
                return responseMessage;
            } catch (Exception e) {
                logger.error("发送请求失败， Error Message = " + e.getMessage());
                // The exception message becomes the body of a "500" response.
                return failResponse(e.getMessage(), traceId);
            }
        }
    }

    /**
     * 通用的功能的调用服务接口，上传参数体
     *
     * @param traceId
     * @param requestParam
     * @param commonUri
     * @param authFlag
     * @param secFlag
     * @return
     */
    public ResponseMessage commonApi(String traceId, Map requestParam, Object reqeustBody, String commonUri, String authFlag, String secFlag) {

        // 判断传入的必要参数,如若不存在，默认值
        if (StringUtils.isEmpty(traceId)) {
            traceId = OrderedUUIDPKGeneratorUtil.generate();
        }
        if (StringUtils.isEmpty(commonUri)) {
            commonUri = COMMONURI;
        }
        // No file or body check is made here; reqeustBody is forwarded as given.
        try {
            // 调用服务
            ResponseMessage responseMessage = PspCallService.callServer(commonUri, traceId, requestParam, reqeustBody, authFlag, secFlag);
            return responseMessage;
        } catch (Exception e) {
            logger.error("发送请求失败， Error Message = " + e.getMessage());
            return failResponse(e.getMessage(), traceId);
        }
    }

    /**
     * 通用的功能的调用服务接口，上传参数体
     *
     * @param httpReqHead  通过http请求传进来的头部参数
     * @param traceId
     * @param requestParam
     * @param commonUri
     * @param authFlag
     * @param secFlag
     * @return
     */
    public ResponseMessage commonApi(Map<String,String> httpReqHead, String traceId, Map requestParam, Object reqeustBody, String commonUri, String authFlag, String secFlag) {
        // 判断传入的必要参数,如若不存在，默认值
        if (StringUtils.isEmpty(traceId)) {
            traceId = OrderedUUIDPKGeneratorUtil.generate();
        }
        if (StringUtils.isEmpty(commonUri)) {
            commonUri = COMMONURI;
        }
        try {
            // 调用服务
            ResponseMessage responseMessage = PspCallService.callServer(httpReqHead,commonUri, traceId, requestParam, reqeustBody, authFlag, secFlag);
            return responseMessage;
        } catch (Exception e) {
            logger.error("发送请求失败， Error Message = " + e.getMessage());
            return failResponse(e.getMessage(), traceId);
        }
    }


    /**
     * Builds the failure reply for the ResponseMessage overloads: status "500", the message as
     * body, the trace id as businessId and no header.
     */
    public ResponseMessage failResponse(String message, String traceId){
        ResponseMessage responseMessage = new ResponseMessage();
        responseMessage.setResponseStatus("500");
        responseMessage.setResponseBody(message);
        responseMessage.setBusinessId(traceId);
        responseMessage.setResponseHeader(null);

        return responseMessage;
    }
}
