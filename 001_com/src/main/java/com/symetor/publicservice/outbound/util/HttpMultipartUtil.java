/*
 * Builds a multipart/form-data body in memory: every form parameter becomes one part, then every
 * file, and a closing delimiter ends the body. Both public entry points share writeParams,
 * writeFile and finish and differ only in where the file bytes come from, ready-made pojos or
 * paths read from disk. All header text is UTF-8 encoded and written to the same
 * ByteArrayOutputStream, so parts appear exactly in call order.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.symetor.publicservice.outbound.pojo.MultipartPojo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * 组装 multipart/form-data 报文体，分隔符与 RestOutboundExecutor 在请求头中声明的一致。
 * 先写表单参数，再写文件部分。
 */
public class HttpMultipartUtil {

    /**
     * Each part opens with "--" plus this value, and the closing line adds "--" after it, so
     * changing it changes every delimiter in the body.
     */
    public static final String BOUNDARY = "-------45962402127348";

    private static final String CRLF = "\r\n";

    /**
     * The file bytes are already loaded. A null list throws NullPointerException in the loop,
     * while a null requestParam only skips the parameter parts.
     */
    public static byte[] getMultipartByte(List<MultipartPojo> list, Map<String, String> requestParam) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeParams(out, requestParam);
        for (MultipartPojo pojo : list) {
            writeFile(out, pojo.getMultipartKey(), pojo.getFileName(), pojo.getFileBytes());
        }
        return finish(out);
    }

    /**
     * @param fileMap 字段名和文件路径
     */
    public static byte[] getMultipartByte(Map<String, String> fileMap, Map<String, String> requestParam) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeParams(out, requestParam);
        for (Map.Entry<String, String> entry : fileMap.entrySet()) {
            File file = new File(entry.getValue());
            try {
                // The filename sent is only the last path element. One unreadable file aborts the
                // whole body with ServiceInvokeException, which carries the path.
                writeFile(out, entry.getKey(), file.getName(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new ServiceInvokeException("读取文件" + entry.getValue() + "失败：" + e.getMessage());
            }
        }
        return finish(out);
    }

    private static void writeParams(ByteArrayOutputStream out, Map<String, String> requestParam) {
        if (requestParam == null) {
            return;
        }
        for (Map.Entry<String, String> entry : requestParam.entrySet()) {
            write(out, "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF + CRLF
                    + entry.getValue() + CRLF);
        }
    }

    private static void writeFile(ByteArrayOutputStream out, String name, String fileName, byte[] bytes) {
        // Every file part is labelled application/octet-stream, whatever its real type.
        write(out, "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF);
        out.write(bytes, 0, bytes.length);
        // The CRLF after the raw bytes ends the data before the next delimiter line.
        write(out, CRLF);
    }

    private static byte[] finish(ByteArrayOutputStream out) {
        // Closing delimiter: for example, two parameters and one file give three parts followed by
        // this one line.
        write(out, "--" + BOUNDARY + "--" + CRLF);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
