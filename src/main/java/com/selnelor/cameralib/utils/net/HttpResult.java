package com.selnelor.cameralib.utils.net;

import com.selnelor.cameralib.utils.Common;

/**
 * A camera reply: its body and HTTP status (-1 until a reply arrives).
 */
public class HttpResult extends Common.Content {
    public int statusCode = -1;
}
