/*
 * Sends JSON or plain-text POST requests to paths under one base address and returns the response
 * body as a string. Both request methods append the caller's path to baseUrl and use 10-second
 * connect and read timeouts. When the status code is not 200 they read the body from the error
 * stream, so a server's error message still reaches the caller. Failures are logged and turned
 * into an empty or null result instead of being thrown, and the controllers here check that result
 * with an emptiness test.
 */
package com.mitetor;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Every request path below is appended to this at call time, so it must end with a slash and
     * the paths must not start with one; reassigning it redirects all later requests.
     */
    public static String baseUrl = "https://sdk.studio.example/";


    public static String deviceIdUrl = "api/sdk/getDeviceID";//获取设备ID
    public static String registerUrl = "api/sdk/register";//注册
    public static String loginUrl = "api/sdk/login";//登录
    public static String sendForgetPwdCaptchaUrl = "api/sdk/sendForgetPwdCaptcha";//获取修改密码验证码
    public static String resetPasswordUrl = "api/sdk/resetPassword";//提交修改密码
    public static String bindEmailUrl = "api/sdk/bindEmail";//绑定邮箱
    public static String orderApplyUrl = "api/order/apply";//产生订单
    public static String autoLoginUrl = "api/sdk/autologin";//auto登录
    public static String checkGooglePlayUrl = "api/order/checkGooglePlay";//google支付成功后，验证
    public static String logoutUrl = "api/sdk/logout";//登出
    public static String bindingUrl = "api/sdk/binding";//绑定
    public static String rmBindingUrl = "api/sdk/rmBinding";//解绑
    public static String sendBindCaptchaUrl = "api/sdk/sendBindCaptcha";//发送邮箱绑定验证码
    public static String bindingStatusUrl = "api/sdk/bindingStatus";//获取邮箱绑定状态
    public static String checkOneStorePlayUrl = "api/order/checkOneStorePlay";//OneStore支付成功后，验证
    /**
     * Unlike the paths above, these two are complete addresses; passing them to sendJsonPost or
     * post would put baseUrl in front of them.
     */
    public static String policyUrl = "http://policy.studio.example/policy";//隐私政策地址
    public static String communityUrl = "https://community.studio.example/community/index.html";//用户社区地址

    public static InputStream responseStream;
    public static String lastResult;

    /**
     * Posts the JSON text and returns only the first line of the response body. The result is an
     * empty string when any step throws, or null when the body is empty.
     */
    public static String sendJsonPost(String json, String url) {
        String str = "";
        BufferedReader r = null;

        try {
            url = baseUrl + url;
            ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  url===" + url);
            // Bodies can hold the access token, so only their length is logged
            ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  Json length===" + (json == null ? 0 : json.length()));
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");
            // A null or empty body skips writing entirely, so the POST goes out with no content.
            if (json != null && !TextUtils.isEmpty(json)) {
                // The length is taken from the same default-charset bytes that are written next,
                // so it matches the payload even when the text has multi-byte characters.
                conn.setRequestProperty("Content-Length", String.valueOf(json.getBytes().length));
                OutputStream outwritestream = conn.getOutputStream();
                outwritestream.write(json.getBytes());
                outwritestream.flush();
                outwritestream.close();
            }

            InputStream responseStream;
            // Any status other than 200 reads the error stream. If the server sent no error body
            // that stream is null, the reader below throws, and the catch leaves str as the empty
            // string.
            if (conn.getResponseCode() == 200) {
                responseStream = conn.getInputStream();
            } else {
                responseStream = conn.getErrorStream();
            }

            r = new BufferedReader(new InputStreamReader(responseStream));
            // Only one line is read, so a response spread over several lines is cut at the first
            // line break.
            str = r.readLine();
        } catch (Exception ex) {
            ex.printStackTrace();
            ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  Exception===" + ex.toString());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }

        ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  result length===" + (str == null ? 0 : str.length()));
        return str;
    }

    /**
     * Writes params as plain text with no content-type header and returns the whole response
     * decoded as UTF-8. It returns null when anything throws, including a null params, whose
     * length call in the logging step fails.
     */
    public static String post(String params, String url) {
        try {
            url = baseUrl + url;
            URL e = new URL(url);
            ULULogger.getInstance().debug("HttpUtlis", "post  url===" + url);
            ULULogger.getInstance().debug("HttpUtlis", "post  Json length===" + params.length());
            HttpURLConnection conn_send = (HttpURLConnection) e.openConnection();
            conn_send.setRequestMethod("POST");
            conn_send.setConnectTimeout(10000);
            conn_send.setReadTimeout(10000);
            conn_send.setDoOutput(true);
            conn_send.setDoInput(true);
            // PrintWriter encodes with the platform default charset, while the response is decoded
            // as UTF-8 below.
            PrintWriter print = new PrintWriter(conn_send.getOutputStream());
            print.write(params);
            print.flush();
            ByteArrayOutputStream bos;
            InputStream responseStream;
            if (conn_send.getResponseCode() == 200) {
                responseStream = conn_send.getInputStream();
            } else {
                responseStream = conn_send.getErrorStream();
            }

            BufferedInputStream bis = new BufferedInputStream(responseStream);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int len;
            // Copies the body in 1024-byte chunks until read reports end of stream with -1.
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
                bos.flush();
            }

            bos.close();
            ULULogger.getInstance().debug("HttpUtlis", "post  result length===" + bos.size());
            return bos.toString("utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            ULULogger.getInstance().debug("HttpUtlis", "post  result===null");
            return null;
        }
    }
}
