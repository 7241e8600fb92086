/*
 * Loads config.properties once into a string map owned by a single eagerly created instance, and
 * answers lookups from that map. The file comes from the directory named by the ICR_CONFIG_PATH
 * system property when it is set, otherwise from the classpath root, otherwise from the working
 * directory. A missing or unreadable file throws a RuntimeException while the class is
 * initialized, which Java surfaces as an ExceptionInInitializerError on first use.
 */
package com.symetor.cloud.npsp.unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigPropertiesUtil {

	/**
	 * Instance initializers run in textual order, so the logger must stay above map for
	 * readAllProperties to see it as non-null.
	 */
	private Logger logger = LoggerFactory.getLogger(ConfigPropertiesUtil.class);

	/**
	 * Filled once, when the singleton is built; later edits to the file are not picked up.
	 */
	Map<String, String> map = readAllProperties();

	private static ConfigPropertiesUtil configPropertiesUtil = new ConfigPropertiesUtil();
	
	private static final String CONFIG_PROPERTY = "/config.properties";
	
	private ConfigPropertiesUtil() {
    	
    }
	
	public static ConfigPropertiesUtil getInstance() {
		return configPropertiesUtil;
	}
	
	private Map<String, String> readAllProperties() {
        //定义一个Map<String, String> 用来存放解析的参数
        final Map<String, String> map = new HashMap<>();

        InputStream in = null;
        Properties props = new Properties();
        
        // With -DICR_CONFIG_PATH=/etc/app the file read is /etc/app/config.properties, and no
        // other location is tried.
        String configPath = System.getProperty("ICR_CONFIG_PATH");
        if(StringUtils.isNotBlank(configPath)) {
        	
        	File propertiesFile = new File(configPath + "/config.properties");
			try {
				in = new FileInputStream(propertiesFile);
			} catch (FileNotFoundException e) {
				throw new RuntimeException("未找到配置文件:" +  configPath + "");
			}
        	
        } else {

        	in = getClass().getResourceAsStream(CONFIG_PROPERTY);
        	
        	// The classpath has no /config.properties, so fall back to the directory in user.dir.
        	if(in == null) {
        		
        		File propertiesFile = new File(System.getProperty("user.dir") + "/config.properties");
        		
				try {
					in = new FileInputStream(propertiesFile);
				} catch (FileNotFoundException e) {
					throw new RuntimeException("未找到配置文件:config.properties");
				}
				
				if(in == null) {
					throw new RuntimeException("未找到配置文件:config.properties");
				}

        	}
        
        }
        
        try {
            props.load(in);
        } catch (IOException e) {
        	logger.error("读取配置文件config.properties异常", e);
        	throw new RuntimeException("读取配置文件config.properties异常");
        } finally {
			try {
				// Runs in finally, so the stream is closed even when load throws.
				in.close();
			} catch (IOException e) {
				logger.warn("读取配置文件config.properties后，InputStream未能正常关闭！");
			}
		}

        //遍历所有参数，装进Map中
        Enumeration en = props.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String Property = props.getProperty(key);
            map.put(key, Property);
        }
        return map;
    }

	/**
	 * Returns null for keys absent from the file.
	 */
	public String getValue(String key) {
		return map.get(key);
	}
}
