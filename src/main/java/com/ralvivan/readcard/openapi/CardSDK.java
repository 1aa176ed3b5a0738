/*
 * Public entry point that wraps one IdCardReader for each communication mode. getInstance creates
 * and caches a CardSDK per Mode, and the constructor gives its reader the matching connection
 * type. Settings made through one instance therefore persist across later getInstance calls for
 * that mode. Almost every method delegates directly to the reader, and the device and SIM
 * operations first pass IdCardReader.checkArgument the condition that the mode is not NFC. Results
 * come back either synchronously as an IDCardResult or through the progress and result listener
 * classes, with failures described by the Error enum.
 */
package com.ralvivan.readcard.openapi;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.readcard.reader.IdCardReader;

import java.util.HashMap;
import java.util.Map;

/**
 * 身份证读卡器SDK, 根据具体通信方式调用底层
 */
public class CardSDK {
    /**
     * Static and shared by the whole process; holds at most one entry per Mode, three in all.
     */
    private static Map<Mode, CardSDK> controlMap = new HashMap<>();//每种通信方式保存一个实例

    public enum Mode{BlueTooth,OTG,NFC};

    /**
     * Created once in the constructor and never replaced, so every call on this instance reaches
     * the same reader.
     */
    private IdCardReader commonControl;
    private Mode currentMode;


    /**
     * Private, so instances come only from getInstance; the switch maps each Mode to the
     * IdCardReader.ConnectionType of the same name.
     */
    private CardSDK(Mode mode){
        currentMode = mode;
        commonControl = new IdCardReader();
        switch (mode){
            case OTG:
                commonControl.setConnectionType(IdCardReader.ConnectionType.OTG);
                break;
            case BlueTooth:
                commonControl.setConnectionType(IdCardReader.ConnectionType.BlueTooth);
                break;
            case NFC:
                commonControl.setConnectionType(IdCardReader.ConnectionType.NFC);
                break;
        }
    }

    /**
     * 获取SDK控制类
     * @param mode CardSDK.Mode类型，通信方式
     * @return  CardSDK读卡设备控制类
     */
    public static CardSDK getInstance(Mode mode){
        IdCardReader.checkArgument(mode!=null,"Mode类型不能为空");
        // Lookup then insert: the first call for a mode builds and stores the instance, and later
        // calls with that mode return it, so two getInstance(Mode.OTG) calls give identical
        // references.
        CardSDK result = controlMap.get(mode);
        if(null==result){
            result = new CardSDK(mode);
            controlMap.put(mode,result);
        }
        return result;
    }

    /**
     * Reports the compile-time constant in Version rather than probing the device.
     */
    public static boolean isSupportNFC(){
        return Version.isSupportNFC;
    }

    /**
     * 获取此sim卡的CardAID
     */
    public String getCardAID(){
        // As in the other device and SIM methods, the condition handed to checkArgument is that
        // the current mode is not NFC, paired with a message saying the method is unsupported.
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.readCardUid();
    }

    /**
     * 获取设备信息(版本号、电池电压等)
     */
    public DeviceInfo getDeviceInfo(){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.getDeviceInfo();
    }

    /**
     * 获取读头设备SN号
     */
    public String getSerialNumber(){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        // Passes true and 3 to readDeviceSerial; their meaning is defined by IdCardReader.
        return commonControl.readDeviceSerial(true,3);
    }

    /**
     * 获取设置的服务器地址
     */
    public String getServerAddress() {
        // Reads back from the same reader that setServerAddress writes to, and has no mode check.
        return commonControl.getServerAddress();
    }

    /**
     * 获取服务器连接端口
     */
    public int getServerPort() {
        return commonControl.getServerPort();
    }

    /**
     * 获取SIM卡状态
     */
    public int getSimState(){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
       return commonControl.getCardStatus(true);
    }

    /**
     * 获取版本号
     */
    public String getVersion(){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.getFirmwareVersion(true);
    }

    /**获取设备电池电压
     */
    public float getVoltage() {
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.getBatteryLevel(true);
    }

    /**
     * 执行读取身份证。发生的过程有进度回调{@link CardSDK#setOnReadIDCardProgressListener(OnReadIDCardProgressListener)},
     * 以及最终回调{@link CardSDK#setOnReadIDCardResultListener(OnReadIDCardResultListener)}
     */
    public synchronized void readCard_Async() {
        // Synchronized on this instance, so it and readCard_Sync never run at once for the same
        // mode, while instances for different modes do not block each other; outcomes reach the
        // listeners set on this instance.
        commonControl.readIdCardAsync();
    }

    /**
     * 执行读取身份证。同步方式返回
     */
    public synchronized IDCardResult readCard_Sync(){
        // Holds the instance lock while readIdCard runs, so concurrent synchronous reads on one
        // mode run one after another.
        return commonControl.readIdCard();
    }


    /**
     * 获取IMSI
     */
    public String readIMSI() {
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.readCardNumber();
    }

    /**
     * 获取卡ICCID
     * @param iccid 用于存放ICCID的缓冲区
     */
    public int readSimICCID(byte[] iccid){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        // The caller supplies the buffer that readIccid fills; the int result comes straight from
        // the reader.
        return commonControl.readIccid(iccid);
    }

    /**
     * 登陆蓝牙设备
     * @param address 蓝牙mac地址
     */
    public boolean registerBTCard(String address){
        // Unlike the device methods, this has no NFC mode check and is forwarded for any mode.
        return commonControl.connectBluetooth(address);
    }

    public boolean registerNFCCard(Tag tag){
        return false;
    }
    public boolean registerNFCCard(Intent intent){
        return false;
    }

    /**
     * 登陆OtG设备
     */
    public boolean registerOTGCard(){
        // Also forwarded without a mode check; the reader decides how to connect.
        return commonControl.connectOtgDevice();
    }


    /**
     * 设置其他值
     * @param code
     */
    public void setCode(int code) {
       // Writes the reader's public cardType field directly instead of going through a setter.
       commonControl.cardType = code;
    }

    public void setContext(Context context){
        // Stored on the reader shared by every later getInstance caller for this mode.
        commonControl.setContext(context);
    }

    public void setHandler(Handler handler){
        commonControl.setHandler(handler);
    }

    /**
     * 设置设备注册用的授权码
     * @param key String类型，设备授权码
     */
    public void setKey(String key) {
        // The authorization key is stored in the reader as its reader code.
        commonControl.setReaderCode(key);
    }

    /**
     * 设置读卡操作时进度监听
     * @param progressListener
     */
    public void setOnReadIDCardProgressListener(OnReadIDCardProgressListener progressListener) {
        // Set on the reader that every getInstance caller for this mode shares.
        commonControl.setProgressListener(progressListener);
    }

    /**
     * 读取身份证信息的结果回调
     * @param resultListener CardSDK.OnReadIDCardResultListener 子类
     */
    public void setOnReadIDCardResultListener(OnReadIDCardResultListener resultListener) {
        commonControl.setResultListener(resultListener);
    }

    /**
     * 设置目标服务器
     * @param address 服务器地址
     */
    public void setServerAddress(String address) {
        commonControl.setServerAddress(address);
    }

    /**
     * 设置服务器端口号
     * @param port 服务器端口号，0~65535
     */
    public void setServerPort(int port) {
       commonControl.setServerPort(port);
    }

    /**
     * 手机网络参数
     * @param NetworkType
     */
    public void setkeepParam(String NetworkType) {
       // The network-type string is forwarded as the reader's extra configuration.
       commonControl.setExtraConfig(NetworkType);
    }

    /**
     * sim卡初始化
     */
    public boolean simInit(){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.initSimCard();
    }


    /**
     * 直接传递apdu命令，获取结果;此方法用于对卡的直接操作
     * @param apdu 命令语句
     * @return 卡对此命令的反馈
     */
    public String transmitCard(String apdu){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        // The APDU travels as a hex string, and the card's reply comes back as a string from
        // sendApduHex.
        return commonControl.sendApduHex(apdu);
    }

    /**
     * 注销设备
     */
    public boolean unRegisterCard(){
        // Closes the reader's channel but leaves this instance cached in controlMap, so a later
        // register call reuses it.
        return commonControl.closeChannel();
    }

    /**
     * 写电话号、imsi
     * @param PhoneNum 电话号码
     * @param imsi imsi字符串
     */
    public int writeSimCard(String PhoneNum, String imsi){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        // The arguments reach verifyPhoneBinding in the opposite order, IMSI first and then the
        // phone number.
        return commonControl.verifyPhoneBinding(imsi, PhoneNum);
    }

    /**
     * 写sim卡imsi号
     * @param Imsi 新写入卡的imsi号
     */
    public int writeSimImsi(String Imsi){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        return commonControl.verifyImsi(true, Imsi);
    }

    /**
     * @Name writeSimSmsNo
     * @Description 写手机短信电话号；
     * @param   smsNo-电话号码
     */
    public int writeSimSmsNo(String smsNo){
        IdCardReader.checkArgument(currentMode!=Mode.NFC,"当前通信方式不支持此方法");
        // Like writeSimImsi, this passes true as the first argument and returns the reader's int
        // unchanged.
        return commonControl.verifyPhoneNumber(true, smsNo);
    }

    /**
     * 读取身份证信息的结果回调
     */
    abstract public static class OnReadIDCardResultListener {
        /**
         * 读取成功回调方法
         * @param result  读取结果
         */
        public abstract void onReadSuccess(String result);
        /**
         * 读取失败回调方法
         * @param error 错误类型
         */
        public abstract void onReadError( Error error);

    }


    /**
     * 读取身份证时进度监听
     */
    abstract public static class OnReadIDCardProgressListener {
        /**
         * 读取进度回调方法
         * @param progress 读取进度
         */
        public abstract void onReadProgress(int progress);
    }

    /**
     * 表示一张身份证信息
     */
    static public class IDCardResult {

        /**
         * Both fields are set only here and have getters only, so a result cannot change after
         * creation.
         */
        public IDCardResult(Error error,String result) {
            this.error = error;
            this.result = result;
        }

        /**
         * 错误匹配类型
         */
        private Error error;
        /**
         * 身份证信息
         */
        private String result;

        public Error getError() {
            return error;
        }

        public String getResult() {
            return result;
        }
    }


    /**
     * 返回结果错误类型
     */
    public enum Error {
        /**
         * Codes 0 to 16 run in sequence, and several constants share a message: err_sam,
         * err_network_exception, err_server_busy and err_server_die all read as a network error.
         * Callers that must tell them apart should compare constants or codes.
         */
        success(0, "成功"),

        err_no_idcard(1, "未放置身份证"),
        err_read_card_fail(2, "读卡失败"),
        err_network_timeout(3, "网络超时"),
        err_auth_fail(4, "认证失败"),
        err_decode_img(5, "照片解析失败"),
        err_network_exception(6, "网络异常"),
        err_sam(7, "网络异常"),
        err_read_idcardfile(8, "读卡失败"),
        err_idcard_parse(9, "读卡失败"),
        err_network_bad(10, "网络较差,建议更换网络"),
        err_server_busy(11, "网络异常"),
        err_server_die(12, "网络异常"),
        err_connect_device(13, "检查与设备连接状态"),
        err_rf_return_data(14, "读卡失败"),
        err_rf_get_data(15, "读卡失败"),
        err_version_consult(16, "读卡失败"),


        /**
         * These codes lie outside 0 to 16: negatives from -1 to -3, then 98 to 102.
         */
        err_connect_server(-1, "连接服务器失败"),
        err_no_result(-2, "无返回结果"),
        err_notsupport_nfc(-3, "不支持NFC"),
        err_read_busy(99, "读卡任务忙碌"),
        err_read_break(98, "读卡中断"),
        err_702_find_card_error(100, "读卡失败"),
        err_702_select_card_error(101, "读卡失败"),
        err_702_read_card_error(102, "读卡失败"),

        err_unknown(-3, "未知错误");

        private int code;
        private String msg;

        private Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Codes are not unique: err_notsupport_nfc and err_unknown both use -3. err_notsupport_nfc
         * is only ever given directly, never as a code, so Valueof(-3) returns err_unknown, as does
         * an unlisted code such as 50.
         */
        static public Error Valueof(int code) {
            for (Error error : Error.values()) {
                if (error.code == code && error != err_notsupport_nfc) {
                    return error;
                }
            }
            return err_unknown;
        }

        /**
         * Final accessors return the values fixed by the constructor for each constant.
         */
        public final int getCode() {
            return code;
        }

        public final String getMsg() {
            return msg;
        }

    }

    /**
     * Holds values built from the reader's device query; the getters only return constructor
     * results, and getModule returns the model field.
     */
    public static class DeviceInfo{

        public DeviceInfo(float voltage, String version, int simstate, String info, int devicestate) {
            this.voltage = voltage;
            this.version = version;
            this.simstate = simstate;
            // info must hold at least 14 characters, or substring throws; a null info (the serial
            // could not be read) leaves model and serial null. Characters 0-3 become the model and
            // 5-13 the serial; character 4 is skipped. "ABCD-123456789" gives "ABCD" and "123456789".
            this.model = info == null ? null : info.substring(0,4);
            this.SN = info == null ? null : info.substring(5,14);
            this.devicestate = devicestate;
        }

        private float  voltage;//电池电压
        private int simstate;
        private String version;
        private String model;
        private String SN;
        private int devicestate;

        public int getDevicestate() {
            return devicestate;
        }

        public String getModule() {
            return model;
        }

        public String getSN() {
            return SN;
        }

        public int getSimState(){
            return simstate;
        }

        public String getVersion() {
            return version;
        }

        public float getVoltage() {
            return voltage;
        }
    }
}
