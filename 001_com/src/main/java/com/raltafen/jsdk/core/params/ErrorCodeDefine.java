/*
 * Defines error code ranges from baseCode 84000 up to maxCode 85999.
 */
package com.raltafen.jsdk.core.params;

public class ErrorCodeDefine {
    public static Integer baseCode =  84000;

    /**
     * These are computed once at class load, giving 84100, 84200 and 84300.
     */
    public static Integer paramType = baseCode + 100;
    public static Integer basicCalcType =  baseCode+ 200;
    public static Integer funcCalcType = baseCode + 300;


    public static Integer maxCode =  85999;

}
