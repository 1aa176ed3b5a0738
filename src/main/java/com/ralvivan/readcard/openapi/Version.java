package com.ralvivan.readcard.openapi;

/**
 * @ClassName: Version
 * @Description: 版本号
 */
public class Version {

    /**
     * so库是否支持nfc
     */
    public static final boolean isSupportNFC = false;
    /**
     * 在isSupportNFC==true前提下的失效时间；<br/>
     * 注意：<br/>
     * 	 如果不失效，为""
     */
    public static final String NFC_ExpiredTime = "";

    /**
     * This compile-time constant is inlined into callers, so they must be recompiled when it
     * changes.
     */
    public static final String name = "2.0.7";

}
