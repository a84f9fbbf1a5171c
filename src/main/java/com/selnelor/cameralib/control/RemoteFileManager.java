/*
 * Wraps the camera's CGI file commands as static calls. Each method builds one HTTP GET URL from
 * the given host, the fixed /cgi-bin/hi3510 path and a command-specific query, then hands it to
 * OkhttpUtils, which fills the caller's map or list and returns an int result. No state is shared
 * between calls. getFileList can supply the names that the per-file methods take.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.StringParser;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.cameralib.utils.net.OkhttpUtils;

import java.util.List;
import java.util.Map;

public class RemoteFileManager {
    private static final String TAG = "RemoteFileManager";

    /**
     * Returns the integer read under the key "count" in the reply; nothing follows the question
     * mark in the query.
     */
    public static int getFileCount(String ipaddr){
        //http://192.168.42.1/cgi-bin/hi3510/getfilecount.cgi?
        return OkhttpUtils.doForIntByKey(String.format("http://%s%s%s",ipaddr, "/cgi-bin/hi3510", "/getfilecount.cgi?"), "count");
    }

    public static int getFileList(String ipaddr, int start, int end, List<String> mediaList){
        //http://192.168.42.1/cgi-bin/hi3510/getfilelist.cgi?&-start=0&-end=10
        HttpResult result = OkhttpUtils.doHttpGetForContent(String.format("http://%s%s/getfilelist.cgi?&-start=%d&-end=%d",ipaddr, "/cgi-bin/hi3510", start, end));
        // A status other than 200 is logged with the reply body and returned as -1, and this
        // method adds nothing to mediaList. Otherwise the body is parsed into mediaList and
        // StringParser's return value is passed through.
        if (result.statusCode != 200) {
            LogHelper.e(TAG, "getFileList " + result.content);
            return -1;
        }

        return StringParser.getStringList(result.content, mediaList);
    }

    /**
     * mediaName goes into the query unchanged, with no URL encoding here; the reply's key-value
     * pairs are written into mediaPrpties.
     */
    public static int getFileInfo(String ipaddr, String mediaName, Map<String, String> mediaPrpties){
        //http://192.168.42.1/cgi-bin/hi3510/getfileinfo.cgi?&-name=Photo_20170101_000013.jpg
        return OkhttpUtils.doForMap(String.format("http://%s%s/getfileinfo.cgi?&-name=%s",ipaddr, "/cgi-bin/hi3510", mediaName), mediaPrpties);
    }

    public static int getPhotoVerboseFileInfo(String ipaddr, String mediaName, Map<String, String> mediaPrpties){
        //http://192.168.42.1/cgi-bin/hi3510/getverbosefileinfo.cgi?&-name=Photo_20170101_000013.jpg
        return OkhttpUtils.doForMap(String.format("http://%s%s/getverbosefileinfo.cgi?&-name=%s",ipaddr, "/cgi-bin/hi3510", mediaName), mediaPrpties);
    }

    public static int getVideoVerboseFileInfo(String ipaddr, String mediaName, Map<String, String> mediaPrpties){
        //http://192.168.42.1/cgi-bin/hi3510/getvideoverbosefileinfo.cgi?&-name=Photo_20170101_000013.jpg
        return OkhttpUtils.doForMap(String.format("http://%s%s/getvideoverbosefileinfo.cgi?&-name=%s",ipaddr, "/cgi-bin/hi3510", mediaName), mediaPrpties);
    }

    public static int deleteFile(String ipaddr, String mediaName){
        //http://192.168.42.1/cgi-bin/hi3510/deletefile.cgi?&-name=Photo_20170101_000013.jpg
        return OkhttpUtils.doForSuccess(String.format("http://%s%s/deletefile.cgi?&-name=%s",ipaddr, "/cgi-bin/hi3510", mediaName));
    }

    /**
     * Always requests partition 1; the command's reply pairs are written into results.
     */
    public static int formatSdCard(String ipaddr, Map<String, String> results){
        //http://192.168.42.1/cgi-bin/hi3510/sdcommand.cgi?-format&-partition=1
        return OkhttpUtils.doForMap(String.format("http://%s%s/sdcommand.cgi?-format&-partition=1",ipaddr, "/cgi-bin/hi3510"), results);
    }

    /**
     * All three values are passed as strings and written into the query unchanged; the reply's
     * pairs go to versionInfo.
     */
    public static int checkupgradepktinfo(String ipaddr, String model, String softVersion, String pktLen, final Map<String, String> versionInfo){
        //http://192.168.42.1/cgi-bin/hi3510/checkupgradepktinfo.cgi?&-model=model&-softversion=123&-pktlen=123
        return OkhttpUtils.doForMap(String.format("http://%s%s/checkupgradepktinfo.cgi?&-model=%s&-softversion=%s&-pktlen=%s",ipaddr, "/cgi-bin/hi3510", model, softVersion, pktLen),versionInfo);
    }
}
