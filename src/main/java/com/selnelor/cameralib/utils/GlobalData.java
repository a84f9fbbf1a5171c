/*
 * Holds process-wide static state shared across the library: a camera device object built from the
 * default address, a local device object, the local data directory, and two lists exposed through
 * plain getters and setters. initFileDataPath resolves the data directory through
 * Utility.getLocalDataPath, and later calls keep that first result. loadLibrarys loads the native
 * player libraries, picking a media-codec based library on newer platform versions.
 */
package com.selnelor.cameralib.utils;

import android.content.Context;
import android.os.Build;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.control.LocalDevice;

import java.io.File;
import java.util.ArrayList;

public class GlobalData {
	private static final String TAG = "GlobalData";
	public static String defaultIp = "192.168.0.1";
	/**
	 * Built during class initialization from defaultIp, so later assignments to defaultIp are not
	 * passed to this instance.
	 */
	public static final CameraDevice CAMERA_DEVICE = new CameraDevice(defaultIp);
	public static final LocalDevice LOCAL_DEVICE = new LocalDevice();

	private static ArrayList<String> mArrayPathlist = null;
	private static ArrayList<Integer> mArrayInt = null;
	public static File localDataPath = null;

	public static void initFileDataPath(Context context) {
		// Only a call made while the path is still null resolves it; later calls, even with
		// another context, reuse the stored directory.
		if(localDataPath == null) {
			localDataPath = Utility.getLocalDataPath(context);
		}
	}

	public static class WifiInfo{
		public static String wifiSSID;
		public static int wifiChannel;
		public static int secretMode;
		public static String wifiKey;
		
		public static int enableWifi;
		public static int links;
	}

	public static void loadLibrarys() {
		int sdk_version = Build.VERSION.SDK_INT;
		LogHelper.d(TAG, "Build.MODEL = " + Build.MODEL);
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("hi_camplayer_ffmpeg");
			// LOLLIPOP is API level 21, so devices on 21 or later get the mediacodec library and
			// older ones the ffmpeg one.
			if(sdk_version >= Build.VERSION_CODES.LOLLIPOP) {
				LogHelper.d(TAG, "load libhi_camplayer_mediacodec.so");
				System.loadLibrary("hi_camplayer_mediacodec");
			} else {
				LogHelper.d(TAG, "load hi_camplayer_ffmpeg.so");
				System.loadLibrary("hi_camplayer_ffmpeg");
			}
		} catch (UnsatisfiedLinkError e) {
			LogHelper.e("loadLibrarys()",e.getMessage());
		}
	}

	/**
	 * Returns the shared reference, null until a setter stores one, so every caller sees the same
	 * list.
	 */
	public static ArrayList<String> getArrayPathlist() {
		return mArrayPathlist;
	}

	public static void setArrayPathlist(ArrayList<String> arrayPathlist) {
		mArrayPathlist = arrayPathlist;
	}
	
	public static ArrayList<Integer> getArrayInt() {
		return mArrayInt;
	}

	public static void setArrayInt(ArrayList<Integer> arrayInt) {
		mArrayInt = arrayInt;
	}
	
}
