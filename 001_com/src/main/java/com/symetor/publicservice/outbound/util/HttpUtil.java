/*
 * Sends HTTP POST requests through HttpURLConnection and packs the status, body and flattened
 * response headers into a ResponseMessage. Each send method runs the same fixed sequence: open a
 * connection (through an HTTP proxy only when both proxy fields are non-blank), apply timeouts
 * from the options map, set POST and default headers, apply caller headers, write the body, read
 * the status and the whole response, then copy the headers. The overloads differ in four ways: the
 * body type (bytes, or a String encoded as UTF-8), whether responseBytes is filled, whether caller
 * headers with null values are skipped, and whether caller headers are taken at all. Any
 * IOException on the way becomes a ServiceInvokeException, and cleanup always runs. The static
 * fields are a logger and a constant, so calls share no request state.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method is static and builds its own connection, buffers and result as locals, so
 * concurrent calls do not share per-request objects.
 */
public class HttpUtil {
    /**
     * Used for the error log in each catch block and for warnings raised while releasing
     * resources.
     */
    private static Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    
    /**
     * Only sent as the value of the Charset request header. Bodies are encoded and decoded with
     * the literal "UTF-8", so changing this constant alone does not change the bytes on the wire.
     */
    private static final String charsetName = "UTF-8";

    /**
     * 发送post请求
     *
     * @param url 请求地址
     * @param content 请求内容
     * @param options 请求参数
     */

    public static ResponseMessage sendPost(String url, byte[] content, Map<String, String> headerMap,Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        // Declared before the try so the finally block can release whatever was opened. Each stays
        // null if an earlier step failed, and the null checks there rely on that.
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream outputStream=null;
        // Filled step by step. If an IOException occurs it is never returned, because the catch
        // block throws instead.
        ResponseMessage responseMessage=new ResponseMessage();
        try {
            // 初始化连接
            URL httpUrl = null;
            // A malformed url throws MalformedURLException, which is an IOException, so it is
            // reported as ServiceInvokeException like a network failure.
            httpUrl = new URL(url);
            //设置代理服务器
            if(!StringUtils.isBlank(proxyIp) && !StringUtils.isBlank(proxyPort)){
                // The proxy branch needs both proxyIp and proxyPort non-blank. proxyPort must be a
                // decimal port such as "8080". Otherwise Integer.parseInt throws
                // NumberFormatException, which is not an IOException, so it reaches the caller
                // without being wrapped.
                Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort)));
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }else{
                // Without an explicit proxy, openConnection() falls back to the JVM's default
                // proxy selection. The cast assumes an http or https URL.
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
            //设置连接响应时间
            int connectTimeout;
            // Timeouts are given in milliseconds as decimal strings. For example, options
            // {connectTimeout="5000"} gives a 5 s connect limit while the read limit stays at
            // 50000. A null options map takes both defaults.
            if (null != options && options.containsKey("connectTimeout")) {
                connectTimeout = Integer.parseInt(options.get("connectTimeout"));
            } else {
                // 默认30s
                connectTimeout = 30000;
            }
            //设置等待响应时间
            int readTimeout;
            // The read timeout limits each wait for data from the server, so it applies to the
            // getResponseCode() call and to every read in the loop below.
            if (null != options && options.containsKey("readTimeout")) {
                readTimeout = Integer.parseInt(options.get("readTimeout"));
            } else {
                // 默认50s
                readTimeout = 50000;
            }

            // Under HttpURLConnection rules, a value of 0 passed through options means wait
            // without limit.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // 提交模式
            conn.setRequestMethod("POST");
            // 是否输入参数
            conn.setDoInput(true);
            // setDoOutput(true) is what allows getOutputStream() below. Without it no request body
            // could be written.
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Charset", charsetName);
            // These defaults are set before the caller headers. A headerMap entry with the same
            // key replaces them, e.g. a Content-Type entry overrides application/octet-stream.
            conn.setRequestProperty("Content-Type", "application/octet-stream;charset=UTF-8");

            // headerMap is iterated without a null check, so a caller with no extra headers must
            // pass an empty map. In this overload a null value is handed to setRequestProperty as
            // is.
            for(Map.Entry<String,String> entry:headerMap.entrySet()){
                conn.setRequestProperty(entry.getKey(),entry.getValue());
            }
            // 连接
            out = conn.getOutputStream();
            // The whole body must be written before getResponseCode(), because that call completes
            // the request and reads the status line.
            out.write(content);

            // The status is stored as text, e.g. 200 becomes "200". For 4xx and 5xx statuses, the
            // getInputStream() call below throws IOException. Such responses therefore end in
            // ServiceInvokeException instead of a returned message.
            responseMessage.setResponseStatus(String.valueOf(conn.getResponseCode()));
                outputStream=new ByteArrayOutputStream();
                int length = 0;
                byte[] buffer = new byte[1024];
                // Drains the response with at most 1024 bytes per read until read returns -1. The
                // buffer is reused, and only the first length bytes of each read are copied.
                while((length = conn.getInputStream().read(buffer)) > - 1){
                    outputStream.write(buffer,0,length);
                }
                byte[] bytes = outputStream.toByteArray();
                responseMessage.setResponseBytes(bytes);
                // The body is decoded as UTF-8 whatever charset the server declares. Bytes that
                // are not valid UTF-8 become replacement characters in responseBody, while
                // responseBytes keeps them intact.
                responseMessage.setResponseBody(new String(bytes, "UTF-8"));
                //设置响应头
                Map<String, String> responseMap = new HashMap<>();
                // HttpURLConnection lists the status line under a null key. The isEmpty check
                // below drops it, together with any empty key.
                Map<String, List<String>> headerFields = conn.getHeaderFields();

                for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                    String key = entry.getKey();
                    if(!StringUtils.isEmpty(key)){
                        List<String> values = entry.getValue();
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String value:values){
                            // Multiple values are joined with two spaces, including a trailing
                            // separator. For example, ["a", "b"] becomes "a  b  " and a single "x"
                            // becomes "x  ".
                            stringBuilder.append(value).append("  ");
                        }
                        // Content-Type is matched case-insensitively and always reported as
                        // application/json;charset=UTF-8, dropping the joined server value. The
                        // key keeps the server's spelling.
                        if ("Content-Type".equalsIgnoreCase(key)){
                            responseMap.put(key,"application/json;charset=UTF-8");
                        }else{
                            responseMap.put(entry.getKey(),stringBuilder.toString());
                        }
                    }
                }

                // The header map is attached only after the body has been read in full, so every
                // returned message carries status, body and headers together.
                responseMessage.setResponseHeader(responseMap);

        } catch (IOException e) {
            // The url fills the {} placeholder, while the exception message is joined into the
            // pattern text itself.
            logger.error("请求{}接口出现异常： " + e.getMessage(), url);
            // Only the message text of the IOException is passed on, so the caller sees a timeout,
            // a refused connection or an error status through the text alone.
            throw new ServiceInvokeException("http请求出现异常！" + e.getMessage());
        } finally {
            // Cleanup runs both after success and while the ServiceInvokeException is propagating.
            // The request stream is closed before disconnect() releases the connection.
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
                // Closing a ByteArrayOutputStream has no effect, so this step cannot fail.
                if(null!=outputStream){
                    outputStream.flush();
                    outputStream.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(new StringBuilder().append("http请求关闭资源过程中发生异常,异常信息为:").append(e.getMessage()).toString());
                }
            }
        }
        // Reached only when no IOException occurred, so status, body bytes, body text and headers
        // are all set.
        return responseMessage;
    }


    /**
     * 发送post请求
     */

    public static ResponseMessage sendPost(String url, String content, Map<String, String> headerMap,Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        // Same flow as the byte[] overload above, but the String body is turned into bytes just
        // before writing. A null content fails there with NullPointerException instead of
        // ServiceInvokeException.
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream outputStream=null;
        ResponseMessage responseMessage=new ResponseMessage();
        try {
            // 初始化连接
            URL httpUrl = new URL(url);
            //设置代理服务器
            if(!StringUtils.isBlank(proxyIp) && !StringUtils.isBlank(proxyPort)){
                Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort)));
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }else{
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
            //设置连接响应时间
            int connectTimeout;
            if (null != options && options.containsKey("connectTimeout")) {
                connectTimeout = Integer.parseInt(options.get("connectTimeout"));
            } else {
                // 默认30s
                connectTimeout = 30000;
            }
            //设置等待响应时间
            int readTimeout;
            // A readTimeout option that is not a number throws NumberFormatException after the
            // connection object already exists. The finally block still disconnects it.
            if (null != options && options.containsKey("readTimeout")) {
                readTimeout = Integer.parseInt(options.get("readTimeout"));
            } else {
                // 默认50s
                readTimeout = 50000;
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // 提交模式
            conn.setRequestMethod("POST");
            // 是否输入参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Charset", charsetName);
            conn.setRequestProperty("Content-Type", "application/octet-stream;charset=UTF-8");

            // Caller headers are applied after the defaults, with the same non-null headerMap
            // requirement as the first overload.
            for(Map.Entry<String,String> entry:headerMap.entrySet()){
                conn.setRequestProperty(entry.getKey(),entry.getValue());
            }
            // 连接
            out = conn.getOutputStream();
            // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException. It cannot
            // occur in practice because every JVM must support UTF-8.
            out.write(content.getBytes("UTF-8"));
            // Called only after the encoded body has been written out. This is the point where the
            // server's status is awaited under the read timeout.
            responseMessage.setResponseStatus(String.valueOf(conn.getResponseCode()));
                outputStream=new ByteArrayOutputStream();
                int length = 0;
                byte[] buffer = new byte[1024];
                while((length = conn.getInputStream().read(buffer)) > - 1){
                    outputStream.write(buffer,0,length);
                }
                byte[] bytes = outputStream.toByteArray();
                responseMessage.setResponseBytes(bytes);
                responseMessage.setResponseBody(new String(bytes, "UTF-8"));
                //设置响应头
                Map<String, String> responseMap = new HashMap<>();
                // The flattening below follows the same rules as the first overload: the null key
                // is skipped, values are joined with two spaces, and Content-Type is forced to
                // JSON.
                Map<String, List<String>> headerFields = conn.getHeaderFields();

                for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                    String key = entry.getKey();
                    if(!StringUtils.isEmpty(key)){
                        List<String> values = entry.getValue();
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String value:values){
                            stringBuilder.append(value).append("  ");
                        }
                        if ("Content-Type".equalsIgnoreCase(key)){
                            responseMap.put(key,"application/json;charset=UTF-8");
                        }else{
                            responseMap.put(entry.getKey(),stringBuilder.toString());
                        }
                    }
                }

                responseMessage.setResponseHeader(responseMap);

        } catch (IOException e) {
            logger.error("请求{}接口出现异常： " + e.getMessage(), url);
            throw new ServiceInvokeException("http请求出现异常！" + e.getMessage());
        } finally {
            try {
                // out stays null when the failure happened before getOutputStream(), e.g. a bad
                // url or proxy port, so only the disconnect step applies then.
                if (null != out) {
                    out.flush();
                    out.close();
                }
                if(null!=outputStream){
                    outputStream.flush();
                    outputStream.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(new StringBuilder().append("http请求关闭资源过程中发生异常,异常信息为:").append(e.getMessage()).toString());
                }
            }
        }
        return responseMessage;
    }


    /**
     * 发送post请求
     */

    public static ResponseMessage sendPostNoBytes(String url, String content, Map<String, String> headerMap,Map<String, String> options,
                                                  String proxyIp, String proxyPort) {
        // Differs from sendPost(String, ...) in two ways: caller headers with a null value are
        // skipped, and responseBytes is never set. Callers read only responseBody and
        // responseHeader.
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream outputStream=null;
        ResponseMessage responseMessage=new ResponseMessage();
        try {
            // 初始化连接
            URL httpUrl = new URL(url);
            //设置代理服务器
            if(!StringUtils.isBlank(proxyIp) && !StringUtils.isBlank(proxyPort)){
                Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort)));
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }else{
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
            //设置连接响应时间
            int connectTimeout;
            // The option lookup matches sendPost: a missing key or a null options map falls back
            // to 30000 ms.
            if (null != options && options.containsKey("connectTimeout")) {
                connectTimeout = Integer.parseInt(options.get("connectTimeout"));
            } else {
                // 默认30s
                connectTimeout = 30000;
            }
            //设置等待响应时间
            int readTimeout;
            if (null != options && options.containsKey("readTimeout")) {
                readTimeout = Integer.parseInt(options.get("readTimeout"));
            } else {
                // 默认50s
                readTimeout = 50000;
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // 提交模式
            conn.setRequestMethod("POST");
            // 是否输入参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Charset", charsetName);
            conn.setRequestProperty("Content-Type", "application/octet-stream;charset=UTF-8");

            for(Map.Entry<String,String> entry:headerMap.entrySet()){
                // Null-valued entries are skipped, so when a caller maps Content-Type or Charset
                // to null, the default set above stays in force.
                if(null!=entry.getValue()){
                    conn.setRequestProperty(entry.getKey(),entry.getValue());
                }
            }
            // 连接
            out = conn.getOutputStream();
            out.write(content.getBytes("UTF-8"));
            // The status is recorded before the body is read. If getInputStream() then throws on
            // an error status, the caller gets the exception and never this partly filled message.
            responseMessage.setResponseStatus(String.valueOf(conn.getResponseCode()));
            outputStream=new ByteArrayOutputStream();
            int length = 0;
            byte[] buffer = new byte[1024];
            while((length = conn.getInputStream().read(buffer)) > - 1){
                outputStream.write(buffer,0,length);
            }
            byte[] bytes = outputStream.toByteArray();
            // Only the decoded string is kept. The raw bytes are discarded along with the local
            // array.
            responseMessage.setResponseBody(new String(bytes, "UTF-8"));
            //设置响应头
            Map<String, String> responseMap = new HashMap<>();
            // These headers come from the same connection whose body was just read, so they
            // describe this response.
            Map<String, List<String>> headerFields = conn.getHeaderFields();

            for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                String key = entry.getKey();
                if(!StringUtils.isEmpty(key)){
                    List<String> values = entry.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String value:values){
                        stringBuilder.append(value).append("  ");
                    }
                    if ("Content-Type".equalsIgnoreCase(key)){
                        responseMap.put(key,"application/json;charset=UTF-8");
                    }else{
                        responseMap.put(entry.getKey(),stringBuilder.toString());
                    }
                }
            }

            // The header map is set last here as well. The message is complete only when the
            // method returns normally.
            responseMessage.setResponseHeader(responseMap);

        } catch (IOException e) {
            // The log and exception text are the same in every overload, so the url in the log is
            // the only thing that tells the calls apart.
            logger.error("请求{}接口出现异常： " + e.getMessage(), url);
            throw new ServiceInvokeException("http请求出现异常！" + e.getMessage());
        } finally {
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
                if(null!=outputStream){
                    outputStream.flush();
                    outputStream.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(new StringBuilder().append("http请求关闭资源过程中发生异常,异常信息为:").append(e.getMessage()).toString());
                }
            }
        }
        return responseMessage;
    }

    public static ResponseMessage sendPostNoBytes(String url, byte[] content, Map<String, String> headerMap,Map<String, String> options,
                                                  String proxyIp, String proxyPort) {
        // Byte-array counterpart of the String sendPostNoBytes. The body is written unchanged,
        // null header values are skipped, and responseBytes is left unset.
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream outputStream=null;
        ResponseMessage responseMessage=new ResponseMessage();
        try {
            // 初始化连接
            URL httpUrl = new URL(url);
            //设置代理服务器
            if(!StringUtils.isBlank(proxyIp) && !StringUtils.isBlank(proxyPort)){
                Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort)));
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }else{
                // The no-proxy branch is taken when either proxy field is null, empty or
                // whitespace only.
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
            //设置连接响应时间
            int connectTimeout;
            if (null != options && options.containsKey("connectTimeout")) {
                connectTimeout = Integer.parseInt(options.get("connectTimeout"));
            } else {
                // 默认30s
                connectTimeout = 30000;
            }
            //设置等待响应时间
            int readTimeout;
            if (null != options && options.containsKey("readTimeout")) {
                readTimeout = Integer.parseInt(options.get("readTimeout"));
            } else {
                // 默认50s
                readTimeout = 50000;
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // 提交模式
            conn.setRequestMethod("POST");
            // 是否输入参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Charset", charsetName);
            conn.setRequestProperty("Content-Type", "application/octet-stream;charset=UTF-8");

            // The defaults are already in place at this point, so a null-valued entry leaves them
            // untouched.
            for(Map.Entry<String,String> entry:headerMap.entrySet()){
                if(null!=entry.getValue()){
                    conn.setRequestProperty(entry.getKey(),entry.getValue());
                }
            }
            // 连接
            out = conn.getOutputStream();
            // The bytes are sent unchanged. Their encoding must already match the charset named in
            // the Content-Type header that is sent.
            out.write(content);
            responseMessage.setResponseStatus(String.valueOf(conn.getResponseCode()));
            outputStream=new ByteArrayOutputStream();
            int length = 0;
            byte[] buffer = new byte[1024];
            while((length = conn.getInputStream().read(buffer)) > - 1){
                outputStream.write(buffer,0,length);
            }
            byte[] bytes = outputStream.toByteArray();
            // Decoded as UTF-8 only. Binary replies lose information here, because this variant
            // keeps no byte copy.
            responseMessage.setResponseBody(new String(bytes, "UTF-8"));
            //设置响应头
            Map<String, String> responseMap = new HashMap<>();
            Map<String, List<String>> headerFields = conn.getHeaderFields();

            for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                String key = entry.getKey();
                if(!StringUtils.isEmpty(key)){
                    List<String> values = entry.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String value:values){
                        stringBuilder.append(value).append("  ");
                    }
                    if ("Content-Type".equalsIgnoreCase(key)){
                        responseMap.put(key,"application/json;charset=UTF-8");
                    }else{
                        responseMap.put(entry.getKey(),stringBuilder.toString());
                    }
                }
            }

            // Content-Type in this map is always the JSON value, so callers cannot learn the
            // server's real media type from it.
            responseMessage.setResponseHeader(responseMap);

        } catch (IOException e) {
            logger.error("请求{}接口出现异常： " + e.getMessage(), url);
            throw new ServiceInvokeException("http请求出现异常！" + e.getMessage());
        } finally {
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
                if(null!=outputStream){
                    outputStream.flush();
                    outputStream.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(new StringBuilder().append("http请求关闭资源过程中发生异常,异常信息为:").append(e.getMessage()).toString());
                }
            }
        }
        return responseMessage;
    }



    /**
     * 发送post请求
     *
     * @param url 请求地址
     * @param content 请求内容
     * @param options 请求参数
     */

    public static ResponseMessage sendPost(String url, byte[] content, Map<String, String> options,
                                           String proxyIp, String proxyPort) {
        // Overload without a headerMap: only the two default headers are sent, so the request
        // Content-Type is always application/octet-stream. responseBytes is filled.
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream outputStream=null;
        ResponseMessage responseMessage=new ResponseMessage();
        try {
            // 初始化连接
            URL httpUrl = null;
            httpUrl = new URL(url);
            //设置代理服务器
            if(!StringUtils.isBlank(proxyIp) && !StringUtils.isBlank(proxyPort)){
                Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort)));
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }else{
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
            //设置连接响应时间
            int connectTimeout;
            if (null != options && options.containsKey("connectTimeout")) {
                // Parsed exactly as in the other overloads. A negative number makes
                // setConnectTimeout throw IllegalArgumentException, which is also not wrapped.
                connectTimeout = Integer.parseInt(options.get("connectTimeout"));
            } else {
                // 默认30s
                connectTimeout = 30000;
            }
            //设置等待响应时间
            int readTimeout;
            if (null != options && options.containsKey("readTimeout")) {
                readTimeout = Integer.parseInt(options.get("readTimeout"));
            } else {
                // 默认50s
                readTimeout = 50000;
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // 提交模式
            conn.setRequestMethod("POST");
            // 是否输入参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Charset", charsetName);
            // No caller headers follow, so these two properties are the complete set added here.
            conn.setRequestProperty("Content-Type", "application/octet-stream;charset=UTF-8");

            // 连接
            out = conn.getOutputStream();
            out.write(content);

            // The status text is taken only after the body bytes have been written to out.
            responseMessage.setResponseStatus(String.valueOf(conn.getResponseCode()));
            outputStream=new ByteArrayOutputStream();
            int length = 0;
            byte[] buffer = new byte[1024];
            while((length = conn.getInputStream().read(buffer)) > - 1){
                outputStream.write(buffer,0,length);
            }
            byte[] bytes = outputStream.toByteArray();
            // Both the raw bytes and their UTF-8 text are kept, so callers can choose either form.
            responseMessage.setResponseBytes(bytes);
            responseMessage.setResponseBody(new String(bytes, "UTF-8"));
            //设置响应头
            Map<String, String> responseMap = new HashMap<>();
            // The flattening rules match the methods above: the status-line key is dropped and
            // Content-Type is rewritten.
            Map<String, List<String>> headerFields = conn.getHeaderFields();

            for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                String key = entry.getKey();
                if(!StringUtils.isEmpty(key)){
                    List<String> values = entry.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String value:values){
                        stringBuilder.append(value).append("  ");
                    }
                    if ("Content-Type".equalsIgnoreCase(key)){
                        responseMap.put(key,"application/json;charset=UTF-8");
                    }else{
                        responseMap.put(entry.getKey(),stringBuilder.toString());
                    }
                }
            }

            responseMessage.setResponseHeader(responseMap);

        } catch (IOException e) {
            logger.error("请求{}接口出现异常： " + e.getMessage(), url);
            throw new ServiceInvokeException("http请求出现异常！" + e.getMessage());
        } finally {
            // Cleanup has the same order as elsewhere: request stream, then buffer, then
            // disconnect.
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
                if(null!=outputStream){
                    outputStream.flush();
                    outputStream.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(new StringBuilder().append("http请求关闭资源过程中发生异常,异常信息为:").append(e.getMessage()).toString());
                }
            }
        }
        // The returned message has every field set, including responseBytes.
        return responseMessage;
    }


    /**
     * Flattens a header map like the send methods, but without filtering keys or rewriting
     * Content-Type. The status line that HttpURLConnection lists under a null key is kept, since
     * HashMap allows one null key. Each value list is joined with two spaces, e.g. {"Set-Cookie":
     * ["a=1", "b=2"]} gives "a=1  b=2  ".
     */
    public static Map<String, String> getResponseHeader( Map<String, List<String>> headerFields) {
        Map<String, String> responseMap = new HashMap<>();

        // Every entry is copied, including the null status-line key.
        for (Map.Entry<String,List<String>> entry:headerFields.entrySet()){
                String key = entry.getKey();
                List<String> values = entry.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                for (String value:values){
                    stringBuilder.append(value).append("  ");
                }
                // A repeated key cannot occur because the source is itself a map, so each entry
                // yields exactly one result entry.
                responseMap.put(entry.getKey(),stringBuilder.toString());
        }
        // Returns a new HashMap that the caller may modify. An empty headerFields gives an empty
        // map.
        return responseMap;
    }
}
