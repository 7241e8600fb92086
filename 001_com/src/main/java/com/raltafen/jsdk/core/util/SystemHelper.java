/*
 * Locates a native library file by searching three install trees in turn, each named by an
 * environment variable with a per-platform default. getDiagDllName tries getFromCommon, then
 * getFromSmsClient, then getFromMW. It keeps the first path whose file exists and throws
 * E_GET_DLL_ERROR when none does. Each lookup joins the directory, JNA's Platform.RESOURCE_PREFIX
 * subdirectory and the mapped library name.
 */
package com.raltafen.jsdk.core.util;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ErrorCodeEnum;
import com.sun.jna.Platform;

import java.io.File;

public class SystemHelper {
    /**
     * A lookup returns null rather than throwing when the file is absent, which lets the chain
     * fall through to the next tree.
     */
    public static String getDiagDllName(String file_name){
        String path = "";
        // each lookup maps the plain name to the platform library file name itself
        path = getFromCommon(file_name);
        if(path == null || path.equals("")){
            path = getFromSmsClient(file_name);
            if(path == null || path.equals("")){
                path = getFromMW(file_name);
            }
        }
        if(path == null || path.equals("")){
            throw new HSMException(ErrorCodeEnum.E_GET_DLL_ERROR);
        }
        return path;
    }

    public static String getFromSmsClient(String path){
        // On Linux x86-64, sms_common maps to libsms_common.so, giving
        // /opt/cetc30/smsClient/libs/linux-x86-64/libsms_common.so when CETC30_SMS_CLIENT is
        // unset.
        String lib = System.mapLibraryName(path);
        String libpath = "";
        String str = "CETC30_SMS_CLIENT";
        String commonPath = System.getenv(str);
        // An empty variable is treated like an unset one and replaced by the default.
        if(commonPath == null || commonPath.equals("")){
            if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris() || Platform.isAIX()){
                commonPath = "/opt/cetc30/smsClient/libs";
            }else if(Platform.isWindows() || Platform.isWindowsCE()){
                commonPath = "C:\\CETC30\\smsClient\\libs";
            }
        }
        commonPath = modifyPath(commonPath);
        libpath = commonPath +File.separator+  Platform.RESOURCE_PREFIX + File.separator + lib;
        File flib = new File(libpath);
        // Only existence is checked; the file is not opened or loaded here.
        if(!flib.exists()){
            return null;
        }else {
            return libpath;
        }

    }

    /**
     * Searched first, so a library under CETC30_COMMON_DIR is chosen over copies in the other two
     * trees.
     */
    public static String getFromCommon(String path){
        String lib = System.mapLibraryName(path);
        String libpath = "";
        String str = "CETC30_COMMON_DIR";
        String commonPath = System.getenv(str);
        if(commonPath == null || commonPath.equals("")){
            if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris() || Platform.isAIX()){
                commonPath = "/opt/cetc30/commonJNA/libs";
            }else if(Platform.isWindows() || Platform.isWindowsCE()){
                commonPath = "C:\\cetc30\\commonJNA\\libs";
            }
        }
        commonPath = modifyPath(commonPath);
        libpath = commonPath+File.separator+ Platform.RESOURCE_PREFIX + File.separator + lib;
        File flib = new File(libpath);
        if(!flib.exists()){
            return null;
        }else {
            return libpath;
        }

    }

    /**
     * Last resort; it reads the same CETC30_MW_DIR variable as HSMSearchPathUtil but adds a libs
     * subdirectory and the platform prefix.
     */
    public static String getFromMW(String path){
        String lib = System.mapLibraryName(path);
        String libpath = "";
        String str = "CETC30_MW_DIR";
        String commonPath = System.getenv(str);
        if(commonPath == null || commonPath.equals("")){
            if(Platform.isLinux() || Platform.isMac() || Platform.isFreeBSD() || Platform.isSolaris() || Platform.isAIX()){
                commonPath = "/opt/cetc30/mwService/libs";
            }else if(Platform.isWindows() || Platform.isWindowsCE()){
                commonPath = "C:\\cetc30\\mwService\\libs";
            }
        }
        commonPath = modifyPath(commonPath);
        libpath = commonPath+File.separator+ Platform.RESOURCE_PREFIX + File.separator + lib;
        File flib = new File(libpath);
        if(!flib.exists()){
            return null;
        }else {
            return libpath;
        }

    }

    // Strips trailing separators; null or empty input yields null
    private static String modifyPath(String path){
        if(path == null || path.equals("")){
            return null;
        }
        while (path.endsWith(File.separator)){
            path = path.substring(0,path.length()-1);
        }
        return path;
    }

    /**
     * Resolves sms_common and discards the path, so it only shows whether the lookup succeeds or
     * throws.
     */
    public static void main(String[] args) {
        getDiagDllName("sms_common");
    }
}
