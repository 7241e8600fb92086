/*
 * Runs one of seven jobs against the image-service facade and the outbound REST client; the second
 * argument picks the job and the remaining arguments are its items. main first publishes the
 * config directory as the ICR_CONFIG_PATH system property and then dispatches, and the jobs read
 * the gateway address, keys and timeouts through ConfigPropertiesUtil. The small builders at the
 * end (params, pairs and headers) turn arguments and negotiated keys into the maps that commonApi
 * and callService take, and print shows each ResponseMessage's status and body.
 */
package examples;

import com.symetor.cloud.npsp.NPSPApplication;
import com.symetor.cloud.npsp.constant.Constant;
import com.symetor.cloud.npsp.entity.ImageInfo;
import com.symetor.cloud.npsp.service.PspCallService;
import com.symetor.cloud.npsp.unit.ConfigPropertiesUtil;
import com.symetor.cloud.npsp.unit.ImageUtil;
import com.symetor.cloud.npsp.unit.OrderedUUIDPKGeneratorUtil;
import com.symetor.publicservice.outbound.RestOutboundExecutor;
import com.symetor.publicservice.outbound.pojo.ResponseMessage;
import com.symetor.publicservice.outbound.pojo.TransKey;
import com.symetor.publicservice.outbound.pojo.WorkKeyNegoCpa;
import com.symetor.publicservice.outbound.util.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs of the image-service facade (com.symetor.cloud.npsp) and the outbound client
 * (com.symetor.publicservice.outbound) against the PSP gateway named in configDir/config.properties.
 * Usage: NpspExample configDir job items...
 *   1 image...      image call (auth + SM4 envelope, no auth, empty list)
 *   2 file...       file-map upload
 *   3 key=value...  JSON call, without and with caller headers
 *   4               work-key negotiation and dynamic password (cached), dynamic password alone
 *   5 key=value...  RestOutboundExecutor directly: signed, SM4 envelope, AES envelope
 *   6 image...      image helpers: suffix and size checks, compression under the 1 MB limit
 *   7 file...       SecurityUtil: SM4 envelope round trip, AES file blocks round trip
 */
public class NpspExample {

    public static void main(String[] args) throws Exception {
        // Both the config directory and the job are required; the items may be empty, and job 4
        // ignores them.
        if (args.length < 2) {
            System.err.println("usage: NpspExample <configDir> <job 1-7> <items...>");
            System.exit(2);
        }
        // Set before the switch, so it is in place whatever the job.
        System.setProperty("ICR_CONFIG_PATH", args[0]);
        // A view of args from index 2 on, which is empty when only two arguments are given.
        List<String> items = Arrays.asList(args).subList(2, args.length);
        switch (args[1]) {
            case "1": imageCall(items); break;
            case "2": fileMapCall(items); break;
            case "3": jsonCall(items); break;
            case "4": transKey(); break;
            case "5": outbound(items); break;
            case "6": imageHelpers(items); break;
            case "7": security(items); break;
            // An unknown job throws, rather than exiting with the usage status 2.
            default: throw new IllegalArgumentException("job must be 1-7: " + args[1]);
        }
    }

    private static void imageCall(List<String> paths) {
        List<ImageInfo> list = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            ImageInfo info = new ImageInfo();
            // Flags run file0, file1 and so on in argument order, so each entry can be matched
            // back to its path.
            info.setFlag("file" + i);
            info.setFilePath(paths.get(i));
            list.add(info);
        }
        NPSPApplication app = NPSPApplication.getInstance();
        // The last two arguments are "1", "1" here and "0", "0" on the next call; per the job
        // list, these select auth with the SM4 envelope and no auth with plain text.
        System.out.println("auth+sm4: " + app.commonApi(list, null, params("scene", "example"), null, "1", "1"));
        System.out.println("no auth, plain: " + app.commonApi(list, null, params("scene", "example"), null, "0", "0"));
        // Every other argument is null here, to show the empty-list case.
        System.out.println("empty list: " + app.commonApi(new ArrayList<>(), null, null, null, null, null));
    }

    private static void fileMapCall(List<String> paths) {
        // LinkedHashMap keeps the files in argument order when the map is iterated.
        Map<String, String> fileMap = new LinkedHashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            fileMap.put("file" + i, paths.get(i));
        }
        print("file map", NPSPApplication.getInstance().commonApi(null, params("scene", "example"), null, "1", "1", null, fileMap));
    }

    private static void jsonCall(List<String> pairs) {
        NPSPApplication app = NPSPApplication.getInstance();
        print("json", app.commonApi(null, params("q", "1"), pairs(pairs), null, "1", "1"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Caller", "example");
        // The same call, but with a header map in front through the overload that takes caller
        // headers; q differs so the two requests can be told apart.
        print("json+headers", app.commonApi(headers, null, params("q", "2"), pairs(pairs), null, "1", "1"));
    }

    private static void transKey() {
        // One trace id serves all three calls, so the second getTransKey can be answered from the
        // cache this job is meant to show.
        String traceId = OrderedUUIDPKGeneratorUtil.generate();
        WorkKeyNegoCpa first = PspCallService.getTransKey(traceId);
        WorkKeyNegoCpa second = PspCallService.getTransKey(traceId);
        System.out.println("transKey: dynamicPassword=" + first.getDynamicPassword() + " cipherKey=" + first.getCipherKey());
        // True only when both the cipher key and the dynamic password match across the two calls.
        System.out.println("transKey again from cache: " + (first.getCipherKey().equals(second.getCipherKey())
                && first.getDynamicPassword().equals(second.getDynamicPassword())));
        System.out.println("dynamicPassword: " + PspCallService.getDynamicPassword(traceId));
    }

    private static void outbound(List<String> pairs) throws Exception {
        ConfigPropertiesUtil cfg = ConfigPropertiesUtil.getInstance();
        String address = cfg.getValue("ADDRESS");
        String uri = cfg.getValue("COMMON_URI");
        String appId = cfg.getValue("APP_ID");
        String appSecret = cfg.getValue("APP_SECRET");
        String pbe = cfg.getValue("PBE");
        String aesKey = cfg.getValue("KEYCIPHER");
        // The protocol and timeouts go to the calls that take options; the SM4-envelope call is
        // made without them.
        Map<String, String> options = new HashMap<>();
        options.put("protocol", cfg.getValue("PROTOCOL"));
        options.put("connectTimeout", cfg.getValue("connectTimeout"));
        options.put("readTimeout", cfg.getValue("readTimeout"));
        String transKeyUrl = address + cfg.getValue("TRANSKEY_URI");

        TransKey sm4Key = new TransKey();
        sm4Key.setAppSecret(appSecret);
        sm4Key.setEncAlg("sm4");
        // Negotiates an SM4 work key at ADDRESS plus TRANSKEY_URI; its cipher key and dynamic
        // password feed the next two calls.
        WorkKeyNegoCpa sm4 = RestOutboundExecutor.getTransKey(transKeyUrl, "default", pbe, cfg.getValue("PUB_KEY"), sm4Key, options);
        // One business id serves all three calls and their C-Business-Id header.
        String id = OrderedUUIDPKGeneratorUtil.generate();
        print("signed", RestOutboundExecutor.callService(address, uri, appId, "", appSecret, id, pbe, sm4.getCipherKey(),
                params("sgn", "HmacSHA1"), params("q", "1"), headers(cfg, id, sm4), options, pairs(pairs)));
        print("sm4 envelope", RestOutboundExecutor.callService(address, uri, appId, "", appSecret, id, pbe, sm4.getCipherKey(),
                params("ecrp", "sm4"), null, headers(cfg, id, sm4), pairs(pairs)));

        TransKey psKey = new TransKey();
        psKey.setAppSecret(appSecret);
        psKey.setEncAlg("ps2");
        // Unlike the SM4 negotiation, this one is given KEYCIPHER as its cipher key, and the AES
        // call below passes that same key.
        psKey.setCipherKey(aesKey);
        WorkKeyNegoCpa ps2 = RestOutboundExecutor.getTransKey(transKeyUrl, "default", pbe, cfg.getValue("PUB_KEY"), psKey, options);
        // The cast gives the null argument the static type Map<String, String>, which is what
        // overload resolution matches on.
        print("aes envelope", RestOutboundExecutor.callService(address, uri, appId, appSecret, id, pbe, aesKey,
                params("ecrp", "ps2"), null, headers(cfg, id, ps2), (Map<String, String>) null, pairs(pairs)));
    }

    private static void imageHelpers(List<String> paths) {
        List<ImageInfo> list = new ArrayList<>();
        for (String path : paths) {
            ImageInfo info = new ImageInfo();
            info.setFlag("file");
            info.setFilePath(path);
            list.add(info);
            // isImage and checkImagesLen inspect the file, while checkSuffix looks only at the
            // path string; the size limit is Constant.MAX_FILE.
            System.out.println(path + ": image=" + ImageUtil.isImage(new File(path)) + " suffix=" + ImageUtil.checkSuffix(path)
                    + " withinLimit=" + ImageUtil.checkImagesLen(new File(path), Constant.MAX_FILE));
        }
        System.out.println("all suffixes accepted: " + ImageUtil.checkSuffix(list));
        // Sizes are read from disk after compressFileProportiona returns, for the paths in the
        // list it returns.
        for (ImageInfo info : ImageUtil.compressFileProportiona(list)) {
            System.out.println("after compression: " + info.getFilePath() + " " + new File(info.getFilePath()).length() + " bytes");
        }
    }

    private static void security(List<String> paths) throws Exception {
        ConfigPropertiesUtil cfg = ConfigPropertiesUtil.getInstance();
        String pbe = cfg.getValue("PBE");
        // The key cipher comes from a negotiation with an empty JSON object as its data; its bytes
        // become a String in the platform's default charset.
        String keyCipher = new String(SecurityUtil.workkey_nego_and_data_encrypt_cpa("default", pbe, cfg.getValue("PUB_KEY"), "{}").getKeyCipher());
        for (String path : paths) {
            File file = new File(path);
            String text = SecurityUtil.readFileToString(file);
            // Both directions take null as the first argument together with the same PBE and key
            // cipher, so a true result means the decrypted text equals the file's text.
            String cipher = SecurityUtil.encryptDataBySte(null, pbe, keyCipher, text);
            System.out.println(path + ": sm4 envelope round trip " + text.equals(SecurityUtil.decryptDataBySte(null, pbe, keyCipher, cipher)));
            // The comparison rereads the file as bytes, so it checks the exact byte content rather
            // than the text form.
            byte[] encrypted = SecurityUtil.encryptFileByAes(cfg.getValue("KEYCIPHER"), file);
            byte[] decrypted = SecurityUtil.decryptFileByAes(cfg.getValue("KEYCIPHER"), encrypted);
            System.out.println(path + ": aes " + file.length() + " -> " + encrypted.length + " bytes, round trip "
                    + Arrays.equals(SecurityUtil.readFileToByte(file), decrypted));
        }
    }

    private static Map<String, String> params(String key, String value) {
        // A fresh single-entry HashMap on each call, so no two calls share a map.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, String> pairs(List<String> pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : pairs) {
            // Splits at the first '=': "a=b=c" gives a mapped to "b=c", "flag" gives flag mapped
            // to "", and "=x" gives "" mapped to "x"; a repeated key keeps its first position and
            // takes its last value.
            int eq = pair.indexOf('=');
            map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return map;
    }

    private static Map<String, String> headers(ConfigPropertiesUtil cfg, String businessId, WorkKeyNegoCpa key) {
        Map<String, String> headers = new HashMap<>();
        // Four C- headers: the business id, the app id and tenancy id from config, and the dynamic
        // password from the negotiated key.
        headers.put("C-Business-Id", businessId);
        headers.put("C-App-Id", cfg.getValue("APP_ID"));
        headers.put("C-Tenancy-Id", cfg.getValue("TENANCY_ID"));
        headers.put("C-Dynamic-Password", key.getDynamicPassword());
        return headers;
    }

    private static void print(String label, ResponseMessage message) {
        System.out.println(label + ": status=" + message.getResponseStatus() + " body=" + message.getResponseBody());
    }
}
