/*
 * Stand-in for the cloud KMS client, which can't be had here. It answers the secret named by
 * secretName from a local properties file named by the system property "kms.secrets.file",
 * with the lines <secretName>.AccountName=... and <secretName>.AccountPassword=...
 * The role, end point and region of the real service are not used.
 */
package com.zalmevel.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class KmsUtils {

    public static Map<String, String> getSecretValue(String roleName, String secretName, String endPoint, String regionId) {
        String file = System.getProperty("kms.secrets.file");
        if (file == null) {
            throw new IllegalStateException("KMS stand-in: system property kms.secrets.file not set");
        }
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            secrets.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("KMS stand-in: cannot read " + file, e);
        }
        String name = secrets.getProperty(secretName + ".AccountName");
        String password = secrets.getProperty(secretName + ".AccountPassword");
        if (name == null || password == null) {
            throw new IllegalStateException("KMS stand-in: no secret " + secretName + " in " + file);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("AccountName", name);
        map.put("AccountPassword", password);
        return map;
    }
}
