package com.symetor.cloud.npsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.cloud.npsp.entity.ImageInfo;
import com.symetor.cloud.npsp.service.PspCallService;
import com.symetor.cloud.npsp.unit.StaticCacheUtil;
import com.symetor.publicservice.outbound.RestOutboundExecutor;
import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;
import com.symetor.publicservice.outbound.pojo.TransKey;
import com.symetor.publicservice.outbound.pojo.WorkKeyNegoCpa;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.psp.PspGatewayStandIn;

/** Jobs 1-5 of the image-service facade and the outbound client against the stand-in PSP gateway. */
class NpspGatewayTest {

    private static final String AES_KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";

    @TempDir
    static Path dir;

    private static PspGatewayStandIn gateway;
    private static File png;
    private static File jpg;

    @BeforeAll
    static void start() throws Exception {
        gateway = new PspGatewayStandIn(0, "app1", "secret1", "tenancy1");
        String config = "ADDRESS=http://127.0.0.1:" + gateway.getPort() + "\nPROTOCOL=http\nCOMMON_URI=/icr/recognize\n"
                + "TRANSKEY_URI=/psp/transKey\nDYNAMIC_URI=/psp/dynamicPassword\nAPP_ID=app1\nAPP_SECRET=secret1\n"
                + "TENANCY_ID=tenancy1\nPUB_KEY=" + gateway.getPubKey() + "\nPBE=12345678\nENC_ALG=sm4\nKEYCIPHER=" + AES_KEY
                + "\nAUTH_FLAG=1\nSEC_FLAG=1\nPSP_AUTH_FLAG=1\nPSP_SEC_FLAG=1\nconnectTimeout=5000\nreadTimeout=10000\n"
                + "TOKEN_CACHE_EXPIRE=540\nMAX_FILE=5\nCOMPRESS_MIN_FILE=1\nIS_compress=false\nCOMPRESS_TATIO=50\n";
        Files.write(dir.resolve("config.properties"), config.getBytes(StandardCharsets.UTF_8));
        System.setProperty("ICR_CONFIG_PATH", dir.toString());
        png = image("a.png", 320, 240);
        jpg = image("b.jpg", 64, 48);
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    private static File image(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, name.endsWith("png") ? "png" : "jpg", file);
        return file;
    }

    private static String sha256(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static List<ImageInfo> images() {
        List<ImageInfo> list = new ArrayList<>();
        for (File file : Arrays.asList(png, jpg)) {
            ImageInfo info = new ImageInfo();
            info.setFlag("file" + list.size());
            info.setFilePath(file.getPath());
            list.add(info);
        }
        return list;
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** The gateway's answer body, after checking that it came back as the request was enveloped. */
    private static JSONObject answer(String text, String envelope) {
        JSONObject body = JSON.parseObject(text).getJSONObject("body");
        assertEquals(envelope, body.getString("envelope"));
        return body;
    }

    private static void assertFiles(JSONObject body) throws Exception {
        JSONObject first = body.getJSONArray("files").getJSONObject(0);
        JSONObject second = body.getJSONArray("files").getJSONObject(1);
        assertEquals(Arrays.asList("file0", "a.png", sha256(png), "png", 320, 240),
                Arrays.asList(first.get("part"), first.get("fileName"), first.get("sha256"), first.get("format"), first.get("width"), first.get("height")));
        assertEquals(Arrays.asList("file1", "b.jpg", jpg.length(), "jpeg", 64, 48),
                Arrays.asList(second.get("part"), second.get("fileName"), second.getLong("size"), second.get("format"), second.get("width"), second.get("height")));
    }

    @Test
    void job1ImageCall() throws Exception {
        NPSPApplication app = NPSPApplication.getInstance();

        JSONObject secured = JSON.parseObject(app.commonApi(images(), "trace-1", map("scene", "t"), null, "1", "1"));
        assertEquals("200", secured.getString("code"));
        assertEquals("trace-1", secured.getString("traceId"));
        JSONObject body = answer(secured.getString("body"), "sm4");
        assertFiles(body);
        assertEquals("t", body.getJSONObject("fields").getString("scene"));

        JSONObject plain = JSON.parseObject(app.commonApi(images(), null, null, null, "0", "0"));
        assertFiles(answer(plain.getString("body"), "none"));

        JSONObject empty = JSON.parseObject(app.commonApi(new ArrayList<>(), "trace-2", null, null, null, null));
        assertEquals("YA1000000001", empty.getJSONObject("head").getString("code"));
        assertEquals("trace-2", empty.getJSONObject("head").getString("traceId"));
    }

    @Test
    void job1RejectedDynamicPasswordGivesErrorJson() {
        String key = "query.transKey";
        WorkKeyNegoCpa stale = PspCallService.getTransKey("trace-3");
        stale.setDynamicPassword("00000000-not-issued");
        StaticCacheUtil.set(key, JSON.toJSONString(stale), 60);
        try {
            JSONObject head = JSON.parseObject(NPSPApplication.getInstance().commonApi(images(), "trace-3", null, null, "1", "0"))
                    .getJSONObject("head");
            assertEquals("ICR0000999", head.getString("code"));
            assertEquals("trace-3", head.getString("traceId"));
        } finally {
            StaticCacheUtil.set(key, "", -1);
        }
    }

    @Test
    void job2FileMapUpload() throws Exception {
        Map<String, String> fileMap = new LinkedHashMap<>();
        fileMap.put("file0", png.getPath());
        fileMap.put("file1", jpg.getPath());
        ResponseMessage message = NPSPApplication.getInstance().commonApi("trace-4", map("scene", "m"), null, "1", "1", null, fileMap);
        assertEquals("200", message.getResponseStatus(), message.getResponseBody());
        assertFiles(answer(message.getResponseBody(), "sm4"));
    }

    @Test
    void job3JsonCallWithAndWithoutCallerHeaders() {
        NPSPApplication app = NPSPApplication.getInstance();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("name", "demo");
        request.put("n", 2);

        JSONObject body = answer(app.commonApi("trace-5", map("q", "1"), request, null, "1", "1").getResponseBody(), "sm4");
        assertEquals(JSON.parseObject(JSON.toJSONString(request)), body.getJSONObject("json"));
        assertEquals("1", body.getJSONObject("query").getString("q"));
        assertTrue(body.getJSONObject("headers").isEmpty());

        // secFlag 2: the parameters go as one encrypted sendInfo
        JSONObject query = answer(app.commonApi("trace-5", map("q", "1"), request, null, "1", "2").getResponseBody(), "none")
                .getJSONObject("query");
        assertEquals("2", query.getString("secFlag"));
        assertTrue(query.getString("sendInfo").length() > 20 && !query.containsKey("q"), query.toJSONString());

        ResponseMessage withHeaders = app.commonApi(map("X-Caller", "test"), "trace-6", null, request, null, "1", "1");
        assertEquals("trace-6", withHeaders.getBusinessId());
        assertEquals("test", answer(withHeaders.getResponseBody(), "sm4").getJSONObject("headers").getString("X-caller"));
    }

    @Test
    void job4WorkKeyNegotiationCachedAndDynamicPassword() {
        WorkKeyNegoCpa first = PspCallService.getTransKey("trace-7");
        WorkKeyNegoCpa second = PspCallService.getTransKey("trace-8");
        assertEquals(108, first.getCipherKey().length());
        assertTrue(first.getDynamicPassword().matches("\\d{8}"));
        assertEquals(first.getCipherKey(), second.getCipherKey());
        assertEquals(first.getDynamicPassword(), second.getDynamicPassword());

        String password = PspCallService.getDynamicPassword("trace-9");
        assertTrue(password.matches("\\d{8}"));
        assertEquals(password, PspCallService.getDynamicPassword("trace-10"));
    }

    @Test
    void job5OutboundClientSignedSm4AndAes() throws Exception {
        String address = "http://127.0.0.1:" + gateway.getPort();
        Map<String, String> options = new HashMap<>();
        options.put("protocol", "http");
        Map<String, String> request = map("name", "direct");

        TransKey sm4Key = new TransKey();
        sm4Key.setAppSecret("secret1");
        sm4Key.setEncAlg("sm4");
        WorkKeyNegoCpa sm4 = RestOutboundExecutor.getTransKey(address + "/psp/transKey", "default", "12345678", gateway.getPubKey(), sm4Key, options);
        ResponseMessage signed = RestOutboundExecutor.callService(address, "/svc", "app1", "", "secret1", "b1", "12345678", sm4.getCipherKey(),
                map("sgn", "HmacSHA1"), map("q", "1"), headers(sm4, "b1"), options, request);
        assertEquals(Boolean.TRUE, answer(signed.getResponseBody(), "none").getBoolean("signed"));
        ResponseMessage sm4Message = RestOutboundExecutor.callService(address, "/svc", "app1", "", "secret1", "b2", "12345678", sm4.getCipherKey(),
                map("ecrp", "sm4"), null, headers(sm4, "b2"), request);
        assertEquals("direct", answer(sm4Message.getResponseBody(), "sm4").getJSONObject("json").getString("name"));

        TransKey aesKey = new TransKey();
        aesKey.setAppSecret("secret1");
        aesKey.setEncAlg("ps2");
        aesKey.setCipherKey(AES_KEY);
        WorkKeyNegoCpa aes = RestOutboundExecutor.getTransKey(address + "/psp/transKey", "default", "12345678", gateway.getPubKey(), aesKey, options);
        assertNotEquals(sm4.getCipherKey(), aes.getCipherKey());
        ResponseMessage aesMessage = RestOutboundExecutor.callService(address, "/svc", "app1", "secret1", "b3", "12345678", AES_KEY,
                map("ecrp", "ps2"), null, headers(aes, "b3"), (Map<String, String>) null, request);
        assertEquals("direct", answer(aesMessage.getResponseBody(), "ps2").getJSONObject("json").getString("name"));
        assertEquals(aesMessage.getResponseBody(), new String(aesMessage.getResponseBytes()));
        // encryption asked for without its key is refused, not sent in plain text
        assertThrows(ServiceInvokeException.class, () -> RestOutboundExecutor.callService(address, "/svc",
                "app1", "secret1", "b4", "12345678", "", map("ecrp", "ps2"), null, headers(aes, "b4"), null, options, request));
    }

    private static Map<String, String> headers(WorkKeyNegoCpa key, String businessId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("C-Business-Id", businessId);
        headers.put("C-App-Id", "app1");
        headers.put("C-Tenancy-Id", "tenancy1");
        headers.put("C-Dynamic-Password", key.getDynamicPassword());
        return headers;
    }
}
