/*
 * Builds the full file path of a native library from the CETC30_MW_DIR directory, or from a fixed
 * install directory per platform when that variable is unset. getEnvPath and getBasicApiName run
 * the same steps for two library names. Each picks the directory, strips trailing separators with
 * modifyPath, then adds the platform prefix and suffix.
 */
package com.raltafen.jsdk.core.util;

import com.sun.jna.Platform;

import java.io.File;

public class HSMSearchPathUtil {

    public static String getEnvPath(){
        String dllName = "SMSApi_function";
        String envName = "CETC30_MW_DIR";
        String envPath = System.getenv(envName);
        String path = "";
        String pre = "";
        // Only an unset variable gets the default; AIX shares the Unix default directory even
        // though its file suffix is chosen separately below.
        if(envPath == null){
            if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris() || Platform.isAIX()){
                envPath = "/opt/cetc30/mwService";
            }else {
                envPath = "C:\\cetc30\\mwService";
            }
        }
        path = modifyPath(envPath);
        // AIX is left out of this branch and tested after Windows, so on AIX the name becomes
        // libSMSApi_function.a; on Linux with the default directory the result is
        // /opt/cetc30/mwService/libSMSApi_function.so.
        if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris()){
            pre = "lib";
            dllName = pre + dllName + ".so";
            return (path+ File.separator +dllName);
        }else if(Platform.isWindows()){
            pre = "";
            dllName = pre + dllName + ".dll";
            return (path+ File.separator +dllName);
        }else if(Platform.isAIX()){
            pre = "lib";
            dllName = pre + dllName + ".a";
            return (path+ File.separator +dllName);
        }else {
            // On a platform matching no branch, the bare name is returned with no directory.
            return "SMSApi_function";
        }
    }

    /**
     * Same resolution as getEnvPath but for sms_basicApi; on Windows with the default directory it
     * yields C:\cetc30\mwService\sms_basicApi.dll.
     */
    public static String getBasicApiName(){
        String dllName = "sms_basicApi";
        String envName = "CETC30_MW_DIR";
        String envPath = System.getenv(envName);
        String path = "";
        String pre = "";
        if(envPath == null){
            if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris() || Platform.isAIX()){
                envPath = "/opt/cetc30/mwService";
            }else {
                envPath = "C:\\cetc30\\mwService";
            }
        }
        path = modifyPath(envPath);
        if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris()){
            pre = "lib";
            dllName = pre + dllName + ".so";
            return (path+ File.separator +dllName);
        }else if(Platform.isWindows()){
            pre = "";
            dllName = pre + dllName + ".dll";
            return (path+ File.separator +dllName);
        }else if(Platform.isAIX()){
            pre = "lib";
            dllName = pre + dllName + ".a";
            return (path+ File.separator +dllName);
        }else {
            return "sms_basicApi";
        }
    }


    // Strips trailing separators; null or empty input yields null
    private static String modifyPath(String path){
        // For example, /opt/x// becomes /opt/x; only File.separator is stripped, so on Windows a
        // trailing forward slash stays.
        if(path == null || path.equals("")){
            return null;
        }
        while (path.endsWith(File.separator)){
            path = path.substring(0,path.length()-1);
        }
        return path;
    }
}
