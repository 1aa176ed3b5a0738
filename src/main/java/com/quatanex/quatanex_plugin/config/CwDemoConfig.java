/*
 * Holds the plugin's settings as public mutable fields: a language code, licence strings, public-
 * and private-cloud endpoints with their keys, and nested CwLiveConfig and CwOcrConfig objects.
 * The class is Serializable so that ConfigUtils can store it in a file and copy can clone it
 * through an in-memory serialization round trip. Changing serialVersionUID makes files saved under
 * the old value fail to deserialize, and readConfig then returns null.
 */
package com.quatanex.quatanex_plugin.config;

import cn.cloudwalk.libproject.config.CwLiveConfig;
import cn.cloudwalk.libproject.config.CwOcrConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CwDemoConfig implements Serializable {

    /**
     * These are the values for the language field, but nothing in this class checks that language
     * holds one of them.
     */
    public static final int LANGUAGE_SIMPLIFIED_CHINESE = 0; // 简体中文
    public static final int LANGUAGE_TRADITIONAL_CHINESE = 1; // 繁体中文
    public static final int LANGUAGE_ENGLISH = 2; // 英文


    // Version Number
    private static final long serialVersionUID = 3;

    /**
     * 当前语言
     */
    public int language;

    /**
     * 授权码
     */
    public String licence = "YOUR_LICENCE";


    /**
     * app唯一id
     */
    public String packageLicence = "YOUR_PACKAGE_LICENCE";

    /**
     * 是否用公有云部署
     */
    public boolean isUsePublicCloud = false;

    /**
     * 公有云服务器地址
     */
    public String publicCloudUrl = "https://api-ai.cloudwalk.cn";

    /**
     * 公有云 app key
     */
    public String publicCloudAppKey = "请填写APP KEY";

    /**
     * 公有云 app secret
     */
    public String publicCloudAppSecret = "请填写APP SECRET";


    /**
     * 私有云服务器地址
     */
    public String privateCloudUrl = "https://videoliveness.cloudwalk.com:8000";

    public String privateCloudAppKey = "YOUR_PRIVATE_CLOUD_APP_KEY";

    public String privateCloudSecret = "YOUR_PRIVATE_CLOUD_SECRET";

    public CwLiveConfig cwLiveConfig = new CwLiveConfig();

    public CwOcrConfig cwOcrConfig = new CwOcrConfig();


    /**
     * 深度拷贝
     */
    public static CwDemoConfig copy(CwDemoConfig cwDemoConfig) {
        // Deep copy: the object is written to a byte array and read back, so the nested config
        // objects are duplicated rather than shared. Any failure, including a field that cannot be
        // serialized, is printed and the method returns null.
        CwDemoConfig obj = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(cwDemoConfig);
            oos.flush();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            obj = (CwDemoConfig) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return "CwDemoConfig{" +
                "licence='" + licence + '\'' +
                ", isUsePublicCloud=" + isUsePublicCloud +
                ", publicCloudUrl='" + publicCloudUrl + '\'' +
                ", publicCloudAppKey='" + publicCloudAppKey + '\'' +
                ", publicCloudAppSecret='" + publicCloudAppSecret + '\'' +
                ", privateCloudUrl='" + privateCloudUrl + '\'' +
                ", privateCloudAppKey='" + privateCloudAppKey + '\'' +
                ", privateCloudSecret='" + privateCloudSecret + '\'' +
                '}';
    }
}
