/*
 * Formats requests to CGI endpoints under /cgi-bin/hi3510 on the device at ip and passes them to
 * OkhttpUtils helpers, which return an int status, a string, a Boolean or fill a key/value map.
 * Most methods only put their arguments into a query of -name=value pairs. getSdState and
 * getBatteryInfo go further and turn the returned map into Common info objects. setWifi and
 * restoreFactorySettings do not use OkhttpUtils: they write a bare HTTP GET to port 80 through
 * setSocketNoReply and read no reply. The class holds no state besides TAG.
 */
package com.selnelor.cameralib.control;

import android.util.Log;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.net.OkhttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

public class Setting {
    private static final String TAG = "Setting";

    /**
     * doForMap writes the parsed response pairs into the caller's kvmap and returns a status. The
     * trailing ? adds no parameters.
     */
    public static int getworkstate(String ip, Map<String, String> kvmap) {
        String strUrl = String.format("http://%s%s/getworkstate.cgi?",
                ip, "/cgi-bin/hi3510");
        return OkhttpUtils.doForMap(strUrl, kvmap);
    }

    /**
     * Returns -1 with no request when kvmap is null, because the response pairs would be written
     * into that map.
     */
    public static int getDeviceAttr(String ip, Map<String, String> kvmap) {
        if (kvmap == null) {
            return -1;
        }
        String strUrl = String.format("http://%s%s/getdeviceattr.cgi",
                ip, "/cgi-bin/hi3510");
        return OkhttpUtils.doForMap(strUrl, kvmap);
    }

    /**
     * Arguments are placed in the query without escaping, so workmode and type must already be
     * URL-safe. The response body is returned as it came.
     */
    public static String getCurrentParameter(String ip, String workmode, String type) {
        String strUrl = String.format("http://%s%s/getsecondmenuitem.cgi?" +
                        "-workmode=%s&" +
                        "-name=%s",
                ip, "/cgi-bin/hi3510", workmode, type);
        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
        return content.content;
    }

    /**
     * The full URL is logged before the request. The body of getcurworkmode.cgi is returned
     * unparsed.
     */
    public static String getCurrentWorkMode(String ip) {
        String strUrl = String.format("http://%s%s/getcurworkmode.cgi", ip, "/cgi-bin/hi3510");
        Log.d(TAG, "getCurrentWorkMode: " + strUrl);
        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
        return content.content;
    }

    public static void getAllMode(String ip) {
        Map<String, String> kvmap = new TreeMap<String, String>();
        String strUrl = String.format("http://%s%s/getallworkmode.cgi?", ip, "/cgi-bin/hi3510");

        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
    }

    /**
     * Sends name and value as -name and -value under the given -workmode. The int result comes
     * from doForSuccess.
     */
    public static int setCurrentParameter(String ip, String workmode, String name, String value) {
        String strUrl = String.format("http://%s%s/setcurparameter.cgi?" +
                        "-workmode=%s&" +
                        "-name=%s&" +
                        "-value=%s",
                ip, "/cgi-bin/hi3510", workmode, name, value);
        LogHelper.d(TAG, "setCurrentParameter: "+strUrl);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    /**
     * Asks for the top menu entries of one work mode and returns the raw body.
     */
    public static String getPrimaryMenuitem(String ip, String workMode) {
        String strUrl = String.format("http://%s%s/getprimarymenuitem.cgi?" +
                "-workmode=%s", ip, "/cgi-bin/hi3510", workMode);
        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
        return content.content;
    }

    /**
     * Builds the same request as getCurrentParameter, with name in the place of type.
     */
    public static String getSecondMenu(String ip, String workMode, String name) {
        String strUrl = String.format("http://%s%s/getsecondmenuitem.cgi?" +
                        "-workmode=%s&" +
                        "-name=%s",
                ip, "/cgi-bin/hi3510", workMode, name);
        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
        return content.content;
    }

    /**
     * The uid argument goes out as the -ip parameter with -operation=unregister. registerClient
     * differs only in the operation value.
     */
    public static int unregisterClient(String ip,String uid){
        String strUrl = String.format("http://%s%s/client.cgi?" +
                "&-operation=unregister&-ip=%s",ip,"/cgi-bin/hi3510",uid);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    public static int registerClient(String ip,String uid){
        String strUrl = String.format("http://%s%s/client.cgi?" +
                "&-operation=register&-ip=%s",ip,"/cgi-bin/hi3510",uid);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    /**
     * setworkmodeparam.cgi is the shared endpoint for per-mode settings, and setTimeOsd,
     * setLdcEncode, setDisEncode and setAudioEncode call it with the type fixed. For example,
     * workmode NORM_REC, type TIME_OSD and value 1 give
     * .../setworkmodeparam.cgi?&-workmode=NORM_REC&-type=TIME_OSD&-value=1.
     */
    public static int setParameter(String ip,String workmode, String type, String value){
        String strUrl = String.format("http://%s%s/setworkmodeparam.cgi?" +
                "&-workmode=%s&-type=%s&-value=%s",
                ip, "/cgi-bin/hi3510",workmode,type,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    /**
     * Unlike getworkstate, this reads getcurallinfo.cgi. The URL is joined from three parts and
     * carries no query.
     */
    public static int getWorkState(String ip, Map<String, String> kvmap){
        String strUrl = String.format("http://%s%s%s",
                ip, "/cgi-bin/hi3510", "/getcurallinfo.cgi");
        return OkhttpUtils.doForMap(strUrl, kvmap);
    }

    /**
     * doForStringByKey returns the entry stored under the key "value" in the parsed response.
     */
    public static String getParameter(String ip,String workmode, String type) {
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                "&-workmode=%s&-type=%s",
                ip, "/cgi-bin/hi3510",workmode,type);
        return OkhttpUtils.doForStringByKey(strUrl, "value");
    }

    /**
     * Same query as getParameter, but on the capability endpoint, and it reads the "capability"
     * key.
     */
    public static String getCapability(String ip,String workmode, String type) {
        String strUrl = String.format("http://%s%s/getworkmodeparamcapability.cgi?" +
                        "&-workmode=%s&-type=%s",
                ip, "/cgi-bin/hi3510",workmode,type);
        return OkhttpUtils.doForStringByKey(strUrl, "capability");
    }

    /**
     * Common parameters carry no -workmode. They only have a -type.
     */
    public static String getCommParameter(String ip,String type){
        String strUrl = String.format("http://%s%s/getcommparam.cgi?&-type=%s",
                ip,"/cgi-bin/hi3510",type);
        return OkhttpUtils.doForStringByKey(strUrl,"value");
    }
    public static int setCommParameter(String ip,String type,String value){
        String strUrl = String.format("http://%s%s/setcommparam.cgi?&-type=%s&-value=%s",
                ip,"/cgi-bin/hi3510",type,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }
    /**
     * Reads the "capability" key of getcommparamcapability.cgi for the given type.
     */
    public static String getCommCapability(String ip,String type){
        String strUrl= String.format("http://%s%s/getcommparamcapability.cgi?&-type=%s",
                ip,"/cgi-bin/hi3510",type);
        return OkhttpUtils.doForStringByKey(strUrl,"capability");
    }

    public static int setWorkMode(String ip,String workMode){
        String strUrl = String.format("http://%s%s/setworkmode.cgi?&-workmode=%s",
                ip,"/cgi-bin/hi3510",workMode);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    /**
     * Returns the entry under the "workmode" key, not the raw body.
     */
    public static String getWorkMode(String ip){
        String strUrl = String.format("http://%s%s/getworkmode.cgi?",
                ip,"/cgi-bin/hi3510");
        return OkhttpUtils.doForStringByKey(strUrl,"workmode");
    }

    /**
     * Builds only the path and query that follow /cgi-bin/hi3510, since setSocketNoReply adds that
     * prefix. A null ssid or key leaves out its parameter, so with both null the request is just
     * /setwifi.cgi?. An ssid of "My Net" is appended as &-wifissid=My%20Net. The key value is
     * never logged.
     */
    public static void setWifi(String ip, String wifissid,String wifikey){
        StringBuilder strUrl = new StringBuilder();
        strUrl.append("/setwifi.cgi?");
        if(null != wifissid){
            strUrl.append("&-wifissid=");
            strUrl.append(encodeQueryValue(wifissid));
            LogHelper.d(TAG, "setWifi:ssid = "+wifissid);
        }
        if(null != wifikey){
            strUrl.append("&-wifikey=");
            strUrl.append(encodeQueryValue(wifikey));
            LogHelper.d(TAG, "setWifi:passwd set");
        }
        setSocketNoReply(strUrl.toString(),ip);
    }

    /**
     * URLEncoder turns a space into +, and that is replaced by %20 so the device reads it as a
     * space. For example, "a b&c" becomes a%20b%26c. Java must support UTF-8, so the catch is not
     * expected to run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getWIFIInfo(String ip){
        String strUrl = String.format("http://%s%s/getwifi.cgi",
                ip, "/cgi-bin/hi3510");
        Common.Content content = OkhttpUtils.doHttpGetForContent(strUrl);
        return content.content;
    }

    /**
     * The type is fixed to SCREEN_BRIGHTNESS, and doForIntByKey reads the "value" key as an int.
     */
    public static int getScreenBrightness(String ip){
        String strUrl = String.format("http://%s%s/getcommparam.cgi?&-type=SCREEN_BRIGHTNESS",
                ip, "/cgi-bin/hi3510");
        return OkhttpUtils.doForIntByKey(strUrl,"value");
    }
    /**
     * Sent over the raw socket with no reply read, so the caller gets no result.
     */
    public static void restoreFactorySettings(String ip){
        setSocketNoReply("/reset.cgi?",ip);
    }
    public static int setScreenBrightness(String ip,String value){
        String strUrl = String.format("http://%s%s/setcommparam.cgi?&-type=SCREEN_BRIGHTNESS&-value=%s",
                ip,"/cgi-bin/hi3510",value);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    public static int setTimeOsd(String ip,String workmode, String value){
        String strUrl = String.format("http://%s%s/setworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=TIME_OSD&-value=%s",
                ip, "/cgi-bin/hi3510",workmode,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }
    /**
     * Reads TIME_OSD only for the NORM_REC mode, whatever mode setTimeOsd was given.
     */
    public static Boolean getTimeOsd(String ip){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=NORM_REC&-type=TIME_OSD",
                ip, "/cgi-bin/hi3510");
        return OkhttpUtils.doForBoolean(strUrl);
    }

    /**
     * Returns -1 with no request for a null calendar. Otherwise it sends the time as
     * yyyyMMddHHmmss with zero padding. Calendar.MONTH counts from 0, so +1 is needed: month 0,
     * day 5, hour 9, minute 7, second 3 give 0105090703 after the four-digit year.
     */
    public static int setSystemTime(String ip, GregorianCalendar calendar){
        if (calendar == null){
            return -1;
        }
        String strUrl = String.format("http://%s%s/setsystime.cgi?&-time="+
                "%04d%02d%02d%02d%02d%02d",
                ip, "/cgi-bin/hi3510",
                calendar.get(calendar.YEAR),
                calendar.get(calendar.MONTH)+1,
                calendar.get(calendar.DAY_OF_MONTH),
                calendar.get(calendar.HOUR_OF_DAY),
                calendar.get(calendar.MINUTE),
                calendar.get(calendar.SECOND));
        return OkhttpUtils.doForSuccess(strUrl);
    }


    /**
     * Fixed type LDC on the shared per-mode setter.
     */
    public static int setLdcEncode(String ip,String workmode,String value){
        String strUrl = String.format("http://%s%s/setworkmodeparam.cgi?" +
                "&-workmode=%s&-type=LDC&-value=%s",
                ip, "/cgi-bin/hi3510",workmode,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    public static int setDisEncode(String ip,String workmode,String value){
        String strUrl = String.format("http://%s%s/setworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=DIS&-value=%s",
                ip, "/cgi-bin/hi3510",workmode,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    public static int setAudioEncode(String ip,String workmode,String value){
        String strUrl = String.format("http://%s%s/setworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=AUDIO&-value=%s",
                ip, "/cgi-bin/hi3510",workmode,value);
        return OkhttpUtils.doForSuccess(strUrl);
    }

    /**
     * Reads DELAY_TIME of the DLAY_PHOTO mode, and the mode cannot be passed in.
     */
    public static String getDelaycEncode(String ip){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=DLAY_PHOTO&-type=DELAY_TIME",
                ip, "/cgi-bin/hi3510");
        return OkhttpUtils.doForStringByKey(strUrl, "value");
    }


    public static Boolean getLdcEncode(String ip,String workmode){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=LDC",
                ip, "/cgi-bin/hi3510",workmode);
        return OkhttpUtils.doForBoolean(strUrl);
    }

    /**
     * Requests the MEDIAMODE type but picks the "DisSupport" key from the response.
     */
    public static String getDisSupport(String ip,String workmode){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=MEDIAMODE",
                ip, "/cgi-bin/hi3510",workmode);
        return OkhttpUtils.doForStringByKey(strUrl, "DisSupport");
    }

    public static Boolean getDisEncode(String ip,String workmode){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=DIS",
                ip, "/cgi-bin/hi3510",workmode);
        return OkhttpUtils.doForBoolean(strUrl);
    }

    public static Boolean getAudioEncode(String ip,String workmode){
        String strUrl = String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=%s&-type=AUDIO",
                ip, "/cgi-bin/hi3510",workmode);
        return OkhttpUtils.doForBoolean(strUrl);
    }
    /**
     * Returns null when doForMap reports -1. Otherwise it fills SdCardInfo from the sdstate,
     * total, used and remain keys.
     */
    public static Common.SdCardInfo getSdState(String ip){
        String strUrl = String.format("http://%s%s/getsdstate.cgi",
                ip, "/cgi-bin/hi3510");
        Map<String, String> kvmap = new TreeMap<String, String>();
        if (-1 == OkhttpUtils.doForMap(strUrl, kvmap)) {
            LogHelper.d(TAG, "sd FAILURE == ret");
            return null;
        }

        Common.SdCardInfo sdinfo = new Common.SdCardInfo();
        String result = kvmap.get("sdstate");
        String sztotal = kvmap.get("total");
        String szUsed = kvmap.get("used");
        String remainT = kvmap.get("remain");
        // Maps the device state to sdState: "SDOK" gives 0, "0" gives 2, "4" gives 3, and any
        // other value or none gives 1.
        switch (result == null ? "" : result){
            case "SDOK":
                sdinfo.sdState = 0;
                break;
            case "0":
                sdinfo.sdState = 2;
                break;
            case "4":
                sdinfo.sdState = 3;
                break;
            default:
                sdinfo.sdState = 1;
                break;
        }
        // remain is parsed without stripping a unit and stays at the field default when absent. A
        // non-numeric value throws NumberFormatException out of this method, because nothing here
        // catches it.
        if(null != remainT){
            sdinfo.remain = Integer.parseInt(remainT);
        }
        if(null != sztotal){
            // The " MB" suffix is removed before parsing, so "7580 MB" becomes 7580. A missing
            // total gives -1.
            sztotal = sztotal.replace(" MB", "");
            sdinfo.total = Integer.parseInt(sztotal);
        }else{
            sdinfo.total = -1;
        }
        if(null != szUsed){
            szUsed = szUsed.replace(" MB","");
            sdinfo.free = Integer.parseInt(szUsed);
            // free is derived as total minus used: total 7580 and used "1200 MB" give free 6380.
            sdinfo.free = sdinfo.total - sdinfo.free;
        }else{
            sdinfo.free = -1;
        }
        if(szUsed == "0"){
            sdinfo.sdState = 1;
        }
        return sdinfo;
    }

    /**
     * Returns null when doForMap reports -1. Otherwise it reads the capacity, charge and ac keys.
     */
    public static Common.BatteryInfo getBatteryInfo(String ip) {
        Map<String, String> kvmap = new TreeMap<String, String>();
        String strUrl = String.format("http://%s%s/getbatterycapacity.cgi?",
                                      ip, "/cgi-bin/hi3510");
        if (-1 == OkhttpUtils.doForMap(strUrl, kvmap)) {
            return null;
        }

        Common.BatteryInfo binfo = new Common.BatteryInfo();
        String szcap = kvmap.get("capacity");
        String szcharge = kvmap.get("charge");
        String szAC = kvmap.get("ac");
        try {
            // The charging and AC flags become true only for the exact string "1". An absent key
            // leaves the field default.
            if (null != szcharge) {
                binfo.bCharging = szcharge.equals("1");
            }
            if (null != szAC) {
                binfo.bAC = szAC.equals("1");
            }
            if (null != szcap) {
                binfo.capactiy = Integer.parseInt(szcap);
                // A capacity outside 0 to 100 is set to 0, so 120 becomes 0. A non-numeric
                // capacity is caught below and also gives 0.
                if (binfo.capactiy > 100 || binfo.capactiy < 0) {
                    binfo.capactiy = 0;
                }
            }
        } catch (NumberFormatException nexp) {
            binfo.capactiy = 0;
        }

        return binfo;
    }

    /**
     * Writes one GET for /cgi-bin/hi3510 plus urlPath to port 80 of ip and reads nothing back.
     * Errors are only logged, so callers never learn whether the device got the request.
     */
    private static void setSocketNoReply(String urlPath,String ip) {
        String header;
        String strUrl = urlPath;
        Socket socket = null;
        OutputStream outputStream = null;
        try {
            // Query parameters may carry the wifi key, so only the path is logged
            int queryStart = strUrl.indexOf('?');
            LogHelper.d(TAG, "strUrl = "+(queryStart >= 0 ? strUrl.substring(0, queryStart) : strUrl));

            socket = new Socket(ip, 80);
            // Logs the ip of GlobalData.CAMERA_DEVICE, not the ip argument.
            LogHelper.d(TAG, "strUrl = "+GlobalData.CAMERA_DEVICE.ip);
            // The 6 second timeout covers socket reads, and this method performs none.
            socket.setSoTimeout(6 * 1000);

            outputStream = socket.getOutputStream();
            // 1、构建http请求的前面3行:请求行、消息报头Host、消息报头Connection
            // 请求首部
            header = "GET /cgi-bin/hi3510" + strUrl + " HTTP/1.1\r\n" +
                    "Host: " + ip + "\r\n" +
                    "Connection: Keep-Alive\r\n" +
                    "User-Agent: HiCamera\r\n\r\n";
            // Uses the platform default charset. The encoded query values are ASCII, so their
            // bytes do not depend on it.
            outputStream.write(header.getBytes(Charset.defaultCharset()));
        } catch (UnknownHostException e) {
            LogHelper.d(TAG, "strUrl = UnknownHostException");
            e.printStackTrace();
        } catch (IOException e) {
            LogHelper.d(TAG, "strUrl = IOException");
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, and closes whichever of the socket and stream
            // were opened.
            try {
                if (socket != null) {
                    socket.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
