/*
 * Sends data to the reporting server. initServer passes the key check to JsonPoster.post. report
 * wraps a JSON body in an envelope with the app key and posts it, but only when "sst_flag" in the
 * "sst_sy_sdk" preferences is true, which InitSstSdk.initWithAppKey sets. Each update method turns
 * one value into a single-key JSON object, sends it through report and parses the reply only to
 * log the outcome. They return the raw reply, or "" when the send was refused, failed, or came
 * back as something other than JSON.
 */
package com.ralvalix.sysst.sdklib;

import a.a.a.a.a.JsonPoster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 上报接口类
 */
public class ReportingEvents {

    /**
     * SDK初始化
     *
     * @return 获取初始化网络数据
     */
    public static String initServer(String app_key, Context context) {
        try {
            // JsonPoster.post catches its own exceptions and returns "aaaa", so this catch covers
            // only what escapes it. context is not used here.
            return JsonPoster.post(app_key, "/api/uc/sstbi/certificationService/checkCertification");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 上报信息
     *
     * @param context 上下文对象
     * @param body    参数
     * @return 获取上报数据，服务端是否接收
     */
    public static String report(Context context, String app_key, String body) {
        String data = "";
        // The flag is read again on every call and defaults to false, so nothing is sent before a
        // successful init.
        boolean initflag = context.getApplicationContext().getSharedPreferences("sst_sy_sdk", Context.MODE_PRIVATE).getBoolean("sst_flag", false);
        if (initflag) {
            try {
                URL url = new URL("https://report.example" + "/api/uc/sstbi/biDataAcquisitionService/insertData");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");// 提交模式
                conn.setDoOutput(true);//是否输出参数
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.connect();
                // body goes into the array as is, so it must already be a single JSON value. Only
                // the key is escaped, by quote. For example, key k1 with body {"login_type":"2"}
                // gives {"appid":"k1","dataList":[{"login_type":"2"}]}.
                String params = "{\"appid\":" + JSONObject.quote(String.valueOf(app_key)) + ",\"dataList\":[" + body + "]}";
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                bw.write(params);
                bw.close();
                // Any status other than 200 leaves data as "". Callers then fail to parse it and
                // return "".
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                    conn.disconnect();
                    data = result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // "aaaa" is not JSON, so every caller's parse throws and the caller returns "".
                data = "aaaa";
            }
            return data;
        } else {
            // This fixed reply is not JSON either, so callers end in their catch and return "".
            return "上报失败";
        }
    }

    /**
     * 更新登录类型
     *
     * @param context
     * @param login_type 登录类型
     */
    public static String updateLoginType(Context context, int login_type, String app_key) {
        // The int goes out as a string, so login_type 2 is sent as {"login_type":"2"}. Each update
        // method below follows these same steps with its own key.
        String data = "";
        try {
            String parms = new JSONObject().put("login_type", String.valueOf(login_type)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:loginType", "上报成功");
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
     * 更新来源
     *
     * @param context
     * @param call_from 来源
     */
    public static String updateCallFrom(Context context, String call_from, String app_key) {
        // A null call_from is sent as the text "null", because String.valueOf turns null into that
        // text.
        String data = "";
        try {
            String parms = new JSONObject().put("call_from", String.valueOf(call_from)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:call_from", "上报成功");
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
     * qqid
     *
     * @param context
     * @param qq_open_id QQ open id
     */
    public static String updateOpenIdForQQ(Context context, String qq_open_id, String app_key) {
        // Same steps as updateLoginType, with the key "qq_open_id".
        String data = "";
        try {
            String parms = new JSONObject().put("qq_open_id", String.valueOf(qq_open_id)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:qq_open_id", "上报成功");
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
     * wxid
     *
     * @param context
     * @param wx_open_id 微信 open id
     */
    public static String updateOpenIdForWx(Context context, String wx_open_id, String app_key) {
        // Same steps as updateLoginType, with the key "wx_open_id".
        String data = "";
        try {
            String parms = new JSONObject().put("wx_open_id", String.valueOf(wx_open_id)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:wx_open_id", "上报成功");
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
     * aliid
     *
     * @param context
     * @param alipay_open_id 支付宝 open id
     */
    public static String updateOpenIdForAli(Context context, String alipay_open_id, String app_key) {
        // Same steps as updateLoginType, with the key "alipay_open_id".
        String data = "";
        try {
            String parms = new JSONObject().put("alipay_open_id", String.valueOf(alipay_open_id)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:aliopen_id", "上报成功");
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
     * 手机号
     *
     * @param context
     * @param phone_number 手机号
     */
    public static String updatePhoneNumber(Context context, String phone_number, String app_key) {
        // Same steps as updateLoginType. The phone number is sent and logged as given, with no
        // formatting.
        String data = "";
        try {
            String parms = new JSONObject().put("phone_number", String.valueOf(phone_number)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:phone_number", "上报成功");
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
     * 业务参数统计
     *
     * @param context
     * @param business_params 业务参数
     */
    @SuppressLint("LongLogTag")
    public static String updateBussinessParams(Context context, String business_params, String app_key) {
        // business_params is sent as one string value, so a JSON text passed in arrives escaped
        // inside a string, not as a nested object.
        String data = "";
        try {
            String parms = new JSONObject().put("business_params", String.valueOf(business_params)).toString();

            Log.w("InitSstSdk::", parms);
            data = ReportingEvents.report(context, app_key, parms);// 获取上报数据
            JSONObject json = new JSONObject(data);
            int errcode = json.getInt("errcode");
            json.getString("data");
            json.getString("errmsg");
            if (errcode == 0) {
                //成功
                Log.w("InitSstSdk:busine_params", "上报成功");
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
}
