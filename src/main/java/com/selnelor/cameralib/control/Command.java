/*
 * Sends one capture command as an HTTP GET to the camera's command.cgi at the given IP and reduces
 * the reply to a Common.Result, with returnCode 0 only for status 200.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.cameralib.utils.net.OkhttpUtils;

/**
 * Capture commands (photo, timer photo, record start/stop) by their command id.
 */
public class Command {
    private static final String TAG = "Command";

    public static Common.Result executeCommand(String ip, int cmd) {
        String strUrl = String.format("http://%s%s/command.cgi?&-cmd=%d", ip, "/cgi-bin/hi3510", cmd);
        HttpResult httpResult = OkhttpUtils.doHttpGetForContent(strUrl);
        Common.Result result = new Common.Result();
        result.returnCode = httpResult.statusCode == 200 ? 0 : -1;
        // statusCode stays -1 when no reply came, so max turns that into errorCode 0.
        result.errorCode = Math.max(httpResult.statusCode, 0);
        LogHelper.d(TAG, "executeCommand " + cmd + ": " + httpResult.statusCode);
        return result;
    }
}
