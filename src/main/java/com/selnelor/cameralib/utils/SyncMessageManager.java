/*
 * Turns a JSON text from the camera into an android.os.Message whose what comes from the "type"
 * field. Only the state type produces a message, carrying a SyncStateMessage filled from the JSON
 * string fields; other types, parse failures and missing required fields yield null.
 */
package com.selnelor.cameralib.utils;

import android.os.Message;

import com.selnelor.cameralib.struct.SyncStateMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncMessageManager {
	private static final String TAG = "SyncMessageManager";

	public static final int MSG_SYNC_STATE = 0;
	public static final int MSG_SYNC_SETTING = 1;

	public static Message parseSyncMessage(String msg) {
		LogHelper.d(TAG, "parseSyncMessage data = " + msg);
		try {
			// If the top-level value is not an object, the cast throws and the outer catch returns
			// null.
			JSONObject jsonObject = (JSONObject) new JSONTokener(msg).nextValue();
			if (jsonObject.equals(JSONObject.NULL)) {
				return null;
			} else {
				SyncStateMessage syncState;
				Message mMessage;
				mMessage = new Message();
				try{
					// A missing or non-integer "type" defaults to MSG_SYNC_STATE, so {"arg1":...}
					// without a type still parses as a state message.
					mMessage.what = jsonObject.getInt("type");
				} catch(JSONException e){
					mMessage.what = MSG_SYNC_STATE;
				}
				switch (mMessage.what) {
				case MSG_SYNC_STATE:
					syncState = new SyncStateMessage();
					try {
						// arg2 is optional, while arg1, eventid, payload and result are required:
						// a missing one throws JSONException, caught by the outer handler.
						syncState.arg2 = jsonObject.getString("arg2");
					} catch (JSONException e) {
						syncState.arg2 = null;
					}
					syncState.arg1 = jsonObject.getString("arg1");
                    syncState.eventid = jsonObject.getString("eventid");
					syncState.payload = jsonObject.getString("payload");
					syncState.result = jsonObject.getString("result");
					mMessage.obj = syncState;
				break;
				case MSG_SYNC_SETTING:
				// Setting messages and unknown types both end here with null.
				default:
					return null;

				}
			
			return mMessage;
		}

		} catch (Exception e) {
			LogHelper.e(TAG, "parseSyncMessage failed: data = " + msg);
			e.printStackTrace();
		}
		return null;
	}
}
