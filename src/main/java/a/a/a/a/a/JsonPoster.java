/*
 * Posts a JSON body holding one "appid" field to the report host plus the given path, and returns
 * the response text. A 200 response gives every body line joined together. Any other status gives
 * "". An exception gives "aaaa". ReportingEvents.initServer uses it for the key check.
 */
package a.a.a.a.a;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonPoster {

    public static String post(String appId, String method) {
        try {
            // The path in method is appended as is, so it must begin with a slash.
            URL url = new URL("https://report.example" + method);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");// 提交模式
            conn.setDoOutput(true);//是否输出参数
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.connect();
            String params = new JSONObject().put("appid", String.valueOf(appId)).toString();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            bw.write(params);
            bw.close();
            // getResponseCode blocks until the server replies. readLine drops line breaks, so a
            // reply of "{" and "}" on two lines comes back as "{}".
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
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Callers that parse this value as JSON get an exception, because it is not JSON.
            return "aaaa";
        }
        return "";
    }
}
