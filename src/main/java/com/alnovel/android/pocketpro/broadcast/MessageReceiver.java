/*
 * Turns a broadcast's JSON "data" extra into a change of the shared camera mode. Gson parses the
 * payload into DeviceMessageBean, and the bean's remote mode is mapped through
 * GlobalData.CAMERA_DEVICE.workModeRemote2Local. When a handler has been set and the mapped mode
 * differs from the current one, the shared GlobalData mode is overwritten. A what=3 message is
 * then posted to that handler 200 ms later.
 */
package com.alnovel.android.pocketpro.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.selnelor.cameralib.utils.GlobalData;

public class MessageReceiver extends BroadcastReceiver {
    private static final String TAG = MessageReceiver.class.getSimpleName();

    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("data");
        Gson gson = new Gson();
        DeviceMessageBean deviceMsg = gson.fromJson(message, DeviceMessageBean.class);
        // While no handler is set through setHandler, the payload is still parsed but the shared
        // mode is left as it is.
        if (handler != null) {
            // The change is skipped when the current mode is null, so an unset mode is never
            // filled in here. It is also skipped when the mapped mode equals the current one, so
            // repeated identical broadcasts post no message.
            if (GlobalData.CAMERA_DEVICE.mode != null && !GlobalData.CAMERA_DEVICE.mode.equals(GlobalData.CAMERA_DEVICE.workModeRemote2Local.get(deviceMsg.mode))) {
                GlobalData.CAMERA_DEVICE.mode = GlobalData.CAMERA_DEVICE.workModeRemote2Local.get(deviceMsg.mode);
                Message msg = Message.obtain();
                msg.what = 3;
                handler.sendMessageDelayed(msg, 200);
            }
        }
    }
    /**
     * Gson fills these fields by matching JSON keys to the field names, so renaming a field breaks
     * parsing of that key.
     */
    class DeviceMessageBean{
        String mode;
        String state;
        String event;
        String passttime;

        @Override
        public String toString() {
            return "mode:" + mode + ";state:" + state + ";event:" + event + ";pasttime:" + passttime;
        }
    }
}
