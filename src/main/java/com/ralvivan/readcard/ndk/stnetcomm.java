/*
 * Bridges a native library and the Java reader. The static initializer loads STReadCard when the
 * class is first used. The native methods connect to a server, close the connection, report the
 * library version and convert buffers. The static On* methods hand files, received data, errors,
 * results and version checks to one shared IdCardReader. That reader lives in a static field, so
 * it serves every instance, and setCommonControl must run before any On* method.
 */
package com.ralvivan.readcard.ndk;

import com.ralvivan.readcard.reader.IdCardReader;

public class stnetcomm {
    static {
        System.loadLibrary("STReadCard");
    }

    /**
     * Starts null and is replaced by each setCommonControl call; every On* method dereferences it.
     */
    private static IdCardReader control=null;
    public stnetcomm(){

    }

    public static byte[] OnGetFileCallBack(int type) {
        return  control.readCardFile(type);
    }

    public static byte[] OnGetFileCallBackAll() {
       return control.readAllFiles();
    }

    public static byte[] OnReceiveCallBack(byte[]  buffer, int length, int progress) {
       return  control.onReceiveData(buffer,progress);
    }

    public static void OnReceiveError(int code,int samCode) {
        control.onCardError(code,samCode);
    }

    public static void OnReceiveResult(byte[]  cardFrame, int length, byte dn[], byte cardUID[]) {
        control.onCardDataReceived(cardFrame,length,dn,cardUID);
    }

    public static boolean OnSetVersion(int version) {
        return control.isVersionMatch(version);
    }
    public static void setCommonControl(IdCardReader control){
        stnetcomm.control=control;
    }


    /**
     * 连接服务器
     */
    public native boolean Connect(
            int nServerType, String chServerIp, int dwServerPort,
            String chServerNum, String chServerPwd, String chServerApn,
            int dwTimeOut, byte[] chKeyName, boolean bIsDHCP,
            int nNetworkType, String chExtraKey
    );

    /**
     * 一体机连接方法
     */

    public native boolean ConnectYiTiJi(
            String chServerIp, int dwServerPort, byte[] chExtraKey, int dwTimeOut, String path
    );

    /**
     * 关闭连接
     */
    public native void Close();

    /**
     * 获取库版本号
     */
    public native String getVersion();

    public native int getXXX(byte[] wlt, byte[] bmp);


    public native void getFirst();

    public native void setJNIEnv();




}
