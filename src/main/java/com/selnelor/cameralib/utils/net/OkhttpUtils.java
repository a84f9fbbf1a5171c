/*
 * Sends blocking HTTP GET requests through one shared OkHttpClient and reduces each reply to a
 * simple value. Every helper except getResponse goes through doHttpGetForContent, either directly
 * or via doForStringByKey. Each treats any status other than 200 as failure and hands the body to
 * StringParser.getKeyValueMap to pull out key/value pairs. Failures come back as -1, null or
 * false, not as exceptions.
 */
package com.selnelor.cameralib.utils.net;

import android.util.Log;

import com.selnelor.cameralib.utils.StringParser;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 使用OkHttp向Camera代理发送请求
 *
 */
public class OkhttpUtils {
    private static final String TAG = "HttpProxy";

    /**
     * OkHttpClient 是用来发送请求的
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * execute() is synchronous, so the calling thread blocks until the reply arrives, and string()
     * reads the whole body and closes it. After an IOException the stack trace is printed and the
     * HttpResult is returned with only the fields set before the failure, so callers judge success
     * by statusCode.
     */
    public static HttpResult doHttpGetForContent(String url) {
        HttpResult httpResult = new HttpResult();
        Request request;
        Response response;
        try {
            request = new Request.Builder()
                    .url(url)
                    .build();

            response = client.newCall(request).execute();
            httpResult.statusCode = response.code();
            httpResult.content = response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpResult;
    }


    /*If all is OK,return 0*/
    public static int doForSuccess(String url) {
        HttpResult httpResult;
        httpResult = doHttpGetForContent(url);
        if (httpResult.statusCode == 200) {
            return 0;
        } else
            return -1;
    }

    /*If all is OK,return Target value*/

    public static Boolean doForBoolean(String url) {
        Log.i("lllll", url);
        String value;
        value = OkhttpUtils.doForStringByKey(url, "value");
        // A missing key, a failed request and any value other than "1" all give false, so false
        // cannot tell "off" from an error.
        if (value == null) {
            return false;
        } else {
            switch (value) {
                case "1":
                    return true;
                case "0":
                    return false;
                default:
                    return false;
            }
        }
    }


    /*If all is OK,return 0*/
    public static int doForMap(String url, Map<String, String> map) {
        HttpResult httpResult;
        httpResult = doHttpGetForContent(url);
        if (httpResult.statusCode != 200) {
            return -1;
        } else {
            // The caller's map is filled in place, and a parser result of zero or less turns a 200
            // reply into -1.
            if (StringParser.getKeyValueMap(httpResult.content, map) <= 0) {
                return -1;
            }
            return 0;
        }
    }

    /* if all is OK,Return the IntValue of the key.
    *  if some thing is wrong,return -1
    * */
    public static int doForIntByKey(String url, String key) {
        String value;
        value = doForStringByKey(url, key);
        if (value == null) {
            return -1;
        }
        int intValue;
        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        // Negative values fold into -1, so -1 is the single error signal and no real negative
        // value can be returned.
        if (intValue < 0) {
            return -1;
        } else
            return intValue;
    }

    /* "OFF" is read as 0, otherwise the last three characters (the unit) are cut off */
    public static int doForIntBySysDormantKey(String url, String key) {
        String value;
        value = doForStringByKey(url, key);
        if (value != null) {
            // Example: "30min" loses its last three characters and parses to 30, while "OFF"
            // becomes 0.
            if (!value.equals("OFF")) {
                value = value.substring(0, value.length() - 3);
            } else {
                value = "0";
            }
        }
        if (value == null) {
            return -1;
        }
        int intValue;
        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        if (intValue < 0) {
            return -1;
        } else
            return intValue;
    }


    /* if all is OK,Return the StringValue of the key.
     *  if some thing is wrong,return null
     * */
    public static String doForStringByKey(String url, String key) {
        HttpResult httpResult;
        httpResult = doHttpGetForContent(url);
        Map<String, String> keyValue = new TreeMap<>();

        if (httpResult.statusCode != 200) {
            return null;
        }
        // The parser's return value is ignored, so a 200 body without the key also gives null.
        StringParser.getKeyValueMap(httpResult.content, keyValue);
        return keyValue.get(key);
    }

    /**
     * Returns the unread Response, or null after an IOException; the caller owns it and must close
     * it to free the connection.
     */
    public static Response getResponse(String url) {
        Request request = null;
        Response response = null;
        try {

            request = new Request.Builder()
                    .url(url)
                    .build();

            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
