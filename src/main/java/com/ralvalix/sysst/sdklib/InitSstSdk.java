/*
 * Checks an app key with the server, then sends device, page and event reports. initWithAppKey
 * stores the check result as the boolean "sst_flag" in the "sst_sy_sdk" preferences. On success it
 * sends one cold-start report and starts a static Timer that reports again every minute. Every
 * report is built by reportParms or reportSigle, which put device values and the caller's page and
 * event arguments into one flat JSON object and pass it to ReportingEvents.report. That method
 * sends only while "sst_flag" is true, so initWithAppKey must succeed before any report leaves the
 * device. The Timer is shared by all calls, and closeSstSdk stops it.
 */
package com.ralvalix.sysst.sdklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK初始化类
 */
public class InitSstSdk {

    // 定时器
    private static Timer mTimer;
    //上下文对象
    private static Context context;

    /**
     * SDK初始化，提供两个参数app_key[必填项]，context
     *
     * @param app_key app_key资源，唯一标记
     */
    public static void initWithAppKey(final String app_key, final Context context) {

        // A null or empty key returns before any network call, so "sst_flag" keeps whatever value
        // an earlier run stored.
        if (TextUtils.isEmpty(app_key)) {
            Log.w("InitSstSdk", "初始化失败: app_key不能为空");
            return;
        }

        // 调用初始化接口
        String data = ReportingEvents.initServer(app_key, context);// 获取初始化数据
        // initServer does its network I/O on the calling thread. If the request failed, data is
        // "aaaa" or "", which is not JSON. The constructor then throws, and neither branch runs:
        // the flag is unchanged and no timer starts.
        try {
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            // These getString calls only require that "data" and "errmsg" exist. If either is
            // missing, a JSONException skips both branches, even when errcode is 0.
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk::", "InitSstSdk初始化成功");
                // commit() writes synchronously, so report() already sees the flag as true for the
                // cold-start report two lines below.
                SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("sst_sy_sdk", Context.MODE_PRIVATE).edit();
                edit.putBoolean("sst_flag", true);
                edit.commit();
                // cold_start 1 marks this first report. Every timer report sends 0.
                reportParms(context, app_key, 1, "", "", "", 0, "");//冷启动上报

                //轮询上报
                closeSstSdk();// 再次初始化时先停止上一次的轮询
                // Because of the closeSstSdk call just above, calling initWithAppKey again leaves
                // only one timer running.
                mTimer = new Timer();
                // The first run comes 6000 ms after scheduling and the next ones every 60000 ms.
                // Each run executes on the Timer's own thread. At a fixed rate, runs that were
                // delayed are then made up in quick succession.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        //上报数据
                        reportParms(context, app_key, 0, "", "", "", 0, "");
                    }
                }, 6 * 1000, 60 * 1000);

            } else {
                //失败
                Log.w("InitSstSdk::", "key验证失败");
                // A non-zero errcode stores false, so report() then refuses to send. A timer
                // started by an earlier success keeps firing, but report() turns its reports away.
                SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("sst_sy_sdk", Context.MODE_PRIVATE).edit();
                edit.putBoolean("sst_flag", false);
                edit.commit();
            }
        } catch (JSONException e) {
            // Parse errors are only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Collects device values, adds the caller's arguments, logs the JSON, and sends it through
     * ReportingEvents.report. It then parses the reply only to log success or failure. It returns
     * the raw reply, or "" if any step throws. That includes a refused send, whose "上报失败" reply is
     * not JSON. For example, updatePageInfo passes eventId "page_in" and mDuration 0.
     */
    public static String reportParms(Context context, String app_key, int cold_start, String upper_level_page_url, String current_page_url, String eventId, int mDuration, String mPageName) {
        String data = "";
        try {
            String app_ver = AppUtils.getAppVersionCode() + "";// app的版本号
            String os_ver = DeviceUtils.getSDKVersionCode() + "";// 设备的操作系统版本号码
            String os = "2";//操作系统（2、Android）
            long ctime = TimeUtils.getNowMills();// 当前时间戳
            String phone_brand = DeviceUtils.getManufacturer();// 设备厂商
            String phone_model = DeviceUtils.getModel();// 设备型号
            // sdk_ver reads the same app version code as app_ver, so the two values are always
            // equal.
            String sdk_ver = AppUtils.getAppVersionCode() + "";// SDK版本号
            // ip, ip_region and channel are always sent as empty strings.
            String ip = "";// 设备ip
            String guid = DeviceUtils.getAndroidID();// 设备唯一标识
            // Gives "" for any network type that getNetworkType does not map.
            String network = getNetworkType();// 当前网络类型（1：2G，2：3G，3：4G，6：wifi）
            String ip_region = "";// 根据 IP 推断的地域，例如上海市
            String carrier = NetworkUtils.getNetworkOperatorName();// 网络提供商，例如联通，电信，移动，或者 其他
            String channel = "";// 发行渠道

            // String.valueOf turns a null argument into the text "null". A null current_page_url
            // is therefore sent as "null", not left out.
            JSONObject upload = new JSONObject();
            upload.put("app_ver", String.valueOf(app_ver));
            upload.put("os_ver", String.valueOf(os_ver));
            upload.put("os", String.valueOf(os));
            upload.put("ctime", String.valueOf(ctime));
            upload.put("phone_brand", String.valueOf(phone_brand));
            upload.put("phone_model", String.valueOf(phone_model));
            upload.put("cold_start", String.valueOf(cold_start));
            upload.put("sdk_ver", String.valueOf(sdk_ver));
            upload.put("ip", String.valueOf(ip));
            upload.put("guid", String.valueOf(guid));
            upload.put("network", String.valueOf(network));
            upload.put("ip_region", String.valueOf(ip_region));
            upload.put("carrier", String.valueOf(carrier));
            upload.put("channel", String.valueOf(channel));
            upload.put("app_key", String.valueOf(app_key));
            upload.put("upper_level_page_url", String.valueOf(upper_level_page_url));
            upload.put("current_page_url", String.valueOf(current_page_url));
            upload.put("mDuration", String.valueOf(mDuration));
            upload.put("mPageName", String.valueOf(mPageName));
            upload.put("eventId", String.valueOf(eventId));
            String uploadPhone = upload.toString();
            Log.w("InitSstSdk::", uploadPhone);
            data = ReportingEvents.report(context, app_key, uploadPhone);// 获取上报数据
            // If the reply is not JSON, this throws, and the catch resets data to "".
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk::", "上报成功");
            } else {
                //失败
                Log.w("InitSstSdk::", "上报失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * Builds the same payload as reportParms and follows the same send, parse and return steps.
     */
    public static String reportSigle(Context context, String app_key, int cold_start, String upper_level_page_url, String current_page_url, String eventId, int mDuration, String mPageName) {
        String data = "";
        try {
            String app_ver = AppUtils.getAppVersionCode() + "";// app的版本号
            String os_ver = DeviceUtils.getSDKVersionCode() + "";// 设备的操作系统版本号码
            String os = "2";//操作系统（2、Android）
            long ctime = TimeUtils.getNowMills();// 当前时间戳
            String phone_brand = DeviceUtils.getManufacturer();// 设备厂商
            String phone_model = DeviceUtils.getModel();// 设备型号
            String sdk_ver = AppUtils.getAppVersionCode() + "";// SDK版本号
            String ip = "";// 设备ip
            String guid = DeviceUtils.getAndroidID();// 设备唯一标识
            String network = getNetworkType();// 当前网络类型（1：2G，2：3G，3：4G，6：wifi）
            String ip_region = "";// 根据 IP 推断的地域，例如上海市
            String carrier = NetworkUtils.getNetworkOperatorName();// 网络提供商，例如联通，电信，移动，或者 其他
            String channel = "";// 发行渠道

            JSONObject upload = new JSONObject();
            upload.put("app_ver", String.valueOf(app_ver));
            upload.put("os_ver", String.valueOf(os_ver));
            upload.put("os", String.valueOf(os));
            upload.put("ctime", String.valueOf(ctime));
            upload.put("phone_brand", String.valueOf(phone_brand));
            upload.put("phone_model", String.valueOf(phone_model));
            upload.put("cold_start", String.valueOf(cold_start));
            upload.put("sdk_ver", String.valueOf(sdk_ver));
            upload.put("ip", String.valueOf(ip));
            upload.put("guid", String.valueOf(guid));
            upload.put("network", String.valueOf(network));
            upload.put("ip_region", String.valueOf(ip_region));
            upload.put("carrier", String.valueOf(carrier));
            upload.put("channel", String.valueOf(channel));
            upload.put("app_key", String.valueOf(app_key));
            upload.put("upper_level_page_url", String.valueOf(upper_level_page_url));
            upload.put("current_page_url", String.valueOf(current_page_url));
            upload.put("mDuration", String.valueOf(mDuration));
            upload.put("mPageName", String.valueOf(mPageName));
            upload.put("eventId", String.valueOf(eventId));
            String uploadPhone = upload.toString();
            Log.w("InitSstSdk::", uploadPhone);
            data = ReportingEvents.report(context, app_key, uploadPhone);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk::", "上报成功");
            } else {
                //失败
                Log.w("InitSstSdk::", "上报失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * 停止轮询上报
     */
    public static void closeSstSdk() {
        // The null check makes a second call, or a call before any init, do nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 上报进入页面
     *
     * @param context             上下文对象
     * @param app_key             app_key
     * @param upper_level_page_url
     * @param current_page_url
     */
    public static void updatePageInfo(Context context, String app_key, String mPageName, String mPageParms,
                                      String upper_level_page_url, String current_page_url) {
        // mPageName and mPageParms are not sent. The event goes out as "page_in" with duration 0
        // and an empty page name.
        reportParms(context, app_key, 0, upper_level_page_url, current_page_url, "page_in", 0, "");
    }

    /**
     * Sends "page_out" with the caller's duration and page name. mPageParms is not sent.
     */
    public static void updatePageInfoByIsInVisible(Context context, String app_key, String mPageName, String mPageParms,
                                                   int mDuration, String upper_level_page_url, String current_page_url) {
        //上报模块名称
        //上报停留时间
        reportParms(context, app_key, 0, upper_level_page_url, current_page_url, "page_out", mDuration, mPageName);
    }

    /**
     * 上报页面显示时长
     *
     * @param context             上下文对象
     * @param app_key             app_key
     * @param mDuration
     * @param upper_level_page_url
     * @param current_page_url
     */
    public static void updatePageShowInfo(Context context, String app_key, String mPageName, String mPageParms,
                                          int mDuration, String upper_level_page_url, String current_page_url) {
        //上报停留时间
        reportParms(context, app_key, 0, upper_level_page_url, current_page_url, "page_show_time", mDuration, mPageName);
    }

    /**
     * Concatenating with "" turns the NetworkUtils result into its constant name, which is then
     * mapped to a code. WIFI gives "6", 2G gives "1", 3G gives "2" and 4G gives "3". Any other
     * type gives "".
     */
    public static String getNetworkType() {
        String nt = NetworkUtils.getNetworkType() + "";
        if (nt.equals("NETWORK_WIFI")) {
            return "6";
        } else if (nt.equals("NETWORK_2G")) {
            return "1";
        } else if (nt.equals("NETWORK_3G")) {
            return "2";
        } else if (nt.equals("NETWORK_4G")) {
            return "3";
        } else {
            return "";
        }
    }
}
